/*
 * Logs in to a remote IoT HTTP API with a username and password, keeping the returned access and
 * refresh tokens as preferences, and checks whether a device can be activated. The check is made
 * either from service and device names using the stored token, or from a full URL. login must run
 * first for the name-based check, because that overload reads the token through the context login
 * saves. Each call waits for its HTTP task, and any failure becomes a fail or not-available
 * result.
 */
package air.SmartLog.android.util;

import air.SmartLog.android.http.WebSyncHttp;

import android.content.Context;

import org.json.JSONObject;

public class ThingPlug {
    /**
     * Set only by login and read by the name-based availability check.
     */
    static Context _context;

    public static Const.SyncResult login(Context c, String id, String pw) {
        try {
            _context = c;

            JSONObject data = new JSONObject();
            data.put("username", id);
            data.put("password", pw);

            // Blocks until the HTTP task returns its body.
            String result = new WebSyncHttp().execute("http://api.sktiot.com:9000/api/v1/login", "POST", data.toString()).get();

            if(result == null || result.length() <= 0) return Const.SyncResult.login_fail;

            JSONObject resultObject = new JSONObject(result);

            // A response without either token makes getString throw, and the catch returns
            // login_fail.
            String accessToken = resultObject.getString("accessToken");
            String refreshToken = resultObject.getString("refreshToken");

            if(accessToken == null || refreshToken == null) return Const.SyncResult.login_fail;

            Util.setPreference(_context, "thingplug_access_token", accessToken);
            Util.setPreference(_context, "thingplug_refresh_token", refreshToken);

            return Const.SyncResult.login_success;
        } catch(Exception e) {
            e.getMessage();
        }

        return Const.SyncResult.login_fail;
    }

    public static Const.SyncResult checkActivationAvailability(String serviceName, String deviceName) {
        try {
            String target = "http://api.sktiot.com:9000/api/v1/services/serviceName/devices/deviceName/imei?fileds=availability";
            // The literal words serviceName and deviceName in the path are replaced with the
            // arguments to build the request URL.
            target = target.replace("serviceName", serviceName).replace("deviceName", deviceName);

            String accessToken = Util.getPreference(_context, "thingplug_access_token");

            String result = new WebSyncHttp().execute(target, "GET", accessToken).get();
            Util.log("-- result --" + result);

            if(result == null || result.length() <= 0) return Const.SyncResult.activation_not_available;

            JSONObject resultObject = new JSONObject(result);

            // Available only when the response holds availability set to true; false, a missing
            // key or bad JSON all end as not available.
            if(resultObject.getBoolean("availability"))
                return Const.SyncResult.activation_available;

        } catch(Exception e) {
            e.getMessage();
        }

        return Const.SyncResult.activation_not_available;
    }

    /**
     * Takes a complete URL, sends no token, and reads a "result" flag instead of "availability".
     */
    public static Const.SyncResult checkActivationAvailability(String target) {
        try {
            String result = new WebSyncHttp().execute(target, "GET", "").get();
            Util.log("-- result --" + result);

            if(result == null || result.length() <= 0) return Const.SyncResult.activation_not_available;

            JSONObject resultObject = new JSONObject(result);

            if(resultObject.getBoolean("result"))
                return Const.SyncResult.activation_available;

        } catch(Exception e) {
            e.getMessage();
        }

        return Const.SyncResult.activation_not_available;
    }

}
