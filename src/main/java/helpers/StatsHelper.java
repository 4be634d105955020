/*
 * Sends play statistics to v2/stats/ through RestHelper.silentCall, with no listener.
 * LogVideoStats takes its context from SmartHelper.getContext, so SmartHelper.init must have run
 * first. LogTvStats uses the caller's context, adds the UserId and always sends the flag "tvleaf".
 * LiveTvTest reads these records back by Id and DeviceId.
 */
package helpers;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what is playing to the server. Replies and errors are ignored.
 */
public class StatsHelper {
    private static final String URL = Constents.Server + "v2/stats/";

    public static void LogVideoStats(int videoId, String deviceId, String flag) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("Id", videoId);
            jObj.put("DeviceId", deviceId);
            jObj.put("Flag", flag);
        } catch (JSONException e) {
        }
        // A null listener means nobody receives the reply.
        new RestHelper(null, SmartHelper.getContext()).silentCall(URL, "stats", jObj);
    }

    public static void LogTvStats(int channelId, int userId, String deviceId, Context ctx) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("Id", channelId);
            jObj.put("UserId", userId);
            jObj.put("DeviceId", deviceId);
            jObj.put("Flag", "tvleaf");
        } catch (JSONException e) {
        }
        new RestHelper(null, ctx).silentCall(URL, "stats", jObj);
    }
}
