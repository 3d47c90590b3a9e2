/*
 * Stand-in server: answers, on this machine, for every outside service the program calls. It takes
 * proxy-form requests (the JVM's http.proxyHost/http.proxyPort point at it) and direct ones, whose
 * first path segment names the host (http://127.0.0.1:PORT/<host>/<path>), and hands each to the
 * service registered for that host, or else serves the data file standin/<host>/<path> from the
 * classpath (stubs/resources), gzipped (Content-Encoding: gzip) when the request accepts gzip.
 * Start: java standin.StandInServer <port>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import ru.normevel.core.utils.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class StandInServer {

	/** One outside service: answers a request already routed by host; path starts with '/'. */
	public interface Service {
		void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException;
	}

	private static final Map<String, Service> SERVICES = new LinkedHashMap<>();

	static {
		SERVICES.put("search.wmtransfer.com", new WmTransferService());
		SERVICES.put("browserlist.example", new AgentListService());
		SERVICES.put(MavenRepoService.HOST, new MavenRepoService());
		// one index, three hosts: search.<ZONA_RU>, SEARCH_PARTNER_HOST and the one ZonaSearchProvider.main names
		for (String host : new String[] { "search.site.example", "partner.search-index.example",
				"solr.search-index.example" }) {
			SERVICES.put(host, new SearchService(host));
		}
		SERVICES.put("www.kinopoisk.ru", new KinopoiskService());
		SERVICES.put(TvService.HOST, new TvService());
		SERVICES.put(StreamService.HOST, new StreamService());
		SERVICES.put(MediaService.HOST, new MediaService());
		SERVICES.put(TorrentCacheService.HOST, new TorrentCacheService());
		SERVICES.put("www.last.fm", new LastFmService());
		SERVICES.put(VkApiService.HOST, new VkApiService());
		SERVICES.put("oauth.vk.com", new VkSignInService());
		SERVICES.put(ZaycevService.HOST, new ZaycevService());
		SERVICES.put(PartnerService.HOST, new FileInfoService(new PartnerService()));
		SERVICES.put(SyncService.HOST, new SyncService());
		SERVICES.put(UpdateFileService.HOST, new UpdateFileService());
		SERVICES.put(GameService.HOST, new GameService());
	}

	private final HttpServer server;

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::dispatch);
	}

	public StandInServer start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost();
			String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
			if (host == null) {
				String header = exchange.getRequestHeaders().getFirst("Host");
				host = header == null ? "" : header.replaceFirst(":\\d+$", "");
				if (!SERVICES.containsKey(host) || host.equals("127.0.0.1") || host.equals("localhost")) {
					// direct form: /<host>/<path>
					int slash = path.indexOf('/', 1);
					host = slash < 0 ? path.substring(1) : path.substring(1, slash);
					path = slash < 0 ? "/" : path.substring(slash);
				}
			}
			path = URLDecoder.decode(path, StandardCharsets.UTF_8);
			Map<String, String> params = params(exchange);
			Service service = SERVICES.get(host);
			if (service != null) {
				service.handle(exchange, path, params);
			} else {
				serveFile(exchange, host, path);
			}
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/** Query parameters and, for a form POST, its body's parameters. */
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> result = new LinkedHashMap<>();
		parseInto(exchange.getRequestURI().getRawQuery(), result);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseInto(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), result);
		}
		return result;
	}

	static void parseInto(String query, Map<String, String> result) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** The data file standin/<name> from the classpath, parsed as JSON. */
	static Object data(String name) throws IOException {
		InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("standin/" + name);
		if (in == null) {
			throw new IOException("no data file standin/" + name);
		}
		return JSON.parse(new String(readAll(in), StandardCharsets.UTF_8));
	}

	static byte[] readAll(InputStream in) throws IOException {
		try (in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/** Serves standin/<host><path> from the classpath, gzipped when the request accepts gzip, or 404. */
	static void serveFile(HttpExchange exchange, String host, String path) throws IOException {
		InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("standin/" + host + path);
		if (in == null || path.endsWith("/")) {
			send(exchange, 404, "text/plain", ("not found: " + host + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		sendGzipIfAccepted(exchange, 200, "application/octet-stream", readAll(in));
	}

	/** Sends body, gzipped (Content-Encoding: gzip) when the request accepts gzip. */
	static void sendGzipIfAccepted(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			body = gzip(body);
			// Headers.set would send "Content-encoding"; on Java 17 putAll keeps the spelling that
			// servers use and that clients matching the name exactly look for
			exchange.getResponseHeaders().putAll(Map.of("Content-Encoding", List.of("gzip")));
		}
		send(exchange, status, contentType, body);
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(data);
		}
		return gz.toByteArray();
	}

	/** Base64 of the data's MD5, as Content-MD5 carries it. */
	static String md5(byte[] data) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		new StandInServer(port).start();
		System.out.println("stand-in server on 127.0.0.1:" + port);
	}
}
