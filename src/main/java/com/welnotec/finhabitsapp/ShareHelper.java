/*
 * Shares a piece of text through the system share sheet and returns the result code to the page
 * through a named JavaScript callback. A link whose extension maps to an image, video or PDF type
 * is first downloaded into the app's external downloads folder and shared as a file. Any other
 * text, or a link whose download fails, is shared as plain text. Both paths use request code 104,
 * which onActivityResult answers.
 */
package com.welnotec.finhabitsapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import app.webflow.JsCallbackSender;

import org.json.JSONObject;

public class ShareHelper implements ActivityResultListener {

    private MainActivity activity;
    private String callbackName;
    private String text;

    private void share() {
        Intent intent = null;
        // A prefix check only: "https" links match, and so does any text starting with those four
        // letters.
        if (text.startsWith("http")) {
            // For a link ending in "/report.pdf" the extension is "pdf" and its MIME type
            // "application/pdf", so the pdf branch downloads it.
            String extension = MimeTypeMap.getFileExtensionFromUrl(text);
            if (extension != null) {
                Log.d("extension", extension);
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimetype != null) {
                    Log.d("mime type", mimetype);
                    // media and pdf links are downloaded and shared as files
                    if (mimetype.contains("image") || mimetype.contains("video") || mimetype.contains("pdf")) {
                        // The download runs on the calling thread and finishes before the share
                        // sheet opens; a null URI falls through to the text share below.
                        final Uri uri = downloadToUri(text);
                        if (uri != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            sendIntent.setType(mimetype);
                            intent = Intent.createChooser(sendIntent, null);
                            activity.startActivityForResult(intent, 104);
                            return;
                        }
                    }
                }
            }
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        intent = Intent.createChooser(sendIntent, null);
        activity.startActivityForResult(intent, 104);
    }

    private Uri downloadToUri(String fileUrl) {
        File file;
        int length;

        try {
            // The file name is everything after the last "/", so a query string stays part of the
            // name and a second download with the same name overwrites the first.
            String filename = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
            URL url = new URL(fileUrl);
            byte[] buffer = new byte[1024];
            file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
            try (DataInputStream in = new DataInputStream(FirebasePerfUrlConnection.openStream(url));
                 OutputStream out = new FileOutputStream(file)) {
                // Copies in 1 KB chunks until read signals the end of the stream.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
            // From Android 7.0 (API 24) a FileProvider content URI is used, with the authority
            // from the file_provider_authority string; older versions get a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file);
            } else {
                return Uri.fromFile(file);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private void sendResult(int result) {
        try {
            final JSONObject json = new JSONObject();
            json.put("result", result);

            Log.d("sending response", json.toString());

            final String url = JsCallbackSender.script(callbackName, json);

            activity.getWebView().evaluateJavascript(url, null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 104) {
            return;
        }

        sendResult(resultCode);
    }

    public ShareHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void shareText(String text, String callbackName) {
        this.text = text;
        this.callbackName = callbackName;

        Log.d("sharing", text);

        share();
    }
}
