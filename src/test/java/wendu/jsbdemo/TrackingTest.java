/*
 * Sends one tracking event through the page bridge and checks that it reaches Firebase Analytics
 * through its verbose FA log, Facebook app events through the SDK's debug log, and Branch through
 * the requests the local server keeps, then checks that a payload without event_name returns code
 * -1.
 */
package wendu.jsbdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import io.branch.referral.Branch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void eventIsLoggedToFirebaseFacebookAndBranch() throws Exception {
        // Facebook debug logging is turned on before any event is sent, so the event shows up in
        // the FacebookSDK.AppEvents log checked below.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        LocalBranchServer branchServer = new LocalBranchServer();
        // Branch's requests now go to branchServer, whose requests list is checked below.
        Branch.getInstance().setBranchRemoteInterface(branchServer);
        Page page = new Page();

        assertEquals(0, page.call("tracking.sendEvent",
                "{\"event_name\":\"sign_up\",\"user_id\":\"u1\",\"event_label\":\"form\",\"plan\":3}").getInt("code"));
        // The payload's event_name sign_up appears both as the Firebase event name and as
        // event_action.
        assertTrue(Page.await(() -> Page.logged("FA", msg -> msg.startsWith("Logging event: origin=app,name=sign_up")
                && msg.contains("event_label=form") && msg.contains("event_action=sign_up") && msg.contains("plan=3"))));
        assertTrue(Page.await(() -> Page.logged("FA", msg -> msg.startsWith("Setting user property: user_id") && msg.endsWith("u1"))));
        assertTrue(Page.logged("FacebookSDK.AppEvents", msg -> msg.contains("\"_eventName\":\"sign_up\"")
                && msg.contains("\"event_category\":\"sign_up\"") && msg.contains("\"event_label\":\"form\"")));
        // sign_up reaches Branch as COMPLETE_REGISTRATION, with user_id u1 as transaction_id and
        // the number 3 sent as the string "3".
        assertTrue(Page.await(() -> branchServer.requests.stream().anyMatch(r -> r.contains("COMPLETE_REGISTRATION")
                && r.contains("\"transaction_id\":\"u1\"") && r.contains("\"plan\":\"3\""))));

        assertEquals(-1, page.call("tracking.sendEvent", "{\"plan\":3}").getInt("code"));
    }
}
