/*
 * Stand-in for the backup upload server (http://upload.vendor.example:20175/upload/backup) that VersionFragment's
 * hidden menu posts the zipped database and preferences to. It takes a multipart/form-data POST, keeps each file of
 * the part "uploaded_file" under its file name, and answers 200; anything else is 400.
 */
package backup;

import localserver.LocalServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupServer {
	private final LocalServer server;
	/** file name -> contents, as received */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();

	public BackupServer() throws IOException {
		server = new LocalServer("upload.vendor.example", 20175, false);
		server.handle("/upload/backup", ex -> {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			int status = 400;
			if ("POST".equals(ex.getRequestMethod()) && type != null && type.contains("boundary=")) {
				// ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
				for (String part : body.split(Pattern.quote(boundary))) {
					int head = part.indexOf("\r\n\r\n");
					if (head < 0 || !part.substring(0, head).contains("name=\"uploaded_file\"")) continue;
					Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
					files.put(name.find() ? name.group(1) : "", part.substring(head + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1));
					status = 200;
				}
			}
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
	}

	public BackupServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop();
	}
}
