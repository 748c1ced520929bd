/*
 * Lets the web page ask for an app rating: start stores the language and callback name and shows a
 * RatingDialog gated by RatingPromptPolicy. One RatingFeedback per dialog collects the stars and
 * any comment; a rating of 4 or more is sent at once, while a lower rating waits for the written
 * feedback and is sent with it. Each reply is queued onto the WebView's thread and passed to the
 * page through JsCallbackSender.
 */
package app.webflow;

import android.util.Log;

import app.webflow.RatingDialog.Builder;

import com.welnotec.finhabitsapp.MainActivity;

import org.json.JSONObject;

public class RatingBridge {

  private MainActivity activity;

  private String language;
  private String callbackName;

  public RatingBridge(final MainActivity activity) {
    this.activity = activity;
  }


  private void showDialog() {
    final RatingFeedback feedback = new RatingFeedback();
    final RatingDialog dialog = new RatingDialog.Builder(this.activity).setMinRating(4)
        .setLanguage(language).setShowCondition(new RatingPromptPolicy())
        .setRatingListener(new Builder.RatingCallback() {
          @Override
          public void onRated(final float rating, final boolean isHighRating) {
            feedback.setRating(rating);
            // Low ratings send nothing here; RatingDialog shows its feedback form, and the reply
            // goes out from onFeedback carrying this stored rating, e.g. rating 2 then "slow"
            // sends rating 2 with that comment.
            if (isHighRating)
              postResponse(feedback);
          }
        }).setFeedbackListener(new Builder.FeedbackListener() {
          @Override
          public void onFeedback(final String comment) {
            feedback.setComment(comment);
            postResponse(feedback);
          }
        }).build();
    dialog.show();
  }

  private void sendResponse(final RatingFeedback feedback) {
    JSONObject responseParams;
    try {
      responseParams = new JSONObject();
      responseParams.put("rating", feedback.getRating());
      responseParams.put("source", "APP_RATING");
      responseParams.put("comment", feedback.getComment());
      Log.d("sending response", responseParams.toString());
      // Hands the callback e.g. {"rating":4,"source":"APP_RATING"}. A null comment drops its key
      // from the object.
      final String script =
          JsCallbackSender.script(callbackName, responseParams);
      this.activity.getWebView().evaluateJavascript(script, null);
    } catch (final Exception e) {
    }
  }

  private void postResponse(final RatingFeedback feedback) {
    // Posting runs the send on the WebView's thread, which evaluateJavascript requires.
    this.activity.getWebView().post(new Runnable() {
      @Override
      public void run() {
        sendResponse(feedback);
      }
    });
  }

  public void start(final String language, final String callbackName) {
    this.language = language;
    this.callbackName = callbackName;
    showDialog();
  }

  private static class RatingFeedback {
    private float rating;
    private String comment;

    public String getComment() {
      return this.comment;
    }

    public float getRating() {
      return this.rating;
    }

    public void setComment(final String comment) {
      this.comment = comment;
    }

    public void setRating(final float rating) {
      this.rating = rating;
    }

  }
}
