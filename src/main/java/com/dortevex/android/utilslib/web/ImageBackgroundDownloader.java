/*
 * Loads images into ImageViews on a thread pool and shows each result on the thread that built the
 * downloader. loadDrawable records the wanted url for the view and shows a cached drawable or a
 * placeholder. On a cache miss it queues a job that downloads the bitmap through WebHelper, caches
 * it, and posts it back to be shown only if the view still wants that url. create must be called
 * first, because both instance getters return null until then.
 */
package com.dortevex.android.utilslib.web;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

public class ImageBackgroundDownloader extends ListViewBackgroudDownloader {
	

	private static ImageBackgroundDownloader mInstance = null;
	private Handler mHandler;
	private WebHelper mWebHelper;

	public static ListViewBackgroudDownloader getInstance() {
		return getImageInstance();
	}

	protected ImageBackgroundDownloader(WebHelper webHelper) {
		mWebHelper = webHelper;
		// The no-argument Handler binds to the Looper of the constructing thread, so posted
		// results run there.
		mHandler = new Handler();
	}

	public static ImageBackgroundDownloader create(WebHelper webHelper) {
		mInstance = new ImageBackgroundDownloader(webHelper);
		ListViewBackgroudDownloader.mInstance = mInstance;
		return mInstance;
	}

	public static ImageBackgroundDownloader getImageInstance() {
		return mInstance;
	}
	
	public void loadDrawable(final String url, final ImageView imageView, final Drawable emptyImageDrawable, final int width, final int height) {

		// The url is recorded before the cache check, so a slower job for an earlier url finds a
		// different value and leaves the view alone.
		mImageViews.put(imageView, url);

		// Get from memory cache
		Drawable drawable = getDrawableFromCache(url);

		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		} else {
			imageView.setImageDrawable(emptyImageDrawable);
			queueJob(url, imageView, emptyImageDrawable, width, height);
		}
	}

	protected void queueJob(final String url, final ImageView imageView, final Drawable emptyImageDrawable, final int width, final int height) {
		
		mThreadPool.submit(new Runnable() {
			public void run() {

				Bitmap bitmap = mWebHelper.getBitmapFromUrl(url, width, height);
				BitmapDrawable bitmapDrawable = null;
				if (bitmap != null) {
					bitmapDrawable = new BitmapDrawable(bitmap);
					mDrawableCache.put(url, bitmapDrawable);
				}
				final BitmapDrawable downloadedDrawable = bitmapDrawable;
				mHandler.post(new Runnable() {

					public void run() {
						String latestUrl = mImageViews.get(imageView);
						if (latestUrl != null && latestUrl.equals(url)) {
							// Draw bitmap or set empty image
							if (downloadedDrawable != null) {
								imageView.setImageDrawable(downloadedDrawable);
							} else {
								imageView.setImageDrawable(emptyImageDrawable);
							}
						}
					}
				});
			}
		});
	}

}
