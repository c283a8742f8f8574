/*
 * Gives each screen the same shared pieces: the global data, progress and error dialogs that are
 * built once and reused, a single slot for the running async task, and a ScreenOrientationHandler
 * exposed through OrientationHandlerContainer. A subclass stores its task with
 * setActivityAsyncTask before executing it, as AnswerRequestActivity does, and
 * deleteActivityAsyncTask cancels and empties that slot.
 */
package com.meldevo.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.dortevex.android.layout.OrientationHandlerContainer;
import com.dortevex.android.layout.ScreenOrientationHandler;
import com.dortevex.android.utilslib.CleanableAsyncTask;

/**
 * Base of the app's activities: the shared progress and alert dialogs, and
 * the one async task the activity runs at a time.
 */
public class AppActivity extends FragmentActivity implements OrientationHandlerContainer {
	/**
	 * Built from the runtime class, so each subclass tags its logs with its own name.
	 */
	protected final String TAG = getClass().getName();
	protected GlobalData mGlobalData;
	private Dialog mProgressDialog;
	private AlertDialog mAlertDialog;
	private CleanableAsyncTask mActivityAsyncTask;
	private ScreenOrientationHandler mScreenOrientationHandler = new ScreenOrientationHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The argument-free getInstance relies on MeldevoApplication.onCreate having called
		// GlobalData.getInstance(this) when the process started.
		mGlobalData = GlobalData.getInstance();
		super.onCreate(savedInstanceState);
	}

	public AppActivity getActivity() {
		return this;
	}

	public Dialog getProgressDialog() {
		// Built on first request and kept, so later calls return the same dialog for this
		// activity.
		if (mProgressDialog == null) {
			mProgressDialog = DialogFactory.getInstance().createProgressDialog(this);
		}
		return mProgressDialog;
	}

	public AlertDialog getAlertDialog() {
		if (mAlertDialog == null) {
			mAlertDialog = DialogFactory.getInstance().createErrorMessageDialog(this);
		}
		return mAlertDialog;
	}

	/**
	 * Only replaces the reference; a task already stored here is not cancelled, so call
	 * deleteActivityAsyncTask first to stop it.
	 */
	public void setActivityAsyncTask(CleanableAsyncTask asyncTask) {
		mActivityAsyncTask = asyncTask;
	}

	public CleanableAsyncTask getActivityAsyncTask() {
		return mActivityAsyncTask;
	}

	public void deleteActivityAsyncTask() {
		if (mActivityAsyncTask != null) {
			// Cancels with mayInterruptIfRunning true and clears the slot; with nothing stored,
			// the call does nothing.
			mActivityAsyncTask.cancel(true);
			mActivityAsyncTask = null;
		}
	}

	/**
	 * Brings MainActivity back to the top, and it then acts on the code (1 exits, 14 opens the
	 * welcome screen, see MainActivity.startChildActivityIfNeeded).
	 */
	public void startActivityClearTop(int activityId) {
		Intent intent = new Intent(this, MainActivity.class).putExtra("ActivityController", activityId);
		// CLEAR_TOP finishes the activities above an existing MainActivity, and SINGLE_TOP hands
		// this intent to that instance instead of creating a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Finishes for real, for subclasses whose finish() steps back instead.
	 */
	public void doFinish() {
		super.finish();
	}

	public View getRootView() {
		return findViewById(android.R.id.content);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses the decor view's token, so the keyboard closes whichever view in the window
			// holds focus.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	@Override
	public ScreenOrientationHandler getScreenOrientationHandler() {
		return mScreenOrientationHandler;
	}
}
