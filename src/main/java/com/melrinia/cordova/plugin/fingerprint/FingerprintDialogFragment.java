/*
 * Shows a dialog that runs a fingerprint scan through FingerprintManager while it is in the
 * foreground and reports the outcome to the AuthCallback held in DialogParams. The caller sets the
 * package name, which is used to look up the layout and view ids by name, and the params before
 * the dialog is shown. onResume starts a scan with a fresh CancellationSignal and onPause cancels
 * it, so each resume begins a new scan. A successful scan passes its result on and dismisses the
 * dialog. The cancel button stops the scan, dismisses and reports CANCELED, while platform errors
 * are mapped to TOO_MANY_ATTEMPTS or FAILED without dismissing.
 */
package com.melrinia.cordova.plugin.fingerprint;

import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FingerprintDialogFragment extends DialogFragment {

    /**
     * Codes passed to AuthCallback.error. CANCELED comes only from the cancel button. The
     * platform's lockout error is passed on as TOO_MANY_ATTEMPTS, and every other platform error
     * becomes FAILED, except the one that follows stopListening.
     */
    private static final int CANCELED = 5;
    private static final int FAILED = 6;
    private static final int TOO_MANY_ATTEMPTS = 7;
    /**
     * Package whose resources getResourceId searches; it must name the package that holds the
     * fingerprint_dialog layout, or the lookups return 0.
     */
    private String packageName;
    /**
     * Signal of the scan in progress, or null when none is running; stopListening cancels it and
     * clears it.
     */
    private CancellationSignal cancellationSignal;
    private DialogParams params;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setParams(DialogParams params) {
        this.params = params;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Do not create a new Fragment when the Activity is re-created such as orientation changes.
        setRetainInstance(true);
        // Back presses and outside touches do not close the dialog, so the only dismiss calls are
        // in the cancel handler and after a successful scan.
        setCancelable(false);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view ids are found by name at run time rather than through compiled
        // resource constants.
        View v = inflater.inflate(getResourceId("fingerprint_dialog", "layout"), container, false);
        Button cancelButton = v.findViewById(getResourceId("cancel_button", "id"));

        // Without params the texts from the layout stay as they are.
        if (params != null) {
            getDialog().setTitle(params.getTitle());
            getDialog().getWindow().setGravity(Gravity.CENTER);
            cancelButton.setText(params.getCancelBtnTitle());

            TextView description = v.findViewById(getResourceId("fingerprint_description", "id"));
            description.setText(params.getDescription());
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The scan is stopped before the callback runs, so the platform's resulting
                // canceled error hits the isCanceled check and the caller receives only CANCELED,
                // not also FAILED.
                stopListening();
                dismiss();
                params.authCallback.error(CANCELED);
            }
        });

        return v;

    }

    @Override public void onResume() {
        super.onResume();
        // Paired with onPause, so the sensor is only used while the dialog is visible; params and
        // its FingerprintManager must be set by now.
        startListening();
    }

    @Override public void onPause() {
        super.onPause();
        stopListening();
    }

    public void startListening() {
        // The callback captures this local rather than the field, so the isCanceled check refers
        // to the scan that raised the error even after a later start or stop has replaced or
        // cleared the field.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;

        params.getFingerprintManager()
                .authenticate(params.getCryptoObject(), signal, 0 /* flags */, new FingerprintManager.AuthenticationCallback() {
                    @Override public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        super.onAuthenticationError(errMsgId, errString);
                        // A scan stopped by the cancel button or a pause ends with the platform's
                        // canceled error, which is not a failure.
                        if (signal.isCanceled()) return;
                        // For example, a lockout error yields 7, and an unavailable sensor yields
                        // 6.
                        params.authCallback.error(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT == errMsgId ? TOO_MANY_ATTEMPTS : FAILED);
                    }

                    @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // The result is handed over before the dialog closes.
                        params.authCallback.success(result);
                        dismiss();
                    }

                }, null);
    }

    /**
     * Calling this again, or before any scan has started, does nothing because the field is
     * already null.
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Resources.getIdentifier returns 0 when no resource of that name and type exists in
     * packageName.
     */
    private int getResourceId(String resName, String resType) {
        return getResources().getIdentifier(resName, resType, packageName);
    }


    /**
     * error receives one of CANCELED, FAILED or TOO_MANY_ATTEMPTS; success receives the platform
     * result, including its CryptoObject.
     */
    public interface AuthCallback {

        void success(FingerprintManager.AuthenticationResult result);

        void error(int code);

    }

    /**
     * The manager and CryptoObject are fixed at construction, while the texts and callback are set
     * afterwards. The fragment reads authCallback directly, so it must be set before a scan or
     * button press can occur.
     */
    public static class DialogParams {

        private String title;
        private String cancelBtnTitle;
        private String description;
        private AuthCallback authCallback;
        private FingerprintManager fingerprintManager;
        private FingerprintManager.CryptoObject cryptoObject;

        public DialogParams(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
            this.fingerprintManager = fingerprintManager;
            this.cryptoObject = cryptoObject;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCancelBtnTitle() {
            return cancelBtnTitle;
        }

        public void setCancelBtnTitle(String cancelBtnTitle) {
            this.cancelBtnTitle = cancelBtnTitle;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public AuthCallback getAuthCallback() {
            return authCallback;
        }

        public void setAuthCallback(AuthCallback authCallback) {
            this.authCallback = authCallback;
        }

        public FingerprintManager getFingerprintManager() {
            return fingerprintManager;
        }

        public FingerprintManager.CryptoObject getCryptoObject() {
            return cryptoObject;
        }
    }
}
