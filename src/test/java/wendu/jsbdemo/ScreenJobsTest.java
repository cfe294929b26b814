/*
 * Checks what MainActivity does around its WebView: which links stay in the page, the offline
 * screen, the back key, file uploads, loadURL and clearHistory, and the QR scanner with its
 * result. Each test takes the WebViewClient or WebChromeClient that the activity installed and
 * calls it as the WebView would. It then checks the started intents, or the script sent back,
 * through ShadowActivity and the WebView shadow.
 */
package wendu.jsbdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    private final Page page = new Page();
    /**
     * Shadow of the activity, used to take started intents in order and to deliver their results.
     */
    private final ShadowActivity main = shadowOf(page.activity);

    @Test
    public void linkRules() {
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        String base = page.activity.getString(R.string.base_url);
        // Links under base_url and the mobile Facebook login page load in the WebView, so
        // shouldOverrideUrlLoading returns false.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, base + "news"));
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://m.facebook.com/login"));

        // An "external:" prefix is stripped and the rest is opened with ACTION_VIEW; other hosts
        // are also opened outside, and each of these returns true.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "external:https://m.facebook.com/x"));
        Intent view = main.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://m.facebook.com/x", view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://example.org/"));
        assertEquals("https://example.org/", main.getNextStartedActivity().getDataString());
        // base_url without its last character, followed by another domain: the text starts like
        // base_url but the host differs, so it must be opened outside too.
        String lookalike = base.substring(0, base.length() - 1) + ".example.org/";
        assertTrue(client.shouldOverrideUrlLoading(page.webView, lookalike));
        assertEquals(lookalike, main.getNextStartedActivity().getDataString());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, as for
        // mailto here; the app then shows a toast and still returns true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mailto:someone"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Deze link werkt nu eventjes niet"));
    }

    @Test
    public void offlineScreenShowsRetriesAndHides() throws Exception {
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        View offline = page.activity.findViewById(R.id.no_connection);
        // A host lookup error shows the no_connection view.
        client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://x");
        assertEquals(View.VISIBLE, offline.getVisibility());

        page.activity.findViewById(R.id.retry_button).performClick();
        // Retry reloads the page once.
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());

        // onPageFinished also arrives for the failed load. One right after the error must not hide
        // the view; one 600 ms later does.
        client.onPageFinished(page.webView, "http://x");
        assertEquals("a load right after the error keeps it", View.VISIBLE, offline.getVisibility());
        Thread.sleep(600);
        client.onPageFinished(page.webView, "http://x");
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void backKeyGoesBackInHistoryElseMovesTaskToBack() {
        shadowOf(page.webView).setCanGoBack(true);
        // the page has focus, as after a tap on it (WebView.requestFocus is the provider's, absent here)
        ReflectionHelpers.callInstanceMethod(View.class, page.webView, "handleFocusGainInternal",
                ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
        // With history, and the WebView focused, back goes back one page; without history it moves
        // the task to the back instead of finishing.
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(main.isTaskMovedToBack());

        shadowOf(page.webView).setCanGoBack(false);
        page.activity.onBackPressed();
        assertTrue(main.isTaskMovedToBack());
    }

    @Test
    public void fileUploadHandsTheChosenFilesToThePage() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // A one-slot array lets the lambda store each answer; every new chooser call overwrites
        // it.
        final Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> input = value -> received[0] = value;

        shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, input, null);
        // Opening the chooser asks for three permissions first.
        assertEquals(3, main.getLastRequestedPermission().requestedPermissions.length);
        ShadowActivity.IntentForResult chooser = main.getNextStartedActivityForResult();
        assertEquals(MainActivity.FILE_CHOOSER_REQUEST_CODE, chooser.requestCode);
        // An app that answers IMAGE_CAPTURE is put first among the chooser's initial intents, so
        // the camera is offered beside the file picker.
        Intent[] capture = (Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture[0].getAction());

        Uri file = Uri.parse("content://files/1");
        // A result with a data URI hands exactly that URI to the page.
        main.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received[0]);

        shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, input, null);
        // RESULT_OK without data is taken as a camera picture, so the answer is the path kept in
        // mCameraPhotoPath.
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(page.activity.mCameraPhotoPath, received[0][0].toString());

        // With multiple_files set, every item of the result's ClipData is handed over, here two.
        page.activity.multiple_files = true;
        shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, input, null);
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri("", file));
        several.getClipData().addItem(new ClipData.Item(Uri.parse("content://files/2")));
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);
        assertEquals(2, received[0].length);

        shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, input, null);
        // A cancel hands null, so the page learns that nothing was chosen.
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void loadUrlAndClearHistory() throws Exception {
        String url = page.activity.getString(R.string.base_url) + "profile";
        assertEquals(0, page.call("loadURL", "{\"url\":\"" + url + "\"}").getInt("code"));
        assertEquals(url, page.lastUrl());
        assertEquals(-1, page.call("loadURL", "{}").getInt("code"));

        page.call("clearHistory", "{}");
        assertTrue(shadowOf(page.webView).wasClearHistoryCalled());
    }

    @Test
    public void qrScanOpensTheScannerAndAnswersThePage() throws Exception {
        // layout is JSON text inside the JSON request, escaped twice; it holds a title with text
        // and color, and a cancel text.
        page.call("initiateScan", "{\"id\":7,\"layout\":"
                + "\"{\\\"title\\\":{\\\"text\\\":\\\"Scan\\\",\\\"color\\\":\\\"#ff0000\\\"},\\\"cancel\\\":{\\\"text\\\":\\\"Stop\\\"}}\"}");
        ShadowActivity.IntentForResult scan = main.getNextStartedActivityForResult();
        // The request code is the request's id, so the result can name the scan it belongs to.
        assertEquals(7, scan.requestCode);
        assertEquals(CustomScanActivityAlt.class.getName(), scan.intent.getComponent().getClassName());

        CustomScanActivityAlt scanner = Robolectric.buildActivity(CustomScanActivityAlt.class, scan.intent).setup().get();
        TextView title = scanner.findViewById(R.id.scanner_title);
        TextView subtitle = scanner.findViewById(R.id.scanner_subtitle);
        TextView cancel = scanner.findViewById(R.id.scanner_canceltext);
        assertEquals("Scan", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        // Without a subtitle in the layout, its default text and a white color are shown.
        assertEquals("Richt je telefoon op een QR-code", subtitle.getText().toString());
        assertEquals(Color.WHITE, subtitle.getCurrentTextColor());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals("Stop", cancel.getText().toString());
        // Tapping cancel finishes the scanner.
        cancel.performClick();
        assertTrue(scanner.isFinishing());

        // Results reach onScanResult(id, state, text): success with the scanned text, or canceled
        // with an empty text.
        main.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "ticket-42"));
        assertEquals("window.onScanResult&&window.onScanResult.apply(window,[7,\"success\",\"ticket-42\"])", page.lastScript());
        main.receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.onScanResult&&window.onScanResult.apply(window,[7,\"canceled\",\"\"])", page.lastScript());

        // Without a layout, the cancel text is hidden.
        page.call("initiateScan", "{\"id\":8}");
        Intent plain = main.getNextStartedActivityForResult().intent;
        cancel = Robolectric.buildActivity(CustomScanActivityAlt.class, plain).setup().get().findViewById(R.id.scanner_canceltext);
        assertEquals(View.GONE, cancel.getVisibility());
    }
}
