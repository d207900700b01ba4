/*
 * Signs a user in to a clinic server and uploads stored glucose and ketone readings to it as JSON
 * over HTTP. login posts the hashed credentials and, on an accepted return code, stores the
 * returned tokens, user index, base URL and connection settings as preferences. uploadData later
 * starts a background task that reads those preferences, fetches readings newer than the last
 * upload recorded for the same ip, port and id, and posts them in batches of 200. Every request
 * goes through postData, and every return code is screened by the error helpers. The upload time
 * is recorded only when all batches succeed, while the registered callback hears the result either
 * way.
 */
package air.SmartLog.android.util;

import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.http.WebSyncHttp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartLogClinic {
    /**
     * Shared by every upload task; each uploadData call replaces it, and onPostExecute reads
     * whichever callback is current when a task finishes.
     */
    static ClinicSyncInterface mCallback;
    /**
     * Holds the most recently started upload task; each uploadData call overwrites it.
     */
    static AsyncTask mUploadTask;

    /**
     * Receives true only when every batch was posted and no screened error code came back,
     * otherwise false.
     */
    public interface ClinicSyncInterface {
        void callbackOnPostExecute(Boolean result);
    }

    /**
     * Sends content as the POST body to target through WebSyncHttp and waits on get() for the
     * response text. Any exception leaves result null, so callers treat null or empty as a failed
     * request.
     */
    public static String postData(String target, String content) {
        String result = null;

        try {
            String[] params = new String[]{target, "POST", content};
            result = new WebSyncHttp().execute(params).get();
        } catch (Exception e) {
            e.getMessage();
        }

        return result;
    }

    /**
     * Matches by substring, so a code that merely contains one of these values counts. A null code
     * throws NullPointerException, which login's catch turns into false.
     */
    public static boolean isLoginError(String errorCode) {
        // server error codes for a rejected login
        return errorCode.contains("dlo60") || errorCode.contains("dlo61") || errorCode.contains("dlo62") || errorCode.contains("dlo63") || errorCode.contains("dlo64");
    }

    public static boolean isUploadError(String errorCode) {
        // server error codes for a rejected upload
        return errorCode.contains("agl70") || errorCode.contains("agl75");
    }

    /**
     * The toast is posted to the main looper because this check also runs from the upload task's
     * background thread, where a toast cannot be shown directly.
     */
    public static boolean isCommonError(String errorCode, final Context context) {
        // server error codes shared by all commands; the user is asked to update the app
        boolean isError = errorCode.contains("db001") || errorCode.contains("db002") || errorCode.contains("ses55") || errorCode.contains("re001") || errorCode.contains("re002") || errorCode.contains("re003") || errorCode.contains("re004") || errorCode.contains("re005");

        if (isError) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Util.showToast(context, context.getString(R.string.update_app_new_version));
                }
            });
        }

        return isError;
    }

    public static boolean login(Context c, String ip, String port, String id, String pwHashed, String pw) {
        try {
            String protocol = Util.getPreference(c, "PREF_PROTOCOL_SMARTLOG_CLINIC");
            if (protocol.equals("") || protocol.length() <= 0) protocol = "http://";

            String url = protocol + ip + ":" + port;

            JSONObject data = new JSONObject();
            data.put("cmd", "loginDoctor");
            data.put("ver", "c2.2");
            data.put("from", "android");

            JSONArray jsonArray = new JSONArray();

            JSONObject argument = new JSONObject();
            argument.put("user_id", id);
            argument.put("user_pw_hashed", pwHashed);
            jsonArray.put(argument);

            data.put("data", jsonArray);


            // A null or empty body means the request failed or threw inside postData.
            String response = postData(url, data.toString());
            if (response == null || response.length() <= 0) {
                return false;
            }

            JSONObject resultObject = new JSONObject(response);

            // A response without "return" or "code" throws JSONException, which the catch turns
            // into false.
            String result = resultObject.getJSONObject("return").getString("code");
            if(isCommonError(result, c) || isLoginError(result)) {
                return false;
            }

            // Missing token fields also throw here, before any preference is written, so a partial
            // login stores nothing.
            JSONObject info = resultObject.getJSONObject("doctor");
            String accessToken = info.getString("access_token");
            String refreshToken = info.getString("refresh_token");
            String userIdx = info.getString("user_idx");

            // UploadTask.upload reads these three values and the URL below for every batch, so
            // login must succeed before uploadData is useful.
            Util.setPreference(c, "PREF_ACCESS_TOKEN_SMARTLOG_CLINIC", accessToken);
            Util.setPreference(c, "PREF_REFRESH_TOKEN_SMARTLOG_CLINIC", refreshToken);
            Util.setPreference(c, "PREF_USER_IDX_SMARTLOG_CLINIC", userIdx);
            Util.setPreference(c, "PREF_URL_SMARTLOG_CLINIC", url);

            // The upload task's constructor reads these four settings to build the key for the
            // last-upload time.
            Util.setPreference(c, "PREF_IP_SMARTLOG_CLINIC", ip);
            Util.setPreference(c, "PREF_PORT_SMARTLOG_CLINIC", port);
            Util.setPreference(c, "PREF_ID_SMARTLOG_CLINIC", id);
            Util.setPreference(c, "PREF_PW_SMARTLOG_CLINIC", pw);

            return true;
        } catch (Exception e) {
            e.getMessage();
        }

        return false;
    }

    /**
     * Runs on the shared thread pool, so several upload tasks may run at once. The callback is
     * assigned after the task starts and is read only in onPostExecute.
     */
    public static void uploadData(Context c, ClinicSyncInterface callback) {
        mUploadTask = new UploadTask(c).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mCallback = callback;
    }

    /**
     * Copies the connection settings when it is constructed, so the upload-time record uses the
     * values in force when the task was created.
     */
    private static class UploadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Maximum number of readings sent in one request.
         */
        private static final int CYCLE_COUNT = 200;

        DBProc db;
        Context mContext;
        String ip;
        String port;
        String id;
        String pw;

        UploadTask(Context c) {
            mContext = c;
            db = new DBProc(c);

            ip = Util.getPreference(mContext, "PREF_IP_SMARTLOG_CLINIC");
            port = Util.getPreference(mContext, "PREF_PORT_SMARTLOG_CLINIC");
            id = Util.getPreference(mContext, "PREF_ID_SMARTLOG_CLINIC");
            pw = Util.getPreference(mContext, "PREF_PW_SMARTLOG_CLINIC");
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // The last upload time is stored in seconds; it is multiplied by 1000 for Date and
            // rendered as a UTC string, which queryClinicUploadData uses to select newer readings.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 2010-05-30 10:10:50
            df.setTimeZone(TimeZone.getTimeZone("UTC")); // UTC Time Zone 설정
            ArrayList<GlucoseDataEx> syncArray = null;

            // get last upload time
            String zone = df.format(new Date(db.queryClinicLastUploadTime(ip, port, id) * 1000L));

            // get sync data
            syncArray = db.queryClinicUploadData(zone);

            // upload data
            int cycleCount = syncArray.size() / CYCLE_COUNT + 1; // 전송 측정값이 없을 때도 0개 값을 한번 전송.
            // cycleCount is size/200 + 1. Example: 450 readings give 3 batches covering 0–200,
            // 200–400 and 400–450; exactly 400 readings also give 3, the last being the empty
            // range 400–400.
            for (int i = 0; i < cycleCount; i++) {
                int last = (i + 1) * CYCLE_COUNT;
                // Clamps the final batch so subList never runs past the end of the list.
                if(last > syncArray.size()) last = syncArray.size();

                List<GlucoseDataEx> dataList = syncArray.subList(i * CYCLE_COUNT, last);

                // The first failed batch stops the loop. Earlier batches stay sent, but the upload
                // time is not updated, so the next run selects and sends them again.
                boolean result = upload(mContext, dataList);
                if (!result) {
                    return result;
                }
            }

            return true;
        }

        /**
         * Builds one request holding every reading in the batch, with each value written as a
         * string. It returns true only when the response is non-empty and its code is neither a
         * common nor an upload error; any exception gives false.
         */
        public static boolean upload(Context c, List<GlucoseDataEx> syncArray) {
            try {
                JSONObject data = new JSONObject();
                data.put("cmd", "uploadData");
                data.put("ver", "c2.2");
                data.put("from", "android");

                // These tokens come from the last successful login.
                String accessToken = Util.getPreference(c, "PREF_ACCESS_TOKEN_SMARTLOG_CLINIC");
                String refreshToken = Util.getPreference(c, "PREF_REFRESH_TOKEN_SMARTLOG_CLINIC");
                data.put("access_token", accessToken);
                data.put("refresh_token", refreshToken);

                JSONArray jsonArray = new JSONArray();

                for (GlucoseDataEx dt : syncArray) {
                    JSONObject argument = new JSONObject();

                    String userIdx = Util.getPreference(c, "PREF_USER_IDX_SMARTLOG_CLINIC");
                    argument.put("user_idx", userIdx);
                    // _createdate is in seconds and is sent in milliseconds; the cast to long
                    // comes first so the multiplication is done in long arithmetic. Example: 1000
                    // gives "1000000".
                    argument.put("dDate", String.valueOf((long) dt._createdate * 1000));

                    // Fills the ISO time lazily and writes it back into the reading object itself.
                    if (dt._createdate_iso8601 == null) dt._createdate_iso8601 = Util.getCloudDate(dt._createdate);

                    argument.put("time", dt._createdate_iso8601);

                    // _exercise 1, 2 and 3 map to bad, normal and good; any other value is sent as
                    // "none".
                    String exercise = "none";
                    if (dt._exercise == 1) exercise = "bad";
                    else if (dt._exercise == 2) exercise = "normal";
                    else if (dt._exercise == 3) exercise = "good";

                    argument.put("exercise", exercise);
                    argument.put("exercise_value", String.valueOf(dt._exercise_time));
                    argument.put("exercise_unit", "min");
                    argument.put("flag_fasting", dt._flag_fasting == 1 ? "fs" : "na");
                    argument.put("flag_ketone", dt._flag_ketone == 1 ? "kt" : "");

                    // A reading whose _manual is not "N" takes its meal tag from _event 1–7, with
                    // odd events before a meal and even events after it; other events keep "na"
                    // and an empty slot. "N" readings use _flag_meal instead, with -1 and 1 giving
                    // before and after. _manual must be non-null here.
                    String flagMeal = "na";
                    String mealSlot = "";
                    if (!dt._manual.equals("N")) {
                        switch (dt._event) {
                            case 1:
                                flagMeal = "mbf";
                                mealSlot = "bb";
                                break;
                            case 2:
                                flagMeal = "maf";
                                mealSlot = "ab";
                                break;
                            case 3:
                                flagMeal = "mbf";
                                mealSlot = "bl";
                                break;
                            case 4:
                                flagMeal = "maf";
                                mealSlot = "al";
                                break;
                            case 5:
                                flagMeal = "mbf";
                                mealSlot = "bd";
                                break;
                            case 6:
                                flagMeal = "maf";
                                mealSlot = "ad";
                                break;
                            case 7:
                                flagMeal = "mbf";
                                mealSlot = "nt";
                                break;
                        }
                    } else {
                        if (dt._flag_meal == -1) flagMeal = "bf";
                        else if (dt._flag_meal == 1) flagMeal = "af";
                    }
                    argument.put("flag_meal", flagMeal);
                    argument.put("meal_slot", mealSlot);
                    argument.put("flag_nomark", dt._flag_nomark == 1 ? "nm" : "");

                    // The sign of _flag_hilow alone decides: negative gives Lo, positive gives Hi,
                    // zero gives an empty string.
                    String hiLo = "";
                    if(dt._flag_hilow < 0) hiLo = "Lo";
                    else if(dt._flag_hilow > 0) hiLo = "Hi";

                    // "N" readings came from a device and are split into ketone and glucose kinds.
                    // For a ketone-flagged reading, _glucose_data holds ten times the ketone
                    // value, so 15 is sent as "1.5".
                    if("N".equals(dt._manual)) {
                        if(dt._flag_ketone == 1 || (dt._device_id_from != null && dt._device_id_from.equals("K"))) { // ketone
                            argument.put("kt_manual_entry", "N");
                            argument.put("kt_device_id", dt._device_id);
                            argument.put("kt_flag_hilo", hiLo);
                            argument.put("kt_flag_cs", dt._flag_cs == 1 ? "cs" : "");

                            argument.put("manual_entry", "Y");
                            if(dt._flag_ketone == 1)
                                argument.put("ketone_data", String.valueOf(dt._glucose_data / 10.0));
                            else
                                argument.put("ketone_data", String.valueOf(dt._ketone_data));

                            if(dt._glucose_data > 0)    // 0 값 제외.
                                argument.put("glucose_data", String.valueOf(dt._glucose_data));
                        } else {    // glucose
                            argument.put("glucose_data", String.valueOf(dt._glucose_data));
                            argument.put("manual_entry", "N");
                            argument.put("device_id", dt._device_id);
                            argument.put("flag_hilo", hiLo);
                            argument.put("flag_cs", dt._flag_cs == 1 ? "cs" : "");

                            argument.put("kt_manual_entry", "Y");
                            // A negative _ketone_data means no ketone value, so the field is left
                            // out.
                            if (dt._ketone_data >= 0) argument.put("ketone_data", String.valueOf(dt._ketone_data));
                        }
                    } else { // manual
                        // Manual readings mark both the glucose and the ketone parts as manual
                        // entries.
                        argument.put("kt_manual_entry", "Y");

                        argument.put("manual_entry", "Y");
                        if(dt._flag_ketone == 1 || dt._ketone_data >= 0) {
                            if(dt._flag_ketone == 1)
                                argument.put("ketone_data", String.valueOf(dt._glucose_data / 10.0));
                            else
                                argument.put("ketone_data", String.valueOf(dt._ketone_data));
                        }
                        if(dt._glucose_data > 0)    // 0 값 제외.
                            argument.put("glucose_data", String.valueOf(dt._glucose_data));
                    }
                    // The unit follows the ketone flag only, so device ketone readings identified
                    // by "K" alone still report mg/dL.
                    argument.put("glucose_unit", dt._flag_ketone == 1 ? "mmol/L" : "mg/dL");

                    argument.put("carb_value", String.valueOf(dt._carb));
                    argument.put("carb_unit", "g");
                    argument.put("memo", dt._memo);

                    // Up to two insulin entries are joined with "|", and the separator is added
                    // only when the first part is present. Example: both types with amounts 4 and
                    // 6 give amount "4|6", while only the second gives "6".
                    String insulinType = "";
                    String insulinAmount = "";
                    if (dt._insulin_type1 != 0) {
                        insulinType += Util.getInsulinKey(dt._insulin_type1, dt._insulin_type1_name);
                        insulinAmount += dt._insulin1_amount;
                    }
                    if (dt._insulin_type2 != 0) {
                        if (insulinType.length() > 0) insulinType += "|";
                        insulinType += Util.getInsulinKey(dt._insulin_type2, dt._insulin_type2_name);

                        if (insulinAmount.length() > 0) insulinAmount += "|";
                        insulinAmount += dt._insulin2_amount;
                    }

                    argument.put("insulin_type", insulinType);
                    argument.put("insulin_amount", insulinAmount);

                    argument.put("flag_delete", String.valueOf(dt._flag_deleted));

                    jsonArray.put(argument);
                }

                data.put("data", jsonArray);

                String url = Util.getPreference(c, "PREF_URL_SMARTLOG_CLINIC");
                // Every backslash is stripped from the serialized JSON, including the ones
                // JSONObject writes before "/", so "mmol/L" is not sent as "mmol\/L".
                String result = postData(url, data.toString().replaceAll("\\\\", ""));

                if (result == null || result.length() <= 0) return false;

                JSONObject resultObject = new JSONObject(result);

                String rtnCode = resultObject.getJSONObject("return").getString("code");

                return !(isCommonError(rtnCode, c) || isUploadError(rtnCode));

            } catch (Exception e) {
                e.getMessage();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the main thread after doInBackground. On success it stores the current time in
         * seconds under the ip, port, id and md5 of the password captured at construction, which
         * the next run reads back as its starting point.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                db.updateClinicUploadTime(ip, port, id, Util.md5(pw), System.currentTimeMillis() / 1000);
            }

            if(mCallback != null) mCallback.callbackOnPostExecute(result);
        }
    } // end of UploadTask
} // end of SmartLogClinic
