package com.dortevex.android.utilslib.web;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the background image loaders for list rows: the url each ImageView wants now, the
 * download pool and a memory cache of the downloaded drawables, which a subclass fills.
 */
public class ListViewBackgroudDownloader {

	protected static ListViewBackgroudDownloader mInstance = null;

	protected Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	protected ExecutorService mThreadPool = Executors.newFixedThreadPool(5);
	protected Map<String, Drawable> mDrawableCache = Collections.synchronizedMap(new HashMap<String, Drawable>());

	/**
	 * The drawable downloaded for this url, or null.
	 */
	public Drawable getDrawableFromCache(String url) {
		return mDrawableCache.get(url);
	}
}
