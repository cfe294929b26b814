package wendu.jsbdemo;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;

/**
 * Sets the SDKs up before MainActivity runs; their ids and keys come from the manifest's
 * meta-data.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        // SDKs set up here once per process, before any activity starts. A tapped push is handed
        // to OneSignalNotificationOpenedHandler.
        super.onCreate();

        FacebookSdk.sdkInitialize(this);
        Branch.getAutoInstance(this);
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new OneSignalNotificationOpenedHandler(this))
                .init();
    }
}
