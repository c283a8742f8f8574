/*
 * Stand-in for CaptureActivity of the barcode scanner client library, which no registry serves.
 * Only what the app calls. A camera scanner is a device, so this only shows the scanner layout.
 */
package com.zalvaza.barcodescanner.client.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * A subclass supplies its resources through the get_R_ methods.
 */
public abstract class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(get_R_layout_scanner());
	}

	public abstract int get_R_layout_scanner();

	public abstract int get_R_raw_beep();

	public abstract int get_R_id_viewfinder_view();

	public abstract int get_R_id_preview_view();
}
