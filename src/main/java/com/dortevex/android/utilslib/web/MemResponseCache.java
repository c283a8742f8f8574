package com.dortevex.android.utilslib.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ResponseCache in memory, for the URLConnection downloads (images, files) where Android's
 * HttpResponseCache is not available. It keeps every successful GET response for the life of the
 * process and serves it again without asking the server.
 */
public class MemResponseCache extends ResponseCache {

	private static class Entry {
		Map<String, List<String>> mHeaders;
		byte[] mBody;
	}

	private Map<URI, Entry> mEntries = Collections.synchronizedMap(new HashMap<URI, Entry>());

	@Override
	public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) {
		final Entry entry = mEntries.get(uri);
		if (entry == null || !"GET".equals(requestMethod)) {
			return null;
		}
		return new CacheResponse() {
			@Override
			public Map<String, List<String>> getHeaders() {
				return entry.mHeaders;
			}

			@Override
			public InputStream getBody() {
				return new ByteArrayInputStream(entry.mBody);
			}
		};
	}

	/**
	 * The body is kept once the connection has read it all and closed the stream; an aborted
	 * download is dropped.
	 */
	@Override
	public CacheRequest put(final URI uri, URLConnection conn) throws IOException {
		if (!(conn instanceof HttpURLConnection)) {
			return null;
		}
		HttpURLConnection httpConn = (HttpURLConnection) conn;
		if (!"GET".equals(httpConn.getRequestMethod()) || httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		final Entry entry = new Entry();
		entry.mHeaders = conn.getHeaderFields();
		return new CacheRequest() {
			private boolean mAborted = false;
			private ByteArrayOutputStream mBody = new ByteArrayOutputStream() {
				@Override
				public void close() {
					if (!mAborted) {
						entry.mBody = toByteArray();
						mEntries.put(uri, entry);
					}
				}
			};

			@Override
			public OutputStream getBody() {
				return mBody;
			}

			@Override
			public void abort() {
				mAborted = true;
			}
		};
	}
}
