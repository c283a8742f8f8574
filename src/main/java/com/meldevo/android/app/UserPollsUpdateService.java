package com.meldevo.android.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.meldevo.android.R;
import com.meldevo.android.ui.MainActivity;
import com.meldevo.android.ui.ViewUpdater;
import com.dortevex.android.utilslib.web.WebHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * the service that updates in the background all the polls that were posted by this user.
 * started and stopped as needed.
 *
 */
public class UserPollsUpdateService extends Service {
	private static final String TAG = "UserPollsUpdateService";
	
	/**
	 * Weak references so registered views (usually activities) are not kept alive by the service.
	 * Entries whose views were collected are pruned in ProcessResult.
	 */
	private ArrayList<WeakReference<ViewUpdater>> mViewUpdaters = new ArrayList<WeakReference<ViewUpdater>>(3);
	
	/**
	 * delay before loading new data if UI is paying attention, i.e. at list one listener is active.
	 */
	private static final long SHORT_DELAY_BEFORE_LOADING_NEW_DATA = 10000;
	
	/**
	 * delay before loading new data if no UI is paying attention.
	 */
	private static final long LONG_DELAY_BEFORE_LOADING_NEW_DATA = 40000;
	
	/**
	 * One shared instance for every timer task, so its stringResultProcessor stays the same lock
	 * object for wait/notify across runs.
	 */
	private DataUpdater mDataUpdater = new DataUpdater();
	
	/**
	 * a timer to trigger updates of data.
	 */
	private Timer mTimer;
	/**
	 * a timerTask to be scheduled upon mTimer triggering.
	 */
	private UpdaterTimerTask mTimerTask;
	
	@Override
	public IBinder onBind(Intent arg0) { 
		// Binder given to clients
        return binder;
	}
	
	/**
	 * start this service.
	 */
	public static void start()
	{
		//start service, it will run in background and update data periodically
		Context c = GlobalData.getInstance().getContext();
		Intent i = new Intent(c, UserPollsUpdateService.class);
		c.startService(i);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command replaces any running timer with the slow period. START_STICKY asks
		// the system to recreate the service after it is killed.
		scheduleDataUpdate(LONG_DELAY_BEFORE_LOADING_NEW_DATA);
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		cancelTimerTask();
		if(mDataUpdater != null) {
			// Wakes a timer thread that may be blocked waiting for a web result, so it can leave
			// DataUpdater.run().
			synchronized (mDataUpdater.stringResultProcessor) {
				mDataUpdater.stringResultProcessor.resultArrived = true;
				mDataUpdater.stringResultProcessor.notifyAll();
			}
			mDataUpdater = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Synchronized with scheduleDataUpdate so a cancel cannot interleave with setting up a new
	 * timer. It is also called from the timer thread itself, when there are no active polls.
	 */
	private synchronized void cancelTimerTask() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if(mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * the binder between the service and activities 
	 *
	 */
	public class LocalBinder extends Binder {
        public UserPollsUpdateService getService() {
            // Return this instance of LocalService so clients can call public methods
            return UserPollsUpdateService.this;
        }
    }
	// This is the object that receives interactions from clients.
    private final Binder binder = new LocalBinder();
    
    /**
     * add a listener for background process result.
	 * clears the pending notification, since a listener now receives the results.
     * @param listener the listener (usually the calling activity) 
     */
    public void addListener(ViewUpdater listener) {
    	NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Same id as used by notifyUser, so this removes that notification.
		int notification_id = GlobalData.NEW_ANSWER_NOTIFICATION_ID;
		notificationManager.cancel(notification_id);
    	
    	if(get(listener) == null)
    		mViewUpdaters.add(new WeakReference<ViewUpdater>(listener));
    	
    	// Switches to the fast period only on the step from zero to one listener. Size is also 1
    	// when the only listener registers again, which restarts the timer.
    	if(mViewUpdaters.size() == 1)
    		scheduleDataUpdate(SHORT_DELAY_BEFORE_LOADING_NEW_DATA);
    }
    
    /**
     * remove view updater, used when activity is paused
     */
    public void remove(ViewUpdater listener) {
    	WeakReference<ViewUpdater> listenerWR = get(listener);
    	remove(listenerWR);
    }
    
    private void remove(WeakReference<ViewUpdater> listenerWR) {
    	if(listenerWR != null)
    		mViewUpdaters.remove(listenerWR);

    	// Reschedules at the slow period whenever the list is empty after this call, even if
    	// nothing was removed.
    	if(mViewUpdaters.size() == 0)
    		scheduleDataUpdate(LONG_DELAY_BEFORE_LOADING_NEW_DATA);
    }
    
    /**
     * Matches by reference identity. Entries whose referent was collected hold null.
     */
    private WeakReference<ViewUpdater> get(ViewUpdater listener) {
    	for(WeakReference<ViewUpdater> listenerWR : mViewUpdaters) {
    		if(listenerWR.get() == listener)
    			return listenerWR;
    	}
    	
    	return null;
    }
    
    /**
     * schedule a repeating TimerTask to update data every given period
     * @param period period time in milliseconds.
     */
    private synchronized void scheduleDataUpdate(long period) {
    	//cancel old mTimer and mTimerTask 
    	cancelTimerTask();
    	
    	mTimerTask = new UpdaterTimerTask();
    	mTimer = new Timer();
		// First run after 2000 ms, then fixed-delay runs every period ms. Because run() blocks
		// until the web result arrives, the next run counts from when that wait ends.
		mTimer.schedule(mTimerTask, 2000, period);
    }
    
    /**
     * the actual data updater to run in a background thread managed by a Timer
     * @see TimerTask
     */
	private class DataUpdater implements Runnable {
		DataUpdaterResultProcessor stringResultProcessor = new DataUpdaterResultProcessor();
		
		public void run() {
			Log.d(TAG, "UserPollsUpdateService.DataUpdater.run()");
			PollsDataManager pollsDataManager = PollsDataManager.getInstance();
			
			ArrayList<Integer> activePolls = pollsDataManager.getActivePolls(); //all polls I posted that are not done yet.
			// With no active polls the timer is cancelled. Polling resumes only after a start
			// command or a listener add/remove reschedules it.
			if(activePolls.size() > 0) {
				pollsDataManager.getActivePollsList(stringResultProcessor);
				// Blocks the timer thread until ProcessResultInBackground or onDestroy sets
				// resultArrived, even if that came first, so two updates never run at once.
				synchronized (stringResultProcessor) {
					try {
						//wait for stringResultProcessor.ProcessResultInBackground() to notify us that the Web call is done.
						while (!stringResultProcessor.resultArrived)
							stringResultProcessor.wait();
						stringResultProcessor.resultArrived = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			else {
				//cancel TimerTask and Timer until we have new active polls
				cancelTimerTask();
			}
		}
	}
	
	/**
	 * Two callbacks: the background one only releases the waiting timer thread, while
	 * ProcessResult hands the data to listeners.
	 */
	private class DataUpdaterResultProcessor extends WebHelper.StringResultProcessor {
		boolean resultArrived;

		/**
		 * notify DataUpdater class that it has a new result to process 
		 */
		@Override
		public void ProcessResultInBackground(WebHelper.StringResult result) {
			synchronized (this) {
				resultArrived = true;
				notify();
			}
			
		}

		@Override
		public void ProcessResult(WebHelper.StringResult result) {
			// A missing or empty result is treated as a network failure. Listeners get nothing and
			// no notification is shown.
			if ((result == null) || (result.Content == null) || (result.Content.length() == 0)) {
				//network problems, do nothing 
			}
			else {
				// Dead entries are gathered first and removed after the loop, since removing
				// inside a for-each over the same list throws ConcurrentModificationException.
				ArrayList<WeakReference<ViewUpdater>> nullPointersArray = new ArrayList<WeakReference<ViewUpdater>>(3);
				for(WeakReference<ViewUpdater> listenerWR : mViewUpdaters) {
					ViewUpdater listener = listenerWR.get();
					if(listener != null)
						listener.updateView(result);
					else {
						nullPointersArray.add(listenerWR);
					}
				}
				
				//remove empty entries (view updaters that where gc'ed
				for(int j = nullPointersArray.size()-1; j >= 0; --j) {
					WeakReference<ViewUpdater> emptyEntry = nullPointersArray.get(j);
					// Each removal may reschedule at the slow period once the list becomes empty.
					remove(emptyEntry);
				}
				
				//if no views are around notify the user
				if(mViewUpdaters.isEmpty())
					notifyUser(result.Content);
			}
		}
	}
	
	private class UpdaterTimerTask extends TimerTask {
		@Override
		public void run() {
			mDataUpdater.run();
		}
	}
	
	/**
	 * notify the rest of the world that a poll or more finished with answers without user interaction 
	 */
	private synchronized void notifyUser(String text) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int notification_id = GlobalData.NEW_ANSWER_NOTIFICATION_ID;
		notificationManager.cancel(notification_id);
	    
	    //prepare Notification
	    int icon = R.drawable.answer_notifiaction_icon;
	    CharSequence message = text;
	    long when = System.currentTimeMillis();

	    Notification notif = new Notification(icon,  message, when);

	    String title = getString(R.string.app_name);
	    Intent notificationIntent = new Intent(this, MainActivity.class).putExtra("ActivityController", GlobalData.POLLS_LIST_ACTIVITY); // i.e. what to do when user clicks the notification
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // The request code equals the notification id. FLAG_CANCEL_CURRENT replaces any earlier
	    // PendingIntent with that code, so the extras are current.
	    PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, notification_id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    
	    // Set the info for the views that show in the notification panel.
	    notif.setLatestEventInfo(this, title, message, pendingNotificationIntent);

	    Settings settings = Settings.getInstance();
	    if (settings.getAnswerSound())
	    	notif.defaults |= Notification.DEFAULT_SOUND;
	    if (settings.getAnswerVibrate())
	    	notif.defaults |= Notification.DEFAULT_VIBRATE;
	    if (settings.getAnswerScreenflash()) {
	    	notif.defaults |= Notification.DEFAULT_LIGHTS;
	    	//Screen flash for 1 second
	    	PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	    	PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
	    	        | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
	    	// The timeout makes the wake lock release itself after 1000 ms.
	    	wakeLock.acquire(1000);
	    }
	    
	    // Removes the notification once the user taps it.
	    notif.flags |= Notification.FLAG_AUTO_CANCEL;

	    notificationManager.notify(notification_id , notif);
	}
}
