/*
 * Lets the page's script call annotated Java methods by name and lets Java call page functions by
 * name. Bridge.call splits the requested name into a namespace and a method name, and looks the
 * target up in the map that addJavascriptObject fills. It finds the method by reflection and turns
 * its result or failure into a JSON answer. A method with two parameters also gets a Completion,
 * which later answers the page through callHandler; callHandler posts its script to the main
 * looper.
 */
package wendu.jsbdemo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebView whose page calls the @JavascriptInterface methods of the objects added with
 * addJavascriptObject, through one object on the page named "_bridge":
 * <pre>
 * var answer = JSON.parse(_bridge.call("hasPermission", JSON.stringify({data: arg, callback: "cb"})));
 * </pre>
 * The answer is {"code": 0, "data": returned value}, or {"code": -1, "message": …} when the name is
 * unknown or the method throws. A method that takes a CompletionHandler answers later: the page's
 * function named by "callback" is called with {"data": value, "complete": true|false}.
 */
public class DWebView extends WebView {
    private static final String TAG = "DWebView";
    /**
     * Keyed by namespace, with "" for objects called without one; adding under the same namespace
     * again replaces the earlier object.
     */
    private final Map<String, Object> javascriptObjects = new HashMap<>();
    /**
     * evaluateJavascript must run on the UI thread, while callHandler can be reached from a
     * Completion on the thread that runs bridge calls.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One Bridge serves every page call and routes by name at call time, so objects added
        // after construction are still found.
        super.addJavascriptInterface(new Bridge(), "_bridge");
    }

    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    public void callHandler(String method, Object[] args) {
        // The "window.X&&" guard makes a missing page function do nothing. Example: method "cb"
        // with one message gives
        // window.cb&&window.cb.apply(window,[{"data":true,"complete":true}]).
        final String script = "window." + method + "&&window." + method + ".apply(window,"
                + new JSONArray(Arrays.asList(args)) + ")";
        // Posted even when already on the main thread, so the script runs in a later looper task.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    class Bridge {
        @JavascriptInterface
        public String call(String name, String argument) {
            JSONObject answer = new JSONObject();
            try {
                JSONObject request = new JSONObject(argument == null ? "{}" : argument);
                JSONObject data = request.has("data") ? request.getJSONObject("data") : new JSONObject();
                // Splits at the last dot: "tracking.sendEvent" gives namespace "tracking" and
                // method "sendEvent". A name with no dot uses namespace "" and the whole name. A
                // null name throws here and, like every failure in this block, becomes code -1.
                int dot = name.lastIndexOf('.');
                Object target = javascriptObjects.get(dot < 0 ? "" : name.substring(0, dot));
                Method method = target == null ? null : find(target, name.substring(dot + 1));
                if (method == null) {
                    throw new NoSuchMethodException("no bridge method " + name);
                }
                // Exactly two parameters get data plus a Completion for the request's "callback"
                // ("" when absent). Any other count gets data alone, and a count that does not fit
                // makes invoke throw, answered as -1.
                Object[] args = method.getParameterTypes().length == 2
                        ? new Object[]{data, new Completion(request.optString("callback"))}
                        : new Object[]{data};
                // Code 0 is set before invoke; if the method throws, the catch overwrites it with
                // -1 and no data is added.
                answer.put("code", 0);
                answer.put("data", JSONObject.wrap(method.invoke(target, args)));
            } catch (Exception e) {
                // Unwraps the exception the invoked method threw, so the message names it, such as
                // the JSONException of a missing field.
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                Log.e(TAG, "call " + name + " failed", cause);
                try {
                    answer.put("code", -1);
                    answer.put("message", String.valueOf(cause));
                } catch (JSONException ignored) {
                }
            }
            return answer.toString();
        }

        private Method find(Object target, String name) {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                    return method;
                }
            }
            return null;
        }
    }

    private class Completion implements CompletionHandler<Object> {
        private final String callback;

        Completion(String callback) {
            this.callback = callback;
        }

        @Override
        public void complete(Object value) {
            send(value, true);
        }

        @Override
        public void complete() {
            send(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            send(value, false);
        }

        private void send(Object value, boolean complete) {
            // optString gives "" when the request had no callback; the script "window.&&..." would
            // not parse, so nothing is sent.
            if (callback.isEmpty()) {
                return;
            }
            JSONObject message = new JSONObject();
            try {
                message.put("data", JSONObject.wrap(value));
                message.put("complete", complete);
            } catch (JSONException e) {
                Log.e(TAG, "answer to " + callback + " failed", e);
                return;
            }
            callHandler(callback, new Object[]{message});
        }
    }
}
