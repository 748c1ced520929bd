/*
 * Receives the system's fingerprint authentication callbacks, shows them on an icon and a status
 * text, and passes only success and lockout on to a FingerprintCallback. startListening begins one
 * authentication with a new CancellationSignal, and stopListening cancels it. Failures and help
 * messages show as error text that reverts to the hint after 2 s. Success is shown for 1.6 s
 * before listening stops and onSuccess runs, and lockout is passed on 2 s after the error.
 */
package app.webflow;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotec.finhabitsapp.R;

import java.util.Date;

public class FingerprintListener extends FingerprintManager.AuthenticationCallback {
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private String locale;
    /**
     * True once stopListening has cancelled, so errors that follow a deliberate cancel are not
     * treated as lockout.
     */
    private boolean cancelled;
    private ImageView icon;
    private TextView statusText;
    /**
     * Time of the latest error; this, not an end time, is what onLockout receives.
     */
    private Date errorTime;
    private FingerprintCallback callback;

    public interface FingerprintCallback {
        void onSuccess();
        void onLockout(Date tillWhen);
    }

    private void showMessage(CharSequence message) {
        this.icon.setImageResource(R.drawable.ic_fingerprint_error);
        this.statusText.setText(message);
        this.statusText.setTextColor(this.statusText.getResources().getColor(R.color.fingerprint_error, null));

        // Removing the pending reset first means a burst of failures keeps the error shown until
        // 2000 ms after the last one.
        this.statusText.removeCallbacks(resetHint);
        this.statusText.postDelayed(resetHint, 2000);
    }

    private Runnable resetHint = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(statusText.getResources().getColor(R.color.fingerprint_hint, null));

            if (locale.equals("es")) {
                statusText.setText(R.string.fingerprint_hint_es);
            } else {
                statusText.setText(R.string.fingerprint_hint);
            }

            icon.setImageResource(R.drawable.ic_fingerprint);
        }
    };

    FingerprintListener(FingerprintManager fingerprintManager, ImageView icon,
                        TextView statusText, FingerprintCallback callback, String locale) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusText = statusText;
        this.callback = callback;
        this.locale = locale;
    }

    void setFingerprintManager(FingerprintManager fingerprintManager) {
        this.fingerprintManager = fingerprintManager;
    }

    void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Each call gets its own signal, and cancelled is reset so a new session can report
        // lockout again.
        this.cancellationSignal = new CancellationSignal();
        this.cancelled = false;

        this.fingerprintManager.authenticate(cryptoObject, this.cancellationSignal, 0, this, null);
        this.icon.setImageResource(R.drawable.ic_fingerprint);
    }

    void stopListening() {
        // A second call, or a call before startListening, does nothing because the signal is
        // cleared here.
        if (this.cancellationSignal != null) {
            this.cancelled = true;
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        this.errorTime = new Date();

        // Only the two lockout codes are acted on, and other errors just record the time. For
        // example, an error at time t reaches onLockout at t + 2000 ms with t as its argument.
        if (!this.cancelled && (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                || errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT)) {
            this.icon.postDelayed(new Runnable() {
              @Override
              public void run() {
                  callback.onLockout(errorTime);
              }
            }, 2000);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (this.locale.equals("es")) {
            showMessage(this.icon.getResources().getString(R.string.fingerprint_not_recognized_es));
        } else {
            showMessage(this.icon.getResources().getString(R.string.fingerprint_not_recognized));
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Only the too-fast hint has a Spanish string. Every other help message, and the too-fast
        // hint in other locales, shows the system's own text.
        if (helpMsgId == FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST && this.locale.equals("es")) {
            showMessage(this.icon.getResources().getString(R.string.fingerprint_too_fast_es));
        } else {
            showMessage(helpString);
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Cancels a pending hint reset so that it cannot overwrite the success message.
        this.statusText.removeCallbacks(resetHint);
        this.icon.setImageResource(R.drawable.ic_fingerprint_success);
        this.statusText.setTextColor(this.statusText.getResources().getColor(R.color.fingerprint_success, null));

        if (this.locale.equals("es")) {
            this.statusText.setText(R.string.fingerprint_success_es);
        } else {
            this.statusText.setText(R.string.fingerprint_success);
        }

        this.icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopListening();
                callback.onSuccess();
            }
        }, 1600);
    }
}
