/*
 * Rating prompt dialog: the Builder gathers listeners, a show condition, the threshold and the
 * language, and build() fills the texts in English or Spanish. show() checks the never-show flag
 * and the ShowCondition before displaying; on first display onCreate finds the views and
 * applyConfig styles and wires them. A rating at or above the threshold runs the high action, by
 * default opening the store listing, and a lower one runs the low action, by default swapping in
 * the feedback form, whose submit hands the text to the feedback listener. State lives in the
 * "RatingDialog" preferences: show_never, last_shown and shown_count.
 */
package app.webflow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.welnotec.finhabitsapp.R;

import java.util.Date;

public class RatingDialog extends AppCompatDialog implements RatingBar.OnRatingBarChangeListener,
    View.OnClickListener {


  /**
   * Preference file shared by show(), saveNeverShow and the ShowCondition, which receives the same
   * SharedPreferences.
   */
  private String prefsName = "RatingDialog";

  private TextView cancelButton;
  private TextView laterButton;
  private TextView neverButton;
  private TextView submitButton;

  private RatingBar ratingBar;
  private TextView titleView;

  /**
   * Copied from the builder once in the constructor, so setMinRating after build() does not change
   * this dialog.
   */
  private float minRating;
  /**
   * Recomputed on each rating change and passed to the actions and the rating listener.
   */
  private boolean highRating = true;
  private ImageView appIcon;

  private EditText feedbackInput;
  private Context context;
  private Builder builder;
  private TextView feedbackLabel;

  private LinearLayout feedbackLayout;
  private LinearLayout ratingLayout;
  private SharedPreferences prefs;

  public RatingDialog(final Context context, final Builder builder) {
    super(context);
    this.context = context;
    this.builder = builder;
    this.minRating = builder.minRating;
  }


  /**
   * Runs from onCreate after the views are found. A color or background resource of 0 means unset
   * and falls back: title and feedback label share titleColor, later and submit share
   * laterTextColor and laterBackground, never and cancel share neverTextColor and neverBackground.
   * Texts come from the builder, filled by applyDefaults in build().
   */
  private void applyConfig() {

    titleView.setText(builder.title);
    laterButton.setText(builder.laterText);
    neverButton.setText(builder.neverText);
    feedbackLabel.setText(builder.feedbackTitleText);
    submitButton.setText(builder.submitText);
    cancelButton.setText(builder.cancelText);
    feedbackInput.setHint(builder.feedbackHint);

    final TypedValue typedValue = new TypedValue();
    final Resources.Theme theme = this.context.getTheme();
    // The resolved colorAccent is the fallback for the later and submit text.
    theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
    final int colorAccent = typedValue.data;


    titleView.setTextColor(builder.titleColor != 0 ? ContextCompat
        .getColor(this.context, builder.titleColor) : ContextCompat
        .getColor(this.context, R.color.colorBlackPrimary));

    laterButton.setTextColor(builder.laterTextColor != 0 ? ContextCompat
        .getColor(this.context, builder.laterTextColor) : colorAccent);

    neverButton.setTextColor(builder.neverTextColor != 0 ? ContextCompat
        .getColor(this.context, builder.neverTextColor) : ContextCompat
        .getColor(this.context, R.color.colorBlackDark));

    feedbackLabel.setTextColor(builder.titleColor != 0 ? ContextCompat
        .getColor(this.context, builder.titleColor) : ContextCompat
        .getColor(this.context, R.color.colorBlackPrimary));

    submitButton.setTextColor(builder.laterTextColor != 0 ? ContextCompat
        .getColor(this.context, builder.laterTextColor) : colorAccent);

    cancelButton.setTextColor(builder.neverTextColor != 0 ? ContextCompat
        .getColor(this.context, builder.neverTextColor) : ContextCompat
        .getColor(this.context, R.color.colorBlackDark));

    if (builder.inputTextColor != 0) {
      feedbackInput
          .setTextColor(ContextCompat.getColor(this.context, builder.inputTextColor));
    }

    if (builder.laterBackground != 0) {
      laterButton.setBackgroundResource(builder.laterBackground);
      submitButton.setBackgroundResource(builder.laterBackground);
    }
    if (builder.neverBackground != 0) {
      neverButton.setBackgroundResource(builder.neverBackground);
      cancelButton.setBackgroundResource(builder.neverBackground);
    }

    if (builder.ratingBarColor != 0) {
      LayerDrawable stars;
      // A RatingBar progress drawable holds background, secondary progress and progress at layers
      // 0, 1 and 2; layers 1 and 2 take ratingBarColor, layer 0 the secondary color or light gray.
      stars = (LayerDrawable) this.ratingBar.getProgressDrawable();
      stars.getDrawable(2)
          .setColorFilter(ContextCompat.getColor(this.context, this.builder.ratingBarColor),
              PorterDuff.Mode.SRC_ATOP);
      stars.getDrawable(1)
          .setColorFilter(ContextCompat.getColor(this.context, this.builder.ratingBarColor),
              PorterDuff.Mode.SRC_ATOP);
      final int secondaryColor = builder.ratingBarSecondaryColor != 0 ? builder
          .ratingBarSecondaryColor : R.color.colorGrayLight;
      stars.getDrawable(0)
          .setColorFilter(ContextCompat.getColor(this.context, secondaryColor),
              PorterDuff.Mode.SRC_ATOP);

    }

    final PackageManager packageManager = this.context.getPackageManager();
    final Drawable appIcon = packageManager.getApplicationIcon(context.getApplicationInfo());
    // A builder icon wins; otherwise the app's own icon from the package manager is used.
    this.appIcon.setImageDrawable((builder.iconDrawable != null) ? builder.iconDrawable : appIcon);

    this.ratingBar.setOnRatingBarChangeListener(this);
    this.laterButton.setOnClickListener(this);
    this.neverButton.setOnClickListener(this);
    this.submitButton.setOnClickListener(this);
    this.cancelButton.setOnClickListener(this);

    // The never button is hidden unless the builder asks for it, which RatingPromptPolicy does
    // from the second prompt on.
    if (!builder.showNeverButton)
      neverButton.setVisibility(View.GONE);
  }

  /**
   * Replaces the rating view in place: the rating row, icon, title and stars are hidden and the
   * feedback label, input and layout are shown, within the same dialog.
   */
  private void showFeedbackForm() {
    feedbackLabel.setVisibility(View.VISIBLE);
    feedbackInput.setVisibility(View.VISIBLE);
    feedbackLayout.setVisibility(View.VISIBLE);
    ratingLayout.setVisibility(View.GONE);
    appIcon.setVisibility(View.GONE);
    titleView.setVisibility(View.GONE);
    ratingBar.setVisibility(View.GONE);

  }

  private void openStore(final Context context) {
    // Opens the store listing for this package through the market scheme; when no app handles it,
    // ActivityNotFoundException falls back to the web listing in a browser.
    final Uri uri = Uri.parse(
        "market://details?id=" + context.getPackageName());
    try {
      final Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, uri);
      goToMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
          Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
          Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      context.startActivity(goToMarketIntent);

    } catch (final ActivityNotFoundException e) {
      context.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
    }
  }

  private void setHighRatingAction() {
    // Installed on the builder the first time a high rating arrives with no action set, so it
    // stays for later ratings.
    builder.highRatingAction = new Builder.HighRatingAction() {
      @Override public void onHighRating(final RatingDialog dialog, final float rating,
          final boolean isHighRating) {
        openStore(context);
        dialog.dismiss();
      }
    };
  }

  private void setLowRatingAction() {
    // The default low action keeps the dialog open and switches it to the feedback form.
    builder.lowRatingAction = new Builder.LowRatingAction() {
      @Override public void onLowRating(final RatingDialog dialog, final float rating,
          final boolean isHighRating) {

        dialog.showFeedbackForm();
      }
    };
  }

  /**
   * Sets show_never, which makes every later show() return early. commit writes synchronously, so
   * the flag is on disk before this returns.
   */
  private void saveNeverShow() {
    this.prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = this.prefs.edit();
    editor.putBoolean("show_never", true);
    editor.commit();
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.fab_cancel_rating:
        RatingDialog.this.dismiss();
        break;
      case R.id.fab_send_rating:
        // send rating and feedback
        final String feedback = feedbackInput.getText().toString().trim();
        if (TextUtils.isEmpty(feedback)) {
          final Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_shake);
          feedbackInput.startAnimation(animation);
          return;
        }
        if (builder.feedbackListener != null) {
          builder.feedbackListener.onFeedback(feedback);
        }
        // After a sent comment the prompt is never shown again.
        RatingDialog.this.dismiss();
        saveNeverShow();
        break;
      case R.id.tv_maybe_later:
        // Maybe later only dismisses; prompting again is left to the show condition and its
        // schedule.
        RatingDialog.this.dismiss();
        break;
      case R.id.tv_never_ask:
        RatingDialog.this.dismiss();
        saveNeverShow();
        break;
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, and the window background is
    // cleared so only the layout draws.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    final Window window = getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    this.setContentView(R.layout.base_dialog_rating);
    this.titleView = this.findViewById(R.id.tv_app_name);
    this.neverButton = this.findViewById(R.id.tv_never_ask);
    this.laterButton = this.findViewById(R.id.tv_maybe_later);
    this.feedbackLabel = this.findViewById(R.id.tv_title_feedback);
    this.submitButton = this.findViewById(R.id.fab_send_rating);
    this.cancelButton = this.findViewById(R.id.fab_cancel_rating);
    this.ratingBar = this.findViewById(R.id.rating_bar);
    this.appIcon = this.findViewById(R.id.iv_app_icon);
    this.feedbackInput = this.findViewById(R.id.et_feedback);
    this.ratingLayout = this.findViewById(R.id.rating_layout);
    this.feedbackLayout = this.findViewById(R.id.feedback_layout);
    // Views must be found before applyConfig, which uses all of them.
    applyConfig();
  }

  @Override
  public void onRatingChanged(final RatingBar ratingBar, final float rating,
      final boolean isUserAction) {

    // The threshold is inclusive: with minRating 4, a 4.0 is high and opens the store, a 3.5 is
    // low and shows the feedback form.
    if (ratingBar.getRating() >= minRating) {
      this.highRating = true;
      if (builder.highRatingAction == null)
        setHighRatingAction();
      builder.highRatingAction.onHighRating(this, ratingBar.getRating(), this.highRating);

    } else {
      this.highRating = false;
      if (builder.lowRatingAction == null)
        setLowRatingAction();
      builder.lowRatingAction.onLowRating(this, ratingBar.getRating(), this.highRating);
    }
    // The rating listener fires after the action, so for a high rating the dialog is already
    // dismissed when onRated runs.
    if (builder.ratingListener != null)
      builder.ratingListener.onRated(ratingBar.getRating(), this.highRating);

    // Any rating, high or low, sets show_never, so the dialog is not offered again whatever the
    // user does next.
    saveNeverShow();

  }

  /**
   * A null show condition or the never-show flag suppresses the dialog. Each accepted show stamps
   * "last_shown" and bumps "shown_count".
   */
  @Override
  public void show() {
    if (this.prefs == null)
      this.prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    // Read before the condition runs: RatingPromptPolicy writes shown_count + 1 itself and the
    // write below stores the same value, so each shown dialog raises the count by one, e.g. 1 to
    // 2.
    final int shownCount = this.prefs.getInt("shown_count", 0);
    if (this.prefs.getBoolean("show_never", false))
      return;
    // Without a show condition the dialog is never shown
    if (builder.showCondition != null) {
      if (builder.showCondition.shouldShow(builder, this.prefs)) {
        this.prefs.edit().putLong("last_shown", (new Date()).getTime()).apply();
        this.prefs.edit().putInt("shown_count", shownCount + 1).apply();
        // The first super.show() triggers onCreate, so changes the condition makes to the builder,
        // such as the never button, are in place before applyConfig reads them.
        super.show();
      }
    }

  }

  /**
   * Collects the options for one dialog; the dialog keeps a reference to this builder, reads it in
   * applyConfig and when ratings arrive, and may install default actions into it.
   */
  public static class Builder {
    final Context context;

    public interface HighRatingAction {
      void onHighRating(RatingDialog dialog, float rating, boolean isOverThreshold);
    }

    public interface LowRatingAction {
      void onLowRating(RatingDialog dialog, float rating, boolean isOverThreshold);
    }

    public interface FeedbackListener {
      void onFeedback(String feedback);
    }

    public interface RatingCallback {
      void onRated(float rating, boolean isHighRating);
    }

    /**
     * Receives the builder so it can change options, such as the never button, before the dialog
     * builds its views.
     */
    public interface ShowCondition {

      boolean shouldShow(Builder builder, SharedPreferences prefs);
    }

    private HighRatingAction highRatingAction;
    private LowRatingAction lowRatingAction;
    private FeedbackListener feedbackListener;
    private RatingCallback ratingListener;

    private ShowCondition showCondition;
    private String title;
    private Drawable iconDrawable;
    private String laterText;
    private String neverText;
    private String feedbackTitleText;
    private String submitText;
    private String cancelText;
    private String feedbackHint;
    /**
     * Off by default; minRating defaults to 4 when setMinRating is not called.
     */
    private boolean showNeverButton = false;
    private float minRating = 4;
    private String language = null;
    private int titleColor;
    private int laterTextColor;
    private int neverTextColor;
    private int ratingBarColor;
    private int ratingBarSecondaryColor;
    private int laterBackground;
    private int neverBackground;
    private int inputTextColor;

    public Builder(final Context context) {
      this.context = context;

    }

    /**
     * Overwrites the title and button texts on every build(); "es" in any letter case picks
     * Spanish, and any other value or null picks English.
     */
    private void applyDefaults() {
      if (this.language != null && this.language.equalsIgnoreCase("es")) {
        this.title = "Califica la App de Brightleaf";
        this.laterText = "Quizá Después";
        this.neverText = "Nunca";
        this.feedbackTitleText = "Comentarios";
        this.submitText = "Enviar";
        this.cancelText = "Cancelar";
        this.feedbackHint = "Platícanos que podemos hacer para mejorar tu experiencia.";
      } else {
        this.title = "Rate the Brightleaf App";
        this.laterText = "Maybe Later";
        this.neverText = "Never";
        this.feedbackTitleText = "Feedback";
        this.submitText = "Submit";
        this.cancelText = "Cancel";
        this.feedbackHint = "Suggest us how can we improve and we'll work on it.";
      }
    }

    public Builder setLanguage(final String language) {
      this.language = language;
      return this;
    }

    public Builder setFeedbackListener(final FeedbackListener feedbackListener) {
      this.feedbackListener = feedbackListener;
      return this;
    }

    public Builder setRatingListener(final RatingCallback listener) {
      this.ratingListener = listener;
      return this;
    }


    public Builder setShowCondition(final ShowCondition showCondition) {
      this.showCondition = showCondition;
      return this;
    }

    public Builder setShowNeverButton(final boolean showNeverButton) {
      this.showNeverButton = showNeverButton;
      return this;
    }

    public Builder setMinRating(final float minRating) {
      this.minRating = minRating;
      return this;
    }

    /**
     * Texts are filled here, so setLanguage must come before build().
     */
    public RatingDialog build() {
      applyDefaults();
      return new RatingDialog(context, this);
    }
  }
}
