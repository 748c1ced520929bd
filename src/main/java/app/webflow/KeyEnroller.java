/*
 * Enrols the device for fingerprint login when the page asks. It checks readiness, creates an EC
 * signing key in the Android keystore that needs user authentication, and asks for a fingerprint
 * through EnrollmentPrompt. On confirmation it records the enrolment and user id in the
 * "FingerprintLogin" preferences that FingerprintLogin reads, and sends the public key to the
 * page's JavaScript callback. A failed check or key setup, or an unconfirmed prompt, sends a reply
 * without a key. enroll is the entry point and sets the user id, locale and callback that the
 * later steps use.
 */
package app.webflow;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.welnotec.finhabitsapp.MainActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public class KeyEnroller {
  private String userId;
  private String locale;
  private String jsCallback;

  private MainActivity activity;
  private Signature signature;
  private FingerprintManager.CryptoObject cryptoObject;
  private KeyStore keyStore;
  private EnrollmentPrompt prompt;

  public KeyEnroller(MainActivity activity) {
    this.activity = activity;
  }

  private void createKey() {
    KeyPairGenerator keyPairGenerator;

    try {
      keyPairGenerator = KeyPairGenerator
        .getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

      keyPairGenerator.initialize(
        new KeyGenParameterSpec.Builder("welnotec_auth_private_key",
          KeyProperties.PURPOSE_SIGN)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setUserAuthenticationRequired(true)
            .build()
      );

      keyPairGenerator.generateKeyPair();
    } catch (InvalidAlgorithmParameterException|NoSuchAlgorithmException|NoSuchProviderException e) {
      // Can't recover from this
      throw new RuntimeException(e);
    }
  }

  private void startEnrollment() {
    // A failed check may already have shown an error dialog; the page is then sent a reply without
    // a key.
    if (!canEnroll()) {
      reportFailure();
      return;
    }

    createKey();

    // A key that the keystore reports as permanently invalidated also ends up here as a failure.
    if (!initSigning()) {
      reportFailure();
      return;
    }

    promptFingerprint();
  }

  private boolean canEnroll() {
    // When the activity is inactive, no dialog is shown and enrolment just fails.
    if (!activity.isActive()) return false;

    ErrorDialog errorDialog = new ErrorDialog();
    KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

    // The checks run in this order, and only the first one that fails shows its dialog.
    if (!fingerprintManager.isHardwareDetected()) {
      errorDialog.setErrorType(ErrorDialog.ErrorType.FINGERPRINT_HW_UNAVAILABLE);
      errorDialog.setLanguage(locale);
      errorDialog.show(activity.getFragmentManager(), "a");

      return false;
    }

    if (!keyguardManager.isKeyguardSecure()) {
      errorDialog.setErrorType(ErrorDialog.ErrorType.UNSECURED_KEYGUARD);
      errorDialog.setLanguage(locale);
      errorDialog.show(activity.getFragmentManager(), "b");
      return false;
    }

    if (!fingerprintManager.hasEnrolledFingerprints()) {
      errorDialog.setErrorType(ErrorDialog.ErrorType.NO_FINGERPRINTS);
      errorDialog.setLanguage(locale);
      errorDialog.show(activity.getFragmentManager(), "b");
      return false;
    }

    return true;
  }

  private boolean initSigning() {
    try {
      this.keyStore = KeyStore.getInstance("AndroidKeyStore");
      this.signature = Signature.getInstance("SHA256withECDSA");

      keyStore.load(null);

      // The entry is read and written back with its own key and certificate chain before the
      // Signature is initialised with it.
      PrivateKey privateKey = (PrivateKey) keyStore.getKey("welnotec_auth_private_key", null);

      Certificate[] certificates = keyStore.getCertificateChain("welnotec_auth_private_key");

      keyStore.setKeyEntry("welnotec_auth_private_key", privateKey, null, certificates);

      signature.initSign(privateKey);
      return true;
    } catch (KeyPermanentlyInvalidatedException e) {
      e.printStackTrace();
      return false;
    } catch (KeyStoreException|CertificateException|UnrecoverableKeyException|
      IOException |NoSuchAlgorithmException| InvalidKeyException e) {
      e.printStackTrace();
      return false;
    }
  }

  private void showEnrollSuccess() {
    if (!activity.isActive()) return;

    ErrorDialog successDialog = new ErrorDialog();
    successDialog.setErrorType(ErrorDialog.ErrorType.ENROLLMENT);
    successDialog.setLanguage(locale);
    successDialog.show(activity.getFragmentManager(), "EnrollSuccess");
  }

  private void sendPublicKey(PublicKeyHolder publicKeyHolder) {
    try {
      JSONObject response = new JSONObject();

      // With a null key, org.json's put removes the entry, so the page receives an empty object,
      // the same reply FingerprintLogin sends on failure.
      if (publicKeyHolder.getPublicKey() != null) {
        // The key is sent in its X.509 encoding, as Base64 without line breaks.
        response.put("publicKey", Base64.encodeToString(publicKeyHolder
          .getPublicKey().getEncoded(), Base64.NO_WRAP));
      } else {
        response.put("publicKey", null);
      }

      final String javaScript = JsCallbackSender.script(this.jsCallback, response);

      activity.getWebView().evaluateJavascript(javaScript, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void postPublicKey(final PublicKeyHolder publicKeyHolder) {
    // Posted so that evaluateJavascript runs on the WebView's thread.
    activity.getWebView().post(new Runnable() {
      @Override
      public void run() {
        sendPublicKey(publicKeyHolder);
      }
    });
  }

  public class PublicKeyHolder {
    private PublicKey publicKey;

    PublicKey getPublicKey() {
      return publicKey;
    }

    void setPublicKey(PublicKey publicKey) {
      this.publicKey = publicKey;
    }
  }

  public void enroll(String userId, String locale, String jsCallback) {
    this.userId = userId;
    this.locale = locale;
    this.jsCallback = jsCallback;

    startEnrollment();
  }

  public void promptFingerprint() {
    this.prompt = new EnrollmentPrompt(this.activity, this);

    try {
      // A fresh Signature is built from the keystore entry and wrapped in the CryptoObject that
      // the prompt authenticates.
      Signature signature = Signature.getInstance("SHA256withECDSA");
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

      keyStore.load(null);
      KeyStore.PrivateKeyEntry keyEntry;

      keyEntry = (KeyStore.PrivateKeyEntry) keyStore
        .getEntry("welnotec_auth_private_key", null);

      signature.initSign(keyEntry.getPrivateKey());

      this.cryptoObject = new FingerprintManager.CryptoObject(signature);

      this.prompt.start(this.locale, this.cryptoObject);
    } catch (NoSuchAlgorithmException|KeyStoreException|
        InvalidKeyException|CertificateException|IOException|
        UnrecoverableEntryException e) {
      // Failures are only logged, so no prompt appears and the page is not answered.
      e.printStackTrace();
    }
  }

  public boolean completeEnrollment() {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);

      // The public half comes from the key's certificate. Rebuilding it through KeyFactory from
      // its X.509 encoding gives an ordinary key object with the same encoding.
      Certificate keyStoreCert = keyStore.getCertificate("welnotec_auth_private_key");
      PublicKey publicKey = keyStoreCert.getPublicKey();
      KeyFactory kf = KeyFactory.getInstance(publicKey.getAlgorithm());

      publicKey = kf.generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));

      SharedPreferences sharedPreferences = activity.getSharedPreferences("FingerprintLogin", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();

      // These two entries are what FingerprintLogin checks and sends at login.
      editor.putBoolean("isKeyEnrolled", true);
      editor.putString("userId", this.userId);
      editor.apply();
      editor.commit();

      final PublicKeyHolder publicKeyHolder = new PublicKeyHolder();

      publicKeyHolder.setPublicKey(publicKey);
      postPublicKey(publicKeyHolder);
      showEnrollSuccess();

      // Returns true only after everything is stored and the key is posted. On a keystore or
      // key-spec exception it returns false, and the page gets no reply.
      return true;
    } catch (KeyStoreException|CertificateException|NoSuchAlgorithmException|
        IOException e) {
      e.printStackTrace();
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    }

    return false;
  }

  public void reportFailure() {
    // Sends the empty reply described in sendPublicKey.
    PublicKeyHolder publicKeyHolder = new PublicKeyHolder();
    publicKeyHolder.setPublicKey(null);
    postPublicKey(publicKeyHolder);
  }
}
