/*
 * Stand-in for Mendor Balance (https://balance.mendor.com), which can't be had here: the calls of util/MendorBalance.
 * GET /ac/token with "Authorization: X-Balance-Basic base64(user:per:password)" gives {"ID": person, "Token"}, or 401
 * with ID 0 and no token. POST /core/person/{ID}/Measurements with "X-Balance-Token base64(ID:per:token)" keeps the
 * body's Measurements for that person ({"Result": "OK"}); another person's or an unknown token gets 401.
 * JSON is android's org.json: the server runs inside Robolectric's sandbox, beside the app.
 */
package mendor;

import localserver.LocalServer;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MendorServer {
	private final LocalServer server;
	private final Map<String, String> passwords = new HashMap<>();		// user -> password
	private final List<String> persons = new ArrayList<>();				// ID - 1 -> user
	private final Map<String, String> tokens = new HashMap<>();			// token -> ID
	private final Map<String, JSONArray> measurements = new HashMap<>();	// ID -> measurements

	public MendorServer() throws IOException {
		server = new LocalServer("balance.mendor.com", 443, true);
		server.handle("/", this::serve);
	}

	public MendorServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop();
	}

	public synchronized void account(String user, String password) {
		passwords.put(user, password);
		persons.add(user);
	}

	/** The measurements the user's person has been sent. */
	public synchronized JSONArray measurements(String user) {
		JSONArray m = measurements.get(String.valueOf(persons.indexOf(user) + 1));
		return m == null ? new JSONArray() : m;
	}

	private void serve(HttpExchange ex) throws IOException {
		String res;
		try {
			res = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Authorization"),
					new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException | RuntimeException e) {
			res = null;
		}
		byte[] out = (res == null ? "{\"ID\":0,\"Token\":null}" : res).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(res == null ? 401 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** The answer, or null when the credentials are refused. */
	private synchronized String answer(String method, String path, String auth, String body) throws JSONException {
		String[] credentials = new String(Base64.getDecoder().decode(auth.substring(auth.indexOf(' ') + 1).trim()), StandardCharsets.UTF_8).split(":per:", 2);
		if (method.equals("GET") && path.equals("/ac/token") && auth.startsWith("X-Balance-Basic ")) {
			if (!credentials[1].equals(passwords.get(credentials[0]))) return null;
			String id = String.valueOf(persons.indexOf(credentials[0]) + 1);
			String token = UUID.randomUUID().toString();
			tokens.put(token, id);
			return new JSONObject().put("ID", Integer.parseInt(id)).put("Token", token).toString();
		}
		if (method.equals("POST") && path.equals("/core/person/" + credentials[0] + "/Measurements") && auth.startsWith("X-Balance-Token ")
				&& credentials[0].equals(tokens.get(credentials[1]))) {
			if (!measurements.containsKey(credentials[0])) measurements.put(credentials[0], new JSONArray());
			JSONArray received = new JSONObject(body).getJSONArray("Measurements");
			for (int i = 0; i < received.length(); i++) measurements.get(credentials[0]).put(received.getJSONObject(i));
			return new JSONObject().put("Result", "OK").toString();
		}
		return null;
	}
}
