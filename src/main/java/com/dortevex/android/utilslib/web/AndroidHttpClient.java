package com.dortevex.android.utilslib.web;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;

/**
 * WebHelper's HTTP client: httpclient's DefaultHttpClient keeping its cookies in the given store.
 * Its connections are pooled, so requests from several threads can run at once.
 */
public class AndroidHttpClient {
	private DefaultHttpClient mClient;

	private AndroidHttpClient(CookieStore cookieStore) {
		mClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		mClient.setCookieStore(cookieStore);
	}

	public static AndroidHttpClient newInstance(CookieStore cookieStore) {
		return new AndroidHttpClient(cookieStore);
	}

	/**
	 * The live parameters: changing them affects the following requests.
	 */
	public HttpParams getParams() {
		return mClient.getParams();
	}

	/**
	 * The caller must read the response entity to its end, which gives the connection back to the
	 * pool.
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}
}
