package wendu.jsbdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started from the launcher intent, and the page's side of its bridge. */
class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final DWebView webView;

    Page(String... extras) {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            launch.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    /** The page's call of a bridge method; its answers to "cb" reach lastScript(). */
    JSONObject call(String name, String data) throws JSONException {
        String request = "{\"callback\":\"cb\",\"data\":" + data + "}";
        Object bridge = shadowOf(webView).getJavascriptInterface("_bridge");
        return new JSONObject(((DWebView.Bridge) bridge).call(name, request));
    }

    /** The last script that the app sent to the page. */
    String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
