/*
 * Provides the methods that page JavaScript calls through the WebView bridge. Each method reads
 * its arguments from a JSONObject and hands the work to MainActivity, system services or the
 * helper classes. Synchronous calls return a JSONObject. Asynchronous calls take a
 * CompletionHandler, which this class or MainActivity completes later. Facebook login and
 * brightness changes are posted to the main looper because bridge calls do not arrive on the UI
 * thread.
 */
package wendu.jsbdemo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsApi {
    /**
     * The only state. Almost every method delegates to this activity.
     */
    private MainActivity mainActivity;

    JsApi(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @JavascriptInterface
    public void loginByFacebook(Object obj, CompletionHandler<String> handler) throws JSONException {
        // When a required key is missing, getString, getInt or getJSONArray throws a JSONException
        // back to the caller. The same holds for the other methods.
        JSONObject data = (JSONObject) obj;
        final List<String> permissions = new ArrayList<>();

        // "permissions" is optional. Without it an empty list is passed on.
        if (data.has("permissions")) {
            JSONArray customPermissions = data.getJSONArray("permissions");

            for (int index = 0; index < customPermissions.length(); index++) {
                permissions.add(customPermissions.getString(index));
            }
        }

        Log.d("[facebook] permissions", String.valueOf(permissions));

        // The handler travels with the call, and MainActivity completes it when the login
        // finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mainActivity.startFacebookLogin(permissions, handler);
            }
        });
    }


    @JavascriptInterface
    public Object getAppVersion(Object obj) throws JSONException {
        JSONObject response = new JSONObject();
        // versionCode comes from PreferenceUtils, while versionName is a fixed literal. "android":
        // true lets the page tell which platform it runs on.
        response.put("versionCode", PreferenceUtils.currentVersionCode(mainActivity));
        response.put("versionName", "3.3.3");
        response.put("android", true);
        return response;
    }

    // Load url in webview
    @JavascriptInterface
    public void loadURL(Object obj) throws JSONException {
        JSONObject data = (JSONObject) obj;
        String url = data.getString("url");
        mainActivity.loadURL(url);
    }

    // Create scanner object
    @JavascriptInterface
    public void initiateScan(Object obj) throws JSONException {
        JSONObject data = (JSONObject) obj;
        int id = data.getInt("id");

        // Passes the whole argument object along with the id, so MainActivity receives every scan
        // option the page sent.
        mainActivity.initiateScan(id, obj);
    }

    // Show notification in panel
    @JavascriptInterface
    public void showNotification(Object obj) throws JSONException {
        JSONObject data = (JSONObject) obj;

        String title = data.getString("title");
        String message = data.getString("message");
        int id = data.getInt("id");
        boolean ongoing = data.getBoolean("ongoing");

        mainActivity.showNotification(title, message, id, ongoing);

    }

    @JavascriptInterface
    public void hideNotification(Object obj) throws JSONException {
        JSONObject data = (JSONObject) obj;

        int id = data.getInt("id");

        mainActivity.hideNotification(id);

    }

    @JavascriptInterface
    public void setBrightness(Object obj) throws JSONException {
        final JSONObject data = (JSONObject) obj;
        // The double is narrowed to float, so 0.5 becomes 0.5f. The change is posted because
        // window attributes must be changed on the UI thread.
        final float brightness = (float) data.getDouble("brightness");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mainActivity.setBrightness(brightness);
            }
        });
    }

    // Show toast message
    @JavascriptInterface
    public void showToast(Object obj) throws JSONException {
        JSONObject data = (JSONObject) obj;
        String message = data.getString("message");

        mainActivity.showToast(message);

    }

    // Send tag
    @JavascriptInterface
    public void sendTag(Object obj) throws JSONException {
        JSONObject data = (JSONObject) obj;

        String key = data.getString("key");
        String value = data.getString("value");

        mainActivity.sendTag(key, value);
    }

    // Set external user id
    @JavascriptInterface
    public void markExternalUserId(Object obj) throws JSONException {
        JSONObject data = (JSONObject) obj;

        String externalId = data.getString("externalUserID");

        mainActivity.markExternalUserId(externalId);
    }

    // Return phone contacts
    @JavascriptInterface
    public void getContacts(Object obj, CompletionHandler<ArrayList<JSONObject>> handler) throws JSONException {
        // Reads every contact on the calling thread and completes once with the full list, which
        // is empty when no contact has a number.
        handler.complete(ContactUtils.getContacts(mainActivity));
    }

    // Request last known location
    @JavascriptInterface
    public void getLastLocation(Object obj) throws JSONException {
        Log.d("LOCATION", "JsApi");
        // Nothing is returned here. The fix arrives later, through LocationUtils, in
        // MainActivity.onLocationResult.
        mainActivity.getLastLocation();
    }

    // CHECK IF PACKAGE IS INSTALLED
    @JavascriptInterface
    public Object checkPackageInstalled(Object obj) throws JSONException {

        JSONObject data = (JSONObject) obj;

        // Despite its name, the "google" key holds the package name to look up.
        String google = data.getString("google");

        boolean installed = false;

        JSONObject response = new JSONObject();

        try {
            PackageManager packageManager = mainActivity.getApplicationContext().getPackageManager();
            // The result is unused. getPackageInfo throws NameNotFoundException when the package
            // is absent, and that is the whole test.
            packageManager.getPackageInfo(google, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        response.put("installed", installed);

        return response;
    }

    // CHECK WHICH PACKAGES ARE INSTALLED
    @JavascriptInterface
    public Object checkPackagesInstalled(Object obj) throws JSONException {

        JSONObject data = (JSONObject) obj;
        JSONArray packagesToCheck = data.getJSONArray("google");
        JSONArray installedPackages = new JSONArray();

        // Each name is wrapped as a single-package request and checked on its own. Only installed
        // names are collected, so for ["a","b"] with only "b" installed the result is
        // {"google":{"installed":["b"]}}.
        for (int i = 0; i < packagesToCheck.length(); i++) {
            String packageName = packagesToCheck.getString(i);
            JSONObject checkPackageRequest = new JSONObject();
            checkPackageRequest.put("google", packageName);

            JSONObject checkPackageResponse = (JSONObject) checkPackageInstalled(checkPackageRequest);

            boolean isInstalled = checkPackageResponse.getBoolean("installed");

            if (isInstalled) {
                installedPackages.put(packageName);
            }
        }

        JSONObject innerResponseObject = new JSONObject();
        innerResponseObject.put("installed", installedPackages);

        JSONObject response = new JSONObject();
        response.put("google", innerResponseObject);

        return response;
    }



    // HAS PERMISSION, RETURNS TRUE OR FALSE
    @JavascriptInterface
    public void hasPermission(Object obj, CompletionHandler<Boolean> handler) throws JSONException {

        JSONObject data = (JSONObject) obj;

        String permission = data.getString("google");
        // Completes at once with whether the permission named under "google" is already granted.
        handler.complete(mainActivity.hasPermission(permission));
    }

    // REQUEST PERMISSION
    @JavascriptInterface
    public void requestPermission(Object obj, CompletionHandler<String> handler) throws JSONException {

        JSONObject data = (JSONObject) obj;

        int requestCode = data.getInt("id");
        String permission = data.getString("google");
        // The page chooses the request code through "id". MainActivity keeps the handler and
        // completes it later.
        mainActivity.requestPermission(requestCode, permission, handler);
    }

    // CHECK PERMISSION
    @JavascriptInterface
    public void checkPermission(Object obj, CompletionHandler<String> handler) throws JSONException {

        JSONObject data = (JSONObject) obj;

        String permission = data.getString("google");
        // Uses the fixed request code 1 and the flag false, and hands the handler to MainActivity
        // to complete.
        mainActivity.checkPermission(1, permission, false, handler);
    }

    // OPEN APPLICATION DETAIL SETTINGS
    @JavascriptInterface
    public void openSettings(Object obj) {
        Intent intent = new Intent();
        // A "package:" URI with this app's name opens its details page in the system settings. The
        // NEW_TASK flag lets that page start as a new task.
        Uri uri = Uri.fromParts("package", mainActivity.getPackageName(), null);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startActivity(intent);

    }

    //CALL FROM EXTERNAL, CLEAR HISTORY
    @JavascriptInterface
    public void clearHistory(Object obj) {
        Log.d("history", "jsapi");
        mainActivity.clearHistory();
    }

    // VIBRATE
    @JavascriptInterface
    public void vibrate(Object obj) throws JSONException {

        JSONObject data = (JSONObject) obj;

        // "ms" is the duration in milliseconds.
        Integer duration = data.getInt("ms");

        Vibrator v = (Vibrator) mainActivity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        // On API 26 and later a one-shot VibrationEffect at default amplitude is used, and older
        // releases use vibrate(long). Either way, nothing happens when the device has no vibrator
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (v != null) {
                v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } else {
            if (v != null) {
                v.vibrate(duration);
            }
        }
    }
}
