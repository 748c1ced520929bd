/*
 * A dialog fragment that asks for a fingerprint, with login or enrolment wording, and relays the
 * outcome to a DialogCallback. The caller sets the locale, mode, CryptoObject, FingerprintManager
 * and callback before show. onCreateView builds a FingerprintListener over the icon and status
 * text, onResume starts it listening and onPause stops it. On success the dialog keeps the
 * Signature, which is now usable, for the caller, and it passes lockout on. The cancel button and
 * every pause report a cancel.
 */
package app.webflow;

import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotec.finhabitsapp.MainActivity;
import com.welnotec.finhabitsapp.R;

import java.security.Signature;
import java.util.Date;

public class FingerprintDialog extends DialogFragment implements FingerprintListener.FingerprintCallback {
    private MainActivity activity;
    private String locale;
    /**
     * Boxed, so setLoginMode must be called before the view is built, because getTitleRes unboxes
     * it.
     */
    private Boolean isLogin;
    private Signature signature;
    private DialogCallback callback;
    private FingerprintListener listener;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;

    public interface DialogCallback {
        void onConfirmed(FingerprintDialog dialog);
        void onCancelled(FingerprintDialog dialog);
        void onLockedOut(FingerprintDialog dialog, Date tillWhen);
    }

    private int getButtonLabelRes() {
        // Only the code "es" picks the Spanish strings; any other value gets the default ones.
        if (this.locale.equals("es")) {
            return R.string.cancel_es;
        } else {
            return R.string.cancel;
        }
    }

    private int getTitleRes() {
        if (this.locale.equals("es")) {
            return this.isLogin ? R.string.fingerprint_login_title_es : R.string.fingerprint_enroll_title_es;
        } else {
            return this.isLogin ? R.string.fingerprint_login_title : R.string.fingerprint_enroll_title;
        }
    }

    @Override
    public void onSuccess() {
        // Read here because the Signature in the CryptoObject can sign only after the finger is
        // accepted. The callback fetches it through getSignature.
        signature = this.cryptoObject.getSignature();
        callback.onConfirmed(this);
        dismiss();
    }

    @Override
    public void onLockout(Date tillWhen) {
        // The callback runs before the dialog is dismissed. Dismissal then passes through onPause,
        // which reports a cancel as well.
        callback.onLockedOut(this, tillWhen);
        dismiss();
        listener.stopListening();
    }

    public void setMessageText(View view) {
        TextView textView = view.findViewById(R.id.fingerprint_description);

        if (this.locale.equals("es")) {
            textView.setText(R.string.fingerprint_description_es);
        } else {
            textView.setText(R.string.fingerprint_description);
        }
    }

    /**
     * Null until onSuccess has run.
     */
    public Signature getSignature() {
        return signature;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setLoginMode(Boolean isLogin) {
        this.isLogin = isLogin;
    }

    public void setFingerprintManager(FingerprintManager fingerprintManager) {
        this.fingerprintManager = fingerprintManager;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A dialog attached before setLocale was called is dismissed at once.
        if (this.locale == null) {
            this.dismiss();
        }

        this.activity = (MainActivity) this.getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields supplied by the setters across configuration
        // changes, since none of them is saved to the Bundle.
        this.setRetainInstance(true);
        this.setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        this.setRetainInstance(true);

        super.onCreateView(inflater, container, savedInstanceState);

        this.getDialog().setTitle(this.getTitleRes());

        View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);

        Button cancelButton = view.findViewById(R.id.cancel_button);

        cancelButton.setText(this.getButtonLabelRes());
        setMessageText(view);

        // The button only reports the cancel; closing the dialog is left to the callback.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCancelled(FingerprintDialog.this);
            }
        });

        ImageView icon = view.findViewById(R.id.fingerprint_icon);
        TextView statusText = view.findViewById(R.id.fingerprint_status);

        // Created here and started in onResume, which the fragment lifecycle runs after this
        // method.
        listener = new FingerprintListener(this.fingerprintManager, icon,
                statusText, this, this.locale);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause is reported as a cancel, including the one caused by dismissal after
        // success, so callers must tell the two apart themselves.
        callback.onCancelled(this);
        this.listener.stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The manager is fetched again on each resume and handed to the listener, which starts a
        // fresh authentication with the same CryptoObject.
        this.fingerprintManager = (FingerprintManager) activity
                .getSystemService(Context.FINGERPRINT_SERVICE);
        listener.setFingerprintManager(this.fingerprintManager);
        listener.startListening(this.cryptoObject);
    }
}
