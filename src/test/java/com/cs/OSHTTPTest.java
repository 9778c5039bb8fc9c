/*
 * Runs OSHTTP's request calls against a real HTTPS server on loopback. Before each test a fresh
 * self-signed key pair goes into a temporary PKCS12 store, which gives the server its identity and
 * is also the only trusted certificate in the default socket factory of HttpsURLConnection. The
 * one handler records every request and answers with text naming its method. Tests open handles,
 * read status and body through them, and close them.
 */
package com.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** OSHTTP against an HTTPS server on loopback with a self-signed certificate that the test trusts. */
public class OSHTTPTest {
	private HttpsServer server;
	/**
	 * Each request as "METHOD user-agent body", in arrival order; a GET has no body, so its entry
	 * ends in a space.
	 */
	private final List<String> requests = new ArrayList<>();
	private String base;

	@Before
	public void startServer() throws Exception {
		File keys = new File(Files.createTempDirectory("oshttp").toFile(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
				"-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
		// keytool must exit with 0, so a failed generation stops the test here instead of when the
		// store is loaded.
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Sets the process-wide default, so connections opened later, in this test or any after
		// it, use this context.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("User-Agent") + " " + body);
			byte[] reply = ("reply to " + ex.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
			// POST gets 201 and anything else 200, so the status alone shows which method the
			// server saw.
			ex.sendResponseHeaders(ex.getRequestMethod().equals("POST") ? 201 : 200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		base = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getAndPostReturnHandlesToTheServersAnswer() {
		OSHTTP.jGAPI_URLinit("GrandfatherClock/1.0");
		int get = OSHTTP.jGAPI_URLopenHTTPS(base + "time", null);
		assertTrue(get > 0);
		assertEquals(200, OSHTTP.jGAPI_URLgetStatus(get));
		assertEquals("reply to GET", read(get));

		int post = OSHTTP.jGAPI_URLopenHTTPS(base + "score", "name=clock&score=12");
		assertTrue(post > 0 && post != get);
		assertEquals(201, OSHTTP.jGAPI_URLgetStatus(post));
		assertEquals("reply to POST", read(post));
		assertEquals(List.of("GET GrandfatherClock/1.0 ", "POST GrandfatherClock/1.0 name=clock&score=12"), requests);

		OSHTTP.jGAPI_URLcloseHTTPS(get);
		// A closed handle reports status 0, and the next open is given the same handle number
		// back.
		assertEquals(0, OSHTTP.jGAPI_URLgetStatus(get));
		assertEquals(get, OSHTTP.jGAPI_URLopenHTTPS(base, null));
		OSHTTP.jGAPI_URLcloseHTTPS(get);
		OSHTTP.jGAPI_URLcloseHTTPS(post);
	}

	@Test
	public void aUrlThatNothingAnswersGivesNoHandle() throws Exception {
		int port;
		// A free port is bound and released at once, so no server is expected to answer there and
		// the open gives 0.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		OSHTTP.jGAPI_URLinit("GrandfatherClock/1.0");
		assertEquals(0, OSHTTP.jGAPI_URLopenHTTPS("https://127.0.0.1:" + port + "/", null));
	}

	private static String read(int handle) {
		byte[] buf = new byte[64];
		int n = OSHTTP.jGAPI_URLread(handle, buf, buf.length);
		// A negative count from read becomes an empty string rather than an exception.
		return new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8);
	}
}
