/*
 * Keeps the questions this device has received and not yet answered, as one shared instance that
 * is serialized to a file in the app's files directory after each change and read back on first
 * use. add stamps each question with an expiry time, arms a wake-up alarm broadcast for that
 * moment and posts a single status-bar notification; remove drops the named question together with
 * every expired one, then cancels or refreshes that notification. The list is used as a stack:
 * get, removeNext and the notification refresh fall back to the most recently added question.
 * size, add, remove, removeNext, get and removeByPollId lock the instance, while save, load and
 * generateNotification lock the class.
 */
package com.meldevo.android.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.meldevo.android.R;
import com.meldevo.android.persistence.ReceivedQuestionData;
import com.meldevo.android.ui.AnswerRequestActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReceivedQuestionsContainer implements Serializable
{
	/**
	 * Instances come only from getInstance, either deserialized by load or created empty when
	 * nothing could be read.
	 */
	private ReceivedQuestionsContainer()
	{
		// empty
	}

	synchronized public int size()
	{
		return mReceivedQuestionArr.size();
	}

	/**
	 * Removes the question with this id and, in the same pass, every question whose expirationTime
	 * has passed, returning the matching one or null. Example: with question 7 expired and
	 * question 9 still live, remove(9) drops both and returns 9's data. Any exception is logged
	 * and whatever res holds so far is returned.
	 */
	synchronized public ReceivedQuestionData remove(int asked_question_id) 
	{
		ReceivedQuestionData res = null;

		// The loop runs over an array snapshot, so removing from the list inside it does not
		// disturb the iteration.
		ReceivedQuestionData[] rqArr = getInstance()
				.mReceivedQuestionArr.toArray(new ReceivedQuestionData[0]);

		long currentTime = System.currentTimeMillis();

		try
		{
			for (ReceivedQuestionData rqd : rqArr) 
			{
				if (rqd.asked_question_id == asked_question_id
						||
						currentTime > rqd.expirationTime)
				{
					mReceivedQuestionArr.remove(rqd);
					// The file is rewritten after each single removal, so it matches the list even
					// if a later step throws.
					save();
					if( rqd.asked_question_id == asked_question_id )
					{
						res = rqd;
					}
				}
			}
			// cancel notification in case no more questions
			if (mReceivedQuestionArr.isEmpty()) {
				NotificationManager notificationManager = 
					(NotificationManager)GlobalData.getInstance()
					.getContext()
					.getSystemService(
							android.content.Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(GlobalData.NEW_QUESTION_NOTIFICATION_ID);
			} else {
				// modify notification tb text
				if( isNotificationVisible() ) {
					// The last element is the newest question, so the refreshed notification opens
					// that one.
					ReceivedQuestionData lastAq = mReceivedQuestionArr.get(mReceivedQuestionArr.size() - 1);
					generateNotification(lastAq, true);
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("ReceivedQuestionsContainer", "cancelNotification " + 
					asked_question_id + " failed!");
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Questions with timeout 0 are ignored entirely: not stored, not notified, not saved. timeout
	 * is in seconds; for example 60 at time T gives expirationTime T + 60000 ms.
	 */
	synchronized public void add(ReceivedQuestionData rqd)
	{
		// schedule cancellation of this question
		// if it is not answered by the timeout
		if( rqd.timeout != 0 )
		{
			long taskTimeout = rqd.timeout * 1000L;
			
			// calculate timeout of received question
			rqd.expirationTime = System.currentTimeMillis() + taskTimeout;
	
			Context context = GlobalData.getInstance().getContext();
			Intent intent  = new Intent("com.meldevo.android.MELDEVO_WAKEUP_CALL") 
			{
				@Override
				public boolean filterEquals(Intent other)
				{
					// this intent will not be used as a filter,
					// and only differences between PendingIntent Extras matter
					return false;
				}
			};
			intent.putExtra("asked_question_id", rqd.asked_question_id);
			// The question id is the request code, which keeps the alarms of different questions
			// apart.
			PendingIntent pendingIntent = 
				PendingIntent.getBroadcast( context, rqd.asked_question_id, intent, 0);
			// Schedule the alarm!
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires at the wall-clock expiry even while the device sleeps, and the
			// broadcast carries asked_question_id.
			am.set(AlarmManager.RTC_WAKEUP, rqd.expirationTime, pendingIntent);
			
			Log.d(TAG, "asked_question_id " + rqd.asked_question_id + 
					" \"" + rqd.question + "\"" + 
					" timeout is scheduled to " + 
					(new Date(rqd.expirationTime)).toLocaleString() );

			// add to vector of received questions
			mReceivedQuestionArr.add( rqd );

			// generate notification
			generateNotification( rqd, false );

			save();
		}
	}

	/**
	 * Removes this poll's question through remove, if one is pending. An answer knows only the
	 * poll id.
	 */
	synchronized public void removeByPollId(int poll_id)
	{
		for (ReceivedQuestionData rqd : mReceivedQuestionArr)
		{
			if (rqd.poll_id == poll_id)
			{
				// Returning right after remove matters: remove changes the list this for-each is
				// iterating, and only the first question of the poll is removed.
				remove(rqd.asked_question_id);
				return;
			}
		}
	}

	/**
	 * Returns the pending question with this id, else the most recently added one, leaving it
	 * pending; null when none is pending.
	 */
	synchronized public ReceivedQuestionData get(int asked_question_id)
	{
		for (ReceivedQuestionData rqd : mReceivedQuestionArr)
		{
			if (rqd.asked_question_id == asked_question_id)
			{
				return rqd;
			}
		}
		return mReceivedQuestionArr.isEmpty() ? null : mReceivedQuestionArr.get(mReceivedQuestionArr.size() - 1);
	}

	/**
	 * Returns null on an empty list; otherwise it takes the newest question and goes through
	 * remove, which also prunes expired questions.
	 */
	synchronized public ReceivedQuestionData removeNext() 
	{
		ReceivedQuestionData res = null;
		if( !mReceivedQuestionArr.isEmpty() )
		{
			ReceivedQuestionData rqd = mReceivedQuestionArr.get(mReceivedQuestionArr.size() - 1);  // Access LIFO
			res = remove( rqd.asked_question_id );
		}
		return res;
	}

	/**
	 * Serializes the whole instance to a file named after this class's simple name, overwriting
	 * earlier content. Returns true only when writing and closing succeed; without an instance it
	 * does nothing and returns false.
	 */
	synchronized static private boolean save()
	{
		boolean res = false;
		
		if( mInstance != null && mInstance.mReceivedQuestionArr != null )
		{
			FileOutputStream fos;
			ObjectOutputStream stream = null;
			Context context = GlobalData.getInstance().getContext();
			
			try 
			{
				fos = new FileOutputStream( new File
						(context.getFilesDir()+ File.separator + ReceivedQuestionsContainer.class.getSimpleName() ));
				stream = new ObjectOutputStream(fos);
				stream.writeObject(mInstance);
				stream.flush(); stream.close();
				// Clearing the reference keeps the finally block from closing the stream a second
				// time.
				stream = null;
				res = true;
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				if( stream != null )
				{
					try 
					{
						stream.close();
					} 
					catch (IOException e) 
					{
						// can't help
					}
				}
			}
		}		
		return res;
	}
		
	/**
	 * Reads back what save wrote from the same path, returning null when the file is missing,
	 * unreadable or holds an unknown class, so that getInstance falls back to an empty container.
	 */
	synchronized static private ReceivedQuestionsContainer load()
	{
		FileInputStream fis = null;
		ObjectInputStream stream = null;
		Context context = GlobalData.getInstance().getContext();
		ReceivedQuestionsContainer obj = null;

		try 
		{
			fis = new FileInputStream( new File
					(context.getFilesDir()+ File.separator + ReceivedQuestionsContainer.class.getSimpleName() ));
			stream = new ObjectInputStream(fis);
			obj = (ReceivedQuestionsContainer)stream.readObject();			
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// The file itself is closed, even when the object stream could not be built on it.
			if( fis != null )
			{
				try 
				{
					fis.close();
				} 
				catch (IOException e) 
				{
					// can't help
				}
			}
		}

		return obj;
	}
	
	/**
	 * A saved file is tried before an empty container is made, so pending questions survive a
	 * process restart.
	 */
	static public ReceivedQuestionsContainer getInstance()
	{
		if (mInstance == null)
		{
			mInstance = load();
		}
		
		if (mInstance == null)
		{
			mInstance = new ReceivedQuestionsContainer();
		}
		
		return mInstance;
	}
	
	/**
	 * Only the cached reference is dropped; the file stays, so the next getInstance reloads the
	 * last saved state.
	 */
	static public void clearInstance()
	{
		mInstance = null;
	}

	/**
	 * Insertion order is kept; the last element is always the newest question.
	 */
	private ArrayList<ReceivedQuestionData> mReceivedQuestionArr = 
		new ArrayList<ReceivedQuestionData>();
	/**
	 * Empties and saves the list; alarms and the notification are left as they are.
	 */
	public void clear()
	{
		mReceivedQuestionArr.clear();
		save();		
	}

	public boolean contains(ReceivedQuestionData rqd)
	{
		return contains( rqd.asked_question_id );
	}
	
	/**
	 * Linear search by id; the list is not changed.
	 */
	public boolean contains(int rqAskedId)
	{
		boolean res = false;
		for( ReceivedQuestionData qd:mReceivedQuestionArr )
		{
			if( qd.asked_question_id == rqAskedId )
			{
				res = true;
				break;
			}
		}
		
		return res;
	}
	
	
	/**
	 * Posts under the one fixed id, replacing any earlier notification, so one notification stands
	 * for all pending questions. FLAG_UPDATE_CURRENT makes the tap intent carry the newest
	 * asked_question_id.
	 */
	static private synchronized void generateNotification(final ReceivedQuestionData askedQuestion,
			boolean updateOnly )
	{
		Context context = GlobalData.getInstance().getContext();
		
	    int icon = R.drawable.question_notifiaction_icon;
	    long when = java.lang.System.currentTimeMillis();

	    NotificationManager notificationManager = 
	    	(NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	    Notification notification = new Notification(icon, askedQuestion.question, when);

	    String title = context.getString(R.string.app_name);
		
	    Intent notificationIntent = new Intent(context, AnswerRequestActivity.class);
	    notificationIntent.putExtra("asked_question_id", askedQuestion.asked_question_id);
	    PendingIntent intent = PendingIntent.getActivity(context, 
	    		GlobalData.NEW_QUESTION_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    notification.setLatestEventInfo(context, title, 
	    		askedQuestion.question, intent);

	    // sound & vibrate & screenflash according to settings
	    Settings settings = Settings.getInstance();
	    
	    Calendar calendar = Calendar.getInstance();
	    int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
	    int currentMinute = calendar.get(Calendar.MINUTE);
	    // Alerts play only for a fresh question; when sleep is enabled and the current hour and
	    // minute fall in the sleep range, the notification is posted silently.
	    if( !updateOnly && 
	    	!(settings.getSleepEnabled() && settings.getSleepTimeRange().inRange(currentHour, currentMinute)) )
	    {
	    	if( settings.getQuestionSound() )
		    	notification.defaults |= Notification.DEFAULT_SOUND;
		    if( settings.getQuestionVibrate() ) {
		    	notification.defaults |= Notification.DEFAULT_VIBRATE;
		    }
		    if( settings.getQuestionScreenflash() )
		    {
		    	notification.defaults |= Notification.DEFAULT_LIGHTS;

		    	// make the device leave any screen locker
		    	PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		    	// The wake lock turns the screen on and releases itself after 1000 ms.
		    	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|
		    			PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ReceivedQuestionsContainer");
		    	wl.acquire(1000);
		    }
	    }

	    // Hide the notification after its selected
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    
	    notificationManager.notify(GlobalData.NEW_QUESTION_NOTIFICATION_ID, 
	    		notification);
	}
	
	/**
	 * FLAG_NO_CREATE only looks up the PendingIntent generateNotification would have made; a
	 * non-null result is taken to mean the notification still exists.
	 */
	private boolean isNotificationVisible() {
		Intent notificationIntent = new Intent(GlobalData.getInstance().getContext(), AnswerRequestActivity.class);
		PendingIntent existingIntent = PendingIntent.getActivity(GlobalData.getInstance().getContext(), 
				GlobalData.NEW_QUESTION_NOTIFICATION_ID,
				notificationIntent,
				PendingIntent.FLAG_NO_CREATE);
		return (existingIntent != null);
	}
	
	/**
	 * Fixes the stream version of the saved file, which load must be able to read.
	 */
	private static final long serialVersionUID = 6339888167585917254L;
	private static ReceivedQuestionsContainer mInstance;

	private static final String TAG = "ReceivedQuestionsContainer";
}
