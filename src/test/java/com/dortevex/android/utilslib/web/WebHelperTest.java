/*
 * Runs the web helpers of the utility library against a loopback HTTP server that each test starts
 * on a free port and stops afterwards. Tests drive WebHelper's synchronous requests, its
 * background loads into callbacks and views, the two ResponseCache classes and the image
 * downloader. They judge both the results and the per-path hit counts, which show whether a
 * request reached the server, was answered from a cache or was stopped before sending.
 * ResponseCache.setDefault is process-wide, so the default in force before each test is saved and
 * put back after it.
 */
package com.dortevex.android.utilslib.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.android.utilslib.web.WebHelper.StringResult;
import com.dortevex.android.utilslib.web.WebHelper.StringResultProcessor;
import com.meldevo.android.AppTestCase;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * The web part of the utility library against a small loopback server: /echo answers
 * "METHOD body" and sets a cookie, /html is HTML, /img/WxH is a PNG of that size, /gone is 204
 * with no body, anything else is 404. Every path's hits are counted.
 */
public class WebHelperTest extends AppTestCase {

	private HttpServer mServer;
	private String mBase;
	/**
	 * Filled by the server's handler threads and read by the test thread, hence a concurrent map
	 * with atomic counters.
	 */
	private final Map<String, AtomicInteger> mHits = new ConcurrentHashMap<String, AtomicInteger>();
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Kept so that stopLoopbackServer can undo a cache installed by a test.
	 */
	private ResponseCache mDefaultCache;

	@Before
	public void startLoopbackServer() throws Exception {
		mDefaultCache = ResponseCache.getDefault();
		// Port 0 lets the system choose a free port, which is read back into mBase below; backlog
		// 0 means the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Counted before answering, so every request that reaches the server shows up,
			// whatever its answer.
			mHits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			byte[] body;
			int code = 200;
			if (path.equals("/echo")) {
				ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
				ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
				// The answer is the method, a space and the request body, so a GET without a body
				// echoes "GET ".
				body = (ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			} else if (path.equals("/html")) {
				ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
				body = "<b>Hi</b>".getBytes("UTF-8");
			} else if (path.startsWith("/img/")) {
				// For example, "/img/400x200" becomes "400x200" after the 5-character prefix, then
				// splits on "x" into 400 and 200.
				String[] size = path.substring(5).split("x");
				ex.getResponseHeaders().add("Content-Type", "image/png");
				body = png(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
			} else if (path.equals("/gone")) {
				code = 204;
				body = new byte[0];
			} else {
				code = 404;
				body = "missing".getBytes("UTF-8");
			}
			// A length of -1 tells HttpServer there is no body, as HEAD and 204 need; a length of
			// 0 would mean a chunked body.
			ex.sendResponseHeaders(code, ex.getRequestMethod().equals("HEAD") || code == 204 ? -1 : body.length);
			// HEAD gets its headers only; the empty write keeps one code path for all methods.
			ex.getResponseBody().write(ex.getRequestMethod().equals("HEAD") ? new byte[0] : body);
			ex.close();
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stopLoopbackServer() {
		// Delay 0 stops the server at once.
		mServer.stop(0);
		ResponseCache.setDefault(mDefaultCache);
	}

	private static byte[] png(int w, int h) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * A path never requested gives 0.
	 */
	private int hits(String path) {
		AtomicInteger n = mHits.get(path);
		return n == null ? 0 : n.get();
	}

	@Test
	public void requestsOfEveryMethodReturnStatusAndBodyAndKeepCookies() throws Exception {
		WebHelper web = WebHelper.create(mContext);
		// The space in "b c" is form-encoded as "+", which is why the echoes below read "a=b+c".
		List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "b c"));
		StringResult res = new StringResult();
		web.stringFromUrlGet(res, mBase + "/echo");
		assertEquals(200, res.ErrorCode);
		assertEquals("GET ", res.Content);
		// The é comes back unchanged, so the raw body is sent and read as UTF-8.
		web.stringFromUrlPost(res, mBase + "/echo", "raw \u00e9");
		assertEquals("POST raw \u00e9", res.Content);
		web.stringFromUrlPost(res, mBase + "/echo", form);
		assertEquals("POST a=b+c", res.Content);
		MultipartEntity multipart = new MultipartEntity();
		multipart.addPart("field", new StringBody("value"));
		web.stringFromUrlPost(res, mBase + "/echo", multipart);
		// A multipart body starts with its "--" boundary and names each part; only these pieces
		// are checked, because the boundary changes.
		assertTrue(res.Content, res.Content.startsWith("POST --") && res.Content.contains("name=\"field\"") && res.Content.contains("value"));
		web.stringFromUrlPut(res, mBase + "/echo", form);
		assertEquals("PUT a=b+c", res.Content);
		web.stringFromUrlDelete(res, mBase + "/echo");
		assertEquals("DELETE ", res.Content);
		web.stringFromUrlGet(res, mBase + "/nothing");
		assertEquals(404, res.ErrorCode);
		// The cookie came from the Set-Cookie header of /echo and is kept by the helper across
		// requests.
		assertEquals("sid", web.getCookies().get(0).getName());
		web.clearCookies();
		assertTrue(web.getCookies().isEmpty());

		// A null or too short URL sends nothing; offline, every request throws before sending.
		int before = hits("/echo");
		StringResult untouched = new StringResult();
		web.stringFromUrlGet(untouched, (String) null);
		web.stringFromUrlDelete(untouched, "http:/");
		// ErrorCode is -1 after both calls; the hit check at the end shows that neither request
		// reached /echo.
		assertEquals(-1, untouched.ErrorCode);
		// No active network makes isOnline false. Requests then throw ConnectTimeoutException
		// without reaching the server.
		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(web.isOnline());
		try {
			web.stringFromUrlGet(res, mBase + "/echo");
			fail("sent while offline");
		} catch (ConnectTimeoutException expected) {
		}
		assertEquals(before, hits("/echo"));
	}

	@Test
	public void noContentAnswersGiveTheirStatusAndAnEmptyBody() throws Exception {
		WebHelper web = WebHelper.create(mContext);
		StringResult res = new StringResult();
		web.stringFromUrlDelete(res, mBase + "/gone");
		assertEquals(204, res.ErrorCode);
		assertEquals("", res.Content);
		// A fresh result makes sure the 204 and empty content come from this PUT and not from the
		// DELETE above.
		web.stringFromUrlPut(res = new StringResult(), mBase + "/gone", Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "b")));
		assertEquals(204, res.ErrorCode);
		assertEquals("", res.Content);
	}

	@Test
	public void getMimeTypeReadsTheContentTypeOfAHeadResponse() throws Exception {
		WebHelper web = WebHelper.create(mContext);
		// Only the media type is returned, without the "; charset=utf-8" parameter.
		assertEquals("text/html", web.getMimeType(mBase + "/html"));
		assertEquals("image/png", web.getMimeType(mBase + "/img/2x2"));
		// One hit for one call: the type comes from a single HEAD request.
		assertEquals(1, hits("/html"));
	}

	@Test
	public void bitmapsAreDecodedDownscaledAndSavedToFiles() throws Exception {
		WebHelper web = WebHelper.create(mContext);
		Bitmap full = web.getBitmapFromUrl(mBase + "/img/400x200");
		assertEquals(400, full.getWidth());
		// Asked for 100×50, the 401-pixel-wide image comes back smaller than the original but not
		// narrower than 100.
		Bitmap small = web.getBitmapFromUrl(mBase + "/img/401x201", 100, 50);
		assertTrue(small.getWidth() >= 100 && small.getWidth() < 401);
		// A 404 answer and an unreachable host both give null.
		assertNull(web.getBitmapFromUrl(mBase + "/nothing"));
		assertNull(web.getBitmapFromUrl("http://a"));

		File file = new File(mContext.getCacheDir(), "saved.png");
		assertTrue(web.saveFileLocally(mBase + "/img/3x3", file.getPath()));
		// The file holds exactly the bytes the server sent, because regenerating the 3×3 PNG gives
		// the same bytes.
		assertArrayEquals(png(3, 3), Files.readAllBytes(file.toPath()));
		assertFalse(web.saveFileLocally(null, file.getPath()));
		// A null URL and a 404 answer both give false.
		assertFalse(web.saveFileLocally(mBase + "/nothing", new File(mContext.getCacheDir(), "none").getPath()));
	}

	@Test
	public void backgroundLoadsHandTheirResultsToTheUiThread() throws Exception {
		WebHelper web = WebHelper.create(mContext);
		final AtomicReference<String> background = new AtomicReference<String>();
		final AtomicReference<StringResult> get = new AtomicReference<StringResult>();
		final AtomicReference<StringResult> post = new AtomicReference<StringResult>();
		final AtomicReference<StringResult> failed = new AtomicReference<StringResult>();
		// ProcessResultInBackground sees the result off the UI thread; ProcessResult receives it
		// later on the UI thread.
		web.loadInBackground(mBase + "/echo", new StringResultProcessor() {
			@Override
			public void ProcessResultInBackground(StringResult res) {
				background.set(res.Content);
			}

			@Override
			public void ProcessResult(StringResult res) {
				get.set(res);
			}
		});
		web.loadInBackground(mBase + "/echo", Arrays.<NameValuePair>asList(new BasicNameValuePair("x", "1")), new StringResultProcessor() {
			@Override
			public void ProcessResult(StringResult res) {
				post.set(res);
			}
		});
		// Nothing listens on loopback port 1, so the connection is refused and the result carries
		// the error code checked below.
		web.loadInBackground("http://127.0.0.1:1/refused", new StringResultProcessor() {
			@Override
			public void ProcessResult(StringResult res) {
				failed.set(res);
			}
		});
		TextView html = new TextView(mContext);
		TextView missing = new TextView(mContext);
		missing.setText("kept");
		web.loadInBackground(mBase + "/html", html);
		// A 404 leaves the view's existing text in place.
		web.loadInBackground(mBase + "/nothing", missing);
		ImageView image = new ImageView(mContext);
		web.loadInBackground(mBase + "/img/8x8", image);
		final AtomicReference<Bitmap[]> bitmap = new AtomicReference<Bitmap[]>();
		web.loadInBackground(mBase + "/nothing", new WebHelper.BitmapResultProcessor() {
			public void ProcessResult(Bitmap bmp) {
				bitmap.set(new Bitmap[] {bmp});
			}
		});
		// hits("/nothing") == 2 is the only sign that both the TextView and the bitmap loads of
		// /nothing have finished.
		waitFor(() -> get.get() != null && post.get() != null && failed.get() != null && bitmap.get() != null
				&& html.getText().length() > 0 && image.getDrawable() != null && hits("/nothing") == 2);
		assertEquals("GET ", background.get());
		assertEquals("GET ", get.get().Content);
		assertEquals("POST x=1", post.get().Content);
		assertEquals(33, failed.get().ErrorCode); // an IOException
		assertEquals("Hi", html.getText().toString());
		// The HTML "<b>Hi</b>" is shown as styled text "Hi", not as raw markup.
		assertTrue(html.getText() instanceof Spanned);
		assertEquals("kept", missing.getText().toString());
		assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertNull(bitmap.get()[0]);
	}

	@Test
	public void memResponseCacheServesARepeatedGetFromMemory() throws Exception {
		// Installed for every URL connection in the process; stopLoopbackServer restores the
		// previous default.
		ResponseCache.setDefault(new MemResponseCache());
		WebHelper web = WebHelper.create(mContext);
		File first = new File(mContext.getCacheDir(), "first");
		File second = new File(mContext.getCacheDir(), "second");
		assertTrue(web.saveFileLocally(mBase + "/img/5x5", first.getPath()));
		assertTrue(web.saveFileLocally(mBase + "/img/5x5", second.getPath()));
		// The second identical GET is answered from memory, so the server sees one hit.
		assertEquals(1, hits("/img/5x5"));
		assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));
		// Only a whole 200 answer to a GET is kept.
		web.getBitmapFromUrl(mBase + "/nothing");
		web.getBitmapFromUrl(mBase + "/nothing");
		// Neither 404 GET was kept, so both reached the server.
		assertEquals(2, hits("/nothing"));
	}

	@Test
	public void simpleFileResponseCacheAnswersAHitWithItsFile() throws Exception {
		File dir = new File(mContext.getCacheDir(), "files-cache");
		dir.mkdirs();
		SimpleFileResponseCache cache = new SimpleFileResponseCache(dir);
		ResponseCache.setDefault(cache);
		for (int i = 0; i < 2; i++) {
			// A plain HttpURLConnection consults the default ResponseCache, so the second loop
			// pass can be answered from the file cache.
			HttpURLConnection conn = (HttpURLConnection) new URL(mBase + "/img/6x6").openConnection();
			try (InputStream in = conn.getInputStream()) {
				assertArrayEquals(png(6, 6), in.readAllBytes());
			}
			// The cached answer still reports status 200.
			assertEquals(200, conn.getResponseCode());
		}
		assertEquals(1, hits("/img/6x6"));
		// Cache files are looked up by the URL path.
		assertTrue(cache.getFileFromCache("/img/6x6").exists());
		// The directory holds only the one 6×6 PNG, so its size equals that PNG's byte count.
		assertEquals(png(6, 6).length, cache.getCacheDirSize());
		try {
			// Building the cache on a directory that does not exist throws NullPointerException.
			new SimpleFileResponseCache(new File(dir, "no-such-dir"));
			fail("built on a missing directory");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void imageDownloaderShowsThePlaceholderThenTheImageAndCachesIt() throws Exception {
		ImageBackgroundDownloader downloader = ImageBackgroundDownloader.create(WebHelper.create(mContext));
		Drawable placeholder = new ColorDrawable();
		ImageView first = new ImageView(mContext);
		// The placeholder is set at once, before any download completes.
		downloader.loadDrawable(mBase + "/img/10x10", first, placeholder, 0, 0);
		assertSame(placeholder, first.getDrawable());
		waitFor(() -> first.getDrawable() != placeholder);
		ImageView second = new ImageView(mContext);
		downloader.loadDrawable(mBase + "/img/10x10", second, placeholder, 0, 0);
		// The second view gets the very same drawable object from the cache, and no second request
		// is made.
		assertSame(first.getDrawable(), second.getDrawable());
		assertEquals(1, hits("/img/10x10"));

		// A view given another url drops the older download; a failed download leaves the placeholder.
		ImageView reused = new ImageView(mContext);
		downloader.loadDrawable(mBase + "/img/20x20", reused, placeholder, 0, 0);
		// Reusing the view for another URL supersedes the 20×20 load. That image is still
		// downloaded and cached, but the view ends up showing the 30-pixel-wide image.
		downloader.loadDrawable(mBase + "/img/30x30", reused, placeholder, 0, 0);
		ImageView broken = new ImageView(mContext);
		downloader.loadDrawable(mBase + "/nothing", broken, placeholder, 0, 0);
		waitFor(() -> downloader.getDrawableFromCache(mBase + "/img/20x20") != null && reused.getDrawable() != placeholder
				&& hits("/nothing") == 1);
		assertEquals(30, ((BitmapDrawable) reused.getDrawable()).getBitmap().getWidth());
		assertSame(placeholder, broken.getDrawable());
		// A failed download leaves no cache entry.
		assertNull(downloader.getDrawableFromCache(mBase + "/nothing"));
	}
}
