/*
 * Keeps one secret string encrypted with an RSA key pair in the Android keystore, stores it as
 * Base64 in the default shared preferences, and releases it only after a fingerprint check.
 * encrypt runs on the thread pool, creates the key pair on first use, encrypts with the public key
 * and overwrites the stored value. decrypt sets the shared cipher up with the private key and
 * hands it to a FingerprintDialogFragment as a CryptoObject, and the dialog's success callback
 * finishes the decryption. Errors reach JavaScript as small integer codes. The cipher, keystore
 * and generator are created once in initialize and reused by every call.
 */
package com.melrinia.cordova.plugin.fingerprint;

import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintCrypto extends CordovaPlugin {
  // error codes
  private static final int FINGERPRINT_NOT_AVAILABLE = 0;
  private static final int NO_ENCODED_DATA = 1;
  private static final int INVALID_ARGUMENT = 2;
  private static final int CIPHER_ERR = 3;
  private static final int KEY_STORE_ERR = 4;
  /**
   * Also sent when any exception escapes encrypt or decrypt on the worker thread.
   */
  private static final int UNKNOWN_ERR = 8;
  // constants
  private static final String KEY_EXCEPTION_NAME = "KeyPermanentlyInvalidatedException";
  /**
   * Preference key holding the Base64 ciphertext; its presence is reported as hasEncodedData and
   * is required by decrypt.
   */
  private static final String SHARED_PREFS_KEY = "F_SEC_DATA";
  /**
   * One key pair under this alias serves every encrypt and decrypt.
   */
  private static final String KEY_ALIAS = "KEY_ALIAS";
  private static final String KEY_STORE = "AndroidKeyStore";

  private SharedPreferences sharedPreferences;
  private FingerprintManager fingerprintManager;
  private KeyguardManager keyguardManager;
  private KeyPairGenerator keyPairGenerator;
  private KeyStore keyStore;
  private Cipher cipher;
  /**
   * The last dialog shown by decrypt, kept so closeDialog can dismiss it; null until a decrypt
   * first reaches the UI thread.
   */
  private FingerprintDialogFragment dialog;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);

    // These helpers throw RuntimeException on failure, so a missing algorithm or provider makes
    // initialize fail.
    cipher = createCipher();
    Context context = cordova.getActivity().getApplicationContext();
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    keyPairGenerator = createKeyPairGenerator();
    keyStore = getKeystore();
    fingerprintManager = context.getSystemService(FingerprintManager.class);
    keyguardManager = context.getSystemService(KeyguardManager.class);
  }

  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
    throws JSONException
  {
    // encrypt and decrypt run on Cordova's thread pool, and any exception there, including the
    // helpers' RuntimeExceptions, is answered with UNKNOWN_ERR; the other actions run on the
    // calling thread.
    if ("decrypt".equals(action)) {
      cordova.getThreadPool().execute(() -> {
        try {
          decrypt(args, callbackContext);
        } catch (Exception e) {
          callbackContext.error(UNKNOWN_ERR);
        }
      });
    } else if ("encrypt".equals(action)) {
      cordova.getThreadPool().execute(() -> {
        try {
          encrypt(args.getString(0), callbackContext);
        } catch (Exception e) {
          callbackContext.error(UNKNOWN_ERR);
        }
      });
    } else if ("availability".equals(action)) {
      isFingerprintAvailable(callbackContext);
    } else if ("deleteStored".equals(action)) {
      deleteStored(callbackContext);
    } else if ("closeDialog".equals(action)) {
      // closeDialog sends no result on its own callback.
      closeDialog();
    } else {
      return false;
    }

    return true;
  }

  private void isFingerprintAvailable(CallbackContext callbackContext) throws JSONException {
    JSONObject result = new JSONObject();
    // hasEnrolledFingerprints comes from the stricter check below, so it is also false when no
    // secure lock screen is set.
    result.put("isHardwareDetected", fingerprintManager != null && fingerprintManager.isHardwareDetected());
    result.put("hasEnrolledFingerprints", isFingerprintAvailable());
    result.put("hasEncodedData", sharedPreferences != null && sharedPreferences.getString(SHARED_PREFS_KEY, null) != null);
    callbackContext.success(result);
  }

  /**
   * Requires a manager, detected hardware, at least one enrolled fingerprint and a secure
   * keyguard.
   */
  private boolean isFingerprintAvailable() {
    return fingerprintManager != null && fingerprintManager.isHardwareDetected()
      && fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure();
  }

  private Cipher createCipher() {
    try {
      return Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("Failed to get an instance of Cipher", e);
    }
  }

  private KeyPairGenerator createKeyPairGenerator() {
    try {
      return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("Failed to get an instance of KeyPairGenerator", e);
    }
  }

  private KeyStore getKeystore() {
    try {
      return KeyStore.getInstance(KEY_STORE);
    } catch (KeyStoreException e) {
      throw new RuntimeException("Failed to get an instance of KeyStore", e);
    }
  }

  /**
   * Sets up the shared cipher and returns false when no usable key exists. A
   * KeyPermanentlyInvalidatedException, matched by class name, deletes the entry and returns
   * false, so the caller reports CIPHER_ERR and the next encrypt creates a fresh pair. Other
   * failures throw.
   */
  private boolean initCipher(final int opMode) {
    try {
      // load(null) must run before the AndroidKeyStore entries can be read.
      keyStore.load(null);
      if (opMode == Cipher.ENCRYPT_MODE) {
        final Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
        final Key publicKey = keyStore.containsAlias(KEY_ALIAS) && certificate != null
          ? certificate.getPublicKey()
          : createKeyPair().getPublic();

        // The public key is rebuilt through KeyFactory from its X.509 encoding, so the cipher gets
        // a plain public key object instead of the keystore's own.
        final PublicKey key = KeyFactory
          .getInstance(publicKey.getAlgorithm())
          .generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));

        // OAEP with SHA-256 as the main digest and SHA-1 for MGF1.
        final OAEPParameterSpec spec =
          new OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT);
        cipher.init(opMode, key, spec);
      } else {
        // A missing alias means nothing was encrypted yet or the key was deleted; the cipher is
        // left untouched.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
          return false;
        } else {
          final Key key = keyStore.getKey(KEY_ALIAS, null);
          cipher.init(opMode, key);
        }
      }
      return true;
    } catch (Exception e) {
      if (e.getClass().getSimpleName().equals(KEY_EXCEPTION_NAME)) {
        try {
          keyStore.deleteEntry(KEY_ALIAS);
        } catch (Exception ex) {
          throw new RuntimeException("Failed to initialize Cipher", ex);
        }
        return false;
      } else {
        throw new RuntimeException("Failed to initialize Cipher", e);
      }
    }
  }

  /**
   * Called only when the alias or its certificate is missing. Because authentication is required,
   * the private key can decrypt only through a fingerprint-authenticated CryptoObject.
   */
  private KeyPair createKeyPair() {
    try {
      keyPairGenerator.initialize(
        new KeyGenParameterSpec.Builder(KEY_ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
          .setUserAuthenticationRequired(true)
          .build());
      return keyPairGenerator.generateKeyPair();
    } catch (InvalidAlgorithmParameterException e) {
      throw new RuntimeException("Failed to generate key pair", e);
    }
  }

  /**
   * Availability is checked before the input, so on a device without fingerprints an empty input
   * still gets FINGERPRINT_NOT_AVAILABLE rather than INVALID_ARGUMENT.
   */
  private void encrypt(String input, CallbackContext callbackContext) throws JSONException {
    if (!isFingerprintAvailable()) {
      callbackContext.error(FINGERPRINT_NOT_AVAILABLE);
      return;
    }

    if (input == null || input.length() == 0) {
      callbackContext.error(INVALID_ARGUMENT);
      return;
    }

    try {
      if (!initCipher(Cipher.ENCRYPT_MODE)) {
        callbackContext.error(CIPHER_ERR);
        return;
      }

      String result = Base64
        .encodeToString(cipher.doFinal(input.getBytes()), Base64.NO_WRAP);
      // Each successful encrypt overwrites the single stored value; apply writes it
      // asynchronously.
      sharedPreferences.edit()
        .putString(SHARED_PREFS_KEY, result)
        .apply();

      callbackContext.success();
    } catch (GeneralSecurityException e) {
      // Rethrown unchecked, which the thread-pool wrapper in execute turns into UNKNOWN_ERR.
      throw new RuntimeException("Failed to encrypt data", e);
    }
  }

  /**
   * Checks run in order: availability, then stored data, then the cipher; only then is the dialog
   * shown. The reply comes later from the dialog's AuthCallback, not from this method.
   */
  private void decrypt(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    if (!isFingerprintAvailable()) {
      callbackContext.error(FINGERPRINT_NOT_AVAILABLE);
      return;
    }

    final String encoded = sharedPreferences.getString(SHARED_PREFS_KEY, null);

    if (encoded == null) {
      callbackContext.error(NO_ENCODED_DATA);
      return;
    }

    // Expects an options object with title, cancelBtnName and description; a missing key throws
    // JSONException, which execute reports as UNKNOWN_ERR.
    JSONObject options = (JSONObject) args.get(0);

    if (!initCipher(Cipher.DECRYPT_MODE)) {
      callbackContext.error(CIPHER_ERR);
      return;
    }

    final FingerprintDialogFragment.DialogParams dialogParams = new FingerprintDialogFragment.DialogParams(fingerprintManager, new FingerprintManager.CryptoObject(cipher));
    dialogParams.setTitle(options.getString("title"));
    dialogParams.setCancelBtnTitle(options.getString("cancelBtnName"));
    dialogParams.setDescription(options.getString("description"));
    dialogParams.setAuthCallback(new FingerprintDialogFragment.AuthCallback() {
      @Override
      public void success(FingerprintManager.AuthenticationResult result) {
        try {
          // doFinal runs only here, after the fingerprint has authenticated the CryptoObject that
          // wraps the cipher.
          byte[] input = Base64.decode(encoded, Base64.NO_WRAP);
          String decoded = new String(cipher.doFinal(input));
          callbackContext.success(decoded);
        } catch (GeneralSecurityException e) {
          callbackContext.error(UNKNOWN_ERR);
        }
      }

      @Override
      public void error(int errorCode) {
        // The dialog's integer code is passed straight through, so it may differ from this class's
        // own constants.
        callbackContext.error(errorCode);
      }
    });

    // Fragment transactions run on the UI thread; commitAllowingStateLoss adds the dialog even
    // after the activity has saved its state.
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dialog = new FingerprintDialogFragment();
        dialog.setParams(dialogParams);
        dialog.setPackageName(cordova.getActivity().getApplicationContext().getPackageName());
        FragmentTransaction transaction = cordova.getActivity().getFragmentManager().beginTransaction();
        transaction.add(dialog, "FingerprintDialogFragment");
        transaction.commitAllowingStateLoss();
      }
    });
  }

  /**
   * The stored ciphertext is removed before the keystore is touched, so even when KEY_STORE_ERR is
   * reported no stored data remains.
   */
  private void deleteStored(CallbackContext callbackContext) throws JSONException {
    sharedPreferences.edit()
      .remove(SHARED_PREFS_KEY)
      .apply();
    try {
      keyStore.load(null);
      if (keyStore.containsAlias(KEY_ALIAS)) {
        keyStore.deleteEntry(KEY_ALIAS);
      }
    } catch (GeneralSecurityException | IOException e) {
      callbackContext.error(KEY_STORE_ERR);
      return;
    }
    callbackContext.success();
  }

  /**
   * Does nothing when no decrypt has shown a dialog yet.
   */
  private void closeDialog() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
