/*
 * Callback contract reporting a view's layout bounds and whether they changed.
 */
package com.dortevex.android.layout;

import android.view.View;

public interface OnLayoutChangedListener {
    public void onLayoutChanged(View view, boolean changed, int left, int top, int right, int bottom);
}
