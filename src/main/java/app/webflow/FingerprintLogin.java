/*
 * Runs fingerprint login for the web page. It checks that the device is ready and outside a short
 * lockout window, unlocks the stored EC private key into a Signature, and shows the fingerprint
 * dialog in login mode. Once a finger is accepted, the Signature signs the device's ANDROID_ID,
 * and the result is handed to the page's JavaScript callback with the stored user id and any push
 * token. Static helpers report availability and enrolment from the "FingerprintLogin" preferences
 * that KeyEnroller fills. They also clear that enrolment when the device loses its fingerprints or
 * its secure lock.
 */
package app.webflow;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.welnotec.finhabitsapp.MainActivity;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class FingerprintLogin implements FingerprintDialog.DialogCallback {
    private MainActivity activity;
    private String jsCallback;
    private String locale;
    private FingerprintDialog dialog;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;

    /**
     * Gathers what sendResponse needs. The Signature must already be authorised by the
     * fingerprint, because sendResponse only updates and signs it.
     */
    public class SignedResponse {
        private String deviceId;
        private Signature signature;
        private String userId;

        SignedResponse() {
        }

        String getDeviceId() {
            return this.deviceId;
        }

        Signature getSignature() {
            return this.signature;
        }

        String getUserId() {
            return this.userId;
        }

        void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        void setSignature(Signature signature) {
            this.signature = signature;
        }

        void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Availability is checked first, so a device without fingerprints or a secure lock reports
     * NOT_AVAILABLE even with a stored enrolment, which that check also erases.
     */
    public static FingerprintStatus getStatus(Context context) {
        if(!checkAvailability(context)) {
            return FingerprintStatus.NOT_AVAILABLE;
        }

        if(isEnrolled(context)) {
            return FingerprintStatus.ENABLED;
        }

        return FingerprintStatus.DISABLED;
    }

    public static boolean hasFingerprintHardware(Context context) {
        PackageManager packageManager = context.getPackageManager();

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return false;
        }

        return true;
    }

    private static boolean checkAvailability(Context context) {
        if (!FingerprintLogin.hasFingerprintHardware(context)) {
            return false;
        }

        KeyguardManager keyguardManager = (KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE);

        FingerprintManager fingerprintManager = (FingerprintManager)
                context.getSystemService(Context.FINGERPRINT_SERVICE);

        // Both enrolled fingerprints and a secure lock screen are needed. Losing either removes
        // the enrolment flag, the user id and the key, so the user must enrol again.
        if (!(fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure())) {
            SharedPreferences sharedPreferences = context
                    .getSharedPreferences("FingerprintLogin", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("isKeyEnrolled");
            editor.remove("userId");
            editor.apply();
            editor.commit();

            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // A failure here is only logged, and availability is still reported as false.
                keyStore.deleteEntry("welnotec_auth_private_key");
            } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return false;
        }

        return true;
    }

    private boolean isLockedOut() {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences("FingerprintLogin", Context.MODE_PRIVATE);

        // 0 is the default when no lockout has been recorded.
        long lockoutStartTime = sharedPreferences.getLong("lockoutStartTime", 0);

        if (lockoutStartTime == 0) {
            return false;
        }

        long now = new Date().getTime();
        // Because the difference is absolute, a clock set back also counts toward the 30 s. For
        // example, a lockout recorded at 1,000,000 ms checked at 1,030,999 ms truncates to 30 s
        // and stays locked. At 1,031,500 ms it gives 31 s, so the record is removed and login is
        // allowed.
        long diff = Math.abs(now - lockoutStartTime);
        long secondsSinceLockoutStart = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);

        if (secondsSinceLockoutStart > 30) {
            sharedPreferences.edit().remove("lockoutStartTime").apply();
            return false;
        }

        return true;
    }

    public static boolean isEnrolled(Context context) {
      SharedPreferences sharedPreferences = context
              .getSharedPreferences("FingerprintLogin", Context.MODE_PRIVATE);

      return sharedPreferences.getBoolean("isKeyEnrolled", false);
    }

    public FingerprintLogin(MainActivity activity) {
        this.activity = activity;
    }

    private void showPrompt() {
        if (!activity.isActive()) return;

        this.dialog = new FingerprintDialog();
        this.dialog.setLocale(this.locale);
        this.dialog.setCallback(this);
        this.dialog.setLoginMode(true);
        this.dialog.setCryptoObject(this.cryptoObject);
        this.dialog.setFingerprintManager(this.fingerprintManager);
        this.dialog.show(activity.getFragmentManager(), "FingerprintPrompt");

        // After 80 s the dialog is closed regardless, and for login this ends silently because
        // onCancelled only dismisses.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 80000);
    }

    private void sendResponse(SignedResponse signedResponse) {
        try {
            JSONObject response = new JSONObject();
            Signature signature = signedResponse.getSignature();

            // The signed message is the UTF-8 bytes of the ANDROID_ID, and the signature is Base64
            // without line breaks.
            signature.update(signedResponse.getDeviceId().getBytes("UTF-8"));

            response.put("signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
            response.put("userId", signedResponse.getUserId());

            // Left out of the response while no push token has been set.
            String fcmDeviceToken = PushTokenHolder.fcmDeviceToken;

            if (fcmDeviceToken != null) {
                response.put("fcmDeviceToken", fcmDeviceToken);
            }

            Log.d("sending response", "signed login response");

            final String javaScript = JsCallbackSender.script(this.jsCallback, response);

            activity.getWebView().evaluateJavascript(javaScript, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postResponse(final SignedResponse signedResponse) {
        // evaluateJavascript must run on the WebView's thread, so the work is posted to it.
        activity.getWebView().post(new Runnable() {
            @Override
            public void run() {
                sendResponse(signedResponse);
            }
        });
    }

    private void showLockoutError() {
        if (!activity.isActive()) return;

        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.setErrorType(ErrorDialog.ErrorType.AUTHENTICATION_ERROR_LOCKOUT);
        errorDialog.setLanguage(this.locale);
        errorDialog.show(activity.getFragmentManager(), "ErrorLockout");
    }

    @Override
    public void onConfirmed(FingerprintDialog dialog) {
        // The dialog is closed first; its onPause still reports a cancel, which here only
        // dismisses again.
        dialog.dismiss();
        // The device identifier read here becomes the signed message in sendResponse.
        String androidId = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        final SignedResponse signedResponse = new SignedResponse();
        signedResponse.setDeviceId(androidId);
        signedResponse.setSignature(dialog.getSignature());
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences("FingerprintLogin", Context.MODE_PRIVATE);
        // Defaults to an empty string when no user id was stored.
        signedResponse.setUserId(sharedPreferences.getString("userId", ""));
        postResponse(signedResponse);
    }

    @Override
    public void onCancelled(FingerprintDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onLockedOut(FingerprintDialog dialog, Date tillWhen) {
        activity.getSharedPreferences("FingerprintLogin", Context.MODE_PRIVATE)
                .edit()
                .putLong("lockoutStartTime", tillWhen.getTime())
                .apply();

        showLockoutError();
    }

    public void startLogin(String locale, String jsCallback) {
        // These early returns end the call without answering the page's callback; the availability
        // check may also erase the enrolment.
        if (!FingerprintLogin.checkAvailability(this.activity)) return;
        if (isLockedOut()) return;

        this.locale = locale;
        this.jsCallback = jsCallback;

        if (!FingerprintLogin.isEnrolled(this.activity)) return;

        try {
          Signature signature = Signature.getInstance("SHA256withECDSA");
          KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
          KeyStore.PrivateKeyEntry keyEntry;

          keyStore.load(null);

          keyEntry = (KeyStore.PrivateKeyEntry) keyStore
              .getEntry("welnotec_auth_private_key", null);
          if (keyEntry == null) {
            throw new UnrecoverableEntryException("welnotec_auth_private_key is missing");
          }

          // The key requires user authentication, so this Signature can sign only after the
          // fingerprint dialog accepts a finger. The CryptoObject ties the two together.
          signature.initSign(keyEntry.getPrivateKey());
          this.cryptoObject = new FingerprintManager.CryptoObject(signature);
          this.fingerprintManager = (FingerprintManager) activity
              .getSystemService(Context.FINGERPRINT_SERVICE);

          showPrompt();
        } catch (NoSuchAlgorithmException|KeyStoreException|
            InvalidKeyException|CertificateException|IOException|
            UnrecoverableEntryException e) {
            e.printStackTrace();
            // The page hears of the failure as an empty response, as enrolment reports one.
            final String javaScript = JsCallbackSender.script(this.jsCallback, new JSONObject());
            activity.getWebView().post(() -> activity.getWebView().evaluateJavascript(javaScript, null));
        }
    }
}
