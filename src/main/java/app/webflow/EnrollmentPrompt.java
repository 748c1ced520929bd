/*
 * Shows the fingerprint dialog in enrolment mode for KeyEnroller and turns its outcome into one
 * call on the enroller. A recognised finger leads to completeEnrollment, a dialog that closes
 * unconfirmed leads to reportFailure, and a lockout shows an error dialog. start must run first,
 * since it supplies the locale, the CryptoObject and the FingerprintManager that showPrompt hands
 * to the dialog.
 */
package app.webflow;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;

import com.welnotec.finhabitsapp.MainActivity;

import java.util.Date;

public class EnrollmentPrompt implements FingerprintDialog.DialogCallback {
    private MainActivity activity;
    private KeyEnroller enroller;
    private String locale;
    /**
     * Set once the finger is accepted. The dialog also reports a cancel when it is dismissed after
     * a success, and this flag keeps that cancel from being reported as a failure.
     */
    private boolean confirmed;
    private FingerprintDialog dialog;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;

    public EnrollmentPrompt(MainActivity activity, KeyEnroller enroller) {
        this.activity = activity;
        this.enroller = enroller;
        this.confirmed = false;
    }

    private void showPrompt() {
        // Nothing is shown once the activity is inactive, so the enroller then hears of neither
        // success nor failure.
        if (!activity.isActive()) return;

        this.dialog = new FingerprintDialog();
        this.dialog.setLocale(locale);
        this.dialog.setCallback(this);
        this.dialog.setLoginMode(false);
        this.dialog.setCryptoObject(this.cryptoObject);
        this.dialog.setFingerprintManager(this.fingerprintManager);
        this.dialog.show(activity.getFragmentManager(), "FingerprintConfirm");

        // After 80000 ms (80 s) the dialog is dismissed whatever its state, and an unconfirmed
        // dialog then ends as a failure through onCancelled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 80000);
    }

    private void showLockoutError() {
        if (!activity.isActive()) return;

        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.setErrorType(ErrorDialog.ErrorType.ENROLLMENT_ERROR_LOCKOUT);
        errorDialog.setLanguage(locale);
        errorDialog.show(activity.getFragmentManager(), "ErrorLockout");
    }

    @Override
    public void onConfirmed(FingerprintDialog dialog) {
        dialog.dismiss();
        this.confirmed = true;
        this.enroller.completeEnrollment();
    }

    @Override
    public void onCancelled(FingerprintDialog dialog) {
        dialog.dismiss();

        if (!this.confirmed) {
            this.enroller.reportFailure();
        }
    }

    @Override
    public void onLockedOut(FingerprintDialog dialog, Date tillWhen) {
        showLockoutError();
    }

    public void start(String locale, FingerprintManager.CryptoObject cryptoObject) {
        this.locale = locale;
        this.cryptoObject = cryptoObject;
        this.fingerprintManager = (FingerprintManager) this.activity
            .getSystemService(Context.FINGERPRINT_SERVICE);

        showPrompt();
    }
}
