// Stand-in for Branch's server, which can't be reached here. Plugged in with
// Branch.setBranchRemoteInterface, it answers a session request (open or install) with the
// parameters of the link that the request carries, acknowledges every other request, and keeps
// what it was sent.
package wendu.jsbdemo;

import android.net.Uri;

import io.branch.referral.network.BranchRemoteInterface;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalBranchServer extends BranchRemoteInterface {
    /** Each request's path and body, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    @Override
    public BranchResponse doRestfulGet(String url) {
        requests.add(Uri.parse(url).getPath());
        return new BranchResponse("{}", 200);
    }

    @Override
    public BranchResponse doRestfulPost(String url, JSONObject payload) throws BranchRemoteException {
        String path = Uri.parse(url).getPath();
        requests.add(path + " " + payload);
        JSONObject answer = new JSONObject();
        try {
            boolean install = path.endsWith("/install");
            if (install || path.endsWith("/open")) {
                String identity = payload.optString("identity_id", UUID.randomUUID().toString());
                answer.put("session_id", UUID.randomUUID().toString());
                answer.put("identity_id", identity);
                answer.put("device_fingerprint_id", payload.optString("device_fingerprint_id", identity));
                // The link points at localhost, never at a Branch domain.
                answer.put("link", "https://localhost/a/" + payload.optString("branch_key") + "?%24identity_id=" + identity);
                answer.put("data", linkData(payload, install).toString());
            }
        } catch (JSONException e) {
            throw new BranchRemoteException(500);
        }
        return new BranchResponse(answer.toString(), 200);
    }
    
    /** The session's parameters: the link that opened the app and its query parameters. */
    private static JSONObject linkData(JSONObject payload, boolean install) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("+is_first_session", install);
        String link = payload.optString("android_app_link_url",
                payload.optString("external_intent_uri", payload.optString("push_identifier")));
        data.put("+clicked_branch_link", !link.isEmpty());
        if (!link.isEmpty()) {
            Uri uri = Uri.parse(link);
            data.put("~referring_link", link);
            for (String name : uri.getQueryParameterNames()) {
                data.put(name, uri.getQueryParameter(name));
            }
        }
        return data;
    }
}
