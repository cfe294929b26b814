/*
 * Forwards analytics events from JavaScript to Firebase Analytics, the Facebook app events logger
 * and Branch. sendEvent turns one JSON object into a Bundle and a BranchEvent that carry the same
 * string properties. It logs the bundle to Firebase and Facebook first and the Branch event last.
 * For sign_up it also sets the Firebase user id and sends a Branch registration event with that id
 * as transaction id.
 */
package wendu.jsbdemo;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingJsApi {

    private MainActivity mainActivity;
    private Context context;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AppEventsLogger mFacebookEventsLogger;

    /**
     * Each of these keys is always sent; a key missing from the input takes the event name as its
     * value.
     */
    private String[] default_keys = {"event_category", "event_action", "event_label"};

    TrackingJsApi(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.context = mainActivity.getApplicationContext();
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.mFacebookEventsLogger = AppEventsLogger.newLogger(context);
    }

    /**
     * The argument must be a JSONObject with an event_name, or the cast or getString throws. The
     * object is changed in place as keys are removed from it.
     */
    @JavascriptInterface
    public void sendEvent(Object args) throws JSONException {

        JSONObject parameters = (JSONObject) args;
        String eventName = parameters.getString("event_name");
        // event_name and each default key are removed as they are read, so the loop over the
        // remaining keys sends none of them twice.
        parameters.remove("event_name");
        String userId = eventName.equals("sign_up") ? (parameters.has("user_id") ? parameters.getString("user_id") : "unknown") : null;

        // Creating new bundle
        Bundle bundle = new Bundle();

        BranchEvent be;
        if (eventName.equals("sign_up")) {
            be = new BranchEvent(BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION);
        } else {
            be = new BranchEvent(eventName);
        }
        bundle.putString("event_name", eventName);
        be.addCustomDataProperty("event_name", eventName);

        // For {"event_name":"share","event_label":"home"} this yields event_category=share,
        // event_action=share and event_label=home.
        for (String key : default_keys) {
            String value = eventName;
            if (parameters.has(key)) {
                value = parameters.getString(key);
                parameters.remove(key);
            }

            bundle.putString(key, value);
            be.addCustomDataProperty(key, value);
        }

        // user_id is never removed, so for sign_up it is also sent as an ordinary property.
        for (Iterator<String> iterator = parameters.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            String value = parameters.getString(key);
            bundle.putString(key, value);
            be.addCustomDataProperty(key, value);
        }


        // Log specific event
        if (eventName.equals("sign_up")) {
            mFirebaseAnalytics.logEvent("sign_up", bundle);
            // Firebase Analytics: sign_up user id setup
            mFirebaseAnalytics.setUserId(userId);
        } else {
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }

        mFacebookEventsLogger.logEvent(eventName, bundle);

        // Branch specific setup
        if (eventName.equals("sign_up")) {
            be.setCustomerEventAlias(eventName);
            be.setTransactionID(userId);
            be.setDescription(eventName);
        } else {
            be.setCustomerEventAlias(eventName);
        }

        be.logEvent(context);
    }
}
