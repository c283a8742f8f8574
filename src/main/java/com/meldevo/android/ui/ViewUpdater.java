/*
 * Declares one callback that pushes any data object into a view.
 */
package com.meldevo.android.ui;

public interface ViewUpdater {
	void updateView(Object data);
}
