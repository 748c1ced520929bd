package app.webflow;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class FingerprintListener extends FingerprintManager.AuthenticationCallback {
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private String locale;
    private boolean cancelled;
    private ImageView icon;
    private TextView statusText;
    private Date errorTime;
    private FingerprintCallback callback;

    public interface FingerprintCallback {
        void onSuccess();
        void onLockout(Date tillWhen);
    }

    private void showMessage(CharSequence message) {
        this.icon.setImageResource(2131230863);
        this.statusText.setText(message);
        this.statusText.setTextColor(this.statusText.getResources().getColor(2131099785, null));

        this.statusText.removeCallbacks(resetHint);
        this.statusText.postDelayed(resetHint, 2000);
    }

    private Runnable resetHint = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(statusText.getResources().getColor(2131099683, null));

            if (locale.equals("es")) {
                statusText.setText(2131689579);
            } else {
                statusText.setText(2131689578);
            }

            icon.setImageResource(2131230856);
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
        this.cancellationSignal = new CancellationSignal();
        this.cancelled = false;

        this.fingerprintManager.authenticate(cryptoObject, this.cancellationSignal, 0, this, null);
        this.icon.setImageResource(2131230856);
    }

    void stopListening() {
        if (this.cancellationSignal != null) {
            this.cancelled = true;
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        this.errorTime = new Date();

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
            showMessage(this.icon.getResources().getString(2131689586));
        } else {
            showMessage(this.icon.getResources().getString(2131689585));
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        if (helpMsgId == FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST && this.locale.equals("es")) {
            showMessage(this.icon.getResources().getString(2131689595));
        } else {
            showMessage(helpString);
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        this.statusText.removeCallbacks(resetHint);
        this.icon.setImageResource(2131230864);
        this.statusText.setTextColor(this.statusText.getResources().getColor(2131099776, null));

        if (this.locale.equals("es")) {
            this.statusText.setText(2131689590);
        } else {
            this.statusText.setText(2131689589);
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
