/*
 * Shows a one-button alert whose text is chosen from the error type and the language, covering
 * fingerprint failures and also success notices for enrollment and removal. Callers set the type
 * and language before show(); onSaveInstanceState and onCreate carry both across recreation, so
 * onCreateDialog can rebuild the same message. Pressing OK dismisses the dialog, and for an
 * authentication lockout it first sends the host activity to the sign-in page.
 */
package app.webflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.welnotec.finhabitsapp.MainActivity;
import com.welnotec.finhabitsapp.R;

public class ErrorDialog extends DialogFragment {

  /**
   * These fields are set through setters and kept in the saved state, so a recreated fragment has
   * them back.
   */
  private ErrorType errorType;
  private String language;
  /**
   * Not part of the saved state; it is fetched from getActivity() only at the moment the sign-in
   * page is loaded.
   */
  private MainActivity activity;

  public enum ErrorType {
    FINGERPRINT_HW_UNAVAILABLE, UNSECURED_KEYGUARD, NO_FINGERPRINTS, ENROLLMENT, DE_ENROLLMENT, AUTHENTICATION_ERROR_LOCKOUT, ENROLLMENT_ERROR_LOCKOUT
  }

  /**
   * Picks the Spanish string only when language equals "es" exactly, case sensitive; any other
   * value gets the default text. For example ENROLLMENT with "es" gives
   * fingerprint_enrollment_success_es, with "en" or "ES" fingerprint_enrollment_success. language
   * must be set, since equals is called on it.
   */
  private int getMessageId() {
    switch (this.errorType) {
      case FINGERPRINT_HW_UNAVAILABLE:
        return this.language.equals("es") ? R.string.authenticate_unavailable_hw_es
            : R.string.authenticate_unavailable_hw;
      case DE_ENROLLMENT:
        return this.language.equals("es") ? R.string.de_enrollment_success_es
            : R.string.de_enrollment_success;
      case ENROLLMENT:
        return this.language.equals("es") ? R.string.fingerprint_enrollment_success_es
            : R.string.fingerprint_enrollment_success;
      case UNSECURED_KEYGUARD:
        return this.language.equals("es") ? R.string.authenticate_no_keyguard_es
            : R.string.authenticate_no_keyguard;
      case NO_FINGERPRINTS:
        return this.language.equals("es") ? R.string.authenticate_no_fingerprint_es
            : R.string.authenticate_no_fingerprint;
      case AUTHENTICATION_ERROR_LOCKOUT:
        return this.language.equals("es") ? R.string.fingerprint_error_lockout_login_es
            : R.string.fingerprint_error_lockout_login;
      case ENROLLMENT_ERROR_LOCKOUT:
        return this.language.equals("es") ? R.string.fingerprint_error_lockout_enrollment_es
            : R.string.fingerprint_error_lockout_enrollment;
      default:
        return R.string.fingerprint_error_generic;
    }
  }

  private void navigateToSignIn() {
    // Only AUTHENTICATION_ERROR_LOCKOUT navigates; every other type leaves the current page in
    // place.
    switch (this.errorType) {
      case AUTHENTICATION_ERROR_LOCKOUT:
        this.activity = (MainActivity) getActivity();
        this.activity.loadUrl("/signin.html");
    }
  }

  public void setErrorType(final ErrorType errorType) {
    this.errorType = errorType;
  }

  public void setLanguage(final String language) {
    this.language = language;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      this.errorType = (ErrorType) savedInstanceState.getSerializable("errorType");
      this.language = savedInstanceState.getString("language");
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("errorType", this.errorType);
    outState.putString("language", this.language);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(getMessageId())
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int id) {
            // Navigation runs before dismiss, while the fragment is still attached, so
            // getActivity() returns the host.
            navigateToSignIn();
            ErrorDialog.this.dismiss();
          }
        });
    // Create the AlertDialog object and return it
    return builder.create();
  }
}
