/*
 * Stand-in for OnRefreshListener of the ActionBar-PullToRefresh library, which no registry
 * serves. Only what the app calls.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

	/**
	 * Called on the UI thread when a pull starts a refresh. view is the pullable view pulled.
	 */
	public void onRefreshStarted(View view);
}
