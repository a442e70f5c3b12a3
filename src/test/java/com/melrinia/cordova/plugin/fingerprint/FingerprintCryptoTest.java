/*
 * Robolectric tests of the FingerprintCrypto plugin. Secrets are encrypted with keys from the
 * in-memory AndroidKeyStore that TestApp.start installs. decrypt shows FingerprintDialogFragment
 * and answers only after the shadowed sensor reports. setUp makes the device fully capable:
 * hardware, one enrolled finger and a secure lock screen. Single tests then take parts of that
 * away. Errors come back as numeric codes in the reply's message.
 */
package com.melrinia.cordova.plugin.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.melrinia.mobile.citizen.efbank.MainActivity;
import com.melrinia.mobile.citizen.efbank.R;
import com.melrinia.mobile.citizen.efbank.TestApp;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FingerprintCryptoTest {

    /**
     * Options for decrypt's dialog: title, cancel button text and description, each checked in the
     * shown view.
     */
    private static final String DIALOG = "[{title: 'Вход', cancelBtnName: 'Отмена', description: 'Приложите палец'}]";

    private MainActivity activity;
    private CordovaPlugin plugin;
    /**
     * Robolectric shadow of FingerprintManager; tests set its hardware and fingerprint count
     * through it and fire its callbacks.
     */
    private ShadowFingerprintManager sensor;
    /**
     * The last dialog decrypt returned, so the next call waits for a new one rather than returning
     * the one already shown.
     */
    private FingerprintDialogFragment shown;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.start();
        Context context = activity.getApplicationContext();
        sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ShadowKeyguardManager lockScreen = Shadow.extract(context.getSystemService(KeyguardManager.class));
        lockScreen.setIsKeyguardSecure(true);
        plugin = TestApp.plugin(activity, "FingerprintCrypto");
    }

    private TestApp.Reply exec(String action, String args) throws Exception {
        return TestApp.exec(plugin, action, args);
    }

    private JSONObject availability() throws Exception {
        return new JSONObject(exec("availability", "[]").message());
    }

    /** Asks for decryption and waits for the new dialog that it shows. */
    private FingerprintDialogFragment decrypt(TestApp.Reply[] reply) throws Exception {
        // reply is an out parameter because the method returns the dialog. The loop idles the main
        // looper and polls every 10 ms, up to 500 times, for a resumed fragment under the tag.
        reply[0] = exec("decrypt", DIALOG);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            FingerprintDialogFragment dialog =
                    (FingerprintDialogFragment) activity.getFragmentManager().findFragmentByTag("FingerprintDialogFragment");
            if (dialog != null && dialog != shown && dialog.isResumed()) {
                return shown = dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no fingerprint dialog");
    }

    private void authenticationError(int code) {
        // pendingCallback is the shadow's private field holding the AuthenticationCallback the
        // plugin passed to authenticate; calling it plays the sensor reporting an error.
        FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getField(sensor, "pendingCallback");
        callback.onAuthenticationError(code, "Ошибка");
    }

    @Test
    public void encryptThenDecryptWithAFingerprint() throws Exception {
        assertTrue(exec("encrypt", "['a secret']").ok());
        // hasEncodedData turns true once encrypt has stored something.
        assertTrue(availability().getBoolean("hasEncodedData"));

        TestApp.Reply[] reply = new TestApp.Reply[1];
        FingerprintDialogFragment dialog = decrypt(reply);
        assertEquals("Вход", shadowOf(dialog.getDialog()).getTitle().toString());
        assertEquals("Отмена", ((Button) dialog.getView().findViewById(R.id.cancel_button)).getText().toString());
        assertEquals("Приложите палец", ((TextView) dialog.getView().findViewById(R.id.fingerprint_description)).getText().toString());
        // A sensor success lets the plugin decrypt, and the reply carries the original plaintext.
        sensor.authenticationSucceeds();

        assertEquals("a secret", reply[0].await().getStrMessage());
    }

    @Test
    public void fingerprintMustBeAvailable() throws Exception {
        sensor.setDefaultFingerprints(0);
        JSONObject nothingEnrolled = availability();
        assertTrue(nothingEnrolled.getBoolean("isHardwareDetected"));
        assertFalse(nothingEnrolled.getBoolean("hasEnrolledFingerprints"));
        // With no enrolled fingerprint, both encrypt and decrypt fail with code 0 even though
        // hardware is present.
        assertEquals("0", exec("encrypt", "['a secret']").message());
        assertEquals("0", exec("decrypt", DIALOG).message());

        sensor.setIsHardwareDetected(false);
        JSONObject noHardware = availability();
        assertFalse(noHardware.getBoolean("isHardwareDetected"));
        assertFalse(noHardware.getBoolean("hasEnrolledFingerprints"));
        // Without hardware, every flag in availability is false.
        assertFalse(noHardware.getBoolean("hasEncodedData"));
    }

    @Test
    public void badInputAndNothingStored() throws Exception {
        // These cases give the following codes: an empty secret gives 2, and decrypt before
        // anything was encrypted gives 1. A 300-character secret gives 8. So does decrypt whose
        // argument is a string rather than the options object.
        assertEquals("2", exec("encrypt", "['']").message());
        assertEquals("1", exec("decrypt", DIALOG).message());
        assertEquals("8", exec("encrypt", "['" + "x".repeat(300) + "']").message());
        assertTrue(exec("encrypt", "['a secret']").ok());
        assertEquals("8", exec("decrypt", "['no options']").message());
    }

    @Test
    public void dialogErrors() throws Exception {
        assertTrue(exec("encrypt", "['a secret']").ok());
        TestApp.Reply[] reply = new TestApp.Reply[1];

        // Each decrypt shows a new dialog. The cancel button gives 5, lockout gives 7 and
        // unavailable hardware gives 6.
        decrypt(reply).getView().findViewById(R.id.cancel_button).performClick();
        assertEquals("5", reply[0].message());

        decrypt(reply);
        authenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT);
        assertEquals("7", reply[0].message());

        decrypt(reply);
        authenticationError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE);
        assertEquals("6", reply[0].message());

        // A pause stops the scan, and the platform answers that with its canceled error; the scan
        // starts again on resume.
        FingerprintDialogFragment dialog = decrypt(reply);
        // The callback is taken before onPause because resuming registers a new pendingCallback.
        // The canceled error goes to the old callback, as the platform sends it, and must not end
        // the request.
        FingerprintManager.AuthenticationCallback stopped = ReflectionHelpers.getField(sensor, "pendingCallback");
        dialog.onPause();
        stopped.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Отменено");
        dialog.onResume();
        sensor.authenticationSucceeds();
        assertEquals("a secret", reply[0].await().getStrMessage());
    }

    @Test
    public void closeDialogAndDeleteStored() throws Exception {
        // Deleting with nothing stored still succeeds.
        assertTrue(exec("deleteStored", "[]").ok());
        assertTrue(exec("encrypt", "['a secret']").ok());
        TestApp.Reply[] reply = new TestApp.Reply[1];
        FingerprintDialogFragment dialog = decrypt(reply);

        // closeDialog removes the fragment once the main looper has run. It sends no result to the
        // waiting decrypt, so the final peek stays null.
        exec("closeDialog", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());

        assertTrue(exec("deleteStored", "[]").ok());
        assertFalse(availability().getBoolean("hasEncodedData"));
        // After deleteStored, decrypt fails with 1, the same as before anything was encrypted.
        assertEquals("1", exec("decrypt", DIALOG).message());
        assertNull(reply[0].peek());
    }
}
