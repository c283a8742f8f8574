/*
 * Gives the scanner base activity this app's resource ids for its layout, beep sound, viewfinder
 * and preview views.
 */
package com.zalvaza.barcodescanner.client.android;

import com.meldevo.android.R;

public class ScannerActivity extends CaptureActivity {

    @Override
    public int get_R_layout_scanner() {
        return R.layout.scanner;
    }

    @Override
    public int get_R_raw_beep() {
        return R.raw.beep;
    }

    @Override
    public int get_R_id_viewfinder_view() {
        return R.id.viewfinder_view;
    }

    @Override
    public int get_R_id_preview_view() {
        return R.id.preview_view;
    }
}
