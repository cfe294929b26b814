/*
 * Checks the work the app leaves to the Branch, Facebook and OneSignal SDKs. It covers deep link
 * parameters, a failing Branch start, Facebook login answers, push tags and external user id, and
 * opening the app from a tapped push. Tests that need Branch answers replace its network layer
 * before MainActivity starts. They wait for the SDKs' background work with Page.await or
 * Page.awaitScript.
 */
package wendu.jsbdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.onesignal.OneSignal;
import com.onesignal.OneSignalHeld;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.BranchProcess;
import io.branch.referral.network.BranchRemoteInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * A Branch deep link whose query carries code=SUMMER; the tests expect it back as
     * ~referring_link and as a code parameter.
     */
    private static final String LINK = "https://jsbdemo.app.link/promo?code=SUMMER";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalBranchServer branchServer = new LocalBranchServer();

    /**
     * Ends Branch and drops the Facebook token, so the next test starts both SDKs from the same
     * state.
     */
    @After
    public void leaveTheSdksAsTheyWere() {
        BranchProcess.end();
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void deepLinkParametersReachThePage() throws Exception {
        // Set before the Page starts, so the session that MainActivity opens is answered by
        // branchServer.
        Branch.getInstance().setBranchRemoteInterface(branchServer);
        Page page = new Page(Page.launchIntent().setData(Uri.parse(LINK)));
        String script = page.awaitScript("window.onBranchResult");
        // ".apply(window," is 14 characters long. The slice from there up to the last ")" is the
        // argument array, whose first element is the parameters as JSON text.
        JSONObject params = new JSONObject(new JSONArray(script.substring(script.indexOf(".apply(window,") + 14,
                script.length() - 1)).getString(0));
        assertEquals(LINK, params.getString("~referring_link"));
        assertEquals("SUMMER", params.getString("code"));
    }

    @Test
    public void branchErrorIsLoggedAndThePageNotCalled() throws Exception {
        // Every GET and POST fails as if offline, so the Branch start fails.
        Branch.getInstance().setBranchRemoteInterface(new BranchRemoteInterface() {
            @Override
            public BranchResponse doRestfulGet(String url) throws BranchRemoteException {
                throw new BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY);
            }

            @Override
            public BranchResponse doRestfulPost(String url, JSONObject payload) throws BranchRemoteException {
                throw new BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY);
            }
        });
        Page page = new Page(Page.launchIntent().setData(Uri.parse(LINK)));
        assertTrue(Page.await(() -> Page.logged("BRANCH SDK", msg -> msg.contains("Trouble initializing Branch"))));
        // A failed Branch start is only logged; the page gets no script.
        assertNull(page.lastScript());
    }

    @Test
    public void facebookLoginAnswersThePage() throws Exception {
        Page page = new Page();
        // With a current token already set, loginByFacebook answers success with that token and
        // opens no login screen. The data is the answer as JSON text, not an object.
        AccessToken.setCurrentAccessToken(new AccessToken("token-1", FacebookSdk.getApplicationId(), "user-1",
                null, null, null, null, null, null, null));
        page.call("loginByFacebook", "{\"permissions\":[\"email\"]}");
        assertEquals("window.cb&&window.cb.apply(window,[{\"data\":\"{\\\"status\\\":\\\"success\\\",\\\"token\\\":\\\"token-1\\\"}\","
                + "\"complete\":true}])", page.lastScript());

        AccessToken.setCurrentAccessToken(null);
        // Without a token, each call starts the login activity for a result. Each loop round
        // answers it as canceled with no data, with an error result, or with a new token.
        for (String status : new String[]{"cancel", "error", "success"}) {
            page.call("loginByFacebook", "{\"permissions\":[\"email\"]}");
            // Idles the main looper so that the login activity has been started.
            page.lastScript();
            ShadowActivity.IntentForResult login = shadowOf(page.activity).getNextStartedActivityForResult();
            LoginClient.Request request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY)
                    .getParcelable(LoginFragment.EXTRA_REQUEST);
            assertTrue(request.getPermissions().contains("email"));
            LoginClient.Result result = status.equals("error")
                    ? LoginClient.Result.createErrorResult(request, "denied", "no")
                    : LoginClient.Result.createTokenResult(request, new AccessToken("token-2",
                            request.getApplicationId(), "user-1", request.getPermissions(), null, null, null, null, null, null));
            shadowOf(page.activity).receiveResult(login.intent, status.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    status.equals("cancel") ? null : new Intent().putExtra(LoginFragment.RESULT_KEY, result));

            // In org.json, put with a null value removes the key, so cancel and error answers hold
            // only status.
            String answer = new JSONObject().put("status", status)
                    .put("token", status.equals("success") ? "token-2" : null).toString();
            // scripts() collects each script sent while the result is handled; the expected answer
            // must be among them.
            assertTrue(page.scripts().contains("window.cb&&window.cb.apply(window,["
                    + new JSONObject().put("data", answer).put("complete", true) + "])"));
        }
    }

    @Test
    public void pushTagAndUserIdReachOneSignal() throws Exception {
        Page page = new Page();
        page.call("sendTag", "{\"key\":\"level\",\"value\":\"gold\"}");
        page.call("markExternalUserId", "{\"externalUserID\":\"user-7\"}");
        // sendTag and markExternalUserId end in what OneSignal holds to send for this device, read
        // here through OneSignalHeld.
        JSONObject held = OneSignalHeld.toSync();
        assertEquals("gold", held.getJSONObject("tags").getString("level"));
        assertEquals("user-7", held.getString("external_user_id"));
    }

    private static Intent tapPush(JSONObject data) throws Exception {
        // A payload of one notification whose custom text carries the notification id and, under
        // "a", the extra data. Idling then lets the open be handled on the main looper, and the
        // activity started from the application is returned.
        OneSignal.handleNotificationOpen(RuntimeEnvironment.getApplication(), new JSONArray().put(new JSONObject()
                .put("alert", "Nieuw").put("custom", new JSONObject().put("i", "n-1").put("a", data).toString())),
                false, "n-1");
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tappedPushOpensMainActivityWithItsBranchLink() throws Exception {
        Branch.getInstance().setBranchRemoteInterface(branchServer);
        Page page = new Page();
        // Waits for the start's own Branch result first, so a later onBranchResult can only come
        // from the push.
        page.awaitScript("window.onBranchResult");

        Intent plain = tapPush(new JSONObject().put("level", "gold"));
        assertEquals(MainActivity.class.getName(), plain.getComponent().getClassName());
        // The push opens MainActivity with exactly NEW_TASK and CLEAR_TOP; data without a branch
        // key adds no branch extra.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, plain.getFlags());
        assertFalse(plain.hasExtra("branch"));

        Intent opened = tapPush(new JSONObject().put("branch", LINK));
        // A branch key asks Branch for a new session. Delivering the intent to the running
        // activity must then yield a second result carrying the link's parameters.
        assertTrue(opened.getBooleanExtra("branch_force_new_session", false));
        page.controller.newIntent(opened);
        assertTrue(Page.await(() -> page.lastScript().startsWith("window.onBranchResult") && page.lastScript().contains("SUMMER")));
    }
}
