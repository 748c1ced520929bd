/*
 * Answers a WebView file request with an image, either picked from a document chooser or taken
 * with the camera. requestFileChooser keeps the WebView's callback, asks for camera permission if
 * needed and then shows a two-item dialog. The chosen path starts an activity, and
 * onActivityResult hands its outcome to the callback as a one-element array, or as an empty array
 * when nothing was chosen. filePathCallback and cameraImagePath are shared between these steps,
 * and the callback is cleared after it receives a value so a later request starts fresh.
 */
package com.welnotec.finhabitsapp;

import static android.Manifest.permission.CAMERA;
import static android.app.Activity.RESULT_OK;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import app.webflow.SettingsIntentFactory;
import app.webflow.SettingsScreen;

import java.io.File;

public class FileChooser implements ActivityResultListener, PermissionResultListener {
    private final MainActivity activity;
    /**
     * Held from requestFileChooser until a value is delivered; the cancel handlers and the result
     * cases call it without a null check, so it must still be set when they run.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Path of the cache file the camera was told to write to; set by createImageUri and read when
     * request 4000 returns.
     */
    private String cameraImagePath;

    final CharSequence[] imageOptions = {"Choose Image", "Take Picture"};
    final CharSequence[] cameraOptions = {"Allow Camera usage", "Cancel"};

    private Uri createImageUri() {
        // The timestamp in the name gives each capture its own cache file.
        File f = new File(activity.getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        // The camera app receives a content URI from the FileProvider with authority
        // "<package>.fileprovider" rather than a raw file path.
        final Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", f);
        cameraImagePath = f.getPath();
        return uri;
    }

    private void launchImageChooser() {
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("image/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        // Request 107 here is an activity request; the same number also marks the camera
        // permission request, which arrives through the separate permission callback.
        activity.startActivityForResult(chooserIntent, 107);
    }

    private void openAppSettings() {
        final Intent intent = SettingsIntentFactory.createIntent(SettingsScreen.APP_SETTINGS, activity);
        activity.startActivityForResult(intent, 4001);
    }

    private void startCamera() {
        // Camera permission can still be missing if the user denied it at the start; the dialog
        // then offers app settings or cancel, and both, like dismissing it, answer the page with
        // an empty array.
        if (activity.checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setItems(cameraOptions, (dialog, which) -> onCameraOptionSelected(dialog, which))
                    .setOnCancelListener(dialog -> onCameraCancel(dialog)).show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can take pictures, the request falls back to the image chooser.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, createImageUri());
            try {
                activity.startActivityForResult(intent, 4000);
            } catch (Exception e) {
                Log.e("FH", "Exception", e);
            }
        } else {
            launchImageChooser();
        }
    }

    private void showImageOptions() {
        new AlertDialog.Builder(activity)
                .setItems(imageOptions, (dialog, which) -> onImageOptionSelected(dialog, which))
                .setOnCancelListener(dialog -> onImageCancel(dialog)).show();
    }

    private void onCameraOptionSelected(DialogInterface dialog, int which) {
        if (cameraOptions[which].equals(cameraOptions[0])) {
            openAppSettings();
            // Settings open under request 4001, which onActivityResult ignores, so the page is
            // answered here right away with an empty selection.
            filePathCallback.onReceiveValue(new Uri[0]);
            filePathCallback = null;
        } else if (cameraOptions[which].equals(cameraOptions[1])) {
            Log.v("FH", "FH # onCancel");
            filePathCallback.onReceiveValue(new Uri[0]);
            filePathCallback = null;
        }
        dialog.dismiss();
    }

    private void onCameraCancel(DialogInterface dialog) {
        Log.v("FH", "FH # onCancel");
        filePathCallback.onReceiveValue(new Uri[0]);
        filePathCallback = null;
        dialog.dismiss();
    }

    private void onImageOptionSelected(DialogInterface dialog, int which) {
        if (imageOptions[which].equals(imageOptions[0])) {
            launchImageChooser();
        } else if (imageOptions[which].equals(imageOptions[1])) {
            startCamera();
        }
        dialog.dismiss();
    }

    private void onImageCancel(DialogInterface dialog) {
        Log.v("FH", "FH # onCancel");
        filePathCallback.onReceiveValue(new Uri[0]);
        filePathCallback = null;
        dialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v("FH", "FH # onActivityResult # requestCode=" + requestCode + " # resultCode=" + resultCode);
        switch (requestCode) {
            case 107:
                if (filePathCallback == null)
                    return;

                // A cancelled pick, or one returning no data, gives a null result and so an empty
                // array.
                Uri result = intent != null && resultCode == RESULT_OK ? intent.getData() : null;
                if (result != null) {
                    Log.v("FH", "FH # result.getPath()=" + result.getPath());
                    filePathCallback.onReceiveValue(new Uri[]{result});
                } else {
                    filePathCallback.onReceiveValue(new Uri[0]);
                }
                break;

            case 4000:
                // A capture that did not return OK has its file deleted if it exists, and a failed
                // delete is only logged.
                File file = new File(cameraImagePath);
                if (resultCode != RESULT_OK) {
                    Log.v("FH", "FH # file=" + file.exists());
                    if (file.exists() && !file.delete()) {
                        Log.v("FH", "FH # could not delete file=" + file.getPath());
                    }
                    filePathCallback.onReceiveValue(new Uri[0]);
                } else {
                    // The capture was written to the file chosen before launch, so the URI is
                    // rebuilt from cameraImagePath instead of being read from the intent.
                    final Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
                    filePathCallback.onReceiveValue(new Uri[]{uri});
                }
                break;

            default:
                // Other request codes, including 4001, return before the callback is cleared.
                return;
        }
        filePathCallback = null;
    }

    public FileChooser(MainActivity activity) {
        this.activity = activity;
    }

    public void requestFileChooser(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;

        // check permission first
        if (activity.checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{CAMERA}, 107);
        } else {
            showImageOptions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 107) {
            // Options are shown whether or not camera permission was granted, since picking an
            // image needs no camera; the camera path checks permission again.
            showImageOptions();
        }
    }
}
