/*
 * Stand-in for the app's backend server (the PHP scripts under app/, customer/ and customer/sv/).
 * A plain HTTP server on 127.0.0.1 that answers a request for any path ending in "/<name>" with
 * the file <name> from its data folders (the first folder holding it wins), and keeps every
 * request's path and parameters so a run can see what the app sent. "${server}" in a text file
 * is replaced by this server's own address, so image and page URLs in the data point back here.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

	/** One request as the server received it. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;

		Request(String method, String path, Map<String, String> params) {
			this.method = method;
			this.path = path;
			this.params = params;
		}

		public String name() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	private final HttpServer mServer;
	private final File[] mDataDirs;
	private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());

	public BackendServer(int port, File... dataDirs) throws IOException {
		mDataDirs = dataDirs;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
	}

	public BackendServer start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** "http://127.0.0.1:<port>/", the value for the creatore.server setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public List<Request> getRequests() {
		synchronized (mRequests) {
			return new ArrayList<>(mRequests);
		}
	}

	public void clearRequests() {
		mRequests.clear();
	}

	/** The last request for the file name (e.g. "APISetting.php"), or null. */
	public Request lastRequest(String name) {
		List<Request> requests = getRequests();
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (requests.get(i).name().equals(name)) {
				return requests.get(i);
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		Request request = new Request(exchange.getRequestMethod(), path, params);
		mRequests.add(request);

		File file = find(request.name());
		if (file == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String type = contentType(file.getName(), body);
		if (!type.startsWith("image/")) {
			body = new String(body, StandardCharsets.UTF_8).replace("${server}", getUrl())
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private File find(String name) {
		for (File dir : mDataDirs) {
			File file = new File(dir, name);
			if (!name.isEmpty() && file.isFile()) {
				return file;
			}
		}
		return null;
	}

	private static String contentType(String name, byte[] body) {
		if (name.endsWith(".png") || (body.length > 3 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G')) {
			return "image/png";
		}
		if (name.endsWith(".jpg")) {
			return "image/jpeg";
		}
		if (body.length > 0 && body[0] == '<') {
			return "text/html; charset=UTF-8";
		}
		return "application/json; charset=UTF-8";
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Serves a data folder (default stubs/backend/data) on a port (default 8080) until stopped. */
	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "stubs/backend/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		BackendServer server = new BackendServer(port, dir).start();
		System.out.println("Backend stand-in serving " + dir + " at " + server.getUrl());
	}
}
