/*
 * Sorts a runtime permission into one of four outcomes and reports it through a listener. Below
 * Android M, or when the permission is already granted, the result is authorized. Otherwise flags
 * kept in PreferenceUtils tell a first request apart from later denials, and the first-time flag
 * is cleared as that first outcome is reported.
 */
package wendu.jsbdemo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {
    public static boolean shouldAskPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static Integer currentPermissionStatus(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission);
    }

    public static void checkPermission(Activity activity, String permission, PermissionAskListener permissionAskListener) {

        // Before API 23 permissions are granted at install time, so no runtime check applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionAskListener.onPermissionAuthorized();
        } else {
            int permissionStatus = currentPermissionStatus(activity.getApplicationContext(), permission);

            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                permissionAskListener.onPermissionAuthorized();
            } else if (permissionStatus == PackageManager.PERMISSION_DENIED) {

                // Check if is first time asking for permission
                if (PreferenceUtils.isPermissionFirstTimeAsking(activity.getApplicationContext(), permission)) {
                    // The flag is cleared before the callback runs, so every later check that
                    // finds the permission denied skips the not-determined outcome, whatever the
                    // user did with the first request.
                    PreferenceUtils.permissionFirstTimeAsking(activity.getApplicationContext(), permission, false);
                    permissionAskListener.onPermissionNotDetermined();
                } else {
                    // Else already asked for permission
                    if (PreferenceUtils.isPermissionAlwaysDenied(activity.getApplicationContext(), permission)) {
                        // Only the stored always-denied flag separates these two outcomes. It
                        // defaults to false, so until it is set, each later denial is reported as
                        // denied for now.
                        permissionAskListener.onPermissionDenied();
                    } else {
                        permissionAskListener.onPermissionDeniedForNow();
                    }

                }
            }

        }
    }

    public interface PermissionAskListener {
        /**
         * Callback when the permission is asked for the first time
         */
        void onPermissionNotDetermined();

        /**
         * Callback on permission denied
         */
        void onPermissionDeniedForNow();

        /**
         * Callback on permission always denied
         */
        void onPermissionDenied();

        /**
         * Callback on permission granted
         */
        void onPermissionAuthorized();
    }
}
