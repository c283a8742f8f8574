package com.meldevo.android.app;

import android.app.Application;

import com.meldevo.android.utils.AppWebHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app-wide start-up, once per process on the main thread, whatever starts the process: an
 * activity, a push, the expiry alarm or the sticky restart of an update service.
 */
public class MeldevoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		GlobalData.getInstance(this);
		AppWebHelper.getInstance(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
