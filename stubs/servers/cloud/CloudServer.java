/*
 * Stand-in for the SmartLog cloud sync server (https://cloud-sync.example:442), which can't be had here: the calls of
 * util/SmartLogCloud. It keeps accounts, tokens that expire, the readings each account uploads (returned on download
 * after the cursor the client sends), the terms, notices and meter catalogue it is given, the consent history sent
 * to it, and the IoT meters registered to each account. Every answer is {"return_result": bool, "return_msg_code"}.
 * Codes: W_SP_0005 no such account, W_SP_0006 wrong password, W_SP_0010 e-mail not verified yet; E_SP_0004 unknown
 * access token, E_SP_0005 expired access token, E_SP_0006 unknown refresh token, E_SP_0007 expired refresh token;
 * E_SP_0001 unknown app, E_SP_0008 no such meter or token.
 * JSON is android's org.json: the server runs inside Robolectric's sandbox, beside the app.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class CloudServer {
	public static final String APP_ID = "apple00002";
	public static final String APP_SECRET = "ib2kajsdn8";
	static final long ACCESS_LIFE = 60 * 60 * 1000L;
	static final long REFRESH_LIFE = 30 * 24 * 60 * 60 * 1000L;

	private final LocalServer server;
	private final Map<String, String[]> accounts = new HashMap<>();		// email -> {password, "verified"|"processing"}
	private final Map<String, Session> sessions = new HashMap<>();		// access token and refresh token -> session
	private final Map<String, Map<String, Reading>> readings = new HashMap<>();	// email -> measurement time -> reading
	private final Map<String, JSONArray> history = new HashMap<>();		// email -> consents
	private final Map<String, Meter> meters = new LinkedHashMap<>();	// device name -> meter
	private final List<JSONObject> agreements = new ArrayList<>();
	private final List<JSONObject> notices = new ArrayList<>();
	private final List<JSONObject> devices = new ArrayList<>();
	private long clock;

	static class Session {
		String email, access, refresh;
		long accessUntil, refreshUntil;
	}

	static class Reading {
		JSONObject record;
		long stamp;
	}

	static class Meter {
		String token;
		Set<String> owners = new LinkedHashSet<>();
	}

	public CloudServer() throws IOException {
		server = new LocalServer("cloud-sync.example", 442, true);
		server.handle("/", this::serve);
	}

	public CloudServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop();
	}

	// ---------------------------------------------------------------- what the server is given, and what it holds

	public synchronized void account(String email, String password, boolean verified) {
		accounts.put(email, new String[] {password, verified ? "verified" : "processing"});
	}

	public synchronized void agreement(JSONObject item) {
		agreements.add(item);
	}

	public synchronized void notice(JSONObject item) {
		notices.add(item);
	}

	public synchronized void device(JSONObject item) {
		devices.add(item);
	}

	/** An IoT meter that shows token (its QR code and verification number). */
	public synchronized void meter(String deviceName, String token) {
		Meter m = new Meter();
		m.token = token;
		meters.put(deviceName, m);
	}

	/** Another account or service joined to the meter. */
	public synchronized void join(String deviceName, String owner) {
		meters.get(deviceName).owners.add(owner);
	}

	/** A reading the meter sends: it reaches every account the meter is registered to. */
	public synchronized void measure(String deviceName, JSONObject record) throws JSONException {
		for (String owner : meters.get(deviceName).owners) upload(owner, new JSONArray().put(record));
	}

	public synchronized Set<String> owners(String deviceName) {
		return new LinkedHashSet<>(meters.get(deviceName).owners);
	}

	public synchronized JSONArray history(String email) {
		return history.containsKey(email) ? history.get(email) : new JSONArray();
	}

	public synchronized int readings(String email) {
		return readings.containsKey(email) ? readings.get(email).size() : 0;
	}

	/** Every access token given so far has run out. */
	public synchronized void expireAccessTokens() {
		for (Session s : sessions.values()) s.accessUntil = 0;
	}

	// ---------------------------------------------------------------- requests

	private void serve(HttpExchange ex) throws IOException {
		String res;
		try {
			res = answer(ex.getRequestURI().getPath(), read(ex.getRequestBody()), ex.getRequestHeaders().getFirst("access_token"),
					decode(ex.getRequestHeaders().getFirst("app_id")), decode(ex.getRequestHeaders().getFirst("app_secret"))).toString();
		} catch (JSONException e) {
			res = "{\"return_result\":false,\"return_msg_code\":\"E_SP_0002\"}";
		}
		byte[] out = res.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private synchronized JSONObject answer(String path, String body, String token, String appId, String appSecret) throws JSONException {
		if (path.equals("/auth/login")) {
			JSONObject req = new JSONObject(body);
			return login(decode(req.getString("email")), decode(req.getString("password")), decode(req.getString("app_id")), decode(req.getString("app_secret")));
		}
		if (!APP_ID.equals(appId) || !APP_SECRET.equals(appSecret)) return fail("E_SP_0001");
		switch (path) {
			case "/agreement/getAgreementMobile":
				return list(agreements, new JSONObject(body), "");
			case "/notice/getNoticeMobile":
				return list(notices, new JSONObject(body), "version");
			case "/device/getNewDevice":
				return catalogue(new JSONObject(body));
			case "/token/getNewAccessToken":
				return newAccessToken(token, new JSONObject(body).getString("refresh_token"));
		}
		Session s = sessions.get(token);
		if (s == null || !token.equals(s.access)) return fail("E_SP_0004");
		if (s.accessUntil < System.currentTimeMillis()) return fail("E_SP_0005");
		switch (path) {
			case "/token/checkAccessToken":
				return ok();
			case "/token/getNewRefreshToken":
				return newRefreshToken(s, new JSONObject(body).getString("refresh_token"));
			case "/data/upload":
				return upload(s.email, new JSONObject(body).getJSONArray("data"));
			case "/data/download":
				return download(s.email, new JSONObject(body).getString("last_sync_time"));
			case "/user/agreement/history":
				JSONArray items = new JSONArray(body);
				if (!history.containsKey(s.email)) history.put(s.email, new JSONArray());
				for (int i = 0; i < items.length(); i++) history.get(s.email).put(items.getJSONObject(i));
				return ok();
			default:
				return iot(s.email, path, body.length() > 0 ? new JSONObject(body) : new JSONObject());
		}
	}

	private JSONObject login(String email, String password, String appId, String appSecret) throws JSONException {
		if (!APP_ID.equals(appId) || !APP_SECRET.equals(appSecret)) return fail("E_SP_0001");
		String[] account = accounts.get(email);
		if (account == null) return fail("W_SP_0005");
		if (!account[0].equals(password)) return fail("W_SP_0006");
		if (!account[1].equals("verified")) return fail("W_SP_0010");
		Session s = new Session();
		s.email = email;
		issueAccess(s);
		issueRefresh(s);
		return ok().put("access_token", s.access).put("refresh_token", s.refresh);
	}

	private JSONObject newAccessToken(String oldAccess, String refresh) throws JSONException {
		Session s = sessions.get(refresh);
		if (s == null || !refresh.equals(s.refresh) || !s.access.equals(oldAccess)) return fail("E_SP_0006");
		if (s.refreshUntil < System.currentTimeMillis()) return fail("E_SP_0007");
		sessions.remove(s.access);
		issueAccess(s);
		boolean renewRefresh = s.refreshUntil - System.currentTimeMillis() < REFRESH_LIFE / 2;
		return ok().put("access_token", s.access).put("update_refresh_token_flag", renewRefresh);
	}

	private JSONObject newRefreshToken(Session s, String refresh) throws JSONException {
		if (!refresh.equals(s.refresh)) return fail("E_SP_0006");
		if (s.refreshUntil < System.currentTimeMillis()) return fail("E_SP_0007");
		sessions.remove(s.refresh);
		issueRefresh(s);
		return ok().put("refresh_token", s.refresh);
	}

	private void issueAccess(Session s) {
		s.access = UUID.randomUUID().toString();
		s.accessUntil = System.currentTimeMillis() + ACCESS_LIFE;
		sessions.put(s.access, s);
	}

	private void issueRefresh(Session s) {
		s.refresh = UUID.randomUUID().toString();
		s.refreshUntil = System.currentTimeMillis() + REFRESH_LIFE;
		sessions.put(s.refresh, s);
	}

	/** A reading is known by its measurement time: a later upload of the same time replaces it. */
	private JSONObject upload(String email, JSONArray data) throws JSONException {
		if (!readings.containsKey(email)) readings.put(email, new LinkedHashMap<String, Reading>());
		for (int i = 0; i < data.length(); i++) {
			Reading r = new Reading();
			r.record = data.getJSONObject(i);
			r.stamp = tick();
			readings.get(email).remove(r.record.getJSONObject("event").getString("measurement_date_time"));
			readings.get(email).put(r.record.getJSONObject("event").getString("measurement_date_time"), r);
		}
		return ok().put("last_sync_time", format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
	}

	/** The readings received after the cursor ("" for all), and the cursor past them. */
	private JSONObject download(String email, String cursor) throws JSONException {
		long after = -1;
		try {
			if (cursor.length() > 0) after = utc("yyyy-MM-dd HH:mm:ss.SSS").parse(cursor).getTime();
		} catch (ParseException e) {
			return fail("E_SP_0002");
		}
		JSONArray data = new JSONArray();
		long last = Math.max(after, 0);
		if (readings.containsKey(email)) {
			for (Reading r : readings.get(email).values()) {
				if (r.stamp > after) {
					data.put(r.record);
					last = Math.max(last, r.stamp);
				}
			}
		}
		return ok().put("last_sync_time", format("yyyy-MM-dd HH:mm:ss.SSS", last)).put("data", data);
	}

	/** The items for the request's language and country, newer than its version when the list is versioned. */
	private JSONObject list(List<JSONObject> items, JSONObject req, String versionKey) throws JSONException {
		JSONArray data = new JSONArray();
		for (JSONObject item : items) {
			if (item.getString("language").equals(req.getString("language")) && item.getString("country").equals(req.getString("country"))
					&& (versionKey.isEmpty() || item.getInt("version") > req.getInt(versionKey))) data.put(item);
		}
		return ok().put("data", data);
	}

	/** The meters for the phone's mcc newer than its version; the default mcc's when there are none for it. */
	private JSONObject catalogue(JSONObject req) throws JSONException {
		String mcc = req.getString("device_mcc");
		int version = req.getInt("device_version");
		boolean known = false;
		for (JSONObject item : devices) known |= item.getString("mcc").equals(mcc);
		if (!known) {
			mcc = req.optString("default_mcc", "310");
			version = req.optInt("default_version", 0);
		}
		JSONArray data = new JSONArray();
		for (JSONObject item : devices) {
			if (item.getString("mcc").equals(mcc) && item.getInt("version") > version) data.put(item);
		}
		return ok().put("data", data);
	}

	private JSONObject iot(String email, String path, JSONObject req) throws JSONException {
		if (path.equals("/s1/user/enlist_list")) {
			JSONArray data = new JSONArray();
			for (Map.Entry<String, Meter> e : meters.entrySet()) {
				if (e.getValue().owners.contains(email)) {
					data.put(new JSONObject().put("device_name", e.getKey()).put("product_name", "caresens_n_iot").put("type", "gl"));
				}
			}
			return ok().put("data", data);
		}
		if (path.equals("/s1/user/enlist")) {
			for (Map.Entry<String, Meter> e : meters.entrySet()) {
				if (e.getValue().token.equals(req.getString("token"))) {
					e.getValue().owners.add(email);
					return ok().put("deviceName", e.getKey());
				}
			}
			return fail("E_SP_0008");
		}
		Meter m = meters.get(req.optString("deviceName"));
		if (m == null) return fail("E_SP_0008");
		switch (path) {
			case "/s1/user/device":
				return ok().put("app_count", m.owners.size() - (m.owners.contains(email) ? 1 : 0));
			case "/s1/user/delist":
				return m.owners.remove(email) ? ok() : fail("E_SP_0008");
			case "/s1/user/clear_list":
				if (!m.token.equals(req.getString("token"))) return fail("E_SP_0008");
				m.owners.retainAll(Collections.singleton(email));
				return ok();
		}
		return fail("E_SP_0003");
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("return_result", true).put("return_msg_code", "S_SP_0000");
	}

	private static JSONObject fail(String code) {
		try {
			return new JSONObject().put("return_result", false).put("return_msg_code", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Strictly increasing milliseconds, so that a cursor falls between two readings. */
	private long tick() {
		clock = Math.max(System.currentTimeMillis(), clock + 1);
		return clock;
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String format(String pattern, long millis) {
		return utc(pattern).format(new java.util.Date(millis));
	}

	/** Base64 as the app sends it: with line breaks in JSON bodies, without them in headers. */
	private static String decode(String b64) {
		if (b64 == null) return "";
		try {
			return new String(Base64.getMimeDecoder().decode(b64), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
		return body.toString("UTF-8");
	}
}
