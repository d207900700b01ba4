/*
 * Stand-in hosting for the servers the app talks to and that can't be had here (cloud, push, clinic, Mendor Balance,
 * SensDiary, the store's page, the backup upload). Each replacement starts one of these on the host name and port
 * the app's code names: the test JVM resolves those names to a loopback address through -Djdk.net.hosts.file
 * (target/hosts, made from stubs/servers/hosts at each build), and trusts stubs/servers/tls.p12 for https.
 */
package localserver;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalServer {
	public static final String KEYSTORE = "stubs/servers/tls.p12";
	public static final char[] PASSWORD = "changeit".toCharArray();

	private final HttpServer server;

	/** Listens on the address that host resolves to in this JVM, at port; https with the test certificate. */
	public LocalServer(String host, int port, boolean https) throws IOException {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
		if (!https) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer tls = HttpsServer.create(address, 0);
			tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server = tls;
		}
	}

	public HttpContext handle(String path, HttpHandler handler) {
		return server.createContext(path, handler);
	}

	public LocalServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private static SSLContext sslContext() throws IOException {
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, PASSWORD);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
