/*
 * Runs WebSyncHttp against a local echo server to check how each number of arguments maps to a
 * request method, headers and body. The handler answers with the method, four headers joined by
 * bars, and the body, so each expected string spells out what was sent; a header that was not sent
 * shows as null. The server binds port 0, which lets the system choose a free port, and it is
 * stopped after each test.
 */
package air.SmartLog.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSyncHttpTest {
	private HttpServer server;
	private String url;

	/** The server answers with what it got: method, the headers the forms set, body; status 500 under /fail. */
	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The body is read byte by byte until -1, so a request with no body echoes an empty
			// string.
			for (int b; (b = in.read()) >= 0; ) body.write(b);
			String h = ex.getRequestHeaders().getFirst("Authorization") + "|" + ex.getRequestHeaders().getFirst("access_token")
					+ "|" + ex.getRequestHeaders().getFirst("app_id") + "|" + ex.getRequestHeaders().getFirst("app_secret");
			byte[] res = (ex.getRequestMethod() + " " + h + " " + body).getBytes("UTF-8");
			// The content length is the length of the echo. The /fail path answers 500 with the
			// same echoed body.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, res.length);
			OutputStream out = ex.getResponseBody();
			out.write(res);
			out.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void argumentForms() throws Exception {
		// The echoed header loses this trailing newline, so the expectations below use the trimmed
		// form.
		String b64 = Base64.encodeToString("id:per:pw".getBytes(), Base64.DEFAULT);	// ends in "\n"
		assertEquals("POST null|null|null|null {\"a\":1}", new WebSyncHttp().execute(url + "/auth/login", "POST", "{\"a\":1}").get());
		// With three arguments on a path other than login, the third argument is sent as a Bearer
		// token and no body is sent.
		assertEquals("GET Bearer tok|null|null|null ", new WebSyncHttp().execute(url + "/x", "GET", "tok").get());
		assertEquals("GET X-Balance-Basic " + b64.trim() + "|null|null|null ",
				new WebSyncHttp().execute(url + "/ac/token", "GET", "X-Balance-Basic " + b64, "").get());
		assertEquals("POST null|tok|" + b64.trim() + "|" + b64.trim() + " []",
				new WebSyncHttp().execute(url + "/data/upload", "POST", "[]", "tok", b64, b64).get());
		// the body of an error status is still the result; no server is null
		assertEquals("POST null|null|null|null {}", new WebSyncHttp().execute(url + "/fail", "POST", "{}").get());
		// Once the server is stopped the connection fails, and the task's result is null.
		server.stop(0);
		assertNull(new WebSyncHttp().execute(url + "/auth/login", "POST", "{}").get());
	}
}
