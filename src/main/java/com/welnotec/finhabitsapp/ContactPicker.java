/*
 * Lets the web page pick a device contact and receive its details through a named JavaScript
 * callback. pickContact records the callback name and then either asks for contact-read permission
 * (request 101) or opens the system contact picker (request 100); a granted permission result
 * opens the picker too. When the picker returns, onActivityResult queries the contact's name,
 * emails and phone numbers into a ContactInfo. If more than one email or number was found, the
 * user picks one in a dialog before the contact is sent.
 */
package com.welnotec.finhabitsapp;

import static android.Manifest.permission.READ_CONTACTS;
import static android.app.Activity.RESULT_OK;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.webflow.ContactInfo;
import app.webflow.JsCallbackSender;

public class ContactPicker implements PermissionResultListener,
        ActivityResultListener {

    private final MainActivity activity;
    /**
     * Set by pickContact and read when the contact is sent, so a second pick before the first
     * finishes sends the earlier reply to the newer callback.
     */
    private String callbackName;

    ContactPicker(MainActivity activity) {
        this.activity = activity;
    }

    public void pickContact(String callbackName) {
        this.callbackName = callbackName;

        // With permission already held the picker opens at once; otherwise it opens only from
        // onRequestPermissionsResult, and a denial leaves the page without any reply.
        if (activity.checkSelfPermission(READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{READ_CONTACTS}, 101);
        } else {
            launchContactPicker();
        }
    }

    private void launchContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Serialises the contact into a JSON object and runs the script that JsCallbackSender builds
     * for callbackName in the WebView; any exception while building or sending is dropped, so the
     * page then gets no call.
     */
    private void sendContactToJs(final ContactInfo contact) {
        try {
            final JSONObject json = new JSONObject();
            json.put("id", contact.getRawContactId());
            json.put("firstName", contact.getFirstName());
            json.put("lastName", contact.getLastName());
            json.put("displayName", contact.getDisplayName());
            json.put("email", contact.getEmail());
            json.put("mobile", contact.getMobile());
            json.put("selected", contact.getSelected());

            Log.d("sending response", json.toString());

            final String url = JsCallbackSender.script(callbackName, json);

            activity.getWebView().evaluateJavascript(url, null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Results for other request codes belong to other listeners sharing the activity, so they
        // are ignored here.
        if (requestCode != 100) {
            return;
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        Uri contactUri = data.getData();
        if (contactUri == null) {
            return;
        }

        final ContentResolver cr = activity.getContentResolver();
        // The picker's URI names a single contact row whose _ID and HAS_PHONE_NUMBER columns drive
        // the later queries, so this cursor stays open until the end of the method.
        Cursor cursor = cr.query(contactUri, null, null, null, null);
        if (cursor == null) {
            return;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
        final ContactInfo contact = new ContactInfo();
        contact.setRawContactId(contactId);

        // retrieve name (firstName, lastName)
        Cursor nameCursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId},
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        // Rows are sorted by given name and each row overwrites all three fields, so with several
        // structured-name rows the last one in that order wins.
        if (nameCursor != null) {
            while (nameCursor.moveToNext()) {
                String firstName = nameCursor.getString(nameCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                String lastName = nameCursor.getString(nameCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                String displayName = nameCursor.getString(nameCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                contact.setFirstName(firstName);
                contact.setLastName(lastName);
                contact.setDisplayName(displayName);
            }
            nameCursor.close();
        }
        // Collects each email and then each phone number found; its size decides whether the user
        // must choose.
        List<String> options = new ArrayList<>();

        // retrieve email
        Cursor emailCursor = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{contactId},
                null);
        if (emailCursor != null) {
            // Each email overwrites the previous one, so the contact ends with the last row's
            // address unless the dialog later sets the chosen one.
            while (emailCursor.moveToNext()) {
                String email = emailCursor.getString(emailCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
                contact.setEmail(email);

                options.add(contact.getEmail());
            }
            emailCursor.close();
        }

        // retrieve phone number
        String hasPhone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
        // HAS_PHONE_NUMBER is read as text and parsed, and a value of 0 skips the phone query
        // entirely.
        if (Integer.parseInt(hasPhone) > 0) {
            Cursor phoneCursor = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{contactId},
                    null);
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    int type = phoneCursor.getInt(phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
                    // For numbers listed as home, mobile, work the mobile one is kept; with two
                    // mobile numbers the later one wins.
                    boolean isMobile = (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);

                    // a mobile number replaces any number kept so far; otherwise the first number is kept
                    if (contact.getMobile() == null || isMobile) {
                        contact.setMobile(phoneNumber);
                    }

                    options.add(phoneNumber);
                }
                phoneCursor.close();
            }
        }

        // With zero or one option the contact goes straight to the page without selected being
        // set; with two or more, a dialog lists them and the reply waits for a tap.
        if (options.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Select an option");
            builder.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // clean up the selected item to get the email or the phone number
                    final String option = options.get(which);
                    // Keeps the text after the first ": " when present; when absent, indexOf gives
                    // -1, the substring starts at 0, and a plain number such as 5550100 is kept
                    // whole.
                    String val = option.substring(option.indexOf(": ") + 1).trim();
                    // An "@" anywhere after the first character marks an email; everything else,
                    // including a value starting with "@", is treated as a phone number.
                    if (val.indexOf("@") > 0) {
                        // email
                        contact.setSelected("email");
                        contact.setEmail(val);
                    } else {
                        // mobile
                        contact.setSelected("mobile");
                        contact.setMobile(val);
                    }
                    // Only a tap sends the contact; dismissing the dialog without choosing sends
                    // nothing.
                    sendContactToJs(contact);
                }
            });
            Dialog dialog = builder.create();
            dialog.setOwnerActivity(activity);
            dialog.show();
        } else {
            sendContactToJs(contact);
        }
        // Closing here is possible even while the dialog is still showing, because the dialog uses
        // only the options list and the contact object.
        cursor.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            // An empty grant array, as when the request is interrupted, is handled like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchContactPicker();
            }
        }
    }
}
