package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

/** What the OneSignal SDK holds to send to its server for this device. */
public class OneSignalHeld {
    /**
     * Tests read the tags and external user id held here before any sync.
     */
    public static JSONObject toSync() throws JSONException {
        return OneSignalStateSynchronizer.getPushStateSynchronizer().getToSyncUserState().getSyncValuesCopy();
    }
}
