/*
 * start() creates the server once per JVM on a free port and stores that port in a system
 * property, then installs the proxy selector and the https handler, both of which read the port
 * again on every connection. Tests fill the static pages map through page() or serveFeed(), and
 * the handler looks up each path at request time, so pages can be added while the server runs.
 */
package com.mivorio.dev781143.app1047138;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A web server on 127.0.0.1 that stands in for every host the app's tracks name, so tests never
 * reach the network: http goes to it as a proxy, https is read from it over plain http.
 * Pages are served by path; an unknown path is 404.
 */
final class Loopback {
	// Tests add the pages they need: path -> {content type, body}.
	static final Map<String, String[]> pages = new ConcurrentHashMap<>();
	private static final String PORT = "loopback.port";
	private static HttpServer server;

	/**
	 * Synchronized so that two callers can never both create a server.
	 */
	static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String[] page = pages.get(exchange.getRequestURI().getPath());
				byte[] body = page == null ? new byte[0] : page[1].getBytes(StandardCharsets.UTF_8);
				if (page != null)
					exchange.getResponseHeaders().set("Content-Type", page[0]);
				// A known page is sent with its content type; an unknown path, or a page with an
				// empty body, gets length -1 and therefore no body.
				exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}
		// Set on every call, so the hooks always read the running server's port.
		System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if ("127.0.0.1".equals(uri.getHost()))
					return Collections.singletonList(Proxy.NO_PROXY);
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port())));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			// Returning null for every protocol but https leaves those protocols on their default
			// handlers; getFile keeps the path and query.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					return new URL("http", "127.0.0.1", port(), u.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// Set by an earlier test in this JVM; it reads the port afresh on each connection.
		}
	}

	static int port() {
		// Throws NumberFormatException if start() has not set the property yet.
		return Integer.parseInt(System.getProperty(PORT));
	}

	static void page(String path, String contentType, String body) {
		pages.put(path, new String[]{contentType, body});
	}

	// The feed of Audio607851's playlist, with two episodes.
	static void serveFeed() {
		// The enclosure URLs are https, so fetching an episode also goes through the https handler
		// to this server.
		page("/feed.xml", "application/rss+xml", "<rss><channel><title>Example Podcast</title>"
			+ "<item><title>Episode 1</title><description>The first</description><enclosure url=\"https://podcasts.example.org/ep1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Episode 2</title><description>The second</description><enclosure url=\"https://podcasts.example.org/ep2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>");
	}
}
