package app.webflow;

import android.webkit.JavascriptInterface;

import com.welnotec.finhabitsapp.MainActivity;

public class WebAppBridge {
  private MainActivity activity;

  public WebAppBridge(MainActivity activity) {
    this.activity = activity;
  }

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
  public void goToSettings(String context, String action) {
    this.activity.goToSettings(context, action);
  }

  @JavascriptInterface
  public String hasPermission(String permission) {
    return this.activity.hasPermission(permission);
  }

  @JavascriptInterface
  public void pickContact(String js) {
    this.activity.pickContact(js);
  }

  @JavascriptInterface
  public void rateApp(String title, String body) {
    this.activity.rateApp(title, body);
  }

  @JavascriptInterface
  public void removeKey(String locale, String js) {
    this.activity.removeKey(locale, js);
  }

  @JavascriptInterface
  public void sendEmail(String emailAddress, String subject, String body, String title) {
    this.activity.sendEmail(emailAddress, subject, body, title);
  }

  @JavascriptInterface
  public void sendSms(String title, String message, String phone) {
    this.activity.sendSms(title, message, phone);
  }

  @JavascriptInterface
  public void share(String title, String text) {
    this.activity.share(title, text);
  }

  @JavascriptInterface
  public void turnPushNotificationsOn(String js) {
    this.activity.turnPushNotificationsOn(js);
  }
}
