/*
 * Signs in to a remote service, then uploads the glucose readings that have not been sent yet and
 * marks them sent. login is the only public entry. It requests a token with a header built from id
 * and password, and on a nonzero ID with a token it calls exportData. exportData posts the
 * readings with a header built from the ID and token, then stamps the rows and stores the sync
 * day. Any exception or empty reply ends in login_fail or export_fail rather than propagating.
 */
package air.SmartLog.android.util;

import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.http.WebSyncHttp;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.TimeZone;

/** Mendor Balance: signs in and uploads the meter readings not sent yet (the protocol of DialogMendorBalanceLogin). */
public class MendorBalance {
	private static final String URL = "https://balance.mendor.com";

	/**
	 * NO_WRAP keeps the encoded credential on one line, as an HTTP header value requires.
	 */
	private static String base64(String s) {
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	/** login_fail; login_success when there is nothing to send; else export_success or export_fail */
	public static Const.SyncResult login(Context c, String id, String pw) {
		try {
			// The credential is base64 of id + ":per:" + pw. A null or empty reply counts as a
			// failed login.
			String result = new WebSyncHttp().execute(URL + "/ac/token", "GET", "X-Balance-Basic " + base64(id + ":per:" + pw), "").get();
			Util.log("-- balance login --" + result);
			if (result == null || result.length() <= 0) return Const.SyncResult.login_fail;

			JSONObject json = new JSONObject(result);
			int iID = json.optInt("ID");
			// optInt returns 0 when "ID" is missing or not numeric, so a missing ID and a null
			// Token are both rejected.
			if (iID == 0 || json.isNull("Token")) return Const.SyncResult.login_fail;
			return exportData(c, iID, json.getString("Token"));
		} catch (Exception e) {
			Util.log(e.toString());
		}
		return Const.SyncResult.login_fail;
	}

	private static Const.SyncResult exportData(Context c, int id, String token) {
		try {
			DBProc db = new DBProc(c);
			ArrayList<GlucoseData> rows = db.queryBalanceGlucoseData();
			// With nothing to upload the result is login_success, which still tells the caller the
			// sign-in worked.
			if (rows == null || rows.size() == 0) return Const.SyncResult.login_success;

			JSONObject obj = new JSONObject();
			// A second query, given the user's glucose unit, supplies the body. The first list,
			// rows, is kept to mark exactly those readings as sent.
			obj.put("Measurements", db.queryBalanceGlucoseData(db.queryConfig()._glucose_unit));
			JSONObject meter = new JSONObject();
			meter.put("MeterTime", Util.getBalanceDate(System.currentTimeMillis() / 1000));
			meter.put("Model", "250");
			meter.put("SerialNumber", db.getMendorLastDeviceId());
			meter.put("SoftwareVersion", "1");
			// The zone offset at the current instant, in minutes. For example, UTC+9 gives
			// 32400000 / 60000 = 540.
			meter.put("UtcOffsetMinutes", Integer.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000));
			meter.put("VersionNumber", "1");
			obj.put("Meter", meter);

			String result = new WebSyncHttp().execute(URL + "/core/person/" + id + "/Measurements", "POST",
					"X-Balance-Token " + base64(id + ":per:" + token), obj.toString()).get();
			Util.log("-- balance export --" + result);
			// Only a null reply fails. Any other reply stamps the rows with the current time and
			// saves today as the last sync day.
			if (result == null) return Const.SyncResult.export_fail;

			db.updateBalanceGlucoseData(rows, Util.getToday("yyyy-MM-dd HH:mm:ss"));
			Util.setPreference(c, "balance_download_last_sync", Util.getToday("yyyy/MM/dd"));
			return Const.SyncResult.export_success;
		} catch (Exception e) {
			Util.log(e.toString());
		}
		return Const.SyncResult.export_fail;
	}
}
