/*
 * Runs a background service that asks the polls data manager to reload every poll list type for a
 * logged-in user, first one second after each start and then every eight minutes. The resulting
 * poll ID lists go to registered view updaters. Updaters are held through weak references, matched
 * by identity, and pruned once their referents are collected. Clients bind through the local
 * binder to reach the service and register updaters. Destroying the service cancels the timer and
 * drops the data updater.
 */
package com.meldevo.android.app;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.ui.ViewUpdater;
import com.meldevo.android.utils.AppWebHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class AllPollsUpdateService extends Service {
	private static final String TAG = "AllPollsUpdateService";
	
	// Once every 8 minutes
	private static final long PERIOD_BEFORE_LOADING_NEW_DATA = 8 * 60 * 1000;
	// Initial delay before the first update
	private static final long DELAY_BEFORE_LOADING_NEW_DATA = 1000;

    private Timer mTimer;
    private UpdaterTimerTask mTimerTask;

	/**
	 * Weak references let registered views be collected without unregistering; cleared entries are
	 * pruned in processPolls.
	 */
	private ArrayList<WeakReference<ViewUpdater>> mViewUpdaters;
	private DataUpdater mDataUpdater;
	
	public AllPollsUpdateService() {
		mViewUpdaters = new ArrayList<WeakReference<ViewUpdater>>(4);
		mDataUpdater = new DataUpdater();
	}
	
	/**
	 * Same-process binder: getService hands bound clients this service instance directly.
	 */
	public class LocalBinder extends Binder {
	    public AllPollsUpdateService getService() {
	        // Return this instance so clients can call public methods
	        return AllPollsUpdateService.this;
	    }
	}
	
	@Override
    public IBinder onBind(Intent intent) {
		return binder;
	}
	
    private final Binder binder = new LocalBinder();

	/**
	 * Starts the service through the application context held by GlobalData rather than a caller's
	 * context.
	 */
	public static void start() {
		Context app_context = GlobalData.getInstance().getContext();
    	Intent intent = new Intent(app_context, AllPollsUpdateService.class);
		app_context.startService(intent);
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start (re)schedules the periodic update of all the user's polls
		scheduleDataUpdate();
		// The system does not recreate the service after killing it unless a start intent is still
		// pending, so the timer runs only after an explicit start.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		cancelTimerTask();
		if (mDataUpdater != null) {
			// Wakes any thread waiting on the result processor's monitor before the updater is
			// dropped; notifyAll requires holding that monitor, hence the synchronized block.
			synchronized (mDataUpdater.stringResultProcessor) {
				mDataUpdater.stringResultProcessor.notifyAll();
			}
			mDataUpdater = null;
		}
		super.onDestroy();
	}
	
	private void cancelTimerTask() {
		if (mTimer != null) {
			// Timer.cancel discards scheduled tasks and lets the timer thread end once any running
			// task finishes; purge then empties its queue.
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		
        if (mTimerTask != null) {
        	mTimerTask.cancel();
        	mTimerTask = null;
        }
	}

	public void addListener(ViewUpdater view_updater) {
		// Cancel the update notification
		NotificationManager notification_manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Every registration clears the new-answer notification, even when the updater is already
		// registered.
		notification_manager.cancel(GlobalData.NEW_ANSWER_NOTIFICATION_ID);

		WeakReference<ViewUpdater> weak_referenced_view_updater = get(view_updater);
		// Updaters are matched by identity, so registering the same one twice keeps a single
		// entry.
		if (weak_referenced_view_updater == null) {
			// It isn't there, add it
			weak_referenced_view_updater = new WeakReference<ViewUpdater>(view_updater);
			mViewUpdaters.add(weak_referenced_view_updater);
		}
	}

	public void remove(ViewUpdater view_updater) {
		WeakReference<ViewUpdater> weak_referenced_view_updater = get(view_updater);
		remove(weak_referenced_view_updater);
	}

	private void remove(WeakReference<ViewUpdater> weak_referenced_view_updater) {
		// Null, from an updater that was never registered, is a no-op.
		if (weak_referenced_view_updater != null) {
			mViewUpdaters.remove(weak_referenced_view_updater);
		}
	}

	/**
	 * Linear search comparing referents by identity; returns null when nothing matches, and a
	 * cleared reference never matches a non-null updater.
	 */
	private WeakReference<ViewUpdater> get(ViewUpdater view_updater) {
		Iterator<WeakReference<ViewUpdater>> iterator = mViewUpdaters.iterator();
		WeakReference<ViewUpdater> found_view_updater_ref = null;
		while(iterator.hasNext()) { 
			WeakReference<ViewUpdater> existing_view_updater_ref = iterator.next();
			if (existing_view_updater_ref.get() == view_updater) {
				found_view_updater_ref = existing_view_updater_ref;
				break;
			}    
		}	
		return found_view_updater_ref;
	}
	
	private class DataUpdater implements Runnable {
		private DataUpdaterResultProcessor stringResultProcessor;

		private ArrayList<PollListDataType> noPollsIPostedPollTypes;
		private ArrayList<PollListDataType> allPollTypes;

		public DataUpdater() {
			this.stringResultProcessor = new DataUpdaterResultProcessor();
			
			noPollsIPostedPollTypes = new ArrayList<PollListDataType>(4);
			noPollsIPostedPollTypes.add(PollListDataType.POLLS_I_ANSWERED);
			noPollsIPostedPollTypes.add(PollListDataType.MOST_ANSWERED_COMMUNITY_POLLS);
			noPollsIPostedPollTypes.add(PollListDataType.MOST_RECENT_COMMUNITY_POLLS);
			noPollsIPostedPollTypes.add(PollListDataType.USER_LIKES);
			// allPollTypes is the four types above plus POLLS_I_POSTED, five in all.
			allPollTypes = new ArrayList<PollListDataType>(5);
			allPollTypes.addAll(noPollsIPostedPollTypes);
			allPollTypes.add(PollListDataType.POLLS_I_POSTED);
		}
		
		@Override
		public void run() {
			Log.d(TAG, TAG + ".DataUpdater.run()");
			GlobalData global_data = GlobalData.getInstance();
			// When no user is logged in the tick does nothing and the timer keeps running.
			if (global_data.isUserLoggedIn()) {
				PollsDataManager pollsDataManager = PollsDataManager.getInstance();
				ArrayList<PollListDataType> pollTypesToUpdate = allPollTypes;

				pollsDataManager.getDefaultPolls(stringResultProcessor, pollTypesToUpdate, true);
			}
		}
	}
	
	private class DataUpdaterResultProcessor implements PollsResultProcessor {
		@Override
		public void processPolls(AppWebHelper.JSONObjectResult jsonObjectResult,
				ArrayList<PollIDsList> pollIDsList) {
			// Empty or missing content returns before any listener is called or any cleared
			// reference is pruned.
			if (jsonObjectResult == null || jsonObjectResult.Content == null || jsonObjectResult.Content.length() == 0) {
				return;
			}
			
			ArrayList<WeakReference<ViewUpdater>> weakReferencedViewUpdatersWithNullPointers = new ArrayList<WeakReference<ViewUpdater>>(3);		
			// Cleared references are collected and removed after the iteration
			for (WeakReference<ViewUpdater> listener_wr : mViewUpdaters) {
				ViewUpdater listener = listener_wr.get();				
				if (listener != null) {
					listener.updateView(pollIDsList);
				} else {
					weakReferencedViewUpdatersWithNullPointers.add(listener_wr);
				}
			}
			
			for(int i = weakReferencedViewUpdatersWithNullPointers.size() - 1; i >= 0; --i) {
				WeakReference<ViewUpdater> listener_wr_with_null_pointer = weakReferencedViewUpdatersWithNullPointers.get(i);
				remove(listener_wr_with_null_pointer);
			}
		}

		/**
		 * Background results need no work here; listeners are called only from processPolls.
		 */
		@Override
		public void processPollsInBackground(
				AppWebHelper.JSONObjectResult jsonObjectResult,
				ArrayList<PollIDsList> pollIDsList) { }
	}
	
	private class UpdaterTimerTask extends TimerTask {
		@Override
		public void run() {
			mDataUpdater.run();
		}
	}
	
    public void scheduleDataUpdate() {
    	scheduleDataUpdate(DELAY_BEFORE_LOADING_NEW_DATA, PERIOD_BEFORE_LOADING_NEW_DATA);
    }
    
    /**
     * Any earlier timer is cancelled first so repeated starts never stack schedules, and each call
     * creates a new Timer thread. Timer.schedule with a period is fixed-delay: delay 1000 and
     * period 480000 run first after 1 s, then about 8 minutes after each previous run.
     */
    public void scheduleDataUpdate(long delay, long period) {
    	cancelTimerTask();
        mTimerTask = new UpdaterTimerTask();
        mTimer = new Timer();
        mTimer.schedule(mTimerTask, delay, period);
    }
}
