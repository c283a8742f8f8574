package com.dortevex.android.utilslib.web;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the background image loaders for list rows. It holds the url each ImageView wants now,
 * the download pool and a memory cache of the downloaded drawables. Build it on the UI thread.
 */
public class ListViewBackgroudDownloader {

	protected static ListViewBackgroudDownloader mInstance = null;

	/**
	 * A subclass puts a view's url here when it starts loading it, and reads it back on the UI
	 * thread right before it shows the finished download, as ImageBackgroundDownloader does. So a
	 * read that finds a url also posts a check, run just after the subclass's step, that caches the
	 * drawable the view then holds under that url. Nothing is cached when the view still holds the
	 * drawable it held at the read (the placeholder, shown again after a failed download), or when
	 * a put for that view came in between (the view was given a url again).
	 */
	private class WantedUrls extends WeakHashMap<ImageView, String> {
		private WeakHashMap<ImageView, Runnable> mPendingChecks = new WeakHashMap<ImageView, Runnable>();

		@Override
		public String put(ImageView imageView, String url) {
			mPendingChecks.remove(imageView);
			return super.put(imageView, url);
		}

		@Override
		public String get(Object key) {
			final String url = super.get(key);
			final ImageView imageView = (ImageView) key;
			if (url != null) {
				final Drawable shownBefore = imageView.getDrawable();
				Runnable check = new Runnable() {
					public void run() {
						Drawable shown = imageView.getDrawable();
						synchronized (mImageViews) {
							if (mPendingChecks.get(imageView) == this) {
								mPendingChecks.remove(imageView);
								if (shown != null && shown != shownBefore) {
									mDrawableCache.put(url, shown);
								}
							}
						}
					}
				};
				mPendingChecks.put(imageView, check);
				mCacheHandler.post(check);
			}
			return url;
		}
	}

	protected Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WantedUrls());
	protected ExecutorService mThreadPool = Executors.newFixedThreadPool(5);
	private Map<String, Drawable> mDrawableCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
	private Handler mCacheHandler = new Handler();

	/**
	 * The drawable downloaded for this url, or null.
	 */
	public Drawable getDrawableFromCache(String url) {
		return mDrawableCache.get(url);
	}
}
