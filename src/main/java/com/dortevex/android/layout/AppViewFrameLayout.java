/*
 * Wraps an inflated layout resource in a FrameLayout, adding it as a child, and skips inflating in
 * the layout editor's preview.
 */
package com.dortevex.android.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class AppViewFrameLayout extends FrameLayout {

    public AppViewFrameLayout(Context context, int res_layout) {
        this(context, null, res_layout);
    }

    public AppViewFrameLayout(Context context, AttributeSet attrs, int res_layout) {
        super(context, attrs);

        if (! isInEditMode()) {
            // With a null parent, the root's XML layout params are not applied; addView gives it
            // default FrameLayout params.
            final View v = LayoutInflater.from(context).inflate(res_layout, null);
            addView(v);
        }
    }
}
