/*
 * Checks what MainActivity loads when it starts, depending on the stored recent version code and a
 * pushURL launch extra.
 */
package wendu.jsbdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void firstRunClearsThePageStorage() throws Exception {
        Page page = new Page();
        // With no stored version code the start counts as a first run: the page's local storage
        // and the WebView cache are cleared, and the bridge still answers afterwards.
        assertEquals("javascript:localStorage.clear()", page.lastUrl());
        assertTrue(shadowOf(page.webView).wasClearCacheCalled());
        assertEquals(3331, page.call("getAppVersion", "{}").getJSONObject("data").getInt("versionCode"));
        assertEquals(0, page.call("tracking.sendEvent", "{\"event_name\":\"start\"}").getInt("code"));
    }

    @Test
    public void laterStartLoadsTheStartUrlOrAPushUrlUnderBaseUrl() {
        // Storing 3331, the versionCode that the bridge reports, makes this start a later one.
        PreferenceUtils.setRecentVersionCode(RuntimeEnvironment.getApplication(), 3331);
        Page page = new Page();
        assertEquals(string(R.string.base_start_url), page.lastUrl());
        assertFalse(shadowOf(page.webView).wasClearCacheCalled());

        String pushUrl = string(R.string.base_url) + "news/1";
        assertEquals(pushUrl, new Page("action", "pushURL", "pushURL", pushUrl).lastUrl());
        // A pushURL that is not under base_url is ignored, and the start URL loads instead.
        assertEquals(string(R.string.base_start_url),
                new Page("action", "pushURL", "pushURL", "http://localhost:80801/x").lastUrl());
    }
}
