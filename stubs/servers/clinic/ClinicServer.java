/*
 * Stand-in for a SmartLog Clinic server, which can't be had here: the calls of util/SmartLogClinic, at the address and
 * port the user enters (here http://clinic.example:8080). Every call is a JSON POST to the bare address,
 * {"cmd", "ver", "from", "data": [...]}, answered {"return": {"code"}}: "0000" done, dlo60 no such doctor or a wrong
 * password, agl70 an unknown access token, re001 an unknown command. It keeps the doctors' accounts and the records
 * uploaded with each doctor's token, by patient (user_idx) and measurement time (dDate): a record sent again replaces
 * the one before. JSON is android's org.json: the server runs inside Robolectric's sandbox, beside the app.
 */
package clinic;

import localserver.LocalServer;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ClinicServer {
	public static final String HOST = "clinic.example";
	public static final int PORT = 8080;

	private final LocalServer server;
	private final Map<String, String> doctors = new LinkedHashMap<>();	// id -> MD5 of the password
	private final Map<String, String> tokens = new HashMap<>();		// access token -> doctor id
	private final Map<String, Map<String, JSONObject>> records = new HashMap<>();	// doctor id -> user_idx/dDate -> record

	public ClinicServer() throws IOException {
		server = new LocalServer(HOST, PORT, false);
		server.handle("/", this::serve);
	}

	public ClinicServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop();
	}

	public synchronized void doctor(String id, String password) {
		doctors.put(id, md5(password));
		records.put(id, new LinkedHashMap<>());
	}

	/** The records uploaded to the doctor, as received. */
	public synchronized List<JSONObject> records(String id) {
		return new ArrayList<>(records.get(id).values());
	}

	private void serve(HttpExchange ex) throws IOException {
		String res;
		try {
			res = answer(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
		} catch (JSONException e) {
			res = "{\"return\":{\"code\":\"re002\"}}";
		}
		byte[] out = res.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private synchronized JSONObject answer(JSONObject req) throws JSONException {
		JSONArray data = req.getJSONArray("data");
		switch (req.getString("cmd")) {
			case "loginDoctor": {
				String id = data.getJSONObject(0).getString("user_id");
				if (!doctors.containsKey(id) || !doctors.get(id).equals(data.getJSONObject(0).getString("user_pw_hashed"))) return code("dlo60");
				String token = UUID.randomUUID().toString();
				tokens.put(token, id);
				JSONObject doctor = new JSONObject().put("access_token", token).put("refresh_token", UUID.randomUUID().toString())
						.put("user_idx", String.valueOf(new ArrayList<>(doctors.keySet()).indexOf(id) + 1));
				return code("0000").put("doctor", doctor);
			}
			case "uploadData": {
				String id = tokens.get(req.optString("access_token"));
				if (id == null) return code("agl70");
				for (int i = 0; i < data.length(); i++) {
					JSONObject row = data.getJSONObject(i);
					records.get(id).put(row.getString("user_idx") + "/" + row.getString("dDate"), row);
				}
				return code("0000");
			}
			default:
				return code("re001");
		}
	}

	private static JSONObject code(String code) throws JSONException {
		return new JSONObject().put("return", new JSONObject().put("code", code));
	}

	private static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
