/*
 * Routes the WebView's file-input requests to the host activity, which receives the result
 * callback.
 */
package app.webflow;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.welnotec.finhabitsapp.MainActivity;

public class FileChooserChromeClient extends WebChromeClient{

  private final MainActivity activity;

  public FileChooserChromeClient(final MainActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> callback,
      final FileChooserParams fileChooserParams) {
    // Returning true claims the request, so the activity must invoke the callback later, with null
    // when nothing is picked.
    this.activity.startFileChooser(callback);
    return true;
  }

}
