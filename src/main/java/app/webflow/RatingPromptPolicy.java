/*
 * Decides when the rating prompt may appear, using tried_to_show, shown_count and next_show in the
 * dialog's preferences; it allows at most three prompts.
 */
package app.webflow;

import android.content.SharedPreferences;

import app.webflow.RatingDialog.Builder;

import java.util.Calendar;
import java.util.Date;

public class RatingPromptPolicy implements Builder.ShowCondition {

  /**
   * Returns the next show date 5 days out for count 0 and 10 days out for 1 or 2, storing it as
   * next_show; for 3 or more it stores nothing and returns null.
   */
  private Date scheduleNextShow(int shownCount, final SharedPreferences prefs) {

    final Calendar now = Calendar.getInstance();
    switch (shownCount) {
      case 0:
        now.add(Calendar.DAY_OF_MONTH, 5);
        break;
      case 1:
      case 2:
        now.add(Calendar.DAY_OF_MONTH, 10);
        break;
      default:
        return null;
    }

    prefs.edit().putLong("next_show", now.getTime().getTime()).apply();
    return now.getTime();
  }

  @Override
  public boolean shouldShow(final Builder builder, final SharedPreferences prefs) {

    final int timesTried = prefs.getInt("tried_to_show", 0);
    final int shownCount = prefs.getInt("shown_count", 0);

    if (shownCount >= 3)
      return false;


    else {

      prefs.edit().putInt("tried_to_show", timesTried + 1).apply();
      final long next_show_time = prefs.getLong("next_show", 0);

      // The first call only schedules: with shown_count 0 the prompt first appears on a call at
      // least 5 days later, the second and third follow 10 days apart, and the never button
      // appears from the second on.
      if (next_show_time == 0) {
        scheduleNextShow(shownCount, prefs);
        return false;
      } else {
        final Date nextShow = new Date(next_show_time);
        final Date now = new Date();
        if (now.after(nextShow)) {
          final int next_shown_count = shownCount + 1;
          scheduleNextShow(next_shown_count, prefs);
          prefs.edit().putInt("shown_count", next_shown_count).apply();
          if (shownCount >= 1)
            builder.setShowNeverButton(true);
          return true;
        }
      }
    }

    return false;

  }

}
