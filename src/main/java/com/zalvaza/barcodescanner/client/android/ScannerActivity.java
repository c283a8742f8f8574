package com.zalvaza.barcodescanner.client.android;

import com.meldevo.android.R;

/**
 * Supplies the resource ids that CaptureActivity asks for through these overridable getters.
 */
public class ScannerActivity extends CaptureActivity {

    @Override
    public int get_R_layout_scanner() {
        return R.layout.activity_answer_request;
    }

    @Override
    public int get_R_raw_beep() {
        return R.anim.hold;
    }

    @Override
    public int get_R_id_viewfinder_view() {
        return R.raw.countrycode_org_xls;
    }

    @Override
    public int get_R_id_preview_view() {
        return R.raw.countrycode_org_csv;
    }
}
