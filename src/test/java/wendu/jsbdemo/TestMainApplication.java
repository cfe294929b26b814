package wendu.jsbdemo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * MainApplication with the system's part done first: install-time permissions, bound services, and
 * Firebase Analytics' verbose log on (as "setprop log.tag.FA VERBOSE" does) to show its events.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Grants what the manifest would grant at install, since Robolectric starts the app
        // without these permissions.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, AppMeasurementService.class),
                Robolectric.buildService(AppMeasurementService.class).create().get().onBind(new Intent("com.google.android.gms.measurement.START")));
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // Runs after the setup, so the app's own start already sees the permissions, the binding
        // and the log level.
        super.onCreate();
    }
}
