/*
 * Exposes methods to the page's JavaScript through @JavascriptInterface, and each one forwards its
 * arguments unchanged to the matching MainActivity method. The WebView calls them on its own
 * background thread, not the UI thread.
 */
package app.webflow;

import android.webkit.JavascriptInterface;

import com.welnotec.finhabitsapp.MainActivity;

public class WebAppBridge {
  private MainActivity activity;

  /**
   * Keeps the activity that every method forwards to.
   */
  public WebAppBridge(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * The page calls this and ajaxDone around its own requests to show and hide the activity's
   * loading state.
   */
  @JavascriptInterface
  public void ajaxBegin() {
    this.activity.showLoading();
  }

  @JavascriptInterface
  public void ajaxDone() {
    this.activity.hideLoading();
  }

  @JavascriptInterface
  public void enrollKey(String userId, String locale, String js) {
    this.activity.enrollKey(userId, locale, js);
  }

  @JavascriptInterface
  public void fingerprintLogin(String locale, String js) {
    this.activity.fingerprintLogin(locale, js);
  }

  @JavascriptInterface
  public void getPushNotificationStatus(String jsCallback) {
    this.activity.getPushNotificationStatus(jsCallback);
  }

  @JavascriptInterface
  public void goToSettings(String screenName, String callback) {
    this.activity.goToSettings(screenName, callback);
  }

  /**
   * The only method with a result; it returns MainActivity's string to the calling script
   * synchronously.
   */
  @JavascriptInterface
  public String hasPermission(String permission) {
    return this.activity.hasPermission(permission);
  }

  @JavascriptInterface
  public void pickContact(String js) {
    this.activity.pickContact(js);
  }

  @JavascriptInterface
  public void rateApp(String language, String callback) {
    this.activity.rateApp(language, callback);
  }

  @JavascriptInterface
  public void removeKey(String locale, String js) {
    this.activity.removeKey(locale, js);
  }

  @JavascriptInterface
  public void sendEmail(String emailAddress, String subject, String body, String callback) {
    this.activity.sendEmail(emailAddress, subject, body, callback);
  }

  @JavascriptInterface
  public void sendSms(String phoneNumber, String message, String callback) {
    this.activity.sendSms(phoneNumber, message, callback);
  }

  @JavascriptInterface
  public void share(String text, String callback) {
    this.activity.share(text, callback);
  }

  @JavascriptInterface
  public void turnPushNotificationsOn(String js) {
    this.activity.turnPushNotificationsOn(js);
  }
}
