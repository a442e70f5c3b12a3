/*
 * Sends a JavaScript request to an external verification app through the EbsApi SDK and reports
 * the outcome on the same callback. execute checks five string options, builds a
 * VerificationRequest and passes control to startRequest on the UI thread. startRequest then shows
 * an install prompt, asks for the custom permission, or launches verification. The launched
 * activity's result returns through onActivityResult, which maps the SDK state to a success object
 * or an error object with an errorCode string. The callbackContext and verificationRequest fields
 * carry state between these steps, and each execute call replaces the stored callback.
 */
package com.melrinia.cordova.plugin.ebs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obretec.ebs.sdk.adapter.EbsApi;
import ru.obretec.ebs.sdk.adapter.VerificationRequest;
import ru.obretec.ebs.sdk.adapter.VerificationRequestMode;
import ru.obretec.ebs.sdk.adapter.VerificationResult;

public class EbsPlugin extends CordovaPlugin {
  private static final String LOG_TAG = "EbsPlugin";
  /**
   * These codes reach JavaScript as the errorCode (or successCode) string inside a JSON object,
   * not as numbers.
   */
  private static final String EMPTY_PARAMS = "EMPTY_PARAMS";
  private static final String COMMON_ERROR = "COMMON_ERROR";
  private static final String CANCEL_VERIFICATION = "CANCEL_VERIFICATION";
  private static final String EBS_NOT_INSTALLED = "EBS_NOT_INSTALLED";
  private static final String ESIA_VERIFICATION_SUCCESS = "ESIA_VERIFICATION_SUCCESS";
  private static final String ESIA_VERIFICATION_FAILURE = "ESIA_VERIFICATION_FAILURE";
  private static final String ESIA_VERIFICATION_NOT_VALID = "ESIA_VERIFICATION_NOT_VALID";
  private static final String REPEAT_ESIA_VERIFICATION = "REPEAT_ESIA_VERIFICATION";

  /**
   * The two request codes separate the verification activity result from the permission result;
   * onRequestPermissionResult starts verification only for REQUEST_CODE_PERMISSION.
   */
  private static final int REQUEST_CODE_VERIFICATION = 120;
  private static final int REQUEST_CODE_PERMISSION = 119;
  /**
   * Callback of the latest execute call, or the one restored after the activity was recreated;
   * every later result path replies on it, so an earlier pending call loses its callback when a
   * new one arrives.
   */
  private CallbackContext callbackContext;
  /**
   * The single custom permission asked for before verification; hasPermisssion checks every entry
   * of this array.
   */
  private final String[] permissions = new String[]{"ru.obretec.mobile.ebs.gosuslugi.permission.VERIFICATION"};
  private Activity activity = null;
  private Context context = null;
  /**
   * Built by execute and read later by requestEsiaVerification on the UI thread; stays null until
   * a startRequest call passes the parameter check.
   */
  private VerificationRequest verificationRequest = null;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    context = cordova.getContext();
    activity = cordova.getActivity();
    super.initialize(cordova, webView);
  }

  @Override
  public boolean execute(final String action, final JSONArray args, CallbackContext callbackContext)
      throws JSONException {
    // Stored before any validation so that the error paths below and the later activity and
    // permission callbacks reply to this call.
    this.callbackContext = callbackContext;
    try {
      switch (action) {
        case "startRequest":
          // The first argument must be a JSON object; a missing or non-object value throws and
          // lands in the catch below, which sends a bare ERROR.
          final JSONObject options = args.getJSONObject(0);

          // Only the presence of the five keys is checked, not their values; for example, options
          // without "sid" get errorCode EMPTY_PARAMS and no request is built.
          if(!options.has("sid") || !options.has("adapterUri") || !options.has("dboKoUri") || !options.has("dboKoPublicUri") || !options.has("infoSystem")) {
            Log.d(LOG_TAG, "Empty params: requestDataVerification");

            sendErrorPluginResult(EMPTY_PARAMS);

            // Returning true tells Cordova the action was recognised even though it failed.
            return true;
          }

          verificationRequest = VerificationRequest.builder()
                  .infoSystem(options.getString("infoSystem"))
                  .adapterUri(options.getString("adapterUri"))
                  .sid(options.getString("sid"))
                  .dboKoUri(options.getString("dboKoUri"))
                  .dboKoPublicUri(options.getString("dboKoPublicUri"))
                  .build();

          // startRequest may show a dialog or launch another activity, so it runs on the UI
          // thread; execute returns at once and the result arrives later through the callback.
          activity.runOnUiThread(this::startRequest);
          return true;
      }
    } catch(Exception e) {
      Log.d(LOG_TAG, "Error on execute", e);
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
      return true;
    }

    // Any action other than startRequest is reported to Cordova as unknown.
    return false;
  }

  /**
   * Handles only REQUEST_CODE_VERIFICATION; any other request code is reported as a cancellation.
   * A SUCCESS state still fails with ESIA_VERIFICATION_NOT_VALID when isValid is false. FAILURE
   * and not-valid results pass the SDK's error strings along, while REPEAT sends no error list.
   */
  private void esiaEbsProcess(int requestCode, Intent data) throws JSONException {
    switch (requestCode) {
      case REQUEST_CODE_VERIFICATION:
        final VerificationResult verificationResult = EbsApi.getVerificationResult(data);
        Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result " + verificationResult);

        switch (verificationResult.getState()) {
          case SUCCESS:
            if (verificationResult.isValid()) {
              Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result => SUCCESS_ESIA_VERIFICATION");
              handleEsiaAuthVerificationResult(verificationResult);
            } else {
              Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result => esiaResult not valid");
              handleError(ESIA_VERIFICATION_NOT_VALID, verificationResult.getErrors());
            }
            break;
          case FAILURE:
            Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result = FAILURE_ESIA_VERIFICATION");
            handleError(ESIA_VERIFICATION_FAILURE, verificationResult.getErrors());
            break;
          case CANCEL:
            Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result = CANCEL_ESIA_VERIFICATION");
            cancelVerification();
            break;
          case REPEAT:
            Log.d(LOG_TAG, "REQUEST_CODE_ESIA_VERIFICATION result = REPEAT_ESIA_VERIFICATION");
            handleError(REPEAT_ESIA_VERIFICATION, null);
            break;
        }
        // The return keeps a handled verification result from also reaching the cancellation
        // below.
        return;
    }

    Log.d(LOG_TAG, "On default case esiaEbsProcess");
    cancelVerification();
  }

  /**
   * Cordova calls this when the activity was recreated while the other app was open, so the
   * pending result can still reach JavaScript.
   */
  @Override
  public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
    this.callbackContext = callbackContext;
  }

  private void requestEsiaVerification() {
    Log.d(LOG_TAG, "requestVerification start");

    // With no request built, nothing is launched and no reply is sent.
    if(verificationRequest != null) {
      // Registers this plugin to receive onActivityResult for the activity launched next.
      cordova.setActivityResultCallback(this);
      boolean success = EbsApi.requestVerification(activity,
              verificationRequest,
              REQUEST_CODE_VERIFICATION,
              VerificationRequestMode.CUSTOM);
      // If the SDK call returns false, the call is answered with COMMON_ERROR right away.
      if (!success) {
        sendErrorPluginResult(COMMON_ERROR);
      }
    }
  }

  /**
   * The success payload carries the SDK secret and state under successCode
   * ESIA_VERIFICATION_SUCCESS.
   */
  private void handleEsiaAuthVerificationResult(VerificationResult result) throws JSONException {
    if (callbackContext != null) {
      final JSONObject object = new JSONObject();
      object.put("successCode", ESIA_VERIFICATION_SUCCESS);
      object.put("secret", result.getSecret());
      object.put("state", result.getState());

      callbackContext.success(object);
    }
  }

  private void cancelVerification() throws JSONException {
    if (callbackContext != null) {
      final JSONObject object = new JSONObject();
      object.put("errorCode", CANCEL_VERIFICATION);
      callbackContext.error(object);
    }
  }

  /**
   * A null or empty error list leaves externalErrors out entirely, because putOpt skips null
   * values; {"a","b"} becomes "externalErrors": ["a","b"].
   */
  private void handleError(String errorCode, String[] externalErrors) throws JSONException {
    if (callbackContext != null) {
      final JSONObject object = new JSONObject();
      object.put("errorCode", errorCode);
      object.putOpt("externalErrors", (externalErrors == null || externalErrors.length <= 0) ? null : new JSONArray(Arrays.asList(externalErrors)));

      callbackContext.error(object);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      // Any result code other than RESULT_OK, such as RESULT_CANCELED when the user backs out, is
      // reported as CANCEL_VERIFICATION.
      if(resultCode == Activity.RESULT_OK) {
        esiaEbsProcess(requestCode, data);
      } else {
        Log.d(LOG_TAG, "onActivityResult -> cancelVerification");

        cancelVerification();
      }
    } catch(JSONException e) {
      Log.d(LOG_TAG, "Error on execute", e);

      if(callbackContext != null) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
      }
    }
  }

  @Override
  public void requestPermissions(int requestCode)
  {
    PermissionHelper.requestPermissions(this, requestCode, permissions);
  }

  /**
   * One denied permission ends the flow with errorCode PERMISSION_DENIED and a short toast;
   * verification starts only when every result is granted and the request code is
   * REQUEST_CODE_PERMISSION.
   */
  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    for(int r:grantResults)
    {
      if(r == PackageManager.PERMISSION_DENIED)
      {
        Log.d(LOG_TAG, "Permission Denied!");

        final JSONObject error = new JSONObject();
        error.put("errorCode", "PERMISSION_DENIED");
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);

        Toast.makeText(activity, "Для прохождения верификации необходимо предоставить доступ на верификацию в ЕБС", Toast.LENGTH_SHORT).show();
        callbackContext.sendPluginResult(result);
        return;
      }
    }
    if (requestCode == REQUEST_CODE_PERMISSION) {
      requestEsiaVerification();
    }
  }

  @Override
  public boolean hasPermisssion() {
    for (String p : permissions)
    {
      if (!PermissionHelper.hasPermission(this, p))
      {
        return false;
      }
    }
    return true;
  }

  private void startRequest() {
    Log.d(LOG_TAG, "startRequest start");

    // There are three outcomes: a missing app shows the install dialog and fails at once with
    // EBS_NOT_INSTALLED; a missing permission defers to the permission callback; otherwise
    // verification starts now.
    if (isInstalledEbsApp()) {
      if (hasPermisssion()) {
        requestEsiaVerification();
      } else {
        requestPermissions(REQUEST_CODE_PERMISSION);
      }
    } else {
      Log.d(LOG_TAG, "Request install EBS App");

      requestInstallApp(context);
      sendErrorPluginResult(EBS_NOT_INSTALLED);
    }
  }

  /**
   * If the error object cannot be built, an empty object is still sent so the JS call gets an
   * answer.
   */
  private void sendErrorPluginResult(String errorCode) {
    if(callbackContext != null) {
      JSONObject error = new JSONObject();
      try {
        error.put("errorCode", errorCode);
        callbackContext.error(error);
      } catch (JSONException e) {
        Log.d(LOG_TAG, "Error on execute", e);

        callbackContext.error(new JSONObject());
      }
    }
  }

  private boolean isInstalledEbsApp() {
    return EbsApi.isInstalledApp(context);
  }

  /**
   * Button labels are looked up by resource name in the host app's package; getIdentifier returns
   * 0 for an unknown name.
   */
  private void requestInstallApp(Context context) {
    Resources resources = activity.getResources();
    int installResource = resources.getIdentifier(
            "ebs_sdk_adapter__action__install",
            "string",
            activity.getPackageName());
    int cancelResource = resources.getIdentifier(
            "ebs_sdk_adapter__action__cancel",
            "string",
            activity.getPackageName());

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // The buttons do not change the JS result: startRequest sends EBS_NOT_INSTALLED right after
    // showing this dialog, whichever button is pressed.
    builder.setTitle(EbsApi.getAppName(context))
            .setMessage(EbsApi.getRequestInstallAppText(context))
            .setPositiveButton(context.getString(installResource),
                    (d, id) -> EbsApi.requestInstallApp(context))
            .setNegativeButton(cancelResource, (d, id) -> d.cancel())
            .setCancelable(true);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
