/*
 * Wraps a private SharedPreferences file in a lazily created singleton, giving typed getters with
 * built-in defaults, setters that commit at once, and switch methods that flip a boolean, store it
 * and return the new value. The settings cover alerts for arriving questions and answers, emailing
 * of poll results, sleep time and a question rate, stored as an index into the QuestionsRates
 * labels built from string resources in the constructor.
 */
package com.meldevo.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldevo.android.R;
import com.meldevo.android.persistence.TimeRange;

public class Settings 
{
	private static Settings mInstance; 
	private SharedPreferences mPrefs = null;
	
	/**
	 * Needs the context held by GlobalData, so that context must be set before the first
	 * getInstance.
	 */
	private Settings()
	{
		Context context = GlobalData.getInstance().getContext();
		mPrefs = context.getSharedPreferences( "SettingsPrefs", Context.MODE_PRIVATE );
		
		// Index 0 means unlimited and 1 to 9 are rising intervals; the stored QuestionsRate is an
		// index into this array.
		QuestionsRates = new String[10];
		QuestionsRates[0] = context.getString(R.string.unlimited);
		QuestionsRates[1] = "5 " + context.getString(R.string.minutes);
		QuestionsRates[2] = "10 " + context.getString(R.string.minutes);
		QuestionsRates[3] = "15 " + context.getString(R.string.minutes);
		QuestionsRates[4] = "30 " + context.getString(R.string.minutes);
		QuestionsRates[5] = "1 " + context.getString(R.string.hour);
		QuestionsRates[6] = "2 " + context.getString(R.string.hours);
		QuestionsRates[7] = "4 " + context.getString(R.string.hours);
		QuestionsRates[8] = "8 " + context.getString(R.string.hours);
		QuestionsRates[9] = "1 " + context.getString(R.string.day);
		
	}
	
	static public Settings getInstance()
	{
		if( mInstance == null )
		{
			mInstance = new Settings();
		}
		return mInstance;
	}
	
	//////////////////////////////////////////////////
	// Settings values
	private void setParam( final String id, final boolean val )
	{
		// Each call commits synchronously as its own edit, so setSleepTimeRange performs four
		// separate commits.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(id, val );
		editor.commit();		
	}

	private void setParam( final String id, final int val )
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(id, val );
		editor.commit();		
	}
	
	//////////////
	// When a question arrives (returning the new value)
	public boolean getQuestionScreenflash()
	{
		// Defaults to true, so a fresh install flashes for questions while sound and vibration
		// stay off.
		return mPrefs.getBoolean("questionScreenflash", true);
	}
	public void setQuestionScreenflash(final boolean enabled )
	{
		setParam("questionScreenflash", enabled);
	}
	/**
	 * Example: with the key unset, the default true is read, false is stored and false is
	 * returned.
	 */
	public boolean switchQuestionScreenflash()
	{
		boolean newScreenFlash = false;
		if( getQuestionScreenflash() )
		{
			newScreenFlash = false;
		}
		else
		{
			newScreenFlash = true;
		}
		setQuestionScreenflash(newScreenFlash);
		return newScreenFlash;
	}
	
	public boolean getQuestionVibrate()
	{
		return mPrefs.getBoolean("questionVibrate", false);
	}
	public void setQuestionVibrate( final boolean enabled )
	{
		setParam("questionVibrate", enabled);
	}
	public boolean switchQuestionVibrate()
	{
		boolean newValue = false;
		if( getQuestionVibrate() )
		{
			newValue = false;
		}
		else
		{
			newValue = true;
		}
		setQuestionVibrate(newValue);
		return newValue;
	}
	
	public boolean getQuestionSound()
	{
		return mPrefs.getBoolean("questionSound", false);
	}
	public void setQuestionSound( final boolean enabled )
	{
		setParam("questionSound",enabled);
	}
	public boolean switchQuestionSound()
	{
		boolean newValue = false;
		if( getQuestionSound() )
		{
			newValue = false;
		}
		else
		{
			newValue = true;
		}
		setQuestionSound(newValue);
		return newValue;
	}

	//////////////
	// When an Answer arrives
	public boolean getAnswerScreenflash()
	{
		return mPrefs.getBoolean("answerScreenflash", true);
	}
	public void setAnswerScreenflash(final boolean enabled )
	{
		setParam("answerScreenflash", enabled);
	}
	public boolean switchAnswerScreenflash()
	{
		boolean newScreenFlash = false;
		if( getAnswerScreenflash() )
		{
			newScreenFlash = false;
		}
		else
		{
			newScreenFlash = true;
		}
		setAnswerScreenflash(newScreenFlash);
		return newScreenFlash;
	}
	
	public boolean getAnswerVibrate()
	{
		// Unlike questions, answers vibrate by default.
		return mPrefs.getBoolean("answerVibrate", true);
	}
	public void setAnswerVibrate( final boolean enabled )
	{
		setParam("answerVibrate", enabled);
	}
	public boolean switchAnswerVibrate()
	{
		boolean newValue = false;
		if( getAnswerVibrate() )
		{
			newValue = false;
		}
		else
		{
			newValue = true;
		}
		setAnswerVibrate(newValue);
		return newValue;
	}
	
	public boolean getAnswerSound()
	{
		return mPrefs.getBoolean("answerSound", false);
	}
	public void setAnswerSound( final boolean enabled )
	{
		setParam("answerSound", enabled);
	}
	public boolean switchAnswerSound()
	{
		boolean newValue = false;
		if( getAnswerSound() )
		{
			newValue = false;
		}
		else
		{
			newValue = true;
		}
		setAnswerSound(newValue);
		return newValue;
	}

	//////////////////////////
	// poll results emailing
	public boolean getEmailPollResults()
	{
		// Both emailing options default to off.
		return mPrefs.getBoolean("emailPollResults", false);
	}
	public void setEmailPollResults( final boolean enabled )
	{
		setParam("emailPollResults", enabled);
	}
	public boolean switchEmailPollResults()
	{
		boolean newValue = false;
		if( getEmailPollResults() )
		{
			newValue = false;
		}
		else
		{
			newValue = true;
		}
		setEmailPollResults(newValue);
		return newValue;
	}
	
	public boolean getEmailParticipationPollResults()
	{
		return mPrefs.getBoolean("emailParticipationPollResults", false);
	}
	public void setEmailParticipationPollResults( final boolean enabled )
	{
		setParam("emailParticipationPollResults", enabled);
	}
	public boolean switchEmailParticipationPollResults()
	{
		boolean newValue = false;
		if( getEmailParticipationPollResults() )
		{
			newValue = false;
		}
		else
		{
			newValue = true;
		}
		setEmailParticipationPollResults(newValue);
		return newValue;
	}

	//////////////////////////
	// sleep time
	public boolean getSleepEnabled()
	{
		// Enabled by default, which together with the default range makes generateNotification
		// stay silent overnight.
		return mPrefs.getBoolean("sleepEnabled", true);
	}
	public void setSleepEnabled( final boolean enabled)
	{
		setParam("sleepEnabled", enabled);
	}	
	public boolean switchSleepEnabled()
	{
		boolean newValue = false;
		if( getSleepEnabled() ) 
		{
			newValue = false;
		}
		else
		{
			newValue = true;
		}
		setSleepEnabled(newValue);
		return newValue;
	}

	public boolean getSleepHours()
	{
		// A separate key with its own default of true, read and written independently of
		// sleepEnabled.
		return mPrefs.getBoolean("sleepHours", true);
	}
	public void setSleepHours( final boolean enabled )
	{
		setParam("sleepHours", enabled);
	}
	public boolean switchSleepHours()
	{
		boolean newValue = false;
		if( getSleepHours() ) 
		{
			newValue = false;
		}
		else
		{
			newValue = true;
		}
		setSleepHours(newValue);
		return newValue;
	}
	
	public void setSleepTimeRange( TimeRange tr )
	{
		// The range is stored as four ints under separate keys.
		setParam("sleepHoursStartHour", tr.mStartHour );
		setParam("sleepHoursStartMinute", tr.mStartMinute );
		setParam("sleepHoursEndHour", tr.mEndHour );
		setParam("sleepHoursEndMinute", tr.mEndMinute );		
	}
	public TimeRange getSleepTimeRange()
	{
		// Any missing key takes its default, giving 23:00 to 09:00 on a fresh install.
		return new TimeRange( 
			mPrefs.getInt("sleepHoursStartHour", 23),
			mPrefs.getInt("sleepHoursStartMinute", 0),
			mPrefs.getInt("sleepHoursEndHour", 9),
			mPrefs.getInt("sleepHoursEndMinute", 0));
	}

	/**
	 * Filled once per instance from string resources, so the labels follow the device language.
	 */
	public String [] QuestionsRates;
	
	public void setQuestionsRate(int rate) {
		setParam("QuestionsRate", rate);
	}
	public int getQuestionsRate() {
		// Index 4 is the "30 minutes" label in QuestionsRates.
		return mPrefs.getInt("QuestionsRate", 4); // default is 30 minutes
	}
}
