/*
 * Wraps an Apache-style HTTP client and a persistent cookie store in a shared helper that fetches
 * text, MIME types, bitmaps and files, either directly or through AsyncTask wrappers. The
 * synchronous stringFromUrl methods check connectivity, run one request, and write the HTTP status
 * and body into a StringResult the caller supplies. The loadInBackground overloads call those
 * methods on a worker thread, turn thrown exceptions into ErrorID codes, and hand results to
 * callbacks or views in onPostExecute. Bitmap and file downloads go through URLConnection so they
 * can use the response cache installed by the constructor. Those downloads share one 32 KiB buffer
 * and one byte stream, which is why the methods that touch them are synchronized.
 */
package com.dortevex.android.utilslib.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.android.utilslib.ErrorID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.PersistentCookieStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Instances come from create or getInstance(Context); the protected constructor lets subclasses
 * override hooks such as updateErrorMessage.
 */
public class WebHelper {
	private static final String TAG = "WebHelper";

	// Network interface
	private AndroidHttpClient mClient;
	/**
	 * Persists cookies across app runs; the HTTP client built in getHttpClient uses it, and
	 * getCookies and clearCookies read and reset it.
	 */
	private PersistentCookieStore mCookieStore;
	/**
	 * Shared instance; create replaces it every time, while getInstance(Context) builds one only
	 * while it is still null.
	 */
	protected static WebHelper mInstance = null;
	protected Context mContext;
	/**
	 * Static, so each new WebHelper rebinds it to the thread that ran that constructor.
	 */
	private static Handler mHandler;
	/**
	 * Default of 45000 ms, or 45 s, applied to both the connect timeout and the socket read
	 * timeout.
	 */
	private int ConnectionTimeoutInMilliseconds = 45000;
	private Gson mGson;
	private ByteArrayOutputStream mOutputStream;
	private byte[] mTempBitmapStorage;
	private boolean mUseTimeLogger = false;
	private boolean mUseTimeLoggerNotifier = false;

	/**
	 * Created lazily and reused; toByteArray resets it before each use, so callers must not rely
	 * on its old contents.
	 */
	ByteArrayOutputStream getOutputStream() {
		if (mOutputStream == null) {
			mOutputStream = new ByteArrayOutputStream();
		}
		return mOutputStream;
	}

	/**
	 * One 32 * 1024 = 32768 byte buffer, reused as the read buffer in toByteArray and
	 * saveFileLocally and as the decoder's inTempStorage.
	 */
	protected byte[] getTempBitmapStorage() {
		if (mTempBitmapStorage == null) {
			mTempBitmapStorage = new byte[32 * 1024];
		}
		return mTempBitmapStorage;
	}

	public interface DataSetChangedListener {
		void dataSetChanged();
	}

	/**
	 * Runs r on the thread whose Looper the static handler was built on; a WebHelper must have
	 * been constructed first, because the constructor sets mHandler.
	 */
	public synchronized void postToHandler(Runnable r) {
		mHandler.post(r);
	}

	protected WebHelper(Context context) {
		mContext = context;
		this.mCookieStore = new PersistentCookieStore(context);
		// A Handler built this way binds to the calling thread's Looper, so the constructor must
		// run on a thread that has one.
		mHandler = new Handler();

		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().sync();

		// Installed before any download so that URLConnection calls with setUseCaches(true) have a
		// cache to use.
		setupResponseCache();
	}

	/**
	 * Builds the client on first use with the current timeout for both connect and read; later
	 * changes go through setConnectionTimeout.
	 */
	protected AndroidHttpClient getHttpClient() {
		if (this.mClient == null) {
			this.mClient = AndroidHttpClient.newInstance(mCookieStore);

			HttpParams httpParameters = mClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, this.ConnectionTimeoutInMilliseconds);
			HttpConnectionParams.setSoTimeout(httpParameters, this.ConnectionTimeoutInMilliseconds);
		}

		return this.mClient;
	}

	/**
	 * ErrorCode holds either an HTTP status code set by the request methods or an ErrorID value
	 * set by the background wrappers; it stays ErrorID.None when no request was made.
	 */
	public static class StringResult {
		public int ErrorCode = ErrorID.None;
		public String ErrorMessage;
		public String Content;

		@Override
		public String toString() {
			return "ErrorCode=" + ErrorCode + " ErrorMessage=" + ErrorMessage + " Content=" + Content;
		}

	}

	/**
	 * Both callbacks are empty by default, so a subclass overrides only the one it needs: the
	 * background one runs on the worker thread, the other on the UI thread.
	 */
	public abstract static class StringResultProcessor {
		public void ProcessResultInBackground(StringResult res) {

		}

		public void ProcessResult(StringResult res) {

		}
	}

	public interface BitmapResultProcessor {
		public void ProcessResult(Bitmap bmp);
	}

	public static class DebugModeException extends Exception {
		private static final long serialVersionUID = 2841735008657022909L;

		public DebugModeException() {
			super("Server is in debug mode");
		}
	}

	public Gson getGson() {
		if (this.mGson == null) {
			GsonBuilder gsonb = new GsonBuilder();

			this.mGson = gsonb.create();
		}
		return new Gson();
	}

	/**
	 * Drops the shared buffers; each getter rebuilds its buffer on the next call.
	 */
	public void clearData() {
		this.mGson = null;
		this.mOutputStream = null;
		this.mTempBitmapStorage = null;
	}

	public void setupResponseCache() {
		// Runs only if no process-wide cache is set yet, so building a second WebHelper does not
		// replace an existing cache.
		if (ResponseCache.getDefault() == null) {
			File httpCacheDir = new File(mContext.getCacheDir(), "http");
			// 5 * 1024 * 1024 = 5242880 bytes of disk cache under the app's cache directory.
			long httpCacheSize = 5 * 1024 * 1024; // 5 MiB

			try {
				// Looked up by reflection so the code still loads where the platform class is
				// absent; any failure there, including a missing class, drops to the in-memory
				// cache below.
				Class.forName("android.net.http.HttpResponseCache")
				.getMethod("install", File.class, long.class)
				.invoke(null, httpCacheDir, httpCacheSize);
			} catch (Exception httpResponseCacheNotAvailable) {
				ResponseCache.setDefault(new MemResponseCache());
			}
		}
	}

	public static WebHelper getInstance() {
		return mInstance;
	}

	public static WebHelper getInstance(Context context) {
		return (mInstance == null ? create(context) : mInstance);
	}

	public static WebHelper create(Context context) {
		mInstance = new WebHelper(context);
		return mInstance;
	}

	/**
	 * Converts seconds to ms, for example 30 gives 30000, and applies it at once to the client,
	 * creating the client if needed; sec above 2147483 overflows the int product.
	 */
	public void setConnectionTimeout(int sec) {
		this.ConnectionTimeoutInMilliseconds = sec * 1000;
		HttpParams httpParameters = getHttpClient().getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, this.ConnectionTimeoutInMilliseconds);
		HttpConnectionParams.setSoTimeout(httpParameters, this.ConnectionTimeoutInMilliseconds);
	}

	/**
	 * Sends body as the raw POST entity; res must be non-null because it is written without a
	 * check.
	 */
	public void stringFromUrlPost(StringResult res, String strUrl, String body) throws ConnectTimeoutException, ClientProtocolException, IOException, Exception {
		// Offline is reported as ConnectTimeoutException, so loadInBackground callers get
		// ErrorID.ConnectTimeoutException without any request being sent.
		if (!isOnline()) {
			throw new ConnectTimeoutException("Network is not available");
		}

		HttpPost httppost = new HttpPost(strUrl);
		// The body is encoded as UTF-8 bytes.
		httppost.setEntity(new ByteArrayEntity(body.getBytes("UTF8")));

		TimeLogger tl = null;
		if (mUseTimeLogger) {
			tl = new TimeLogger("Post  " + strUrl + body);
		}
		// The request is timed only while the time logger is on; execute blocks, so this must not
		// run on the UI thread.
		HttpResponse response = getHttpClient().execute(httppost);
		if (tl != null) {
			tl.end();
		}

		HttpEntity e = response.getEntity();
		// A response without an entity yields an empty string rather than null.
		String responseBody = e == null ? "" : EntityUtils.toString(e);
		// Any HTTP status, including 4xx and 5xx, is stored as-is; only transport failures throw.
		res.ErrorCode = response.getStatusLine().getStatusCode();
		res.Content = responseBody;
	}

	/**
	 * Sends the pairs as a UTF-8 form-encoded body; otherwise it follows the raw-body overload.
	 */
	public void stringFromUrlPost(StringResult res, String strUrl, List<NameValuePair> nameValuePairs) throws ConnectTimeoutException, ClientProtocolException, IOException, Exception {

		if (!isOnline()) {
			throw new ConnectTimeoutException("Network is not available");
		}

		HttpPost httppost = new HttpPost(strUrl);
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		TimeLogger tl = null;
		if (mUseTimeLogger) {
			tl = new TimeLogger("Post  " + strUrl);
		}
		HttpResponse response = getHttpClient().execute(httppost);
		if (tl != null) {
			tl.end();
		}

		HttpEntity e = response.getEntity();
		String responseBody = e == null ? "" : EntityUtils.toString(e);
		res.ErrorCode = response.getStatusLine().getStatusCode();
		res.Content = responseBody;
	}

	/**
	 * The caller builds the multipart entity; it is attached unchanged.
	 */
	public void stringFromUrlPost(StringResult res, String strUrl, MultipartEntity mpEntity) throws ConnectTimeoutException, ClientProtocolException, IOException, Exception {
		if (!isOnline()) {
			throw new ConnectTimeoutException("Network is not available");
		}

		HttpPost httppost = new HttpPost(strUrl);
		httppost.setEntity(mpEntity);

		TimeLogger tl = null;
		if (mUseTimeLogger) {
			tl = new TimeLogger("Post  " + strUrl);
		}
		HttpResponse response = getHttpClient().execute(httppost);
		if (tl != null) {
			tl.end();
		}

		HttpEntity e = response.getEntity();
		String responseBody = e == null ? "" : EntityUtils.toString(e);
		res.ErrorCode = response.getStatusLine().getStatusCode();
		res.Content = responseBody;
	}

	public void stringFromUrlGet(StringResult res, String strUrl) throws ConnectTimeoutException, ClientProtocolException, IOException, Exception {
		if (strUrl == null || strUrl.length() < 8) {
			return;
		}
		if (!isOnline()) {
			throw new ConnectTimeoutException("Network is not available");
		}

		HttpGet httpget = new HttpGet(strUrl);

		TimeLogger tl = null;
		if (mUseTimeLogger) {
			tl = new TimeLogger("Get  " + strUrl);
		}
		HttpResponse response = getHttpClient().execute(httpget);
		if (tl != null) {
			tl.end();
		}

		HttpEntity e = response.getEntity();
		String responseBody = e == null ? "" : EntityUtils.toString(e);
		// Unlike the POST and PUT methods, res may be null here, in which case the response is
		// read and discarded.
		if (res != null) {
			res.ErrorCode = response.getStatusLine().getStatusCode();
			res.Content = responseBody;
		}
	}

	/**
	 * Delegates through the URL's string form, so the same length and connectivity checks apply.
	 */
	public void stringFromUrlGet(StringResult res, URL url) throws ConnectTimeoutException, ClientProtocolException, IOException, DebugModeException, Exception {
		stringFromUrlGet(res, url.toString());
	}

	public void stringFromUrlDelete(StringResult res, String strUrl) throws ConnectTimeoutException, ClientProtocolException, IOException, Exception {
		// Same short-URL early return as the GET method, leaving res unchanged.
		if (strUrl == null || strUrl.length() < 8) {
			return;
		}
		if (!isOnline()) {
			throw new ConnectTimeoutException("Network is not available");
		}

		HttpDelete httpDelete = new HttpDelete(strUrl);

		TimeLogger tl = null;
		if (mUseTimeLogger) {
			tl = new TimeLogger("Delete  " + strUrl);
		}
		HttpResponse response = getHttpClient().execute(httpDelete);
		if (tl != null) {
			tl.end();
		}

		HttpEntity e = response.getEntity();
		String responseBody = e == null ? "" : EntityUtils.toString(e);
		if (res != null) {
			res.ErrorCode = response.getStatusLine().getStatusCode();
			res.Content = responseBody;
		}
	}

	public void stringFromUrlPut(StringResult res, String strUrl, List<NameValuePair> nameValuePairs) throws ConnectTimeoutException, ClientProtocolException, IOException, Exception {
		if (!isOnline()) {
			throw new ConnectTimeoutException("Network is not available");
		}

		HttpPut httpPut = new HttpPut(strUrl);
		// An empty or null list sends the PUT with no entity at all.
		if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
			httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		}

		TimeLogger tl = null;
		if (mUseTimeLogger) {
			tl = new TimeLogger("Put  " + strUrl);
		}
		HttpResponse response = getHttpClient().execute(httpPut);
		if (tl != null) {
			tl.end();
		}

		HttpEntity e = response.getEntity();
		String responseBody = e == null ? "" : EntityUtils.toString(e);
		res.ErrorCode = response.getStatusLine().getStatusCode();
		res.Content = responseBody;
	}

	/**
	 * Issues a HEAD request without the connectivity check; returns null when no Content-Type
	 * header or element exists.
	 */
	public String getMimeType(String strUrl) throws IOException {
		HttpHead httpHead = new HttpHead(strUrl);

		HttpResponse response = getHttpClient().execute(httpHead);

		// A HEAD response has no entity, so the type is read from the header itself.
		Header contentType = response.getFirstHeader("Content-Type");

		String mimeType = null;
		if (contentType != null) {
			HeaderElement values[] = contentType.getElements();
			if (values.length > 0) {
				// Keeps only the element name, so "text/html; charset=UTF-8" yields "text/html".
				mimeType = values[0].getName();
			}
		}

		return mimeType;
	}

	public Bitmap getBitmapFromUrl(String strUrl) {
		return getBitmapFromUrl(strUrl, 0, 0);
	}

	/**
	 * Returns null for URLs that are null or shorter than 10 characters and for any failure, since
	 * every Throwable is caught and printed; width and height of 0 decode at full size.
	 */
	public Bitmap getBitmapFromUrl(String strUrl, int width, int height) {
		Bitmap bmp = null;

		if (strUrl == null || strUrl.length() < 10) {
			return bmp;
		}

		InputStream is = null;
		try {
			URL url = new URL(strUrl);
			URLConnection conn = url.openConnection();
			// Lets the connection use the ResponseCache installed in setupResponseCache.
			conn.setUseCaches(true);
			conn.connect();

			is = conn.getInputStream();
			TimeLogger tl = null;
			if (mUseTimeLogger) {
				tl = new TimeLogger("Get Bitmap  " + strUrl);
			}

			// An OutOfMemoryError rethrown by decodeInputStream lands in the Throwable catch
			// below, so callers just get null.
			bmp = decodeInputStream(is, width, height);

			if (tl != null) {
				tl.end();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Closed here rather than in finally; the catches above ensure this still runs after any
		// error.
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bmp;
	}

	private Bitmap decodeInputStream(InputStream is, int w, int h) throws IOException {
		Bitmap bmp = null;
		try {
			// Resizing needs both dimensions positive; if either is 0 or negative, the stream is
			// decoded at full size.
			if (w > 0 && h > 0) {
				bmp = loadResizedBitmap(is, w, h, false);
			} else {
				bmp = BitmapFactory.decodeStream(is);
			}
		} catch (OutOfMemoryError ex) {
			throw ex;
		}

		return bmp;
	}

	/**
	 * Synchronized because it uses the shared byte stream and temp buffer; it returns null when
	 * the bounds pass finds no positive width and height.
	 */
	private synchronized Bitmap loadResizedBitmap(InputStream is, int rqWidth, int rqHeight, boolean ExactMatch) throws IOException {
		Bitmap bmp = null;

		// Read the whole stream into memory
		byte[] byteArr = toByteArray(is);

		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and returns no
		// bitmap.
		BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length, options);

		// Check that the file dimensions isn't 0
		if (options.outHeight > 0 && options.outWidth > 0) {
			Bitmap tempBmp;
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			// Reuses the shared 32 KiB buffer as decoder scratch space.
			options.inTempStorage = getTempBitmapStorage();

			// Compute the scaling ratio
			options.inSampleSize = 2;
			// Grows the sample size while both scaled sides still exceed the request, then steps
			// back one. For 1000x800 and a request of 300x300: size 3 gives 333 and 266, so the
			// loop stops at 3 and the final size is 2, about 500x400. For 500x400 the loop never
			// runs, and the size ends at 1.
			while ((options.outWidth / options.inSampleSize) > rqWidth && (options.outHeight / options.inSampleSize) > rqHeight) {
				options.inSampleSize++;
			}
			options.inSampleSize--;

			bmp = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length, options);

			// Scale to the exact requested dimensions if asked to
			if (bmp != null && ExactMatch) {
				tempBmp = bmp;
				bmp = Bitmap.createScaledBitmap(bmp, rqWidth, rqHeight, false);
				tempBmp.recycle();
			}
		}

		return bmp;
	}

	/**
	 * Reads an input stream fully into a byte array.
	 */
	private synchronized byte[] toByteArray(InputStream input) throws IOException {
		// Reads in chunks of the shared 32 KiB buffer; count is a running total of bytes read.
		byte[] buffer = getTempBitmapStorage();
		long count = 0;
		int n = 0;
		ByteArrayOutputStream output = getOutputStream();
		// The stream is shared, so it is reset before use, or bytes from an earlier image would
		// come first.
		output.reset();
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}

		// toByteArray returns a new array, so later reuse of the stream does not change the
		// result.
		return output.toByteArray();
	}

	/**
	 * Synchronized because it shares the temp buffer with the bitmap methods; it returns true only
	 * after the whole body has been written to the path in filename.
	 */
	public synchronized boolean saveFileLocally(String strUrl, String filename) {
		boolean res = false;
		if (strUrl != null && filename != null) {
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(strUrl);
				URLConnection conn = url.openConnection();
				conn.setUseCaches(true);
				conn.connect();
				input = conn.getInputStream();

				byte data[] = getTempBitmapStorage();
				int count;

				output = new FileOutputStream(filename);
				// A read returns -1 at end of stream, which ends the copy; a count of 0 just
				// writes nothing.
				while (true) {
					count = input.read(data, 0, data.length);
					if (count < 0) {
						break;
					}

					output.write(data, 0, count);
				}

				res = true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// Both streams are closed even after a failure, each in its own try so one failed
			// close does not skip the other.
			if (input != null) {
				try {
					input.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return res;
	}

	/**
	 * Runs the GET on an AsyncTask worker thread, then calls the processor on the UI thread;
	 * either callback may be skipped by passing null.
	 */
	public void loadInBackground(final String url, final StringResultProcessor stringResultProcessor) {
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
			StringResult stringResult;

			@Override
			protected Integer doInBackground(Integer... params) {
				stringResult = new StringResult();
				// ConnectTimeoutException and ClientProtocolException are both IOException
				// subclasses, so they are caught first to keep their own error codes.
				try {
					stringFromUrlGet(stringResult, url);
				} catch (ConnectTimeoutException e) {
					stringResult.ErrorCode = ErrorID.ConnectTimeoutException;
					stringResult.ErrorMessage = e.getMessage();
				} catch (ClientProtocolException e) {
					stringResult.ErrorCode = ErrorID.ClientProtocolException;
					stringResult.ErrorMessage = e.getMessage();
				} catch (IOException e) {
					stringResult.ErrorCode = ErrorID.IOException;
					stringResult.ErrorMessage = e.getMessage();
				} catch (Exception e) {
					stringResult.ErrorCode = ErrorID.Exception;
					stringResult.ErrorMessage = e.getMessage();
				}
				// Hook that subclasses can use to fill ErrorMessage from ErrorCode; it runs before
				// either callback sees the result.
				updateErrorMessage(stringResult, mContext);
				if (stringResultProcessor != null) {
					// Runs on the worker thread, so heavy parsing belongs here rather than in
					// ProcessResult.
					stringResultProcessor.ProcessResultInBackground(stringResult);
				}
				// The returned code is passed to onPostExecute but not used there; callers read it
				// from the StringResult.
				return stringResult.ErrorCode;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// onPostExecute runs on the UI thread, so ProcessResult may touch views.
				if (stringResultProcessor != null) {
					stringResultProcessor.ProcessResult(stringResult);
				}
			}
		};

		task.execute();
	}

	/**
	 * Same flow as the GET overload, but sends the pairs as a form-encoded POST.
	 */
	public void loadInBackground(final String url, final List<NameValuePair> nameValuePairs, final StringResultProcessor stringResultProcessor) {
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
			StringResult stringResult;

			@Override
			protected Integer doInBackground(Integer... params) {
				stringResult = new StringResult();
				try {
					stringFromUrlPost(stringResult, url, nameValuePairs);
				} catch (ConnectTimeoutException e) {
					stringResult.ErrorCode = ErrorID.ConnectTimeoutException;
					stringResult.ErrorMessage = e.getMessage();
				} catch (ClientProtocolException e) {
					stringResult.ErrorCode = ErrorID.ClientProtocolException;
					stringResult.ErrorMessage = e.getMessage();
				} catch (IOException e) {
					stringResult.ErrorCode = ErrorID.IOException;
					stringResult.ErrorMessage = e.getMessage();
				} catch (Exception e) {
					stringResult.ErrorCode = ErrorID.Exception;
					stringResult.ErrorMessage = e.getMessage();
				}
				updateErrorMessage(stringResult, mContext);
				if (stringResultProcessor != null) {
					stringResultProcessor.ProcessResultInBackground(stringResult);
				}
				return stringResult.ErrorCode;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (stringResultProcessor != null) {
					stringResultProcessor.ProcessResult(stringResult);
				}
			}
		};

		task.execute();
	}

	/**
	 * Same flow as the GET overload, but posts the given multipart entity.
	 */
	public void loadInBackground(final String url, final MultipartEntity mpEntity, final StringResultProcessor stringResultProcessor) {
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
			StringResult stringResult;

			@Override
			protected Integer doInBackground(Integer... params) {
				stringResult = new StringResult();
				try {
					stringFromUrlPost(stringResult, url, mpEntity);
				} catch (ConnectTimeoutException e) {
					stringResult.ErrorCode = ErrorID.ConnectTimeoutException;
					stringResult.ErrorMessage = e.getMessage();
				} catch (ClientProtocolException e) {
					stringResult.ErrorCode = ErrorID.ClientProtocolException;
					stringResult.ErrorMessage = e.getMessage();
				} catch (IOException e) {
					stringResult.ErrorCode = ErrorID.IOException;
					stringResult.ErrorMessage = e.getMessage();
				} catch (Exception e) {
					stringResult.ErrorCode = ErrorID.Exception;
					stringResult.ErrorMessage = e.getMessage();
				}
				updateErrorMessage(stringResult, mContext);
				if (stringResultProcessor != null) {
					stringResultProcessor.ProcessResultInBackground(stringResult);
				}
				return stringResult.ErrorCode;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (stringResultProcessor != null) {
					stringResultProcessor.ProcessResult(stringResult);
				}
			}
		};

		task.execute();
	}

	/**
	 * Fills textView with the GET response; failures are only printed, and the view keeps its old
	 * text.
	 */
	public void loadInBackground(final String url, final TextView textView) {
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
			CharSequence charSequence;

			@Override
			protected Integer doInBackground(Integer... params) {
				StringResult stringResult = new StringResult();
				try {
					stringFromUrlGet(stringResult, url);
					// Accepts the ErrorID HTTP_OK range or ErrorID.None; None also covers a URL
					// that was too short, but then Content is null and nothing is set.
					if (stringResult.ErrorCode >= ErrorID.HTTP_OK && stringResult.ErrorCode <= ErrorID.HTTP_OK_TOP_RANGE
							|| stringResult.ErrorCode == ErrorID.None) {
						// Convert result from html if needed
						String txt = stringResult.Content;
						// Text is treated as HTML only if it starts with '<' and ends with '>':
						// "<b>Hi</b>" is parsed, while "Hi <b>" stays plain.
						if (txt != null && txt.length() > 0 && txt.charAt(0) == '<'
								&& txt.charAt(txt.length() - 1) == '>') {
							charSequence = Html.fromHtml(txt);
						} else {
							charSequence = txt;
						}
					}
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return stringResult.ErrorCode;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A null value means the request failed or the status was rejected, so the view is
				// left as it was.
				if (charSequence != null) {
					textView.setText(charSequence);
				}
			}
		};

		task.execute();
	}

	public void loadInBackground(final String url, final ImageView imageView) {
		loadInBackground(url, imageView, 0, 0);
	}

	/**
	 * Passing 0 for width or height loads the full-size image, as the two-argument overload does.
	 */
	public void loadInBackground(final String url, final ImageView imageView, final int width, final int height) {
		AsyncTask<Integer, Integer, Bitmap> task = new AsyncTask<Integer, Integer, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Integer... params) {
				Bitmap bmp = getBitmapFromUrl(url, width, height);
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A null bitmap from a failed download leaves the ImageView's current image in
				// place.
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		};

		task.execute();
	}

	public void loadInBackground(final String url, final BitmapResultProcessor resultProcessor) {
		loadInBackground(url, resultProcessor, 0, 0);
	}

	/**
	 * Unlike the ImageView overload, the processor is called even when the bitmap is null, so it
	 * must handle null; resultProcessor itself must not be null.
	 */
	public void loadInBackground(final String url, final BitmapResultProcessor resultProcessor, final int width, final int height) {
		AsyncTask<Integer, Integer, Bitmap> task = new AsyncTask<Integer, Integer, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Integer... params) {
				Bitmap bmp = getBitmapFromUrl(url, width, height);
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				resultProcessor.ProcessResult(bitmap);
			}
		};

		task.execute();
	}

	/**
	 * Reports false when there is no active network or when it is not both available and
	 * connected; requires the network-state permission to query.
	 */
	public boolean isOnline() {
		// check tablets settings for internet access
		ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ((conMgr.getActiveNetworkInfo() == null) || !conMgr.getActiveNetworkInfo().isAvailable() || !conMgr.getActiveNetworkInfo().isConnected()) {
			return false;
		}

		return true;
	}

	public List<Cookie> getCookies() {
		return mCookieStore.getCookies();
	}

	public void clearCookies() {
		mCookieStore.clear();
	}

	/**
	 * Empty by default; subclasses override it to set ErrorMessage, and it runs on the background
	 * thread.
	 */
	protected void updateErrorMessage(StringResult res, Context context) {
	}

	/**
	 * Use the time logger
	 */
	protected void useTimeLogger(boolean enabled, boolean withNotifier) {
		mUseTimeLogger = enabled;
		mUseTimeLoggerNotifier = withNotifier;
		// A toast needs a Handler; one is created here only if none exists yet, bound to the
		// calling thread.
		if (mUseTimeLoggerNotifier && mHandler == null) {
			mHandler = new Handler();
		}
	}

	/**
	 * Inner class, so log can read the outer notifier flag, handler and context.
	 */
	protected class TimeLogger {
		private String url;
		private long start;
		private long end;

		public TimeLogger() {
		}

		public TimeLogger(String url) {
			start(url);
		}

		public void start(String url) {
			this.url = url;
			// Wall-clock milliseconds; start must be called, directly or by the one-argument
			// constructor, before end.
			start = Calendar.getInstance().getTimeInMillis();
		}

		public void end() {
			end = Calendar.getInstance().getTimeInMillis();
			log();
		}

		@Override
		public String toString() {
			// Integer division truncates to whole seconds, so 1999 ms shows as "1sec" and anything
			// under a second as "0sec".
			long timeDiff = (end - start) / 1000;
			String res = url + ": " + (int) timeDiff + "sec";
			return res;
		}

		public String log() {
			final String res = toString();
			Log.i(TAG, "TimeLogger " + res);
			// The toast is posted to the handler's thread because log runs on the request's worker
			// thread.
			if (mUseTimeLoggerNotifier) {
				postToHandler(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mContext, res, Toast.LENGTH_LONG).show();
					}
				});
			}
			return res;
		}
	}
}
