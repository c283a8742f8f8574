package com.dortevex.android.utilslib.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stores response bodies as files named only by the request path; headers are not kept, so a hit
 * answers with a bare 200 status line.
 */
public class SimpleFileResponseCache extends ResponseCache {
	
	private static final int MAX_FILES_IN_CACHE = 200;
	
	private File mCacheDir;
	private int mCurrentNumOfFiles;

	public SimpleFileResponseCache(File cacheDir) throws Exception {
		mCacheDir = cacheDir;
		try {
			// listFiles returns null for a missing directory or a non-directory, so construction
			// then fails with NullPointerException.
			mCurrentNumOfFiles = mCacheDir.listFiles().length;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public CacheResponse get(URI uri, String requestMethod,
			Map<String, List<String>> requestHeaders) throws IOException {
		// Host and query are not part of the name, so requests sharing a path share one file.
		final File file = new File(mCacheDir, escape(uri.getPath()));
		if (!file.exists())
			return null;

		return new CacheResponse() {
			@Override
			public Map<String, List<String>> getHeaders() throws IOException {
				// The status line goes under the null key, as URLConnection expects it.
				return Collections.singletonMap(null, Collections.singletonList("HTTP/1.1 200 OK"));
			}

			@Override
			public InputStream getBody() throws IOException {
				return new FileInputStream(file);
			}
		};
	}

	@Override
	public CacheRequest put(URI uri, URLConnection conn) throws IOException {
		// Trims the cache before each new entry.
		purge();

		final File file = new File(mCacheDir, escape(conn.getURL().getPath()));

		return new CacheRequest() {
			@Override
			public OutputStream getBody() throws IOException {
				OutputStream outputStream = new FileOutputStream(file);
				// The count grows when the body is opened, not when the write finishes.
				mCurrentNumOfFiles++;
				return outputStream;
			}

			@Override
			public void abort() {
				file.delete();
				mCurrentNumOfFiles--;
			}
		};
	}

	private String escape(String unescaped) {
		// For example "/img/a.png" becomes "-img-a-png".
		return unescaped.replace("/", "-").replace(".", "-");
	}

	/**
	 * Removes files if the number of files in cache is higher than the max files allowed.
	 */
	public void purge() {
		// Runs only above 200 files and deletes down to 100; with 230 files it deletes 130, in
		// listFiles order.
		if (mCurrentNumOfFiles > MAX_FILES_IN_CACHE) {
			File[] files = mCacheDir.listFiles();
			mCurrentNumOfFiles = files.length;
			// delete files until half of the max files remain
			int NUM_FILES_TO_DELETE = (mCurrentNumOfFiles - (MAX_FILES_IN_CACHE/2));
			for (int i = 0; i < NUM_FILES_TO_DELETE; i++) {
				try {
					files[i].delete();
					mCurrentNumOfFiles--;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Get the total size of the Cache dir. (File listing is performed on each call)
	 * @return int - the number of bytes files in Cache Dir take
	 */
	public int getCacheDirSize() {
		// Sums file lengths in bytes into an int.
		int res = 0;
		for (File file : mCacheDir.listFiles()) {
			res += file.length();
		}
		return res;
	}
	
	/**
	 * Escapes the input String and returns it as a File in the cache dir.
	 * @param fileUri - String to escape and create as File
	 * @return File - The resulting file, which may not exist.
	 */
	public File getFileFromCache(String fileUri) {
		File file = new File(mCacheDir, escape(fileUri));

		return file;
	}
}
