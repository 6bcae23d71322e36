package com.milelix.shoebox.net;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

/**
 * Storage permission checks and dialogs. The last dialog shown is kept statically so that its
 * button handler can dismiss it.
 */
public final class PermissionHelper {

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static AlertDialog dialog;

    @SuppressLint("NewApi")
    public static boolean hasStoragePermissions(Activity activity) {
        // Before Android 6.0, permissions are granted at install time, so no runtime check is
        // done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Both read and write must be granted; the first denial returns false.
        for (String permission : STORAGE_PERMISSIONS) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    @SuppressLint("NewApi")
    public static boolean shouldShowPermissionRationale(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        // True if the system asks for a rationale for either permission.
        for (String permission : STORAGE_PERMISSIONS) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }

        return false;
    }

    public static void showPermissionRequiredDialog(Activity activity) {
        String title = "Permission Required";
        String message = "Shoebox requires storage access to keep your photos and videos safely backed up.";
        String positive = "OK";

        AppUtils.showAlertDialog(activity, title, message, positive, null, null, null).show();
    }

    public static void requestStoragePermissions(final Activity activity, final int requestCode) {
        String title = "Permission Request";
        String message = "To keep your photos and videos safely backed up, Shoebox requires storage access. "
                + "\n\nYou will now be asked to allow access.";
        String positive = "OK";

        // The system prompt is requested whether the user taps OK or cancels, so dismissing the
        // explanation still leads to it.
        dialog = AppUtils.showAlertDialog(activity, title, message, positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, requestCode);
                        // Dismisses through the static field, which holds this dialog unless
                        // another one was shown since.
                        PermissionHelper.dialog.dismiss();
                    }
                },
                null, null, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, requestCode);
                    }
                });
        dialog.show();
    }

    public static void showOpenSettingsDialog(final Context context) {
        String title = "Permission Required";
        String message = "Shoebox requires storage access to keep your photos and videos safely backed up. "
                + "\n\nPlease open the App Settings for Shoebox, tap on Permissions, and then enable the Storage permission.";
        String positive = "Open App Settings";

        dialog = AppUtils.showAlertDialog(context, title, message, positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionHelper.dialog.dismiss();

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Opens this app's system details page, located by its package name.
                        intent.setData(Uri.fromParts("package", "com.milelix.shoebox", null));
                        context.startActivity(intent);
                    }
                },
                null, null, null);
        dialog.show();
    }
}
