/*
 * Turns off fingerprint login: start records the language and the page's callback name, then the
 * stored enrollment flag and user id are removed, the keystore entry is deleted and the page gets
 * a reply. The reply, an empty publicKey, is posted to the WebView's thread, so it reaches the
 * page after the success dialog is shown, if the activity is resumed. start must come before
 * clearFingerprintLogin, or the reply uses a null callback name.
 */
package app.webflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welnotec.finhabitsapp.MainActivity;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.json.JSONObject;

public class FingerprintUnenroller {

  private final MainActivity activity;
  private String language;
  private String callbackName;

  public FingerprintUnenroller(final MainActivity activity) {
    this.activity = activity;
  }

  private void sendResponse() {
    sendPublicKey();
  }

  private void showRemoveSuccess() {
    // When the activity reports it is not resumed no dialog is shown, but the page still gets its
    // reply.
    if( !this.activity.isResumed() )
      return;
    final ErrorDialog errorDialog = new ErrorDialog();
    errorDialog.setErrorType(ErrorDialog.ErrorType.DE_ENROLLMENT);
    errorDialog.setLanguage(this.language);
    errorDialog.show(this.activity.getFragmentManager(), "RemoveSuccess");
  }

  private void sendPublicKey() {
    final JSONObject responseParams;
    try {
      responseParams = new JSONObject();
      responseParams.put("publicKey", "");
      Log.d("sending response", responseParams.toString());
      final String script =
          JsCallbackSender.script(callbackName, responseParams);
      this.activity.getWebView().evaluateJavascript(script, null);
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  private void postToWebView() {
    // evaluateJavascript needs the WebView's thread, so the send is queued there instead of run
    // inline.
    this.activity.getWebView().post(() -> this.sendResponse());
  }

  public void clearFingerprintLogin() {
    final SharedPreferences sp =
        this.activity.getSharedPreferences("FingerprintLogin",
            Context.MODE_PRIVATE);
    final SharedPreferences.Editor emailEditor = sp.edit();
    emailEditor.remove("isKeyEnrolled");
    emailEditor.remove("userId");
    emailEditor.apply();
    emailEditor.commit();
    try {
      final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      keyStore.deleteEntry("welnotec_auth_private_key");
    } catch (NoSuchAlgorithmException | KeyStoreException | IOException | CertificateException e) {
      e.printStackTrace();
    }
    postToWebView();
    showRemoveSuccess();
  }

  public void start(final String language, final String callbackName) {
    this.language = language;
    this.callbackName = callbackName;
    clearFingerprintLogin();
  }


}
