// Stand-in servers for tests and local runs: one HTTP server on 127.0.0.1 holding the IMS token,
// permissions and producer stand-ins, set up from dir/stubs.properties and dir/data.json.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves three handlers on one loopback HTTP server: the raw path /ims/token/v1 goes to the IMS
 * handler, /permissions to the permissions handler and every other path to the producer handler,
 * all built from stubs.properties and data.json. The token set passed to the IMS handler is the
 * same set authorized() checks against a Bearer header. A thrown Fail becomes its status with a
 * JSON {code, message} body, and any other exception becomes a 500.
 */
public class StandInServer {
	static final ObjectMapper JSON = new ObjectMapper();

	/** An error answer: status and {code, message}. */
	static class Fail extends RuntimeException {
		final int status;
		final String code;

		Fail(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	record Reply(int status, String type, byte[] body, Map<String, String> headers) {
		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	interface Handler {
		Reply handle(HttpExchange ex, byte[] body) throws Exception;
	}

	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final HttpServer server;
	private final ExecutorService pool;

	private StandInServer(int port, File dir) throws IOException {
		Properties settings = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, "stubs.properties")), UTF_8)) {
			settings.load(r);
		}
		JsonNode data = JSON.readTree(new File(dir, "data.json"));
		Handler ims = new ImsStandIn(settings, tokens), permissions = new PermissionsStandIn(this, data.path("masters")),
				producer = new ProducerStandIn(this, data);
		pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setExecutor(pool);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getRawPath();
			serve(ex, path.equals("/ims/token/v1") ? ims : path.equals("/permissions") ? permissions : producer);
		});
		server.start();
	}

	public static StandInServer start(int port, File dir) {
		try {
			return new StandInServer(port, dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	boolean authorized(String header) {
		if (header == null) return false;
		String h = header.trim();
		return h.length() > 7 && h.substring(0, 7).equalsIgnoreCase("bearer ") && tokens.contains(h.substring(7).trim());
	}

	private static void serve(HttpExchange ex, Handler handler) {
		try {
			Reply r;
			try {
				r = handler.handle(ex, ex.getRequestBody().readAllBytes());
			} catch (Fail f) {
				r = error(f.status, f.code, f.getMessage());
			} catch (Exception e) {
				r = error(500, "internal_error", String.valueOf(e));
			}
			r.headers.forEach(ex.getResponseHeaders()::set);
			if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
			boolean empty = r.body == null || r.body.length == 0;
			ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
			if (!empty) ex.getResponseBody().write(r.body);
		} catch (IOException ignored) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	static Reply reply(int status, String type, byte[] body) {
		return new Reply(status, type, body, new LinkedHashMap<>());
	}

	static Reply json(int status, JsonNode node) {
		try {
			return reply(status, "application/json", JSON.writeValueAsBytes(node));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static Reply error(int status, String code, String message) {
		return json(status, JSON.createObjectNode().put("code", code).put("message", message));
	}

	static ObjectNode object() {
		return JSON.createObjectNode();
	}

	/** The parameters of a raw query (or form body), each name and value URL-decoded. */
	static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null) for (String p : raw.split("&")) {
			if (p.isEmpty()) continue;
			int i = p.indexOf('=');
			m.putIfAbsent(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Fail(400, "bad_request", "Bad encoding: " + s);
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs"));
		String url = "http://127.0.0.1:" + s.getPort();
		System.out.println("Stand-in servers running. Endpoints to set in the client's Config:");
		System.out.println("  IMS:           " + url);
		System.out.println("  authorization: " + url);
		System.out.println("  producer:      " + url);
		Thread.currentThread().join();
	}
}
