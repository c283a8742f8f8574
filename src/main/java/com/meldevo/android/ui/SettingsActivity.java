/*
 * Binds the settings screen's widgets to the Settings singleton. Each checkbox and the sleep
 * switch calls a switch method and sets its checked state from the returned value, so the widget
 * shows what Settings holds. The silent start and end labels open time picker dialogs built by
 * DialogFactory for this activity, and setSleepTimeStart and setSleepTimeEnd store a picked hour
 * and minute and refresh both labels. The spinner lists QuestionsRates and stores the chosen
 * index.
 */
package com.meldevo.android.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.Settings;
import com.meldevo.android.persistence.TimeRange;

public class SettingsActivity extends AppActivity {
	
	/**
	 * Each checkbox mirrors one boolean in Settings and is filled in onCreate.
	 */
	private CheckBox
		emailPollResults,
		emailParticipationPollResults,
		questionVibrate,
		questionScreenflash,
		questionSound,
		answerVibrate,
		answerScreenflash,
		answerSound;
	private Switch sleepEnabled;
	private Spinner questionsRate;
	private TextView silentStart, silentEnd;
	
	/**
	 * Fetched in onCreate; every handler reads and writes through it.
	 */
	private Settings mSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		// The title bar only uses views, so it can be set up before mSettings is fetched.
		setupTitle();
		
		mSettings = Settings.getInstance();
		
		questionScreenflash = (CheckBox) findViewById(R.id.questionScreenflash);
		questionScreenflash.setChecked(mSettings.getQuestionScreenflash());
        questionScreenflash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The switch call flips the stored value and returns the new one; the checkbox
            	// takes that value instead of its own toggled state.
            	questionScreenflash.setChecked(mSettings.switchQuestionScreenflash());
            }
        });
		questionVibrate = (CheckBox) findViewById(R.id.questionVibrate);
		questionVibrate.setChecked(mSettings.getQuestionVibrate());
        questionVibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	questionVibrate.setChecked(mSettings.switchQuestionVibrate());
            }
        });
		questionSound = (CheckBox) findViewById(R.id.questionSound);
		questionSound.setChecked(mSettings.getQuestionSound());
        questionSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	questionSound.setChecked(mSettings.switchQuestionSound());
            }
        });
		
		answerScreenflash = (CheckBox) findViewById(R.id.answerScreenflash);
		answerScreenflash.setChecked(mSettings.getAnswerScreenflash());
        answerScreenflash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	answerScreenflash.setChecked(mSettings.switchAnswerScreenflash());
            }
        });
		answerVibrate = (CheckBox) findViewById(R.id.answerVibrate);
		answerVibrate.setChecked(mSettings.getAnswerVibrate());
        answerVibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	answerVibrate.setChecked(mSettings.switchAnswerVibrate());
            }
        });
		answerSound = (CheckBox) findViewById(R.id.answerSound);
		answerSound.setChecked(mSettings.getAnswerSound());
        answerSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	answerSound.setChecked(mSettings.switchAnswerSound());
            }
        });

		emailPollResults = (CheckBox) findViewById(R.id.emailPollResults);
		emailPollResults.setChecked(mSettings.getEmailPollResults());
        emailPollResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	emailPollResults.setChecked(mSettings.switchEmailPollResults());
            }
        });
		emailParticipationPollResults = (CheckBox) findViewById(R.id.emailParticipationPollResults);
		emailParticipationPollResults.setChecked(mSettings.getEmailParticipationPollResults());
        emailParticipationPollResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	emailParticipationPollResults.setChecked(mSettings.switchEmailParticipationPollResults());
            }
        });
		
		sleepEnabled = (Switch) findViewById(R.id.sleepEnabled);
		sleepEnabled.setChecked(mSettings.getSleepEnabled());
		// A click listener is used, as with the checkboxes, so the switch state comes from the
		// value Settings returns.
		sleepEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sleepEnabled.setChecked(mSettings.switchSleepEnabled());
            }
        });
		
		silentStart = (TextView)findViewById(R.id.silent_start);
		silentStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets this activity; setSleepTimeStart and setSleepTimeEnd are the
				// public methods that take a picked hour and minute.
				DialogFragment sleepStartDialog = DialogFactory.getInstance().createStartTimePickerDialog(SettingsActivity.this);
				// Both time pickers use the same fragment tag, "timePicker".
				sleepStartDialog.show(getSupportFragmentManager(), "timePicker");
			}
		});
		silentEnd = (TextView)findViewById(R.id.silent_end);
		silentEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment sleepEndDialog = DialogFactory.getInstance().createEndTimePickerDialog(SettingsActivity.this);
				sleepEndDialog.show(getSupportFragmentManager(), "timePicker");
			}
		});
		// Must run after silentStart and silentEnd are found above, since it writes to both.
		setSleepTimeRangeView(mSettings.getSleepTimeRange());
		
		questionsRate = (Spinner) findViewById(R.id.questions_rate);
		ArrayAdapter<String> dataAdapter =
			new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
										Settings.getInstance().QuestionsRates);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		questionsRate.setAdapter(dataAdapter);
		// The stored rate is an index into QuestionsRates; the spinner's first layout may call
		// onItemSelected, which writes the same index back.
		questionsRate.setSelection(mSettings.getQuestionsRate());
		questionsRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
										int position, long id) {
				mSettings.setQuestionsRate(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}
	
    /**
     * Hides the done button; tapping anywhere in the left title area closes the screen.
     */
    private void setupTitle() {
    	TextView doneTextView = (TextView)findViewById(R.id.done);
    	doneTextView.setVisibility(View.GONE);
    	View title_left_buttons = findViewById(R.id.title_left_buttons);
        title_left_buttons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        TextView titleText = (TextView)title_left_buttons.findViewById(R.id.title);
        titleText.setText(R.string.settings);
	}

	public void setSleepTimeRangeView(TimeRange sleepTimeRange) {
		// Minutes are zero-padded to two digits and hours are not: 7 and 5 show as 7:05, and 22
		// and 30 as 22:30.
		silentStart.setText(""+sleepTimeRange.mStartHour + ":" + (sleepTimeRange.mStartMinute < 10 ? "0" : "") + sleepTimeRange.mStartMinute);
		silentEnd.setText(""+sleepTimeRange.mEndHour + ":" + (sleepTimeRange.mEndMinute < 10 ? "0" : "") + sleepTimeRange.mEndMinute);
	}
	public void setSleepTimeStart(int hour, int minute) {
		// Reads the stored range, changes only the start fields, stores it back, then refreshes
		// both labels.
		TimeRange sleepTimeRange = mSettings.getSleepTimeRange();
		sleepTimeRange.mStartHour = hour;
		sleepTimeRange.mStartMinute = minute;
		mSettings.setSleepTimeRange(sleepTimeRange);
		setSleepTimeRangeView(sleepTimeRange);
	}
	/**
	 * Same as for the start, but only the end fields change.
	 */
	public void setSleepTimeEnd(int hour, int minute) {
		TimeRange sleepTimeRange = mSettings.getSleepTimeRange();
		sleepTimeRange.mEndHour = hour;
		sleepTimeRange.mEndMinute = minute;
		mSettings.setSleepTimeRange(sleepTimeRange);
		setSleepTimeRangeView(sleepTimeRange);
	}

}
