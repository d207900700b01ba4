/*
 * Stand-in for the store's app page (https://play.google.com/store/apps/details?id=<package>), which VersionFragment
 * reads the latest version off. It answers the page of each package published to it, in the markup the app's
 * pattern looks for (a "Current Version" row), and 404 for any other package.
 */
package store;

import localserver.LocalServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlayStore {
	private final LocalServer server;
	private final Map<String, String> versions = new ConcurrentHashMap<>();	// package -> current version

	public PlayStore() throws IOException {
		server = new LocalServer("play.google.com", 443, true);
		server.handle("/store/apps/details", ex -> {
			String query = ex.getRequestURI().getQuery();
			String version = query == null ? null : versions.get(query.replaceFirst("^(.*&)?id=([^&]*).*$", "$2"));
			// Every published package gets the same Updated and Requires Android rows, unlike the
			// real store page, which shows each app's own.
			byte[] page = (version == null ? "<html><body>Not Found</body></html>"
					: "<html><body><div class=\"hAyfc\"><div class=\"BgcNfc\">Updated</div><span class=\"htlgb\">June 1, 2024</span></div>"
					+ "<div class=\"hAyfc\"><div class=\"BgcNfc\">Current Version</div><span class=\"htlgb\"><span class=\"htlgb\">" + version
					+ "</span></span></div><div class=\"hAyfc\"><div class=\"BgcNfc\">Requires Android</div><span class=\"htlgb\">5.0 and up</span></div>"
					+ "</body></html>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(version == null ? 404 : 200, page.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(page);
			}
		});
	}

	public PlayStore publish(String packageName, String version) {
		versions.put(packageName, version);
		return this;
	}

	public PlayStore start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop();
	}
}
