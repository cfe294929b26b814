/*
 * Keeps small flags and numbers in private SharedPreferences files. Per-permission booleans are
 * keyed by the permission string in two files, further booleans go in a third, and two version
 * codes sit in an appVersion file. Writes use apply, so they reach disk asynchronously while the
 * new value is visible at once to the readers here.
 */
package wendu.jsbdemo;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    private static String PREFS_FIRST_TIME_ASKING_FILE_NAME = "preference_permissionFirstTimeAsking";
    private static String PREFS_ALWAYS_DENIED_FILE_NAME = "preference_permissionAlwaysDenied";
    private static String PREFS_FTR_FILE_NAME = "preference_firstTimeRunning";

    public static void permissionFirstTimeAsking(Context context, String permission, boolean isFirstTime) {
        SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FIRST_TIME_ASKING_FILE_NAME, Context.MODE_PRIVATE);
        sharedPreference.edit().putBoolean(permission, isFirstTime).apply();
    }

    public static boolean isPermissionFirstTimeAsking(Context context, String permission) {
        // Defaults to true, so a permission that was never recorded counts as being asked for the
        // first time.
        return context.getSharedPreferences(PREFS_FIRST_TIME_ASKING_FILE_NAME, Context.MODE_PRIVATE).getBoolean(permission, true);
    }

    public static void permissionAlwaysDenied(Context context, String permission, boolean alwaysDenied) {
        SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_ALWAYS_DENIED_FILE_NAME, Context.MODE_PRIVATE);
        sharedPreference.edit().putBoolean(permission, alwaysDenied).apply();
    }

    public static boolean isPermissionAlwaysDenied(Context context, String permission) {
        // Defaults to false, so a permission counts as always denied only after
        // permissionAlwaysDenied has stored true for it.
        return context.getSharedPreferences(PREFS_ALWAYS_DENIED_FILE_NAME, Context.MODE_PRIVATE).getBoolean(permission, false);
    }

    public static void firstTimeRunning(Context context, String parameter, boolean result) {
        SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FTR_FILE_NAME, Context.MODE_PRIVATE);
        sharedPreference.edit().putBoolean(parameter, result).apply();
    }

    public static int previousVersionCode(Context context) {
        // Returns 0 when nothing was stored, as recentVersionCode does; both keys share the
        // appVersion file.
        return context.getSharedPreferences("appVersion", Context.MODE_PRIVATE).getInt("previousVersionCode", 0);
    }

    public static void setPreviousVersionCode(Context context, int versionCode) {
        context.getSharedPreferences("appVersion", Context.MODE_PRIVATE).edit().putInt("previousVersionCode", versionCode).apply();
    }

    public static int recentVersionCode(Context context) {
        return context.getSharedPreferences("appVersion", Context.MODE_PRIVATE).getInt("recentVersionCode", 0);
    }

    public static void setRecentVersionCode(Context context, int versionCode) {
        context.getSharedPreferences("appVersion", Context.MODE_PRIVATE).edit().putInt("recentVersionCode", versionCode).apply();
    }

    /**
     * Unlike the other getters, this reads no preferences and ignores the context.
     */
    public static int currentVersionCode(Context context) {
        // Fixed version code of this build
        return 3331;
    }
}
