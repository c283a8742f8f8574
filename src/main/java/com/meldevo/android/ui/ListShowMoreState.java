/*
 * Lists the three states of a list's show-more control.
 */
package com.meldevo.android.ui;

public enum ListShowMoreState {
	ENABLED, DISABLED, LOADING
}
