/*
 * Drives the device jobs behind the bridge: notifications, brightness, toasts, contacts, last
 * location, installed packages, permissions, app settings and vibration. Each test calls the
 * bridge as the page would through Page.call. It then checks the effect through Robolectric
 * shadows or through the script sent back to the page. Contacts is a ContentProvider holding a
 * phone table, registered under the contacts authority, for the getContacts test.
 */
package wendu.jsbdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test starts a fresh MainActivity.
     */
    private final Page page = new Page();

    @Test
    public void notificationIsPostedOnGlobalAndRemoved() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // id 12 is the notification id used both to post and later to remove; ongoing true sets
        // FLAG_ONGOING_EVENT.
        page.call("showNotification", "{\"title\":\"Order\",\"message\":\"Ready\",\"id\":12,\"ongoing\":true}");
        Notification posted = shadowOf(manager).getNotification(12);
        assertEquals("Global", posted.getChannelId());
        assertEquals("Order", posted.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        page.call("hideNotification", "{\"id\":12}");
        assertNull(shadowOf(manager).getNotification(12));
        // Without "message" the call answers -1.
        assertEquals(-1, page.call("showNotification", "{\"title\":\"Order\",\"id\":13}").getInt("code"));
    }

    @Test
    public void brightnessIsClippedToZeroToOneAndMinusOneKept() throws Exception {
        // Pairs of {requested, applied}: values above 1 become 1 and values below 0 become 0. -1,
        // the window value for following the user's preferred brightness, is kept as is.
        float[][] cases = {{0.4f, 0.4f}, {1.7f, 1f}, {-0.3f, 0f}, {-1f, -1f}};
        for (float[] c : cases) {
            page.call("setBrightness", "{\"brightness\":" + c[0] + "}");
            // Idles the main looper, so work that the bridge method posted there has run before
            // the window attributes are read.
            page.lastScript();
            assertEquals(c[1], page.activity.getWindow().getAttributes().screenBrightness, 0f);
        }
    }

    @Test
    public void toastIsShown() throws Exception {
        page.call("showToast", "{\"message\":\"Opgeslagen\"}");
        assertEquals("Opgeslagen", ShadowToast.getTextOfLatestToast());
    }

    /** The device's contacts database, as the contacts provider keeps it. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database that lives as long as this provider.
            db = SQLiteDatabase.create(null);
            // display_name and data1 are the column names behind Phone.DISPLAY_NAME and
            // Phone.NUMBER, so inserts through Phone.CONTENT_URI fill them.
            db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every URI reads the one table; projection, selection and sort order pass straight
            // through.
            return db.query("phone", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id, which is -1 when the insert fails.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("phone", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsInNameOrderWithoutRepeatedNumbers() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The first two numbers differ only in spaces; the third is empty.
        String[][] phones = {{"Bram", "06 1234 5678"}, {"Anna", "0612345678"}, {"Cees", ""}, {"Dirk", "020 555"}};
        for (String[] p : phones) {
            ContentValues values = new ContentValues();
            values.put(Phone.DISPLAY_NAME, p[0]);
            values.put(Phone.NUMBER, p[1]);
            app.getContentResolver().insert(Phone.CONTENT_URI, values);
        }
        page.call("getContacts", "{}");
        // Expected: entries sorted by name. Of the two numbers that match once spaces are removed,
        // only the one whose name comes first in order stays, and the empty number is left out.
        // The whole list arrives once, with complete true.
        assertEquals("window.cb&&window.cb.apply(window,[{\"data\":[{\"fullname\":\"Anna\",\"phone\":\"0612345678\"},"
                + "{\"fullname\":\"Dirk\",\"phone\":\"020 555\"}],\"complete\":true}])", page.lastScript());
    }

    @Test
    public void lastLocationReachesThePageOrIsLogged() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.call("getLastLocation", "{}");
        // With the permission but no known location, nothing reaches the page and the failure is
        // logged under LOCATION.
        assertNull(page.lastScript());
        assertTrue(ShadowLog.getLogsForTag("LOCATION").stream()
                .anyMatch(log -> log.msg.equals("getLastLocation:exception")));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(4.25);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        // simulateLocation makes this the last known GPS location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        page.call("getLastLocation", "{}");
        // Latitude, longitude and accuracy arrive as three arguments; 8f is written as 8.
        assertEquals("window.onLocationResult&&window.onLocationResult.apply(window,[52.5,4.25,8])", page.lastScript());
    }

    @Test
    public void installedPackagesAsThePackageManagerSays() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        // The single check answers {installed: true}; the list check answers only the installed
        // names, under the same "google" key.
        assertTrue(page.call("checkPackageInstalled", "{\"google\":\"com.whatsapp\"}").getJSONObject("data").getBoolean("installed"));
        assertEquals("{\"google\":{\"installed\":[\"com.whatsapp\"]}}", page.call("checkPackagesInstalled",
                "{\"google\":[\"com.whatsapp\",\"nl.missing\"]}").getJSONObject("data").toString());
    }

    @Test
    public void permissionStatesAndRequestResults() throws Exception {
        String camera = "{\"id\":5,\"google\":\"" + Manifest.permission.CAMERA + "\"}";
        // States reach the page through the "cb" callback. A permission never asked is
        // notDetermined, and requestPermission answers ask and asks with the request's id as
        // request code. After one request a check says deniedForNow, and a second request answers
        // deniedForNow|ask.
        page.call("checkPermission", "{\"google\":\"" + Manifest.permission.READ_CONTACTS + "\"}");
        assertTrue(page.lastScript().contains("\"notDetermined\""));
        page.call("requestPermission", camera);
        assertTrue(page.lastScript().contains("\"ask\""));
        assertEquals(5, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        page.call("checkPermission", camera);
        assertTrue(page.lastScript().contains("\"deniedForNow\""));
        page.call("requestPermission", camera);
        assertTrue(page.lastScript().contains("\"deniedForNow|ask\""));

        // The system's result reaches the page as onRequestPermissionsResult(id, permission,
        // state). A denial while a rationale should be shown is deniedForNow, and a denial without
        // it is denied, which later checks keep. A grant is authorized.
        String[] asked = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        page.activity.onRequestPermissionsResult(5, asked, denied);
        assertEquals("window.onRequestPermissionsResult&&window.onRequestPermissionsResult.apply(window,"
                + "[5,\"android.permission.CAMERA\",\"deniedForNow\"])", page.lastScript());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        page.activity.onRequestPermissionsResult(5, asked, denied);
        assertTrue(page.lastScript().contains("\"denied\""));
        page.call("checkPermission", camera);
        assertTrue(page.lastScript().contains("\"denied\""));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        page.activity.onRequestPermissionsResult(5, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(page.lastScript().contains("\"authorized\""));
        page.call("checkPermission", camera);
        assertTrue(page.lastScript().contains("\"authorized\""));
    }

    @Test
    public void openSettingsOpensThisAppsDetails() throws Exception {
        page.call("openSettings", "{}");
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this package through a "package:" URI.
        assertEquals("package:wendu.jsbdemo", settings.getDataString());
    }

    @Test
    public void vibrateForTheGivenTime() throws Exception {
        page.call("vibrate", "{\"ms\":250}");
        // The ms field is the vibration length in milliseconds.
        assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
