/*
 * Stand-in for the push server (https://push.example/, util/HttpUrl's API 0-6, 8, 12, 13), which can't be had here: the
 * calls of http/PushService. Every call is a POST whose query string holds os, token (the caller's FCM token) and
 * the call's parameters; every answer is JSON with a "status" ("completed" when done). It keeps the ids with their
 * names and FCM tokens, friend requests and friendships (up to MAX_FRIENDS each), a queue of the readings sent to
 * each id (emptied by push/list) and the news items. What it would push through FCM is kept for each token: Google's
 * side can't be had either, so a test hands these to the app's FCMMessagingService.
 * JSON is android's org.json: the server runs inside Robolectric's sandbox, beside the app.
 */
package push;

import com.sun.net.httpserver.HttpExchange;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushServer {
	static final int MAX_FRIENDS = 5;

	private final LocalServer server;
	private final Map<String, User> users = new LinkedHashMap<>();		// id -> user
	private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();	// FCM token -> data pushed
	private final List<JSONObject> news = new ArrayList<>();
	private int lastId = 100000;

	static class User {
		String id, name, token;
		Set<String> friends = new LinkedHashSet<>();
		Set<String> askedBy = new LinkedHashSet<>();	// ids that asked this one to share
		JSONArray received = new JSONArray();
	}

	public PushServer() throws IOException {
		server = new LocalServer("push.example", 443, true);
		server.handle("/", this::serve);
	}

	public PushServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop();
	}

	// ---------------------------------------------------------------- what the server is given, and what it holds

	/** A news item; the newest is added last. */
	public synchronized void news(String html) throws JSONException {
		news.add(0, new JSONObject().put("id", String.valueOf(news.size() + 1)).put("html", html));
	}

	/** The data of each push sent to token so far, oldest first. */
	public synchronized List<Map<String, String>> pushesTo(String token) {
		return pushes.containsKey(token) ? new ArrayList<>(pushes.get(token)) : new ArrayList<Map<String, String>>();
	}

	// ---------------------------------------------------------------- requests

	private void serve(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String res;
		try {
			res = answer(ex.getRequestURI().getPath(), q).toString();
		} catch (JSONException e) {
			res = "{\"status\":\"error\"}";
		}
		byte[] out = res.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private synchronized JSONObject answer(String path, Map<String, String> q) throws JSONException {
		switch (path) {
			case "/user/create":
				return create(q.get("name"), q.get("token"));
			case "/news/latest":
				return status("completed").put("news_id", news.isEmpty() ? "0" : news.get(0).getString("id"));
			case "/news/list":
				return newsAfter(q.get("last_id"));
		}
		User user = users.get(q.get("user_id"));
		if (user == null) return status("not_found");
		user.token = q.get("token");
		User friend = users.get(q.get("friend_id"));
		switch (path) {
			case "/user/delete":
				for (User u : users.values()) {
					u.friends.remove(user.id);
					u.askedBy.remove(user.id);
				}
				users.remove(user.id);
				return status("completed");
			case "/friend/request":
				return request(user, friend, q.get("message"));
			case "/friend/add":
				return accept(user, friend);
			case "/friend/list":
				JSONArray list = new JSONArray();
				for (String id : user.friends) list.put(new JSONObject().put("user_id", id).put("name", users.get(id).name));
				return status("completed").put("friends", list);
			case "/friend/delete":
				if (friend == null || !user.friends.remove(friend.id)) return status("not_found");
				friend.friends.remove(user.id);
				return status("completed");
			case "/push/send":
				return send(user, q);
			case "/push/list":
				JSONObject res = status("completed").put("glucoseData", user.received);
				user.received = new JSONArray();
				return res;
		}
		return status("unknown");
	}

	private JSONObject create(String name, String token) throws JSONException {
		if (name == null || name.trim().length() == 0) return status("failed");
		User user = new User();
		user.id = String.valueOf(++lastId);
		user.name = name;
		user.token = token;
		users.put(user.id, user);
		return status("completed").put("user", new JSONObject().put("id", user.id).put("name", user.name));
	}

	/** user asks friend to share: friend is pushed the request (no glucose) and may accept it with friend/add. */
	private JSONObject request(User user, User friend, String message) {
		if (friend == null) return status("not_found");
		if (friend == user) return status("self");
		if (user.friends.contains(friend.id) || !friend.askedBy.add(user.id)) return status("duplicated");
		Map<String, String> data = new HashMap<>();
		data.put("from_id", user.id);
		data.put("from_name", user.name);
		data.put("message", message);
		push(friend, data);
		return status("completed");
	}

	/** user accepts the request of friend: exceeded_4 when user has the most friends, exceeded_3 when friend has. */
	private JSONObject accept(User user, User friend) {
		if (friend == null || !user.askedBy.contains(friend.id)) return status("not_found");
		if (user.friends.size() >= MAX_FRIENDS) return status("exceeded_4");
		if (friend.friends.size() >= MAX_FRIENDS) return status("exceeded_3");
		user.askedBy.remove(friend.id);
		user.friends.add(friend.id);
		friend.friends.add(user.id);
		return status("completed");
	}

	/** A reading of user: queued for each friend and pushed to them. */
	private JSONObject send(User user, Map<String, String> q) throws JSONException {
		for (String id : user.friends) {
			User friend = users.get(id);
			Map<String, String> data = new HashMap<>();
			data.put("glucose", q.get("glucose"));
			data.put("from_id", user.id);
			data.put("from_name", user.name);
			data.put("datetime", q.get("datetime"));
			data.put("msg", q.get("message"));
			friend.received.put(new JSONObject(data));
			push(friend, data);
		}
		return status("completed");
	}

	private JSONObject newsAfter(String lastId) throws JSONException {
		long after = lastId == null ? 0 : Long.parseLong(lastId);
		JSONArray list = new JSONArray();
		for (JSONObject item : news) if (Long.parseLong(item.getString("id")) > after) list.put(item);
		return status("completed").put("news", list);
	}

	private void push(User to, Map<String, String> data) {
		if (to.token == null) return;
		if (!pushes.containsKey(to.token)) pushes.put(to.token, new ArrayList<Map<String, String>>());
		pushes.get(to.token).add(data);
	}

	private static JSONObject status(String status) {
		try {
			return new JSONObject().put("status", status);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}
}
