/*
 * Checks Bridge.call through the same entry the page uses. It covers returned values, answers
 * through a CompletionHandler, namespaces, calls from Java into the page, and error answers.
 */
package wendu.jsbdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void returnedValueAnswersThePage() throws Exception {
        JSONObject answer = new Page().call("getAppVersion", "{}");
        assertEquals(0, answer.getInt("code"));
        assertEquals("{\"versionCode\":3331,\"versionName\":\"3.3.3\",\"android\":true}",
                answer.getJSONObject("data").toString());
    }

    @Test
    public void completionHandlerAnswersThePageCallback() throws Exception {
        Page page = new Page();
        String camera = "{\"google\":\"" + Manifest.permission.CAMERA + "\"}";
        page.call("hasPermission", camera);
        // hasPermission answers through the "cb" callback that Page.call puts in each request, not
        // through its return value. lastScript idles the main looper, so the posted script has
        // run.
        assertEquals("window.cb&&window.cb.apply(window,[{\"data\":false,\"complete\":true}])", page.lastScript());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.call("hasPermission", camera);
        assertEquals("window.cb&&window.cb.apply(window,[{\"data\":true,\"complete\":true}])", page.lastScript());
    }

    @Test
    public void namespacedCallReachesTrackingOnly() throws Exception {
        Page page = new Page();
        assertEquals(0, page.call("tracking.sendEvent", "{\"event_name\":\"open\"}").getInt("code"));
        // Without the prefix, sendEvent is looked up in the "" namespace and not found; with it,
        // getAppVersion is looked up on the tracking object and not found.
        assertEquals(-1, page.call("sendEvent", "{\"event_name\":\"open\"}").getInt("code"));
        assertEquals(-1, page.call("tracking.getAppVersion", "{}").getInt("code"));
    }

    @Test
    public void callHandlerCallsThePageFunction() {
        Page page = new Page();
        page.activity.onLocationResult(52.5, 4.25, 12f);
        // The float 12f is written as 12 in the JSONArray text.
        assertEquals("window.onLocationResult&&window.onLocationResult.apply(window,[52.5,4.25,12])",
                page.lastScript());
    }

    @Test
    public void missingFieldGivesAnErrorAnswerAndTheAppGoesOn() throws Exception {
        Page page = new Page();
        JSONObject answer = page.call("showToast", "{}");
        assertEquals(-1, answer.getInt("code"));
        // showToast without "message" fails inside the method; the unwrapped JSONException is
        // named in the message, and the next call still answers 0.
        assertTrue(answer.getString("message"), answer.getString("message").contains("JSONException"));
        assertEquals(0, page.call("getAppVersion", "{}").getInt("code"));
    }
}
