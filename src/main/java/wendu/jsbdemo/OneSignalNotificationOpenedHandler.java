package wendu.jsbdemo;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Opens MainActivity when a OneSignal notification is tapped, forwarding any "branch" link from
 * its data.
 */
public class OneSignalNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    // This fires when a notification is opened by tapping on it.

    private Application application;
    OneSignalNotificationOpenedHandler(Application application) {
        this.application = application;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        // additionalData is null when the payload carries no custom data.
        JSONObject additionalData = result.notification.payload.additionalData;
        String branchUrl = "";

        if (additionalData != null) {
            // A missing key yields null, not "", so startApp checks for both.
            branchUrl = additionalData.optString("branch", null);
        }

        startApp(branchUrl);
    }

    private void startApp(String branchUrl) {
        // This is the Activity to launch when the notification is opened by the user
        Intent i = new Intent(application, MainActivity.class);

        // Extras are only added for a non-empty link; otherwise the activity opens plainly.
        if (branchUrl != null && !branchUrl.equals("")) {

            Log.i("[onesignal]","branchUrl set with value: " + branchUrl);

            // Pass the branch link from the notification on to the activity
            i.putExtra("branch", branchUrl);

            // Force a fresh Branch session for this link
            i.putExtra("branch_force_new_session", true);
        }

        // NEW_TASK is required when starting from an Application context; CLEAR_TOP reuses a
        // running MainActivity instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        application.startActivity(i);
    }
}
