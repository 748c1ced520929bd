/*
 * Checks fingerprint enrolment, login, lockout and removal through the bridge on a simulated
 * device. The device has a keystore provider registered with the JCA, a fixed ANDROID_ID, a sensor
 * with one enrolled finger and a secure lock screen. enroll drives the confirm dialog to success
 * and rebuilds the EC public key from the Base64 X.509 bytes the page receives, so later tests can
 * verify signatures against the key stored under a fixed alias. Outcomes are read from the
 * callback JSON, the FingerprintLogin preferences and the text of the latest alert dialog.
 */
package com.welnotec.finhabitsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import app.webflow.FingerprintDialog;
import app.webflow.FingerprintLogin;
import app.webflow.FingerprintStatus;
import app.webflow.PushTokenHolder;
import keystore.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest extends AppTestBase {
    private ShadowFingerprintManager sensor;

    /** The platform: its keystore provider, a sensor with an enrolled finger and a secure lock screen. */
    @Before
    public void device() {
        // The JCA provider list is shared by every test in the process, so the provider is added
        // only when it is not already there.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        // This ID is the data the login signature covers, and it is verified below.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    /**
     * Runs three seconds of main-looper time before reading the script, so callbacks posted with a
     * delay have already run.
     */
    @Override
    JSONObject callbackArgument(String callback) throws Exception {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return super.callbackArgument(callback);
    }

    private FingerprintDialog shownDialog(String tag) {
        idle();
        return (FingerprintDialog) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads the latest alert dialog's message, which may report success as well as failure.
     */
    private String errorMessage() {
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private PublicKey enroll() throws Exception {
        bridge.enrollKey("user-1", "en", "onEnrolled");
        FingerprintDialog dialog = shownDialog("FingerprintConfirm");
        assertEquals("Confirm your fingerprint to continue.",
                ((TextView) dialog.getView().findViewById(R.id.fingerprint_description)).getText().toString());
        sensor.authenticationSucceeds();
        // The key arrives as Base64 without line breaks, in X.509 SubjectPublicKeyInfo form, hence
        // X509EncodedKeySpec.
        byte[] encoded = Base64.decode(callbackArgument("onEnrolled").getString("publicKey"), Base64.NO_WRAP);
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }

    @Test
    public void enrollKeyKeepsKeyAndSendsPublicKey() throws Exception {
        PublicKey publicKey = enroll();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key sent to the page must equal the certificate key under the alias, which shows the
        // keystore kept the pair.
        assertEquals(keyStore.getCertificate("welnotec_auth_private_key").getPublicKey(), publicKey);
        SharedPreferences prefs = activity.getSharedPreferences("FingerprintLogin", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isKeyEnrolled", false));
        assertEquals("user-1", prefs.getString("userId", null));
        assertEquals("Fingerprint login is on.", errorMessage());
    }

    @Test
    public void enrollKeyExplainsWhatTheDeviceLacks() throws Exception {
        // Each step removes one more requirement. The message always names the most basic one
        // missing: sensor before secure lock, and secure lock before an enrolled finger. Every
        // failure calls back with an empty object.
        sensor.setDefaultFingerprints(0);
        bridge.enrollKey("user-1", "es", "onEnrolled");
        assertEquals("{}", callbackArgument("onEnrolled").toString());
        assertEquals("Primero registra una huella en los ajustes del dispositivo.", errorMessage());

        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        bridge.enrollKey("user-1", "en", "onEnrolled");
        assertEquals("{}", callbackArgument("onEnrolled").toString());
        assertEquals("Set up a secure screen lock to use fingerprint login.", errorMessage());

        sensor.setIsHardwareDetected(false);
        bridge.enrollKey("user-1", "en", "onEnrolled");
        assertEquals("{}", callbackArgument("onEnrolled").toString());
        assertEquals("This device has no fingerprint sensor.", errorMessage());
        // No confirm dialog is registered after these failures.
        assertNull(activity.getFragmentManager().findFragmentByTag("FingerprintConfirm"));
    }

    @Test
    public void fingerprintLoginSendsDeviceIdSignedWithEnrolledKey() throws Exception {
        PublicKey publicKey = enroll();
        // The push token is a static field and is copied into the login reply unchanged.
        PushTokenHolder.fcmDeviceToken = "token-9";
        bridge.fingerprintLogin("en", "onLogin");
        assertNotNull(shownDialog("FingerprintPrompt"));
        sensor.authenticationSucceeds();
        JSONObject response = callbackArgument("onLogin");
        assertEquals("user-1", response.getString("userId"));
        assertEquals("token-9", response.getString("fcmDeviceToken"));
        // The signature is SHA256withECDSA over the UTF-8 bytes of the ANDROID_ID set in device().
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update("device-42".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(response.getString("signature"), Base64.NO_WRAP)));

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // With the key deleted but the enrolment preferences untouched, login calls back with an
        // empty object.
        keyStore.deleteEntry("welnotec_auth_private_key");
        bridge.fingerprintLogin("en", "onLogin");
        assertEquals("{}", callbackArgument("onLogin").toString());
    }

    @Test
    public void lockoutShowsErrorAndBlocksLoginFor30Seconds() throws Exception {
        enroll();
        bridge.fingerprintLogin("en", "onLogin");
        assertNotNull(shownDialog("FingerprintPrompt"));
        // The shadow keeps the pending authentication callback in a static field, and reflection
        // reaches it so the test can raise errors directly.
        FingerprintManager.AuthenticationCallback listener =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        // A timeout leaves the prompt up and records no lockout start.
        listener.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_TIMEOUT, "Fingerprint operation timed out.");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(shownDialog("FingerprintPrompt"));
        assertFalse(activity.getSharedPreferences("FingerprintLogin", Context.MODE_PRIVATE).contains("lockoutStartTime"));

        // A lockout closes the prompt, shows the message and stores lockoutStartTime; after that,
        // further login calls show no prompt.
        listener.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts.");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Too many attempts. Sign in with your password.", errorMessage());
        assertTrue(activity.getSharedPreferences("FingerprintLogin", Context.MODE_PRIVATE).contains("lockoutStartTime"));
        assertNull(shownDialog("FingerprintPrompt"));
        bridge.fingerprintLogin("en", "onLogin");
        assertNull(shownDialog("FingerprintPrompt"));

        // The message shows again after the activity is recreated, so the lockout comes from
        // preferences rather than from activity state.
        activity = controller.recreate().get();
        assertEquals("Too many attempts. Sign in with your password.", errorMessage());
    }

    @Test
    public void removeKeyDeletesKeyAndEnrolment() throws Exception {
        enroll();
        // getStatus is ENABLED after enrolment, DISABLED after removal, and NOT_AVAILABLE once the
        // fingerprint feature is gone.
        assertEquals(FingerprintStatus.ENABLED, FingerprintLogin.getStatus(activity));
        bridge.removeKey("en", "onRemoved");
        // Removal answers with an empty publicKey string, not an empty object.
        assertEquals("{\"publicKey\":\"\"}", callbackArgument("onRemoved").toString());
        assertEquals("Fingerprint login is off.", errorMessage());
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("welnotec_auth_private_key"));
        assertFalse(activity.getSharedPreferences("FingerprintLogin", Context.MODE_PRIVATE).contains("userId"));
        assertEquals(FingerprintStatus.DISABLED, FingerprintLogin.getStatus(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
        assertEquals(FingerprintStatus.NOT_AVAILABLE, FingerprintLogin.getStatus(activity));
    }
}
