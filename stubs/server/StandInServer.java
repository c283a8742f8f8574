/*
 * The stand-in for the app's web server: a small working replacement on the JDK's
 * com.sun.net.httpserver, with all state in memory (see Api.java for the calls and the rules).
 * This file is the HTTP side: it parses query strings, form posts and multipart/form-data bodies,
 * reads the remember_token cookie, keeps uploaded JPEGs in memory and serves them back at
 * http://127.0.0.1:<port>/images/<n>.jpg (no cookie needed), serves the plain pages /polls/<id>
 * and /password/forgot, and queues push payloads per registration id in place of GCM.
 *
 * Credit rules (per user per group): 100 credits on first joining a group (the default group 1
 * at sign-up); asking a poll costs its sample size up front; a YES or NO answer earns 1 (PASS and
 * REPORT earn nothing); sharing a poll earns 10, once per user per poll; stopping a poll does not
 * refund.
 *
 * Start it alone: java -cp <classes>:<gson jar> server.StandInServer (listens on 127.0.0.1:8765).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
	public static final int DEFAULT_PORT = 8765;

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Api mApi = new Api(this);
	private final List<byte[]> mImages = new ArrayList<byte[]>();
	private final Map<String, List<String>> mPushes = new HashMap<String, List<String>>();
	private final String mBaseUrl;

	private StandInServer(HttpServer server, ExecutorService executor) {
		mServer = server;
		mExecutor = executor;
		mBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port); all its threads are daemons. */
	public static StandInServer start(final int port) throws IOException {
		final ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		final StandInServer[] res = new StandInServer[1];
		final IOException[] failure = new IOException[1];
		// HttpServer's dispatcher thread inherits the daemon flag of the thread that starts it.
		Thread starter = new Thread(() -> {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
				res[0] = new StandInServer(server, executor);
				server.createContext("/", res[0]::handle);
				server.setExecutor(executor);
				server.start();
			} catch (IOException e) {
				failure[0] = e;
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			executor.shutdownNow();
			throw failure[0];
		}
		return res[0];
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Returns and clears the push payloads (e.g. {"poll_id":42}) queued for a registration id. */
	public synchronized List<String> takePushes(String registrationId) {
		List<String> res = mPushes.remove(registrationId);
		return res == null ? new ArrayList<String>() : res;
	}

	synchronized void push(String registrationId, String payload) {
		mPushes.computeIfAbsent(registrationId, k -> new ArrayList<String>()).add(payload);
	}

	synchronized String storeImage(byte[] jpeg) {
		mImages.add(jpeg);
		return mBaseUrl + "/images/" + mImages.size() + ".jpg";
	}

	private synchronized byte[] image(String name) {
		Matcher m = Pattern.compile("(\\d+)\\.jpg").matcher(name);
		if (!m.matches()) return null;
		int n = Integer.parseInt(m.group(1));
		return n >= 1 && n <= mImages.size() ? mImages.get(n - 1) : null;
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = start(DEFAULT_PORT);
		System.out.println("Stand-in server listening on http://127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/api/")) {
				Api.Call c = new Api.Call();
				c.method = ex.getRequestMethod();
				c.seg = path.substring(5).split("/");
				c.params = parsePairs(ex.getRequestURI().getRawQuery());
				c.token = cookie(ex.getRequestHeaders().getFirst("Cookie"), "remember_token");
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
					parseMultipart(body, type, c.params, c.files);
				else if (body.length > 0)
					c.params.putAll(parsePairs(new String(body, StandardCharsets.ISO_8859_1)));
				String json = mApi.handle(c);
				if (c.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", c.setCookie);
				send(ex, 200, "application/json; charset=utf-8", json);
			} else if (path.startsWith("/images/")) {
				byte[] img = image(path.substring(8));
				if (img == null) send(ex, 404, "text/plain; charset=utf-8", "no such image");
				else send(ex, 200, "image/jpeg", img);
			} else if (path.matches("/polls/\\d+")) {
				String page = mApi.pollPage(Integer.parseInt(path.substring(7)));
				send(ex, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? "No such poll" : page);
			} else if (path.equals("/password/forgot")) {
				send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Forgot your password?</h1>"
						+ "<p>This server sends no e-mail, so passwords cannot be reset here. "
						+ "Sign up again with another e-mail address.</p></body></html>");
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "Not found");
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	/** a=b&c=d pairs, each side URL-decoded as UTF-8; text that is not valid encoding is kept as is. */
	static Map<String, String> parsePairs(String raw) {
		Map<String, String> res = new HashMap<String, String>();
		if (raw == null || raw.isEmpty()) return res;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (!key.isEmpty()) res.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return res;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String cookie(String header, String name) {
		if (header == null) return null;
		for (String c : header.split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(name)) return kv[1];
		}
		return null;
	}

	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([\\w.:-]+)");
	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)");

	/** Text parts go to params (in their declared charset), file parts to files. */
	static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, byte[]> files) {
		Matcher bm = BOUNDARY.matcher(contentType);
		if (!bm.find()) return;
		String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indexes match
		String delim = "--" + bm.group(1);
		int pos = s.indexOf(delim);
		while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
			int start = s.indexOf("\r\n", pos) + 2;
			int headEnd = s.indexOf("\r\n\r\n", start);
			int next = s.indexOf("\r\n" + delim, start);
			if (start < 2 || headEnd < 0 || next < 0 || headEnd > next) return;
			String head = s.substring(start, headEnd);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
			Matcher name = NAME.matcher(head);
			if (name.find()) {
				Matcher cs = CHARSET.matcher(head);
				if (FILENAME.matcher(head).find()) files.put(name.group(1), content);
				else params.put(name.group(1), new String(content, cs.find() && Charset.isSupported(cs.group(1))
						? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8));
			}
			pos = next + 2;
		}
	}
}
