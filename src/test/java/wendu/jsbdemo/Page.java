package wendu.jsbdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity started from the launcher intent, and the page's side of its bridge. */
class Page {
    /**
     * setup() takes the activity through create, start and resume, as a real launch does.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final DWebView webView;

    /**
     * Extras come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
     */
    Page(String... extras) {
        this(launchIntent(extras));
    }

    Page(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    static Intent launchIntent(String... extras) {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent, as the home screen sends it. Its extras and data are what
        // MainActivity reads at start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            launch.putExtra(extras[i], extras[i + 1]);
        }
        return launch;
    }

    /** The page's call of a bridge method; its answers to "cb" reach lastScript(). */
    JSONObject call(String name, String data) throws JSONException {
        // Wraps data as the page does, with callback "cb". data must be JSON text.
        String request = "{\"callback\":\"cb\",\"data\":" + data + "}";
        // Calls the bridge directly on the test thread, where WebView would use its own thread.
        Object bridge = shadowOf(webView).getJavascriptInterface("_bridge");
        return new JSONObject(((DWebView.Bridge) bridge).call(name, request));
    }

    /** The last script that the app sent to the page. */
    String lastScript() {
        // Scripts are posted to the main looper, so it is idled before reading the last one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Every script that the app sends to the page until the main looper is idle. */
    List<String> scripts() {
        List<String> sent = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            // Compared by reference so that a repeat of the same text still counts as a new
            // script.
            if (shadowOf(webView).getLastEvaluatedJavascript() != last) {
                last = shadowOf(webView).getLastEvaluatedJavascript();
                sent.add(last);
            }
        }
        return sent;
    }

    /** Waits up to 10 s for the SDKs' background work to make the condition true. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give about 10 s. Each round idles the main looper so that callbacks
        // the SDKs posted get to run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    static boolean logged(String tag, Predicate<String> message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> message.test(log.msg));
    }

    /** Waits for the SDKs' background work to send the page a script that starts so. */
    String awaitScript(String start) throws InterruptedException {
        // lastScript is null until the first script arrives.
        await(() -> lastScript() != null && lastScript().startsWith(start));
        return lastScript();
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
