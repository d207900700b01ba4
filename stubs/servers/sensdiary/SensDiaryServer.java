/*
 * Stand-in for SensDiary (https://sensdiary.example), which can't be had here: the calls of http/SensdiaryService as
 * DialogSensdiaryLogin makes them. POST /login (multipart id, pw) starts a session, set as the cookie SDSESSION;
 * POST /export/json (JSON ver 3: id, pw and data) keeps the rows for that user, by date and time (a row sent again
 * replaces the one before); POST /import (multipart, with the session's cookie) gives them back as "data". Answers
 * are {"status": "completed"} or {"status": "fail"} (a wrong id or password, no session).
 * JSON is android's org.json: the server runs inside Robolectric's sandbox, beside the app.
 */
package sensdiary;

import localserver.LocalServer;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SensDiaryServer {
	private final LocalServer server;
	private final Map<String, String> passwords = new HashMap<>();					// id -> password
	private final Map<String, String> sessions = new HashMap<>();					// cookie -> id
	private final Map<String, Map<String, JSONObject>> diaries = new HashMap<>();	// id -> "date time" -> row

	public SensDiaryServer() throws IOException {
		server = new LocalServer("sensdiary.example", 443, true);
		server.handle("/", this::serve);
	}

	public SensDiaryServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop();
	}

	public synchronized void account(String id, String password) {
		passwords.put(id, password);
		diaries.put(id, new LinkedHashMap<>());
	}

	/** The user's diary: the rows exported to it. */
	public synchronized JSONArray diary(String id) {
		return new JSONArray(diaries.get(id).values());
	}

	private void serve(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher session = Pattern.compile("SDSESSION=([^;]+)").matcher(cookie == null ? "" : cookie);
		JSONObject res;
		try {
			res = answer(ex, body, session.find() ? session.group(1) : "");
		} catch (JSONException e) {
			res = null;
		}
		byte[] out = (res == null ? "{\"status\":\"fail\"}" : res.toString()).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private synchronized JSONObject answer(HttpExchange ex, String body, String session) throws JSONException {
		switch (ex.getRequestURI().getPath()) {
			case "/login": {
				String id = field(body, "id");
				if (!passwords.containsKey(id) || !passwords.get(id).equals(field(body, "pw"))) return null;
				String cookie = UUID.randomUUID().toString();
				sessions.put(cookie, id);
				ex.getResponseHeaders().add("Set-Cookie", "SDSESSION=" + cookie + "; Path=/");
				return new JSONObject().put("status", "completed");
			}
			case "/export/json": {
				JSONObject req = new JSONObject(body);
				String id = req.getString("id");
				if (!passwords.containsKey(id) || !passwords.get(id).equals(req.getString("pw"))) return null;
				JSONArray data = req.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject row = data.getJSONObject(i);
					diaries.get(id).put(row.getString("date") + " " + row.getString("time"), row);
				}
				return new JSONObject().put("status", "completed");
			}
			case "/import":
				if (!sessions.containsKey(session)) return null;
				return new JSONObject().put("status", "completed").put("data", diary(sessions.get(session)));
			default:
				return null;
		}
	}

	/** The value of a multipart/form-data text field. */
	private static String field(String body, String name) {
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
		return m.find() ? m.group(1) : null;
	}
}
