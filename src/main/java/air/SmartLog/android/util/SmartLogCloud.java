/*
 * Synchronises a local glucose log with a remote cloud service using JSON requests, and also
 * fetches agreement texts, notices, accessory catalogues and IoT device registrations. Each
 * request runs through a WebSyncHttp task, and every method except the callback form of
 * getAgreement blocks on get() until the response string arrives. Public entry points store the
 * caller's context and application in two static fields. The token-renewal methods, the private
 * upload and download helpers and the parsers read those fields afterwards, so one of the entry
 * points must run first. A sync starts at checkAccessToken, which uploads and then downloads
 * records; when the token has expired it chains through getNewAccessToken, and possibly
 * getNewRefreshToken, back into checkAccessToken. Outcomes come back as Const.SyncResult values,
 * booleans, counts or lists; exceptions are logged and not rethrown.
 */
package air.SmartLog.android.util;

import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.AccessoryData;
import air.SmartLog.android.datatypes.AgreementData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.NoticeData;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.http.WebSyncHttp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and its whole state is the two fields below. Every entry point
 * reassigns them, so the most recent caller decides which context the helpers that take no context
 * argument will use.
 */
public class SmartLogCloud {
    /**
     * Set by login, checkAccessToken, isValidToken, getAgreement, getNotice, getDevice,
     * getRegisteredDevice and the four IoT methods. It is read for logging, preferences and
     * resources by getNewAccessToken, getNewRefreshToken, setAgreementHistory, importData,
     * exportData and the parsers. It stays null until one of those entry points has run.
     */
    static Context _context = null;
    /**
     * The application object cast from the context. It supplies the DBProc database, the user
     * configuration, and the inserted, updated and deleted lists that are used after a download.
     */
    static SmartlogApp _app = null;

    /**
     * login
     */
    public static Const.SyncResult login(Context context, String email, String password, String appId, String appSecret, String deviceUuid) {
        // Starts as login_fail. An exception, a null or empty response, or an unmapped failure
        // code all return this value. Only a full success or one of the three mapped codes changes
        // it.
        Const.SyncResult result = Const.SyncResult.login_fail;
        try {
            // Assigned before anything else because getRegisteredDevice, setAgreementHistory and
            // the logging below all read the shared statics.
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();

            // Each credential is turned into bytes with the platform default charset and
            // Base64-encoded with the DEFAULT flags. The JSON body therefore carries only the
            // encoded forms.
            String encodingEmail = Base64.encodeToString(email.getBytes(), Base64.DEFAULT);
            String encodingPw = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);
            String encodingDeviceUuid = Base64.encodeToString(deviceUuid.getBytes(), Base64.DEFAULT);

            JSONObject reqJson = new JSONObject();
            reqJson.put("email", encodingEmail);
            reqJson.put("password", encodingPw);
            reqJson.put("app_id", encodingAppId);
            reqJson.put("app_secret", encodingAppSecret);
            reqJson.put("client_uuid", encodingDeviceUuid);

            Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
            Util.writeLog("---- network status: "+Util.availableNetwork(_context));
            Util.writeLog("---- login(req)");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            // Login passes three task arguments: endpoint, method and body. Token-bearing calls
            // add three more: the access token and the encoded app id and secret.
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/auth/login", "POST", reqJson.toString());
            // Blocks until the background request finishes. An interrupted wait or a failed task
            // throws into the catch, and the method then returns the result reached so far.
            String resultStr = (String)task.get();

            Util.writeLog("--- login(res)");

            if(resultStr != null && resultStr.length() > 0) {
                JSONObject jsonResult = new JSONObject(resultStr);
                // getBoolean throws when return_result is missing, so a malformed body ends in the
                // catch with login_fail.
                boolean resultRet = jsonResult.getBoolean("return_result");
                if(resultRet) {
                    String accessToken = jsonResult.getString("access_token");
                    String refreshToken = jsonResult.getString("refresh_token");
                    // Both tokens are written to preferences first, because getRegisteredDevice
                    // and setAgreementHistory read access_token from preferences and not from an
                    // argument.
                    if (accessToken != null && refreshToken != null) {
                        Util.setPreference(_context, "access_token", accessToken);
                        Util.setPreference(_context, "refresh_token", refreshToken);
                        // Set before the follow-up calls, so a later failure while fetching
                        // devices or uploading agreements no longer turns the login into a
                        // failure. Those calls catch their own errors, and a failure in the
                        // agreement query reaches the outer catch with login_success already set.
                        result = Const.SyncResult.login_success;

                        // The raw app id and secret are passed here, because getRegisteredDevice
                        // encodes them itself. Passing the encoded values would encode them twice.
                        ArrayList<AccessoryData> listDevices = getRegisteredDevice(_context, appId, appSecret);
                        // null means the device request or its parse failed, and an empty list
                        // means nothing is registered. In both cases the local device table is
                        // left as it is.
                        if (listDevices != null && listDevices.size() > 0) {
                            DBProc dbproc = _app.getDatabase();
                            dbproc.insertRegisteredDevice(listDevices);
                        }

                        // terms agreed while logged out
                        ArrayList<AgreementData> listAgreements = _app.getDatabase().queryAgreementToUpload();
                        // Agreements stored locally and waiting for upload are sent now that a
                        // token exists. setAgreementHistory reads app_id, app_secret and
                        // access_token from preferences, not from this method's arguments.
                        if (listAgreements.size() > 0) {
                            setAgreementHistory(_context, listAgreements);
                        }

                        // The reset broadcast carries has_sync_data set to false. The login path
                        // itself uploads and downloads no measurement records.
                        Intent intentReset = new Intent("air.SmartLog.android.RESET_SYNC_TIMER");
                        intentReset.putExtra("has_sync_data", false);
                        context.sendBroadcast(intentReset);
                    } else {
                        result = Const.SyncResult.login_fail;
                    }
                } else {
                    // Any rejected login clears the stored access token, so later calls see an
                    // empty token. The refresh token preference is left unchanged.
                    Util.setPreference(_context, "access_token", "");
                    String failCode = jsonResult.getString("return_msg_code");

                    int failCodeNo;
                    // Two-step mapping: the server's code string becomes a small index, and the
                    // index then picks the result. An unrecognised code gives -1, which matches no
                    // case in the second switch, so login_fail remains.
                    switch(failCode) {
                        case "W_SP_0005":
                            failCodeNo = 0;
                            break;
                        case "W_SP_0006":
                            failCodeNo = 1;
                            break;
                        case "W_SP_0010":
                            failCodeNo = 2;
                            break;
                        default:
                            failCodeNo = -1;
                            break;
                    }

                    // Worked example: return_result false with the code mapped to index 1 returns
                    // login_fail_wrong_pw, with the access token already cleared above.
                    switch(failCodeNo) {
                        case 0:
                            result = Const.SyncResult.login_fail_no_id;
                            break;
                        case 1:
                            result = Const.SyncResult.login_fail_wrong_pw;
                            break;
                        case 2:
                            result = Const.SyncResult.login_fail_processing_email;
                            break;
                    }
                }
            }
        } catch(Exception e) {
            // Errors are only logged. The caller gets the result reached before the failure:
            // login_fail, or login_success if the failure came after the tokens were saved.
            Util.log(e.toString());
        }
        return result;
    }

    /**
     * check access token
     */
    synchronized public static Const.SyncResult checkAccessToken(Context context, String accessToken, String appId, String appSecret, boolean isExportOnly) {
        // Synchronized on the class lock, so two calls of this method never overlap. Java monitors
        // are reentrant, so the nested call back into this method from getNewAccessToken or
        // getNewRefreshToken on the same thread does not deadlock. Empty responses and unknown
        // rejection codes return sync_fail; exceptions return server_fail.
        Const.SyncResult result = Const.SyncResult.sync_fail;
        try {
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();

            // The encoded values go to exportData and importData. The raw appId and appSecret go
            // to getNewAccessToken, which encodes them itself.
            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);

            Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
            Util.writeLog("---- network status: "+Util.availableNetwork(_context));
            Util.writeLog("---- checkAccessToken(req)");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            // The body is empty, so the token and the encoded app credentials are the only inputs
            // to the check. isValidToken calls the same endpoint with the same arguments.
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/token/checkAccessToken", "POST", "", accessToken, encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            // The whole response string is logged here and written to the sync log, unlike login,
            // which logs only a marker.
            Util.log("-- result --" + resultStr);
            Util.writeLog("--- checkAccessToken(res): "+resultStr);

            if(resultStr != null && resultStr.length() > 0) {
                JSONObject jsonResult = new JSONObject(resultStr);
                boolean resultRet = jsonResult.getBoolean("return_result");
                if(resultRet) {
                    // success

                    // export data
                    boolean exportResult = exportData(accessToken, encodingAppId, encodingAppSecret);

                    // Export always runs before import, whatever isExportOnly says; the flag only
                    // controls the download. When the download is skipped, its result counts as
                    // success, so the combined test below depends on the upload alone.
                    boolean importResult = false;
                    if(!isExportOnly) {
                        // import data
                        importResult = importData(accessToken, encodingAppId, encodingAppSecret);
                    } else {
                        importResult = true;
                    }

                    // cloud_once_synced and cloud_last_sync are written only when both directions
                    // succeed; a partial sync returns sync_fail and leaves those two preferences
                    // unchanged. The upload and download cursors are advanced inside exportData
                    // and parsingResult, independently of this test.
                    if(importResult && exportResult) {
                        // sync all data
                        Util.setPreference(_context, "cloud_once_synced", true);
                        Util.setPreference(_context, "cloud_last_sync", Util.getToday("yyyy-MM-dd HH:mm:ss"));
                        result = Const.SyncResult.sync_success;
                    } else {
                        // sync fail
                        result = Const.SyncResult.sync_fail;
                    }
                } else {
                    // token rejected, check if access token can be renewed using refresh token
                    String failCode = jsonResult.getString("return_msg_code");

                    // Index 0 clears the access token and returns login_fail without trying to
                    // renew. Index 1 renews the token using the stored refresh token and device
                    // uuid, and the whole outcome of that chain becomes this call's result. Any
                    // other code keeps sync_fail.
                    int failCodeNo;
                    switch(failCode) {
                        case "E_SP_0004":
                            failCodeNo = 0;
                            break;
                        case "E_SP_0005":
                            failCodeNo = 1;
                            break;
                        default:
                            failCodeNo = -1;
                            break;
                    }
                    switch(failCodeNo) {
                        case 0:
                            result = Const.SyncResult.login_fail;
                            Util.setPreference(_context, "access_token", "");
                            break;
                        case 1:
                            // Worked path: the check is rejected with the index-1 code.
                            // getNewAccessToken stores a new access token and, when no refresh
                            // rotation is flagged, calls this method again with the new token and
                            // isExportOnly false. The second sync's result is returned, and it
                            // downloads even if this call was export-only.
                            result = getNewAccessToken(accessToken, appId, appSecret, Util.getPreference(_context, "refresh_token"), Util.getPreference(_context, "device_uuid"));
                            break;
                    }
                }
            } else {
                // A null or empty response counts as a sync failure. Only exceptions, including an
                // interrupted wait, produce server_fail.
                result = Const.SyncResult.sync_fail;
            }
        } catch(Exception e) {
            // Also reached when a helper throws something its own catch does not absorb, for
            // example a JSON error in the token-check response.
            Util.log(e.toString());
            result = Const.SyncResult.server_fail;
        }

        return result;
    }

    /**
     * get new access token
     */
    public static Const.SyncResult getNewAccessToken(String prevAccessToken, String appId, String appSecret, String headerRefreshToken, String deviceUuid) {
        // Does not assign _context or _app. It relies on the statics left by an earlier entry
        // point, and the checkAccessToken it may call receives that same _context.
        Const.SyncResult result = Const.SyncResult.sync_fail;
        try {
            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);
            String encodingDeviceUuid = Base64.encodeToString(deviceUuid.getBytes(), Base64.DEFAULT);

            JSONObject reqJson = new JSONObject();
            // The refresh token goes into the body as stored. The device uuid is Base64-encoded,
            // the same way login encoded client_uuid.
            reqJson.put("refresh_token", headerRefreshToken);
            reqJson.put("client_uuid", encodingDeviceUuid);

            Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
            Util.writeLog("---- network status: "+Util.availableNetwork(_context));
            Util.writeLog("---- getNewAccessToken(req)");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            // prevAccessToken is the token that was just rejected; it still fills the token
            // argument, next to the encoded app credentials.
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/token/getNewAccessToken", "POST", reqJson.toString(), prevAccessToken, encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            Util.writeLog("--- getNewAccessToken(res)");

            if(resultStr != null && resultStr.length() > 0) {
                JSONObject jsonResult = new JSONObject(resultStr);
                boolean resultRet = jsonResult.getBoolean("return_result");
                if(resultRet) {
                    // The new access token is saved before deciding the next step, so preferences
                    // hold it even if the sync that follows fails. A failure code later in
                    // getNewRefreshToken can still clear it.
                    String newAccessToken = jsonResult.getString("access_token");
                    Util.setPreference(_context, "access_token", newAccessToken);

                    // getBoolean throws if update_refresh_token_flag is absent. That lands in the
                    // catch as server_fail, with the new access token already saved.
                    boolean updateRefreshToken = jsonResult.getBoolean("update_refresh_token_flag");
                    if(updateRefreshToken) {
                        // Rotation path: the old refresh token is presented once more to get its
                        // replacement, and the new access token is passed along. When the flag is
                        // false, the else branch syncs straight away with the new token and
                        // isExportOnly false.
                        result = getNewRefreshToken(newAccessToken, appId, appSecret, headerRefreshToken, deviceUuid);
                    } else {
                        // check access token
                        result = checkAccessToken(_context, newAccessToken, appId, appSecret, false);
                    }
                } else {
                    // failed to update access token, so make access token empty
                    String failCode = jsonResult.getString("return_msg_code");

                    // Both recognised codes end the session the same way: the access token is
                    // cleared and login_fail is returned. Any other code keeps sync_fail and
                    // leaves the newly unusable token in place.
                    int failCodeNo;
                    switch(failCode) {
                        case "E_SP_0006":
                            failCodeNo = 0;
                            break;
                        case "E_SP_0007":
                            failCodeNo = 1;
                            break;
                        default:
                            failCodeNo = -1;
                            break;
                    }

                    switch(failCodeNo) {
                        case 0:
                        case 1:
                            result = Const.SyncResult.login_fail;
                            Util.setPreference(_context, "access_token", "");
                            break;
                    }
                }
            } else {
                result = Const.SyncResult.sync_fail;
            }
        } catch(Exception e) {
            // Exceptions return server_fail. An access token saved before the failure stays in
            // preferences.
            Util.log(e.toString());
            result = Const.SyncResult.server_fail;
        }
        return result;
    }

    /**
     * get new refresh token
     */
    public static Const.SyncResult getNewRefreshToken(String accessToken, String appId, String appSecret, String preRefreshToken, String deviceUuid) {
        // Reached from getNewAccessToken when the server sets update_refresh_token_flag. Like that
        // method, it uses the static _context without setting it.
        Const.SyncResult result = Const.SyncResult.sync_fail;
        try {
            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);
            String encodingDeviceUuid = Base64.encodeToString(deviceUuid.getBytes(), Base64.DEFAULT);

            JSONObject reqJson = new JSONObject();
            // preRefreshToken is the refresh token being replaced. As in getNewAccessToken, it is
            // sent unencoded next to the Base64 device uuid.
            reqJson.put("refresh_token", preRefreshToken);
            reqJson.put("client_uuid", encodingDeviceUuid);

            Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
            Util.writeLog("---- network status: "+Util.availableNetwork(_context));
            Util.writeLog("---- getNewRefreshToken(req)");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/token/getNewRefreshToken", "POST", reqJson.toString(), accessToken, encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            Util.writeLog("--- getNewRefreshToken(res)");

            if(resultStr != null && resultStr.length() > 0) {
                JSONObject jsonResult = new JSONObject(resultStr);
                boolean resultRet = jsonResult.getBoolean("return_result");
                if(resultRet) {
                    String newRefreshToken = jsonResult.getString("refresh_token");
                    // The rotated refresh token is saved before the sync runs, so later renewals
                    // use it even if the sync below fails. The sync uses the access token passed
                    // in, which getNewAccessToken obtained just before.
                    Util.setPreference(_context, "refresh_token", newRefreshToken);
                    // check access token
                    result = checkAccessToken(_context, accessToken, appId, appSecret, false);
                } else {
                    // failed to update refresh token, so make access token empty
                    String failCode = jsonResult.getString("return_msg_code");

                    // Four codes are recognised here, covering both the check codes and the
                    // renewal codes. Every one of them clears the access token and returns
                    // login_fail; an unknown code keeps sync_fail and leaves the token.
                    int failCodeNo;
                    switch(failCode) {
                        case "E_SP_0004":
                            failCodeNo = 0;
                            break;
                        case "E_SP_0005":
                            failCodeNo = 1;
                            break;
                        case "E_SP_0006":
                            failCodeNo = 2;
                            break;
                        case "E_SP_0007":
                            failCodeNo = 3;
                            break;
                        default:
                            failCodeNo = -1;
                            break;
                    }

                    switch(failCodeNo) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            result = Const.SyncResult.login_fail;
                            Util.setPreference(_context, "access_token", "");
                            break;
                    }
                }
            } else {
                result = Const.SyncResult.sync_fail;
            }
        } catch(Exception e) {
            Util.log(e.toString());
            result = Const.SyncResult.server_fail;
        }
        return result;
    }

    /**
     * Asks the same token-check endpoint as checkAccessToken but only reports the server's
     * verdict. No upload, download, renewal or preference change happens. An exception, an empty
     * response and a rejection all return false, so false does not tell an expired token apart
     * from a network error.
     */
    public static boolean isValidToken(Context context, String accessToken, String appId, String appSecret) {
        boolean result = false;
        try {
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();

            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);

            WebSyncHttp webSyncHttp = new WebSyncHttp();
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/token/checkAccessToken", "POST", "", accessToken, encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            if(resultStr != null && resultStr.length() > 0) {
                JSONObject jsonResult = new JSONObject(resultStr);
                boolean resultRet = jsonResult.getBoolean("return_result");
                if(resultRet) {
                    // success
                    result = true;
                } else {
                    // failed
                    result = false;
                }
            }
        } catch(Exception e) {
            Util.log(e.toString());
        }
        return result;
    }

    /**
     * Downloads records changed on the server since the stored download cursor and hands the body
     * to parsingResult, which inserts them and may advance that cursor. The id and secret arrive
     * already Base64-encoded from checkAccessToken. A null response returns false; otherwise
     * parsingResult's result is returned.
     */
    private static boolean importData(String accessToken, String appId, String appSecret) {
        try {
            // The cursor is sent exactly as stored. parsingResult replaces it with the server's
            // last_sync_time, but only after at least one row was inserted.
            String lastsyncDate = Util.getPreference(_context, "cloud_download_last_sync");

            JSONObject reqJson = new JSONObject();
            reqJson.put("last_sync_time", lastsyncDate);

            Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
            Util.writeLog("---- network status: "+Util.availableNetwork(_context));
            Util.writeLog("---- importData(req)");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/data/download", "POST", reqJson.toString(), accessToken, appId, appSecret);
            String jsonStr = (String)task.get();

            Util.log("-- import result --");
            Util.writeLog("--- importData(res)");
            boolean resultRet = false;

            if (jsonStr != null) {
                resultRet = parsingResult(jsonStr);
            }
            return resultRet;

        } catch(Exception e) {
            Util.log(e.toString());
            return true;
        }
    }

    /**
     * Uploads local rows changed since the stored upload cursor. With nothing pending it returns
     * true without contacting the server. After a response it saves the server's last_sync_time as
     * the new cursor, passes it to updateCloudGlucoseData for the sent rows, and then calls
     * deleteSyncData on the same list. A null response or any exception returns false.
     */
    private static boolean exportData(String accessToken, String appId, String appSecret) {

        try {
            boolean resultRet = false;
            //Make request parameter
            JSONObject reqJson = new JSONObject();

            DBProc dbProc = _app.getDatabase();
            String lastsyncDate = Util.getPreference(_context, "cloud_upload_last_sync");
            ArrayList<GlucoseDataEx> myList= dbProc.queryCloudGlucoseData(lastsyncDate); // local db에서 가져와서 cloud database로 전송
            // An empty query result counts as success; no request is made, and the cursor and rows
            // stay as they are.
            if(myList.size() > 0) {

                //Measurements list
                JSONArray arrayList = makeArrayData(myList, _app.getUserConfig()._glucose_unit);
                // The data array holds one object per row, in list order. A row that hits a
                // JSONException while being built is left out, so the array can be shorter than
                // myList.
                reqJson.put("data", arrayList);

                Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
                Util.writeLog("---- network status: "+Util.availableNetwork(_context));
                Util.writeLog("---- exportData(req)");
                WebSyncHttp webSyncHttp = new WebSyncHttp();
                AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/data/upload", "POST", reqJson.toString(), accessToken, appId, appSecret);
                String resultStr = (String)task.get();

                Util.log("-- upload result --" + resultStr);
                Util.writeLog("--- exportData(res): "+resultStr);
                // A null response fails the export before the cursor or any row is touched.
                if(resultStr == null) {
                    return false;
                } else {
                    JSONObject jsonResult = new JSONObject(resultStr);

                    // last_sync_time is required in the response; if it is missing, getString
                    // throws and the catch returns false. The value is then saved before the two
                    // database calls run.
                    String lastSyncTime = jsonResult.getString("last_sync_time");
                    Util.setPreference(_context, "cloud_upload_last_sync", lastSyncTime);

                    dbProc.updateCloudGlucoseData(myList, lastSyncTime);//data get from local db, update local db with last sync
                    dbProc.deleteSyncData(myList);
                }
                resultRet = true;

            } else {
                resultRet = true;
            }
            return resultRet;

        } catch(Exception e) {
            // The nested try only logs. Every exception path falls through to the final return
            // false.
            try {
                Util.log(e.toString());
            } catch (Exception ee) {
                Util.log(ee.toString());
            }
        }

        return false;
    }

    /**
     * Builds one JSON object per GlucoseDataEx with eleven sections: event, glucose, ketone, gki,
     * exercise, meal, insulins, blood_pressure, weight, memo and medicine. Sections without data
     * are still present, filled with empty-string placeholders. Only JSONException is caught per
     * row (that row is logged and skipped); any other runtime exception leaves the loop and
     * reaches exportData's handler.
     */
    private static JSONArray makeArrayData(ArrayList<GlucoseDataEx> myList, UNIT.GLUCOSE unit) {
        JSONArray array = new JSONArray();
        JSONObject measureJson;

        for(int i = 0; i < myList.size(); i++) {
            measureJson = new JSONObject();
            GlucoseDataEx sItem = myList.get(i);

            try {
                //event
                JSONObject jsonEvent = new JSONObject();
                // A stored ISO 8601 stamp is sent as it is. Otherwise the millisecond _createdate,
                // the form parsingResult stores, is formatted by Util.getCloudDate.
                if(sItem._createdate_iso8601 != null && sItem._createdate_iso8601.length()>0) {
                    jsonEvent.put("measurement_date_time", sItem._createdate_iso8601);
                } else {
                    String resultTime = Util.getCloudDate(sItem._createdate);
                    jsonEvent.put("measurement_date_time", resultTime);
                }
                // Every uploaded row carries the same fixed create_from value.
                jsonEvent.put("create_from", "smartlog_m");
                jsonEvent.put("update_date_time", sItem._update_at);
                // Deleted rows get status deleted, and a _flag_cs of 2 writes status ignore. Both
                // write the same key, so a row that is both deleted and flagged 2 goes up as
                // ignore. parsingResult maps ignore back to _flag_cs 2 and deleted back to
                // _flag_deleted 1.
                if(sItem._flag_deleted == 1) {
                    jsonEvent.put("status", "deleted");
                }
                if(sItem._flag_cs == 2) {
                    jsonEvent.put("status", "ignore");
                }
                jsonEvent.put("device_id_from", sItem._device_id_from);

                JSONObject jsonKetone = null;
                //glucose value
                JSONObject jsonGlucose = null;
                // Only an exact "N" in _manual takes the meter branch. Any other value, including
                // null, takes the manual branch further down.
                if("N".equals(sItem._manual)) {
                    // A meter ketone row either has the ketone flag set or came from the
                    // device_id_from value "K". && binds tighter than ||, so the null check only
                    // guards the equals call.
                    if(sItem._flag_ketone==1 || sItem._device_id_from!=null && sItem._device_id_from.equals("K")) { //normal measurement ketone
                        jsonKetone = new JSONObject();
                        if(sItem._flag_ketone ==1) {
                            // With _flag_ketone 1 the reading is held in _glucose_data and sent
                            // divided by ten: a stored 15.0 goes up as ketone_value 1.5. The
                            // manual branch applies the same rule.
                            jsonKetone.put("ketone_value", sItem._glucose_data/ 10);
                        } else {
                            jsonKetone.put("ketone_value", sItem._ketone_data);
                        }
                        jsonKetone.put("ketone_unit", "mmol/L");
                        jsonKetone.put("ketone_data_type", "meter");
                        jsonKetone.put("device_id", sItem._device_id);
                        jsonKetone.put("seq_number", sItem._seq_number);
                        if(sItem._flag_cs==1) {
                            jsonKetone.put("control_solution", "cs");
                        }
                        jsonKetone.put("timeoffset_time", sItem._timeoffset_time);

                        // Ketone hypo is encoded as _flag_hilow -2, which differs from the glucose
                        // hypo value -1. Only 1 means hyper, and every other value is sent as
                        // none. parsingResult restores -2 from the ketone section.
                        if(sItem._flag_hilow == -2) jsonKetone.put("high_low", "hypo");
                        else if(sItem._flag_hilow==1) jsonKetone.put("high_low", "hyper");
                        else jsonKetone.put("high_low", "none");

                        // A meter ketone row may also carry a positive glucose value, which is
                        // sent as manual glucose without a device id. Otherwise the glucose
                        // section gets only an empty glucose_value.
                        if(sItem._glucose_data > 0.0) { //manually entered glucose
                            jsonGlucose = new JSONObject();
                            jsonGlucose.put("glucose_value", sItem._glucose_data);
                            jsonGlucose.put("glucose_unit", "mg/dL");
                            jsonGlucose.put("data_type", "manual");
                            // Event values above 6 are sent plus one, so local 7 goes up as 8 and
                            // local 8 as 9, and 7 never appears on the wire. parsingResult
                            // subtracts one from anything above 7, restoring 8 to 7 and 9 to 8.
                            // Values 6 and below are sent unchanged.
                            if(sItem._event > 6) {
                                jsonGlucose.put("meal_idx", sItem._event + 1);
                            } else {
                                jsonGlucose.put("meal_idx", sItem._event);
                            }
                        } else {
                            jsonGlucose = new JSONObject();
                            jsonGlucose.put("glucose_value", "");
                        }
                    } else { //normal measurement glucose
                        jsonGlucose = new JSONObject();
                        jsonGlucose.put("glucose_value", sItem._glucose_data);
                        jsonGlucose.put("glucose_unit", "mg/dL");
                        // Rows whose _device_id equals sHealth are typed shealth, and every other
                        // meter row is typed meter. parsingResult treats both types as meter data
                        // and sets _manual to "N".
                        if(sItem._device_id.equals("sHealth")){
                         jsonGlucose.put("data_type", "shealth");
                        }
                        else{
                         jsonGlucose.put("data_type", "meter");
                        }

                        jsonGlucose.put("device_id", sItem._device_id);
                        jsonGlucose.put("seq_number", sItem._seq_number);
                        jsonGlucose.put("timeoffset_time", sItem._timeoffset_time);

                        if(sItem._flag_cs==1) {
                            jsonGlucose.put("control_solution", "cs");
                        }
                        // nomark is always written, as nomark or none. parsingResult reads nomark
                        // and high_low with getString for meter glucose, so both keys need to be
                        // present there.
                        if(sItem._flag_nomark==1) {
                            jsonGlucose.put("nomark", "nomark");
                        } else {
                            jsonGlucose.put("nomark", "none");
                        }
                        if(sItem._event > 6) {
                            jsonGlucose.put("meal_idx", sItem._event + 1);
                        } else {
                            jsonGlucose.put("meal_idx", sItem._event);
                        }
                        if(sItem._flag_hilow == -1) jsonGlucose.put("high_low", "hypo");
                        else if(sItem._flag_hilow==1) jsonGlucose.put("high_low", "hyper");
                        else jsonGlucose.put("high_low", "none");

                        // A non-negative _ketone_data counts as a ketone value entered next to the
                        // meter glucose; a negative value means none. Zero is a real value: 0.0 is
                        // sent as ketone_value 0.0 with data type manual.
                        if(sItem._ketone_data >= 0.0) { //manually entered ketone
                            jsonKetone = new JSONObject();
                            jsonKetone.put("ketone_value", sItem._ketone_data);
                            jsonKetone.put("ketone_unit", "mmol/L");
                            jsonKetone.put("ketone_data_type", "manual");
                        } else {
                            jsonKetone = new JSONObject();
                            jsonKetone.put("ketone_value", "");
                        }
                    }
                }else { // manual measurement
                    // For manual records, either the ketone flag or a non-negative _ketone_data
                    // produces a manual ketone section, using the same divide-by-ten rule when the
                    // flag is set.
                    if(sItem._flag_ketone==1 || sItem._ketone_data >= 0.0) { //ketone measurement
                        jsonKetone = new JSONObject();
                        if(sItem._flag_ketone ==1) {
                            jsonKetone.put("ketone_value", sItem._glucose_data/ 10);
                        } else {
                            jsonKetone.put("ketone_value", sItem._ketone_data);
                        }
                        jsonKetone.put("ketone_unit", "mmol/L");
                        jsonKetone.put("ketone_data_type", "manual");
                    } else {
                        jsonKetone = new JSONObject();
                        jsonKetone.put("ketone_value", "");
                    }
                    // Manual glucose is sent only when the row is not flagged as ketone and the
                    // value is positive. Unlike the meter ketone branch, a flagged ketone row
                    // never also sends glucose here.
                    if(sItem._flag_ketone==0 && sItem._glucose_data > 0.0) { //normal measurement gluocse
                        jsonGlucose = new JSONObject();
                        jsonGlucose.put("glucose_value", sItem._glucose_data);
                        jsonGlucose.put("glucose_unit", "mg/dL");
                        jsonGlucose.put("data_type", "manual");
                        if(sItem._event > 6) {
                            jsonGlucose.put("meal_idx", sItem._event + 1);
                        } else {
                            jsonGlucose.put("meal_idx", sItem._event);
                        }
                    } else {
                        jsonGlucose = new JSONObject();
                        jsonGlucose.put("glucose_value", "");
                    }
                }

                // GKI uses the same convention: a non-negative value is real and a negative one
                // means absent. Its glucose and ketone parts each fall back to an empty string
                // when negative.
                JSONObject jsonGki;
                //GKI
                if (sItem._gki >= 0.0) {
                    jsonGki = new JSONObject();
                    jsonGki.put("gki", sItem._gki);
                    if (sItem._gki_glucose >= 0.0) {
                        jsonGki.put("gki_glucose", sItem._gki_glucose);
                    } else {
                        jsonGki.put("gki_glucose", "");
                    }
                    if (sItem._gki_ketone >= 0.0) {
                        jsonGki.put("gki_ketone", sItem._gki_ketone);
                    } else {
                        jsonGki.put("gki_ketone", "");
                    }
                } else {
                    jsonGki = new JSONObject();
                    jsonGki.put("gki", "");
                }

                JSONObject jsonExercise;
                // Exercise is sent only with a positive duration. An intensity outside 1 to 3
                // leaves exercise_type out: _exercise 0 with _exercise_time 30 sends value 30 and
                // unit min with no type, and parsingResult then skips the section.
                if(sItem._exercise_time > 0) {
                    jsonExercise = new JSONObject();
                    switch (sItem._exercise) {
                        case 1:
                            jsonExercise.put("exercise_type", "low");
                            break;
                        case 2:
                            jsonExercise.put("exercise_type", "medium");
                            break;
                        case 3:
                            jsonExercise.put("exercise_type", "high");
                            break;
                    }
                    jsonExercise.put("exercise_value", sItem._exercise_time);   //min
                    jsonExercise.put("exercise_unit", "min");
                }
                else {
                    // This placeholder has no exercise_unit, so parsingResult's unit check throws
                    // on download and leaves the exercise fields at their defaults.
                    jsonExercise = new JSONObject();
                    jsonExercise.put("exercise_type", "");
                    jsonExercise.put("exercise_value", "");
                }

                JSONObject jsonMeal;
                // Carbohydrate is sent in grams only when positive. The empty placeholder fails
                // parsingResult's getInt and leaves _carb at its default.
                if(sItem._carb > 0) {
                    jsonMeal = new JSONObject();
                    jsonMeal.put("carb_value", sItem._carb);  //g
                    jsonMeal.put("meal_unit", "g");
                } else {
                    jsonMeal = new JSONObject();
                    jsonMeal.put("carb_value", "");
                }

                JSONArray arrayInsulins = new JSONArray();
                JSONObject jsonInsulin = null;
                // The insulins array always has two entries in fixed order: slot 1, then slot 2.
                // Each entry is either real or a placeholder with idx 0 and an empty name and
                // amount. parsingResult reads index 0 and index 1 by position.
                if(sItem._insulin1_amount > 0.0) { //s1 insulin
                    jsonInsulin = new JSONObject();
                    // A type equal to the last index of the array_insuline resource is sent as idx
                    // -1, and any other type is sent as itself. With a ten-entry array, type 9
                    // goes up as -1 and types 0 to 8 unchanged. The array is loaded from the
                    // static _context for each slot of each row.
                    if (sItem._insulin_type1 == _context.getResources().getStringArray(R.array.array_insuline).length - 1) {
                        jsonInsulin.put("idx", -1);
                    } else {
                        jsonInsulin.put("idx", sItem._insulin_type1);
                    }
                    jsonInsulin.put("name", sItem._insulin_type1_name);
                    jsonInsulin.put("amount", sItem._insulin1_amount); //u
                    jsonInsulin.put("unit", "U");
                    arrayInsulins.put(jsonInsulin);
                } else {
                    jsonInsulin = new JSONObject();
                    jsonInsulin.put("idx", 0);
                    jsonInsulin.put("name", "");
                    jsonInsulin.put("amount", "");
                    arrayInsulins.put(jsonInsulin);
                }

                if(sItem._insulin2_amount > 0.0) { //s2 insulin
                    jsonInsulin = new JSONObject();
                    if (sItem._insulin_type2 == _context.getResources().getStringArray(R.array.array_insuline).length - 1) {
                        jsonInsulin.put("idx", -1);
                    } else {
                        jsonInsulin.put("idx", sItem._insulin_type2);
                    }
                    jsonInsulin.put("name", sItem._insulin_type2_name);
                    jsonInsulin.put("amount", sItem._insulin2_amount); //u
                    jsonInsulin.put("unit", "U");
                    arrayInsulins.put(jsonInsulin);
                } else {
                    jsonInsulin = new JSONObject();
                    jsonInsulin.put("idx", 0);
                    jsonInsulin.put("name", "");
                    jsonInsulin.put("amount", "");
                    arrayInsulins.put(jsonInsulin);
                }

                // Blood pressure is sent only when both the systolic and the lower value are
                // positive. Its data type follows the row's _manual field: "Y" gives manual, and
                // anything else gives meter.
                JSONObject jsonBp = null;
                //blood pressure
                if(sItem._bp_low > 0.0 && sItem._bp_hi > 0.0) { //blood pressure value
                    jsonBp = new JSONObject();
                    jsonBp.put("device_id", sItem._device_id_bp);
                    if("Y".equals(sItem._manual)) {
                        jsonBp.put("blood_pressure_data_type", "manual");
                    } else {
                        jsonBp.put("blood_pressure_data_type", "meter");
                    }
                    jsonBp.put("blood_pressure_systolic", sItem._bp_hi);
                    jsonBp.put("blood_pressure_relaxed", sItem._bp_low);
                    jsonBp.put("blood_pressure_unit", "mmHg");
                    jsonBp.put("seq_number", sItem._seq_number);
                } else {
                    jsonBp = new JSONObject();
                    jsonBp.put("blood_pressure_systolic", "");
                    jsonBp.put("blood_pressure_relaxed", "");
                }

                //weight

                JSONObject jsonWeight = null;
                // Weight is always labelled lbs on upload. parsingResult converts anything not
                // labelled lbs.
                if(sItem._weight > 0.0) { //weight value
                    jsonWeight = new JSONObject();
                    jsonWeight.put("weight_value", sItem._weight);
                    jsonWeight.put("weight_unit", "lbs");
                } else {
                    jsonWeight = new JSONObject();
                    jsonWeight.put("weight_value", "");
                }

                JSONObject jsonMemo;
                jsonMemo = new JSONObject();
                jsonMemo.put("memo", sItem._memo);
                // A photo, when present, is JPEG-compressed and Base64-encoded by bitmapToString.
                // A null photo becomes an empty string.
                jsonMemo.put("photo", (sItem._photo != null) ? bitmapToString(sItem._photo) : "");

                JSONObject jsonOther;
                // Medicine is sent only with a positive index; otherwise idx 0 and an empty kind.
                if(sItem._medicine > 0) {
                    jsonOther = new JSONObject();
                    jsonOther.put("medicine_idx", sItem._medicine);
                    jsonOther.put("medicine_kind", sItem._medicine_name);
                } else {
                    jsonOther = new JSONObject();
                    jsonOther.put("medicine_idx", 0);
                    jsonOther.put("medicine_kind", "");
                }

                // All eleven keys are put on every object, so each entry in data has the same
                // shape even when most sections are placeholders.
                measureJson.put("event", jsonEvent);
                measureJson.put("glucose", jsonGlucose);
                measureJson.put("ketone", jsonKetone);
                measureJson.put("gki", jsonGki);
                measureJson.put("exercise", jsonExercise);
                measureJson.put("meal", jsonMeal);
                measureJson.put("insulins", arrayInsulins);
                measureJson.put("blood_pressure", jsonBp);
                measureJson.put("weight", jsonWeight);
                measureJson.put("memo", jsonMemo);
                measureJson.put("medicine", jsonOther);

                // Only a row that finished without a JSONException is added, so a failed row is
                // skipped entirely and never sent half-built.
                array.put(measureJson);
            } catch (JSONException e) {
                Util.log("--error:"+e);
            }
        }
        return array;
    }

    /**
     * Turns a download response into GlucoseDataEx rows and inserts them in one insertList call.
     * last_sync_time and data are mandatory; if either is missing, a JSONException returns false.
     * Each section of each entry is read in its own try, so a bad section leaves only its own
     * fields at their defaults. Only an entry that is not a JSON object is dropped. An empty array
     * still returns true.
     */
    private static boolean parsingResult(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String lastSyncTime = jsonObject.getString("last_sync_time"); //get last sync time
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            Util.log("--data array" + jsonArray.toString());
            // With no entries nothing is inserted and the download cursor stays where it was.
            if (jsonArray != null && jsonArray.length() > 0) {
                ArrayList<GlucoseDataEx> list = new ArrayList<GlucoseDataEx>();
                for (int k = 0; k<jsonArray.length(); k++) {
                    GlucoseDataEx glucose = new GlucoseDataEx();
                    JSONObject jobj = null;
                    try {
                        jobj = jsonArray.getJSONObject(k);
                        JSONObject jobj_event = null;
                        try {
                            jobj_event = jobj.getJSONObject("event");
                            if (jobj_event != null) {
                                try {
                                    // The measurement time is parsed with a numeric-offset pattern
                                    // into milliseconds and also kept verbatim in
                                    // _createdate_iso8601, which makeArrayData prefers on a later
                                    // upload. A failure on any call in this block skips the rest
                                    // of it, including status and device_id_from.
                                    glucose._createdate = Util.getTimeMillis(jobj_event.getString("measurement_date_time"), "yyyy-MM-dd'T'HH:mm:ssZ");
                                    glucose._createdate_iso8601 = jobj_event.getString("measurement_date_time");
                                    glucose._smartlog_date = jobj_event.getString("update_date_time");
                                    // optString returns an empty string when status is absent, so
                                    // neither flag changes. The two branches are exclusive, so
                                    // only one flag is ever set.
                                    if (jobj_event.optString("status").equalsIgnoreCase("ignore")) {
                                        glucose._flag_cs = 2;
                                    } else if (jobj_event.optString("status").equalsIgnoreCase("deleted")) {
                                        glucose._flag_deleted = 1;
                                    }
                                    glucose._device_id_from = jobj_event.getString("device_id_from");
                                } catch (Exception e) {

                                }
                            }
                        } catch (Exception e) {

                        }

                        //Glucose value
                        JSONObject jobj_glucose = null;
                        // Defaults to manual. The glucose and ketone sections switch it to "N" for
                        // meter data. A later blood-pressure section overwrites it again, so for
                        // an entry with blood pressure the BP data type decides _manual.
                        glucose._manual = "Y";
                        try {
                            jobj_glucose = jobj.getJSONObject("glucose");
                            if (jobj_glucose != null) {
                                try {
                                    Double glucoseData = jobj_glucose.getDouble("glucose_value");
                                    if(jobj_glucose.getString("glucose_unit").equalsIgnoreCase("mmol/L")) {
                                        // mmol/L values are converted to mg/dL by 18.016: 5.5
                                        // becomes 99.088. Any other unit is stored unchanged. An
                                        // empty glucose_value makes getDouble throw and leaves
                                        // _glucose_data at its default.
                                        glucose._glucose_data = glucoseData * 18.016;
                                    }
                                    else {
                                        glucose._glucose_data = glucoseData;
                                    }
                                } catch (Exception e) {

                                }

                                //Meter data
                                if((jobj_glucose.getString("data_type").equalsIgnoreCase("meter")) || (jobj_glucose.getString("data_type").equalsIgnoreCase("shealth"))) {
                                    // Reaching this line needs data_type to be present. It is read
                                    // with getString outside any inner try, so a glucose object
                                    // without it throws to the section catch and loses meal_idx as
                                    // well.
                                    glucose._manual = "N";
                                    try{
                                    glucose._seq_number = jobj_glucose.getInt("seq_number");
                                    }
                                    catch(Exception e){
                                    }
                                    glucose._device_id = jobj_glucose.getString("device_id");
                                    if (jobj_glucose.optString("control_solution").equalsIgnoreCase("cs")) {
                                        glucose._flag_cs = 1;
                                    }
                                    if (jobj_glucose.getString("high_low").equalsIgnoreCase("hyper")) {
                                        glucose._flag_hilow = 1;
                                    } else if (jobj_glucose.getString("high_low").equalsIgnoreCase("hypo")) {
                                        glucose._flag_hilow = -1;
                                    }
                                    // high_low and nomark are read with getString. If either is
                                    // missing, the section's catch fires and timeoffset_time and
                                    // meal_idx are skipped for that entry.
                                    if (jobj_glucose.getString("nomark").equalsIgnoreCase("nomark")) {
                                        glucose._flag_nomark = 1;
                                    }
                                    try {
                                        glucose._timeoffset_time = jobj_glucose.getInt("timeoffset_time");
                                    } catch (Exception e) {
                                    }
                                }
                                try{
                                    // meal_idx is read for manual and meter glucose alike. Worked
                                    // values: wire 8 becomes 7 and clears both meal flags; wire 9
                                    // becomes 8 and sets fasting; wire 2 sets the post-meal flags.
                                    // Anything outside 0 to 8 after the shift leaves both flags at
                                    // their defaults.
                                    glucose._event = jobj_glucose.getInt("meal_idx");
                                    // indexes above 7 are shifted by one on upload
                                    if (glucose._event > 7) {
                                        glucose._event--;
                                    }
                                    switch (glucose._event){
                                        case 2:
                                        case 4:
                                        case 6:                                    // post meal
                                            glucose._flag_meal = 1;
                                            glucose._flag_fasting = 0;
                                            break;
                                        case 1:                                    // before meal
                                        case 3:
                                        case 5:
                                            glucose._flag_meal = -1;
                                            glucose._flag_fasting = 0;
                                            break;
                                        case 8:                                    // fasting
                                            glucose._flag_meal = 0;
                                            glucose._flag_fasting = 1;
                                            break;
                                        case 0:                                    // None
                                        case 7:
                                            glucose._flag_meal = 0;
                                            glucose._flag_fasting = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        } catch (JSONException ex) {
                            ex.getMessage();
                        } catch (Exception e) {

                        }

                        //Ketone
                        JSONObject jobj_ketouch = null;
                        try {
                            jobj_ketouch = jobj.getJSONObject("ketone");
                            if (jobj_ketouch != null) {

                                // A missing or non-numeric ketone_value stores 0.0.
                                Double ketoneData = 0.0;
                                try {
                                    ketoneData = jobj_ketouch.getDouble("ketone_value");
                                }
                                catch (Exception e){
                                }
                                glucose._ketone_data = ketoneData;

                                // ketone_data_type is read with getString. An object holding only
                                // ketone_value throws here after _ketone_data is set, which ends
                                // the section.
                                if (jobj_ketouch.getString("ketone_data_type").equalsIgnoreCase("meter")) {
                                    glucose._manual = "N";
                                    try {
                                        glucose._seq_number = jobj_ketouch.getInt("seq_number");
                                    }
                                    catch(Exception e){
                                    }
                                    glucose._device_id = jobj_ketouch.getString("device_id");
                                    if (jobj_ketouch.optString("control_solution").equalsIgnoreCase("cs")) {
                                        glucose._flag_cs = 1;
                                    }
                                    if (jobj_ketouch.getString("high_low").equalsIgnoreCase("hyper")) {
                                        glucose._flag_hilow = 1;
                                    } else if (jobj_ketouch.getString("high_low").equalsIgnoreCase("hypo")) {
                                        // A ketone hypo restores -2, as written by makeArrayData.
                                        // This section runs after glucose, so its high_low
                                        // overwrites any flag the glucose section set.
                                        glucose._flag_hilow = -2;
                                    }
                                    try {
                                        glucose._timeoffset_time = jobj_ketouch.getInt("timeoffset_time");
                                    }
                                    catch(Exception e){
                                    }
                                }

                            }
                        } catch (JSONException ex) {
                            ex.getMessage();
                        } catch (Exception e) {

                        }

                        //GKI
                        JSONObject jobj_gki = null;
                        try {
                            jobj_gki = jobj.getJSONObject("gki");
                            if(jobj_gki != null) {
                                try {
                                    // gki is required before anything else in this section is
                                    // stored. gki_glucose may fail on its own. A failure on
                                    // gki_ketone comes after gki and gki_glucose are already set.
                                    glucose._gki = jobj_gki.getDouble("gki");
                                    try {
                                        glucose._gki_glucose = jobj_gki.getDouble("gki_glucose");
                                    }
                                    catch(Exception e){

                                    }
                                    glucose._gki_ketone = jobj_gki.getDouble("gki_ketone");
                                }
                                catch(Exception e){

                                }
                            }
                        } catch (JSONException ex) {
                            ex.getMessage();
                        } catch (Exception e) {

                        }

                        //INSULIN
                        JSONObject jobj_insulin = null;
                        JSONArray jobjinsulinarray = null;
                        try {
                            jobjinsulinarray = jobj.getJSONArray("insulins");
                            // Slot 1 comes from index 0 and slot 2 from index 1, matching
                            // makeArrayData's order. Only the second entry has its own try.
                            if (jobjinsulinarray != null && jobjinsulinarray.length() > 0) {    //S1
                                jobj_insulin = jobjinsulinarray.getJSONObject(0);
                                // a failure on the first entry skips the second one as well
                                if (jobj_insulin != null && jobj_insulin.length() > 0) {
                                    // Placeholder entries carry an empty amount, so neither amount
                                    // nor type is set for them. The name is still read and becomes
                                    // an empty string.
                                    if (jobj_insulin.getString("amount").length() > 0) {
                                        if (!jobj_insulin.isNull("amount")) {
                                            glucose._insulin1_amount = jobj_insulin.getDouble("amount");
                                        }
                                        if (jobj_insulin.getString("idx") != null && jobj_insulin.getString("idx").length() > 0) {
                                            glucose._insulin_type1 = jobj_insulin.getInt("idx");
                                        } else {
                                            // An empty idx maps to the last index of the
                                            // array_insuline resource. A non-empty idx, including
                                            // -1, is stored as received.
                                            glucose._insulin_type1 = _context.getResources().getStringArray(R.array.array_insuline).length - 1;
                                        }
                                    }
                                    if (!jobj_insulin.isNull("name")) {
                                        glucose._insulin_type1_name = jobj_insulin.getString("name");
                                    }
                                }
                            }
                            if (jobjinsulinarray != null) {
                                if(jobjinsulinarray.length()>=2) {
                                    jobj_insulin = jobjinsulinarray.getJSONObject(1);   //S2
                                    if (jobj_insulin != null && jobj_insulin.length() > 0) {
                                        try {
                                            if (jobj_insulin.getString("amount").length() > 0) {
                                                if (!jobj_insulin.isNull("amount")) {
                                                    glucose._insulin2_amount = jobj_insulin.getDouble("amount");
                                                }
                                                if (jobj_insulin.getString("idx") != null && jobj_insulin.getString("idx").length() > 0) {
                                                    glucose._insulin_type2 = jobj_insulin.getInt("idx");
                                                } else {
                                                    glucose._insulin_type2 = _context.getResources().getStringArray(R.array.array_insuline).length - 1;
                                                }
                                            }
                                            if (!jobj_insulin.isNull("name")) {
                                                glucose._insulin_type2_name = jobj_insulin.getString("name");
                                            }
                                        }
                                        catch(Exception e){

                                        }
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            ex.getMessage();
                        } catch (Exception e) {

                        }

                        //WEIGHT
                        JSONObject jobj_weight = null;
                        try {
                            jobj_weight = jobj.getJSONObject("weight");
                            if(jobj_weight != null) {
                                try{
                                    // A weight not labelled lbs is multiplied by 2.2046: 70
                                    // becomes 154.322 lbs. A missing unit throws before either
                                    // branch and leaves the default.
                                    boolean isLbs = jobj_weight.getString("weight_unit").equalsIgnoreCase("lbs");
                                    if (isLbs) {
                                        glucose._weight = jobj_weight.getDouble("weight_value");
                                    } else {
                                        glucose._weight = jobj_weight.getDouble("weight_value") * 2.2046;
                                    }
                                }
                                catch(Exception e){

                                }
                            }
                        } catch (JSONException ex) {
                            ex.getMessage();
                        } catch (Exception e) {

                        }

                        //blood pressure
                        JSONObject jobj_bp = null;
                        try {
                            jobj_bp = jobj.getJSONObject("blood_pressure");
                            if(jobj_bp != null) {
                                try{
                                    glucose._bp_hi = jobj_bp.getDouble("blood_pressure_systolic");
                                    glucose._bp_low = jobj_bp.getDouble("blood_pressure_relaxed");
                                    // device_id is required. A section without it stops before the
                                    // data type is read, so _manual keeps the value the earlier
                                    // sections gave it. The empty placeholder fails already at the
                                    // first getDouble.
                                    glucose._device_id_bp = jobj_bp.getString("device_id");

                                    if(jobj_bp.getString("blood_pressure_data_type").equalsIgnoreCase("meter")) {
                                        glucose._manual = "N";
                                    }else {
                                        glucose._manual = "Y";
                                    }
                                    // The seq_number from the blood-pressure section overwrites
                                    // any taken from glucose or ketone.
                                    glucose._seq_number = jobj_bp.getInt("seq_number");
                                }
                                catch(Exception e){

                                }
                            }
                        } catch (JSONException ex) {
                            ex.getMessage();
                        } catch (Exception e) {

                        }

                        //Exercies
                        JSONObject jobj_exr = null;
                        try {
                            jobj_exr = jobj.getJSONObject("exercise");
                            // The unit must be min. Any other unit, or a missing one as in the
                            // upload placeholder, skips exercise.
                            if(jobj_exr != null && jobj_exr.getString("exercise_unit").equalsIgnoreCase("min")){
                                try {
                                    glucose._exercise_name = jobj_exr.getString("exercise_type");//"low"
                                    // The wire value is replaced by a localized label from string
                                    // resources. An unknown type gives intensity 0, the none label
                                    // and no duration.
                                    switch (glucose._exercise_name) {
                                        case "low":
                                            glucose._exercise = 1;
                                            glucose._exercise_name = _context.getString(R.string.LOW_INTENSITY);
                                            break;
                                        case "medium":
                                            glucose._exercise = 2;
                                            glucose._exercise_name = _context.getString(R.string.MED_INTENSITY);
                                            break;
                                        case "high":
                                            glucose._exercise = 3;
                                            glucose._exercise_name = _context.getString(R.string.HIGH_INTENSITY);
                                            break;
                                        default:
                                            glucose._exercise = 0;
                                            glucose._exercise_name = _context.getString(R.string.EXERCISE_NONE);
                                            break;
                                    }
                                    if (glucose._exercise > 0) {
                                        glucose._exercise_time = jobj_exr.getInt("exercise_value");
                                    }
                                }
                                catch(Exception e){

                                }
                            }
                        } catch (JSONException ex) {
                            ex.getMessage();
                        } catch (Exception e) {

                        }

                        //meal
                        JSONObject jobj_meal = null;
                        try {
                            jobj_meal = jobj.getJSONObject("meal");
                            if(jobj_meal != null) {
                                try {
                                    // carb_value must parse as an integer. In a unit other than g
                                    // it is divided by 0.035274 and truncated: 10 becomes 283 g.
                                    // Any result over 999 is capped at 999.
                                    int carb = jobj_meal.getInt("carb_value");
                                    if(jobj_meal.getString("meal_unit").equalsIgnoreCase("g")) {
                                        glucose._carb = carb; // gram
                                    }
                                    else {  // oz, change to gram
                                        double orgCarb = carb;
                                        carb = (int)(orgCarb/0.035274);
                                        glucose._carb = carb;
                                    }
                                    if(glucose._carb > 999){
                                        glucose._carb = 999; //Over value
                                    }
                                }
                                catch(Exception e){
                                }
                            }
                        } catch (JSONException ex) {
                            ex.getMessage();
                        } catch (Exception e) {

                        }

                        //Memo
                        JSONObject jobj_memo = null;
                        try {
                            jobj_memo = jobj.getJSONObject("memo");
                            if(jobj_memo != null) {
                                try {
                                    String org = jobj_memo.getString("memo");
                                    if(org.length()>0) {
                                        // Only a non-empty memo is stored. The photo has its own
                                        // try, so a bad image does not lose the memo.
                                        glucose._memo = new String(org.getBytes("utf-8"), "utf-8");
                                    }
                                    try {
                                        // The photo string is decoded by stringToBitmap. A
                                        // decoding failure is ignored and leaves _photo at its
                                        // default.
                                        glucose._photo = jobj_memo.getString("photo") != null ? stringToBitmap(jobj_memo.getString("photo")) : null;
                                    }
                                    catch(Exception e){
                                    }

                                }
                                catch(Exception e){

                                }
                            }
                        } catch (JSONException ex) {
                            ex.getMessage();
                        } catch (Exception e) {

                        }

                        //Other data
                        JSONObject jobj_other = null;
                        try {
                            jobj_other = jobj.getJSONObject("medicine");
                            if(jobj_other != null) {
                                try{
                                    // medicine_idx and medicine_kind each have their own try, so
                                    // either can be stored without the other.
                                    glucose._medicine = jobj_other.getInt("medicine_idx");
                                }
                                catch(Exception e){

                                }
                                try {
                                    glucose._medicine_name = jobj_other.getString("medicine_kind");
                                }
                                catch(Exception e){

                                }
                            }
                        } catch (JSONException ex) {
                            ex.getMessage();
                        } catch (Exception e) {

                        }

                    } catch (JSONException e) {
                        e.getMessage();
                        // Skipping happens only when the entry itself cannot be read as an object.
                        // A partly filled record is added even if every section failed.
                        continue;
                    }
                    list.add(glucose);
                }

                if(list.size() > 0) {
                    DBProc dbProc = _app.getDatabase();
                    // The download cursor moves only when insertList reports more than zero
                    // records. With zero, the next download sends the same cursor again.
                    long recCount = dbProc.insertList(list);
                    if(recCount > 0) {
                        Util.setPreference(_context, "cloud_download_last_sync", lastSyncTime);

                        // Sharing and the health-data insert, update and delete calls run on the
                        // main thread through a Handler on the main looper, using the lists the
                        // application object returns. This method does not wait for them.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                _app.shareListByPush(_app.getInsertedList());

                                _app.insertSHealthData(_app.getInsertedList());
                                _app.updateSHealthData(_app.getUpdatedList());
                                _app.deleteSHealthData(_app.getDeletedList());
                            }
                        });
                        // The refresh broadcast is sent right away from the current thread, so
                        // receivers may run before the posted runnable.
                        Intent intent = new Intent("air.SmartLog.android.share.Refresh");
                        _app.sendBroadcast(intent);
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uploads locally recorded agreement decisions, one object per item with idx, time and agree
     * flag. updateAgreementSyncFlag marks them only when the server returns return_result true.
     * Credentials and the token come from preferences through the context argument, but logging
     * and the database use the static _context and _app, so an entry point must have set them.
     * Failures are logged and nothing is marked.
     */
    public static void setAgreementHistory(Context context, ArrayList<AgreementData> agreements) {
        try {
            String appId = Util.getPreference(context, "app_id");
            String appSecret = Util.getPreference(context, "app_secret");
            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);

            String accessToken = Util.getPreference(context, "access_token");

            JSONArray array = new JSONArray();
            JSONObject agreeJson;
            // An empty list still sends an empty JSON array. login only calls this with a
            // non-empty list.
            for(AgreementData item : agreements) {
                agreeJson = new JSONObject();

                agreeJson.put("idx", item._idx);    // idx
                agreeJson.put("agreement_date_time", item._agreement_date_time);
                agreeJson.put("agree_flag", item._agree);
                array.put(agreeJson);
            }

            Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
            Util.writeLog("---- network status: "+Util.availableNetwork(_context));
            Util.writeLog("---- setAgreementHistory(req)");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/user/agreement/history", "POST", array.toString(), accessToken, encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();
            Util.writeLog("---- setAgreementHistory(res)");

            if(resultStr != null && resultStr.length() > 0) {
                JSONObject jsonResult = new JSONObject(resultStr);
                boolean resultRet = jsonResult.getBoolean("return_result");
                if(resultRet) {
                    DBProc dbProc = _app.getDatabase();
                    dbProc.updateAgreementSyncFlag(agreements);
                } else {
                    // do nothing
                }
            }


        } catch(Exception e) {
            Util.log(e.toString());
        }
    }

    /**
     * Blocking fetch of agreement texts for the default locale's language and country, the stored
     * mcc and the app's versionName. The token argument is an empty string. Returns
     * parsingAgreementResult's list, which may be empty. Returns null when the response is null or
     * empty or the request throws.
     */
    public static ArrayList<AgreementData> getAgreement(Context context, String appId, String appSecret) {
        try {
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();

            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);

            String curLang = Locale.getDefault().getLanguage();
            String curCountry = Locale.getDefault().getCountry();

            JSONObject reqJson = new JSONObject();
            reqJson.put("language", curLang);
            reqJson.put("country", curCountry);
            reqJson.put("mcc", Util.getPreference(context, "mcc"));
            // Reads the package info for the app's own package; only versionName is used, and it
            // is sent as app_version.
            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            reqJson.put("app_version", versionName);
            Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
            Util.writeLog("---- network status: "+Util.availableNetwork(_context));
            Util.writeLog("---- getAgreement(req)");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/agreement/getAgreementMobile", "POST", reqJson.toString(), "", encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            Util.writeLog("---- getAgreement(res)");

            if(resultStr != null && resultStr.length() > 0) {
                return parsingAgreementResult(resultStr);
            } else {
                // do nothing
            }
        } catch(Exception e) {
            Util.log(e.toString());
        }

        return null;
    }

    /**
     * Callback form: returns null at once and delivers the outcome later through callback, as the
     * parsed list or as null for an empty response. Util.closeProgress runs before the callback.
     * An exception while building the request is logged, and the callback is then never invoked.
     */
    public static ArrayList<AgreementData> getAgreement(Activity activity, final WebSyncHttp.AsyncCallback callback, Context context, String appId, String appSecret) {
        try {
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();

            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);

            String curLang = Locale.getDefault().getLanguage();
            String curCountry = Locale.getDefault().getCountry();

            JSONObject reqJson = new JSONObject();
            reqJson.put("language", curLang);
            reqJson.put("country", curCountry);
            reqJson.put("mcc", Util.getPreference(context, "mcc"));
            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            reqJson.put("app_version", versionName);
            Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
            Util.writeLog("---- network status: "+Util.availableNetwork(_context));
            Util.writeLog("---- getAgreement(req)");
            WebSyncHttp webSyncHttp = new WebSyncHttp(activity, new WebSyncHttp.AsyncCallback() {
                @Override
                public void onResult(WebSyncHttp task, Object resultObj) {
                    Util.closeProgress();

                    String result = (String) resultObj;
                    Util.writeLog("---- getAgreement(res)");

                    if(result != null && result.length() > 0) {
                        // parsingAgreementResult runs inside onResult, so it uses whatever _app
                        // holds when the response arrives.
                        callback.onResult(task, parsingAgreementResult(result));
                    } else {
                        callback.onResult(task, null);
                    }
                }
            });
            // No get() follows, so this call returns without waiting for the response.
            webSyncHttp.execute("https://cloud-sync.example:442/agreement/getAgreementMobile", "POST", reqJson.toString(), "", encodingAppId, encodingAppSecret);

        } catch(Exception e) {
            Util.log(e.toString());
        }

        return null;
    }

    /**
     * Parses the agreement list. An entry missing any of its thirteen fields, or one that is not
     * an object, is dropped without notice. A malformed body or an absent data array gives an
     * empty list, never null.
     */
    private static ArrayList<AgreementData> parsingAgreementResult(String result) {
        DBProc dbproc = _app.getDatabase();

        ArrayList<AgreementData> listAgreement = new ArrayList<AgreementData>();

        try {
            JSONObject jsonData = new JSONObject(result);

            JSONArray jsonArray = jsonData.getJSONArray("data");
            if(jsonArray != null && jsonArray.length() > 0) {
                AgreementData item = null;
                JSONObject jsonItem = null;
                for(int i=0; i<jsonArray.length(); i++) {
                    item = new AgreementData();
                    try {
                        jsonItem = jsonArray.getJSONObject(i);
                        if(jsonItem != null) {
                            item._idx = jsonItem.getInt("idx");
                            item._version = jsonItem.getInt("version");
                            item._language = jsonItem.getString("language");
                            item._country = jsonItem.getString("country");
                            item._mcc = jsonItem.getString("mcc");
                            item._type = jsonItem.getString("type");
                            item._title = jsonItem.getString("title");
                            item._body = jsonItem.getString("body");
                            item._confirm = jsonItem.getString("confirm");
                            item._effective_date = jsonItem.getString("effective_date");
                            item._required = jsonItem.getString("required");
                            item._agree_type = jsonItem.getString("agree_type");
                            item._service_code = jsonItem.getString("service_code");
                            listAgreement.add(item);
                        }
                    } catch(Exception e) {

                    }
                }
            }

        } catch(Exception e) {

        }


        return listAgreement;
    }

    /**
     * get notice
     */
    public static ArrayList<NoticeData> getNotice(Context context, String appId, String appSecret) {
        try {
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();

            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);

            String curLang = Locale.getDefault().getLanguage();
            String curCountry = Locale.getDefault().getCountry();

            DBProc dbproc = _app.getDatabase();
            // The highest notice version stored for this country and language is sent with the
            // request.
            int curVersion = dbproc.getMaxNoticeVersion(curCountry, curLang);

            JSONObject reqJson = new JSONObject();
            reqJson.put("language", curLang);
            reqJson.put("country", curCountry);
            reqJson.put("mcc", Util.getPreference(context, "mcc"));
            reqJson.put("version", curVersion);
            Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
            Util.writeLog("---- network status: "+Util.availableNetwork(_context));
            Util.writeLog("---- getNotice(req)");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/notice/getNoticeMobile", "POST", reqJson.toString(), "", encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            Util.writeLog("---- getNotice(res)");

            if(resultStr != null && resultStr.length() > 0) {
                return parsingNoticeResult(resultStr);
            } else {
                // do nothing
            }
        } catch(Exception e) {
            Util.log(e.toString());
        }

        return null;
    }

    /**
     * Same pattern as the agreement parser with eight fields per entry. Failures drop single
     * entries, and a malformed body gives an empty list.
     */
    private static ArrayList<NoticeData> parsingNoticeResult(String result) {
        DBProc dbproc = _app.getDatabase();

        ArrayList<NoticeData> listNotice = new ArrayList<NoticeData>();

        try {
            JSONObject jsonData = new JSONObject(result);

            JSONArray jsonArray = jsonData.getJSONArray("data");
            if(jsonArray != null && jsonArray.length() > 0) {
                NoticeData item = null;
                JSONObject jsonItem = null;
                for(int i=0; i<jsonArray.length(); i++) {
                    item = new NoticeData();
                    try {
                        jsonItem = jsonArray.getJSONObject(i);
                        if(jsonItem != null) {
                            item._idx = jsonItem.getInt("idx");
                            item._version = jsonItem.getInt("version");
                            item._language = jsonItem.getString("language");
                            item._country = jsonItem.getString("country");
                            item._mcc = jsonItem.getString("mcc");
                            item._type = jsonItem.getString("type");
                            item._title = jsonItem.getString("title");
                            item._body = jsonItem.getString("body");
                            listNotice.add(item);
                        }
                    } catch(Exception e) {

                    }
                }
            }

        } catch(Exception e) {

        }
        return listNotice;
    }

    /**
     * get Device
     */
    public static ArrayList<AccessoryData> getDevice(Context context, String appId, String appSecret) {
        ArrayList<AccessoryData> listNewDevice = null;
        try {
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();

            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);

            String curLang = Locale.getDefault().getLanguage();
            String curCountry = Locale.getDefault().getCountry();
            String deviceMcc = Util.getPreference(context, "mcc");
            DBProc dbproc = _app.getDatabase();
            // Asks for the stored accessory version with the false flag first. Only when that is 0
            // does it look up the version with the true flag; a nonzero result adds default_mcc
            // and default_version. Example: false gives 0 and true gives 5, so both default fields
            // are sent with version 5. If false gives 3, only the device fields are sent.
            int deviceVersion = dbproc.getMaxAccessoryVersion(false);

            int defaultVersion = 0;
            if(deviceVersion == 0) {
                defaultVersion = dbproc.getMaxAccessoryVersion(true);
            }

            JSONObject reqJson = new JSONObject();
            reqJson.put("language", curLang);
            reqJson.put("country", curCountry);
            reqJson.put("device_mcc", deviceMcc);
            reqJson.put("device_version", deviceVersion);

            if(defaultVersion != 0) {
                reqJson.put("default_mcc", "310");
                reqJson.put("default_version", defaultVersion);
            }

            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            reqJson.put("app_version", versionName);
            Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
            Util.writeLog("---- network status: "+Util.availableNetwork(_context));
            // The full request body is written to the sync log here, unlike most other calls.
            Util.writeLog("---- getDevice(req): "+reqJson.toString());
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/device/getNewDevice", "POST", reqJson.toString(), "", encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            Util.writeLog("---- getDevice(res): "+resultStr);

            if(resultStr != null && resultStr.length() > 0) {
                listNewDevice = parsingDeviceResult(resultStr);
            } else {
                // do nothing
            }
        } catch(Exception e) {
            Util.log(e.toString());
            Util.writeLog("---- getDevice(exception): "+e.toString());
        }
        // null when the request throws or returns nothing; otherwise parsingDeviceResult's list,
        // which may be empty.
        return listNewDevice;
    }

    /**
     * get Registered Device
     */
    public static ArrayList<AccessoryData> getRegisteredDevice(Context context, String appId, String appSecret) {
        ArrayList<AccessoryData> listRegisteredDevice = null;
        try {
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();

            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);

            // The token is read from preferences, so login saves it before calling this.
            String accessToken = Util.getPreference(context, "access_token");

            Util.writeLog("---- mcc/mnc : "+Util.getMccMnc(_context));
            Util.writeLog("---- network status: "+Util.availableNetwork(_context));
            Util.writeLog("---- getRegisteredDevice(req)");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            // The body is empty; only the token and the encoded app credentials are sent.
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/s1/user/enlist_list", "POST", "", accessToken, encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            Util.writeLog("---- getRegisteredDevice(res)");

            if(resultStr != null && resultStr.length() > 0) {
                listRegisteredDevice = parsingRegisteredDeviceResult(resultStr);
            } else {
                // do nothing
            }
        } catch(Exception e) {
            Util.log(e.toString());
        }
        return listRegisteredDevice;
    }

    /**
     * Each entry maps device_name to _serial, product_name to _product_id and type to _type. An
     * entry missing any of the three is dropped. A malformed body gives an empty list.
     */
    private static ArrayList<AccessoryData> parsingRegisteredDeviceResult(String result) {
        ArrayList<AccessoryData> listRegisteredDevice = new ArrayList<AccessoryData>();

        try {
            JSONObject jsonData = new JSONObject(result);

            JSONArray jsonArray = jsonData.getJSONArray("data");
            if(jsonArray != null && jsonArray.length() > 0) {
                AccessoryData item = null;
                JSONObject jsonItem = null;
                for(int i=0; i<jsonArray.length(); i++) {
                    item = new AccessoryData();
                    try {
                        jsonItem = jsonArray.getJSONObject(i);
                        if(jsonItem != null) {
                            item._serial = jsonItem.getString("device_name");
                            item._product_id = jsonItem.getString("product_name");
                            item._type = jsonItem.getString("type");
                            listRegisteredDevice.add(item);
                        }
                    } catch(Exception e) {

                    }
                }
            }

        } catch(Exception e) {
        }


        return listRegisteredDevice;
    }

    /**
     * Parses the accessory catalogue. Every field read with getString or getInt is required, and a
     * missing or wrongly typed one drops that device. Image decoding has its own try, so a bad
     * image only skips the remaining image assignments and the device is still added.
     */
    private static ArrayList<AccessoryData> parsingDeviceResult(String result) {
        ArrayList<AccessoryData> listDevice = new ArrayList<AccessoryData>();

        try {
            JSONObject jsonData = new JSONObject(result);

            JSONArray jsonArray = jsonData.getJSONArray("data");
            if(jsonArray != null && jsonArray.length() > 0) {
                AccessoryData item = null;
                JSONObject jsonItem = null;
                for(int i=0; i<jsonArray.length(); i++) {
                    item = new AccessoryData();
                    try {
                        jsonItem = jsonArray.getJSONObject(i);
                        if(jsonItem != null) {
                            item._product_id = jsonItem.getString("id");
                            // For the IoT product id, remarks is split on the slash: the first
                            // part goes into the username preference and the second into the
                            // password preference. A value with no slash stores the whole string
                            // as username; index 1 then throws, and the password preference keeps
                            // its old value.
                            if(item._product_id.equals("caresens_n_iot")){
                                try {
                                    // remarks holds "username/password"
                                    String IotDeviceInfo = jsonItem.getString("remarks");
                                    Util.setPreference(_context, "PREF_THINGPLUG_USERNAME", IotDeviceInfo.split("/")[0]);
                                    Util.setPreference(_context, "PREF_THINGPLUG_PASSWORD", IotDeviceInfo.split("/")[1]);
                                }
                                catch(Exception e){
                                    e.getMessage();
                                }
                            }
                            item._type = jsonItem.getString("type");
                            item._product_name = jsonItem.getString("name");
                            item._maker = jsonItem.getString("maker");
                            item._maker_site = jsonItem.getString("maker_site");
                            item._serial = jsonItem.getString("serial_prefix");
                            // The connection flags, version, deleted, ble_type and sort are read
                            // with getInt, so a non-numeric string there drops the device.
                            item._is_ble = jsonItem.getInt("connect_bluetooth_flag");
                            item._is_nfc = jsonItem.getInt("connect_nfc_flag");
                            item._is_cable = jsonItem.getInt("connect_cable_flag");
                            item._is_iot = jsonItem.getInt("connect_iot_flag");
                            item._version = jsonItem.getInt("version");
                            item._deleted = jsonItem.getInt("deleted");
                            item._ble_type = jsonItem.getInt("ble_type");
                            item._sort_order = jsonItem.getInt("sort");
                            item._mcc = jsonItem.getString("mcc");
                            String bitmapBase64 = jsonItem.getString("image");
                            String bitmapBase64Thumb = jsonItem.getString("image_thumb");
                            try {
                                item._product_img = bitmapBase64 != null ? stringToBitmap(bitmapBase64) : null;
                                item._product_img_thumb = bitmapBase64Thumb != null ? stringToBitmap(bitmapBase64Thumb) : null;
                            }
                            catch(Exception e){
                                e.getMessage();
                            }
                            listDevice.add(item);
                        }
                    } catch(Exception e) {

                    }
                }
            }

        } catch(Exception e) {

        }
        return listDevice;
    }

    /**
     *  get count of services connected to the iot device
     */
    public static int getIoTConnectedServicesCnt(Context context, String session_key) {
        // Returns 0 on any failure, so 0 does not tell an error apart from a device with no
        // connected services.
        int result = 0;
        try {
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();
            JSONObject reqJson = new JSONObject();
            reqJson.put("deviceName", session_key);
            // cmdId is fixed at 1 in all four IoT requests.
            reqJson.put("cmdId", 1);
            String appId = Util.getPreference(context, "app_id");
            String appSecret = Util.getPreference(context, "app_secret");
            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);
            String accessToken = Util.getPreference(context, "access_token");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/s1/user/device", "POST", reqJson.toString(), accessToken, encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            Util.log("-- result --" + resultStr);

            if(resultStr != null && resultStr.length() > 0) {
                JSONObject jsonResult = new JSONObject(resultStr);
                boolean resultRet = jsonResult.getBoolean("return_result");
                if(resultRet) {
                    // app_count is read only when return_result is true; a missing key throws and
                    // the count stays 0.
                    result = jsonResult.getInt("app_count");
                } else {
                    String failCode = jsonResult.getString("return_msg_code");

                    int failCodeNo;
                    switch(failCode) {
                        case "E_SP_0005":
                            failCodeNo = 0;
                            break;
                        default:
                            failCodeNo = -1;
                            break;
                    }
                    switch(failCodeNo) {
                        case 0:
                            // On the expired-token code the token is renewed, and
                            // getNewAccessToken also runs a full sync through checkAccessToken.
                            // This call still returns 0, so a count is only obtained by calling
                            // again.
                            getNewAccessToken(accessToken, appId, appSecret, Util.getPreference(_context, "refresh_token"), Util.getPreference(_context, "device_uuid"));
                            break;
                    }
                }
            }
        } catch(Exception e) {
            Util.log(e.toString());
        }
        return result;
    }

    /**
     *  iot device registration
     */
    public static boolean registerIoTDevice(Context context, String session_key) {
        boolean result = false;
        try {
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();
            JSONObject reqJson = new JSONObject();
            // The session key is sent under token here; the other three IoT calls send it under
            // deviceName.
            reqJson.put("token", session_key);
            reqJson.put("cmdId", 1);
            String appId = Util.getPreference(context, "app_id");
            String appSecret = Util.getPreference(context, "app_secret");
            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);
            String accessToken = Util.getPreference(context, "access_token");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/s1/user/enlist", "POST", reqJson.toString(), accessToken, encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            Util.log("-- result --" + resultStr);

            if(resultStr != null && resultStr.length() > 0) {
                JSONObject jsonResult = new JSONObject(resultStr);
                boolean resultRet = jsonResult.getBoolean("return_result");
                if(resultRet) {
                    result = true;
                    // The deviceName in the response is stored as the IoT serial number
                    // preference. A missing key throws after result was set to true, and the
                    // method still returns true.
                    Util.setPreference(context, "iot_device_serial_number", jsonResult.getString("deviceName"));
                } else {
                    result = false;
                    String failCode = jsonResult.getString("return_msg_code");

                    int failCodeNo;
                    switch(failCode) {
                        case "E_SP_0005":
                            failCodeNo = 0;
                            break;
                        default:
                            failCodeNo = -1;
                            break;
                    }
                    switch(failCodeNo) {
                        case 0:
                            // Same renewal path as the count request: a full sync may run, and
                            // this call still returns false.
                            getNewAccessToken(accessToken, appId, appSecret, Util.getPreference(_context, "refresh_token"), Util.getPreference(_context, "device_uuid"));
                            break;
                    }
                }
            }
        } catch(Exception e) {
            Util.log(e.toString());
        }
        return result;
    }

    /**
     *  iot device unregistration
     */
    public static boolean unRegisterIoTDevice(Context context, String session_key) {
        boolean result = false;
        try {
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();
            JSONObject reqJson = new JSONObject();
            // Identical in shape to the count request apart from the endpoint; success is reported
            // only by return_result.
            reqJson.put("deviceName", session_key);
            reqJson.put("cmdId", 1);
            String appId = Util.getPreference(context, "app_id");
            String appSecret = Util.getPreference(context, "app_secret");
            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);
            String accessToken = Util.getPreference(context, "access_token");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/s1/user/delist", "POST", reqJson.toString(), accessToken, encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            Util.log("-- result --" + resultStr);

            if(resultStr != null && resultStr.length() > 0) {
                JSONObject jsonResult = new JSONObject(resultStr);
                boolean resultRet = jsonResult.getBoolean("return_result");
                if(resultRet) {
                    result = true;
                } else {
                    String failCode = jsonResult.getString("return_msg_code");

                    int failCodeNo;
                    switch(failCode) {
                        case "E_SP_0005":
                            failCodeNo = 0;
                            break;
                        default:
                            failCodeNo = -1;
                            break;
                    }
                    switch(failCodeNo) {
                        case 0:
                            // Renewal on the expired-token code also syncs through
                            // checkAccessToken, and this call returns false.
                            getNewAccessToken(accessToken, appId, appSecret, Util.getPreference(_context, "refresh_token"), Util.getPreference(_context, "device_uuid"));
                            break;
                    }
                }
            }
        } catch(Exception e) {
            Util.log(e.toString());
        }
        return result;
    }

    /**
     *  unregistration of other services connected to the iot device
     */
    public static boolean unRegisterIoTOtherServices(Context context, String session_key, String deviceGUID) {
        boolean result = false;
        try {
            _context = context;
            _app = (SmartlogApp) context.getApplicationContext();
            JSONObject reqJson = new JSONObject();
            reqJson.put("deviceName", session_key);
            // Sends both the session key and deviceGUID; the GUID goes under token.
            reqJson.put("token", deviceGUID);
            reqJson.put("cmdId", 1);
            String appId = Util.getPreference(context, "app_id");
            String appSecret = Util.getPreference(context, "app_secret");
            String encodingAppId = Base64.encodeToString(appId.getBytes(), Base64.DEFAULT);
            String encodingAppSecret = Base64.encodeToString(appSecret.getBytes(), Base64.DEFAULT);
            String accessToken = Util.getPreference(context, "access_token");
            WebSyncHttp webSyncHttp = new WebSyncHttp();
            AsyncTask<String, ?, ?> task = webSyncHttp.execute("https://cloud-sync.example:442/s1/user/clear_list", "POST", reqJson.toString(), accessToken, encodingAppId, encodingAppSecret);
            String resultStr = (String)task.get();

            Util.log("-- result --" + resultStr);

            if(resultStr != null && resultStr.length() > 0) {
                JSONObject jsonResult = new JSONObject(resultStr);
                boolean resultRet = jsonResult.getBoolean("return_result");
                if(resultRet) {
                    result = true;
                } else {
                    String failCode = jsonResult.getString("return_msg_code");

                    int failCodeNo;
                    switch(failCode) {
                        case "E_SP_0005":
                            failCodeNo = 0;
                            break;
                        default:
                            failCodeNo = -1;
                            break;
                    }
                    switch(failCodeNo) {
                        case 0:
                            getNewAccessToken(accessToken, appId, appSecret, Util.getPreference(_context, "refresh_token"), Util.getPreference(_context, "device_uuid"));
                            break;
                    }
                }
            }
        } catch(Exception e) {
            Util.log(e.toString());
        }
        return result;
    }

    /**
     * Compresses to JPEG at quality 70, which drops any alpha channel, and Base64-encodes the
     * bytes with the DEFAULT flags. stringToBitmap reverses this.
     */
    private static String bitmapToString(Bitmap bitmap) {
        String result = "";
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        result = Base64.encodeToString(b, Base64.DEFAULT);
        return result;
    }

    /**
     * Flag 0 is Base64.DEFAULT. Malformed Base64 makes decode throw IllegalArgumentException, and
     * bytes that are not an image make decodeByteArray return null.
     */
    private static Bitmap stringToBitmap(String base64) {
        byte[] decodeByte= Base64.decode(base64, 0);
        return BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
    }

}
