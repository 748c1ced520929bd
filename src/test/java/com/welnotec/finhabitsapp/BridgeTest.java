/*
 * Exercises each bridge method the page can call against Robolectric's shadows: permission checks,
 * the contact picker, mail, SMS and share composers, settings screens, notification status, the
 * rating dialog and the page's file chooser. Most tests call a bridge method, take the intent the
 * activity started for a result, reply through answer and then read the JSON handed to the named
 * callback. Result codes reach the page raw: RESULT_OK as -1 and RESULT_CANCELED as 0.
 */
package com.welnotec.finhabitsapp;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.RatingBar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTestBase {

    /** The device's contacts: one person with an e-mail, a home and a mobile number. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers by path alone and ignores projection, selection and arguments: a contact row, a
         * name row, an e-mail row, and two phone rows typed 1 and 2 for any other path.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            switch (uri.getPath()) {
                case "/contacts/7":
                    return row(new String[]{"_id", "has_phone_number"}, "7", "1");
                case "/data":
                    return row(new String[]{"data2", "data3", "data1"}, "Ana", "Diaz", "Ana Diaz");
                case "/data/emails":
                    return row(new String[]{"data1"}, "ana@example.com");
                // Every path not listed above lands here, the phone query included.
                default:
                    MatrixCursor phones = new MatrixCursor(new String[]{"data1", "data2"});
                    phones.addRow(new Object[]{"555-0100", 1});
                    phones.addRow(new Object[]{"555-0199", 2});
                    return phones;
            }
        }

        /**
         * Builds a one-row cursor, so the values must match the columns in count and order.
         */
        private static Cursor row(String[] columns, Object... values) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(values);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void hasPermissionAnswersPerPermission() {
        // The answer is the text "false", not a boolean, because the bridge returns strings for
        // the page to read.
        assertEquals("false", bridge.hasPermission("contacts"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("true", bridge.hasPermission("contacts"));

        // A missing camera gives "no_camera" rather than "false", so the page can tell missing
        // hardware apart from a missing grant.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertEquals("no_camera", bridge.hasPermission("camera"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertEquals("false", bridge.hasPermission("camera"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("true", bridge.hasPermission("camera"));

        // Fingerprint needs both the system feature and detected hardware; no permission grant is
        // involved.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
        assertEquals("false", bridge.hasPermission("fingerprint"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowFingerprintManager) Shadow.extract(activity.getSystemService(FingerprintManager.class)))
                .setIsHardwareDetected(true);
        assertEquals("true", bridge.hasPermission("fingerprint"));

        // share needs no permission, and a name the bridge does not handle gives "unknown".
        assertEquals("true", bridge.hasPermission("share"));
        assertEquals("unknown", bridge.hasPermission("location"));
    }

    @Test
    public void pickContactAsksPermissionThenLetsUserChooseNumber() throws Exception {
        // Registers the fake provider under the contacts authority, so the queries the activity
        // makes after the pick reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        bridge.pickContact("onContact");
        // pickContact asks for the permission first. The picker is only expected after the grant
        // is fed back through onRequestPermissionsResult with the same request code.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult picker = nextStarted();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        answer(picker, RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        // The contact can be reached in more than one way, so a choice dialog lists the e-mail
        // first and then the two numbers in cursor order.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"ana@example.com", "555-0100", "555-0199"},
                shadowOf(choice).getItems());
        // Item 1 is the first number, the row typed 1 in the fake; the callback reports it under
        // "mobile" and sets "selected" to "mobile".
        shadowOf(choice).clickOnItem(1);
        assertEquals("{\"id\":\"7\",\"firstName\":\"Ana\",\"lastName\":\"Diaz\","
                + "\"displayName\":\"Ana Diaz\",\"email\":\"ana@example.com\",\"mobile\":\"555-0100\","
                + "\"selected\":\"mobile\"}", callbackArgument("onContact").toString());
    }

    @Test
    public void sendEmailOpensComposerAndReportsResult() throws Exception {
        bridge.sendEmail("ana@example.com", "Hi", "See you", "onMail");
        ShadowActivity.IntentForResult composer = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, composer.intent.getAction());
        // Address, subject and body all travel in the mailto URI, and the space is
        // percent-encoded.
        assertEquals("mailto:ana@example.com?subject=Hi&body=See%20you", composer.intent.getDataString());
        answer(composer, RESULT_OK, null);
        assertEquals("{\"result\":-1}", callbackArgument("onMail").toString());
    }

    @Test
    public void sendSmsOpensComposerAndReportsResult() throws Exception {
        bridge.sendSms("5550100", "Join me", "onSms");
        ShadowActivity.IntentForResult composer = nextStarted();
        assertEquals("smsto:5550100", composer.intent.getDataString());
        // The SMS text goes in the sms_body extra, while the URI carries only the number.
        assertEquals("Join me", composer.intent.getStringExtra("sms_body"));
        answer(composer, RESULT_CANCELED, null);
        // A cancelled composer still calls back, with 0.
        assertEquals("{\"result\":0}", callbackArgument("onSms").toString());
    }

    @Test
    public void shareSendsTextOrDownloadedImage() throws Exception {
        bridge.share("Try this app", "onShare");
        ShadowActivity.IntentForResult chooser = nextStarted();
        // share wraps the send intent in a chooser, so the real intent is read from EXTRA_INTENT.
        Intent sent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try this app", sent.getStringExtra(Intent.EXTRA_TEXT));
        answer(chooser, RESULT_OK, null);
        assertEquals("{\"result\":-1}", callbackArgument("onShare").toString());

        // Port 0 lets the OS pick a free port. The handler serves four bytes at /card.png, so
        // passing a URL makes share send a downloaded file instead of text.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/card.png", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        try {
            // The MIME type is looked up from the file extension, so this mapping must exist
            // before share runs.
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
            bridge.share("http://127.0.0.1:" + server.getAddress().getPort() + "/card.png", "onShare");
        } finally {
            // The server stops as soon as share returns, so the test relies on share having
            // fetched the image by then.
            server.stop(0);
        }
        sent = nextStarted().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The downloaded file is exposed through the app's file provider under downloads/ and
        // keeps the URL's file name.
        assertEquals("content://com.welnotec.finhabitsapp.fileprovider/downloads/card.png", stream.toString());
    }

    @Test
    public void goToSettingsOpensScreenAndReportsResult() throws Exception {
        // The screen name must match the enum constant exactly; any other string, as tried below,
        // falls back to the app details page.
        bridge.goToSettings("APP_NOTIFICATIONS_SETTINGS", "onSettings");
        ShadowActivity.IntentForResult settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
        assertEquals("com.welnotec.finhabitsapp", settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        answer(settings, RESULT_CANCELED, null);
        assertEquals("{\"result\":0}", callbackArgument("onSettings").toString());

        bridge.goToSettings("SOMETHING_ELSE", "onSettings");
        settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The fallback names the app by a package: URI instead of an extra.
        assertEquals("package:com.welnotec.finhabitsapp", settings.intent.getDataString());
    }

    @Test
    public void pushStatusReportsEachChannel() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // A channel with IMPORTANCE_NONE is reported as PAUSED, and the app-wide state appears
        // under "general".
        manager.createNotificationChannel(new NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_NONE));
        bridge.getPushNotificationStatus("app.push.onStatus");
        String js = lastJs();
        // The callback here is a dotted path. The script passes it whole and splits it on dots, so
        // the page can name a nested function.
        assertTrue(js, js.contains("JSON.stringify({") && js.contains("\"general\":\"ENABLED\"")
                && js.contains("\"offers\":\"PAUSED\"") && js.contains("(\"app.push.onStatus\".split('.'))"));
    }

    @Test
    public void turnPushOnOpensSettingsAndReportsStatusesOnReturn() throws Exception {
        bridge.turnPushNotificationsOn("onPush");
        ShadowActivity.IntentForResult settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
        // Notifications are switched off while the settings screen is open, so the callback must
        // reflect statuses read on return, not when the screen opened.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        answer(settings, RESULT_OK, null);
        assertEquals("{\"general\":\"DISABLED\"}", callbackArgument("onPush").toString());
    }

    @Test
    public void rateAppFollowsPolicyAndReportsRatingOrComment() throws Exception {
        // With no saved rating state, the first call shows no dialog.
        bridge.rateApp("en", "onRated");
        assertNull(ShadowDialog.getLatestDialog());

        // Setting next_show to 1 in the dialog's preferences makes the next call show the dialog.
        activity.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE).edit().putLong("next_show", 1).commit();
        bridge.rateApp("en", "onRated");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(5);
        assertEquals("market://details?id=com.welnotec.finhabitsapp",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("{\"rating\":5,\"source\":\"APP_RATING\"}", callbackArgument("onRated").toString());

        // After a rating, resetting only next_show is not enough: the latest dialog is still the
        // old one. Clearing every key in the file below lets a new dialog appear.
        activity.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE).edit().putLong("next_show", 1).commit();
        bridge.rateApp("en", "onRated");
        assertSame(dialog, ShadowDialog.getLatestDialog());

        activity.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE).edit().clear().putLong("next_show", 1).commit();
        // A low rating keeps the dialog open for feedback, and the typed comment is reported when
        // send is clicked.
        bridge.rateApp("es", "onRated");
        dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(2);
        ((EditText) dialog.findViewById(R.id.et_feedback)).setText("Muy lento");
        dialog.findViewById(R.id.fab_send_rating).performClick();
        assertEquals("{\"rating\":2,\"source\":\"APP_RATING\",\"comment\":\"Muy lento\"}",
                callbackArgument("onRated").toString());
    }

    @Test
    public void fileUploadAsksCameraThenReturnsChosenImage() {
        Uri[][] chosen = new Uri[1][];
        // The chooser callback stores its array in a one-slot holder, because the lambda cannot
        // assign a local variable.
        webView.getWebChromeClient().onShowFileChooser(activity.getWebView(), value -> chosen[0] = (Uri[]) value, null);
        // Opening the file chooser first asks for the camera.
        assertEquals(107, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Even with the camera denied, a source dialog still appears, and item 0 leads to a system
        // chooser.
        activity.onRequestPermissionsResult(107, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/12");
        answer(chooser, RESULT_OK, new Intent().setData(image));
        // The URI from the result's data comes back to the page's callback as a one-element array.
        assertArrayEquals(new Uri[]{image}, chosen[0]);
    }
}
