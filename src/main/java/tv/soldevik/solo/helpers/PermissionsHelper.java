/*
 * Static checks for runtime permissions plus a way to open the app's system settings page. The
 * single-permission checks compare ActivityCompat.checkSelfPermission against one constant each.
 * The multi-permission checks loop over those results and stop at the first decisive one.
 * isPermissionPermanentlyDenied reads a denial as permanent when the permission dialog answered
 * faster than PERMANENTLY_PERMISSION_REQUEST_DELAY. When that happens,
 * startInstalledAppDetailsActivity lets the user grant the permission by hand.
 */
package tv.soldevik.solo.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

public class PermissionsHelper {
    /**
     * Threshold in milliseconds that isPermissionPermanentlyDenied compares the request round-trip
     * time against.
     */
    public static final int PERMANENTLY_PERMISSION_REQUEST_DELAY = 500; //ms

    public static boolean isPermissionGranted(Context context, String permission) {
        boolean isGranted = true;

        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            isGranted = false;
        }

        return isGranted;
    }

    public static boolean isPermissionDenied(Context context, String permission) {
        boolean isDenied = false;

        if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
            isDenied = true;
        }

        return isDenied;
    }

    /**
     * Stops at the first permission reported as PERMISSION_DENIED; an empty array returns true.
     */
    public static boolean isAllPermissionsGranted(Context context, @NonNull String... permissions) {
        boolean isAllGranted = true;

        for (String permission : permissions) {
            if (isPermissionDenied(context, permission)) {
                isAllGranted = false;
                break;
            }
        }

        return isAllGranted;
    }

    /**
     * Stops at the first granted permission; an empty array returns true, so an empty call reports
     * both all granted and all denied.
     */
    public static boolean isAllPermissionsDenied(Context context, @NonNull String... permissions) {
        boolean isAllDenied = true;

        for (String permission : permissions) {
            if (isPermissionGranted(context, permission)) {
                isAllDenied = false;
                break;
            }
        }

        return isAllDenied;
    }

    /**
     * An empty array returns false because no permission was found denied.
     */
    public static boolean isAnyPermissionDenied(Context context, @NonNull String... permissions) {
        boolean isAnyDenied = false;

        for (String permission : permissions) {
            if (isPermissionDenied(context, permission)) {
                isAnyDenied = true;
                break;
            }
        }

        return isAnyDenied;
    }

    /**
     * Math.abs makes the argument order irrelevant; for example a request at 1000 ms answered at
     * 1300 ms gives 300 < 500, so the denial counts as permanent.
     */
    public static boolean isPermissionPermanentlyDenied(long requestCallTimeMillis, long requestBackTimeMills) {
        return Math.abs(requestBackTimeMills - requestCallTimeMillis) < PERMANENTLY_PERMISSION_REQUEST_DELAY;
    }

    /**
     * A null context returns quietly; FLAG_ACTIVITY_NEW_TASK is required when the context is not
     * an Activity, and NO_HISTORY with EXCLUDE_FROM_RECENTS keeps the settings screen out of the
     * back stack and the recents list.
     */
    public static void startInstalledAppDetailsActivity(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
