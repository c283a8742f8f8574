package com.meldevo.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.asyncTasks.MeldevoAsyncTask;
import com.meldevo.android.asyncTasks.ShareResultsAsyncTask;
import com.meldevo.android.persistence.FilterData;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.TimeRange;
import com.meldevo.android.ui.AppActivity;
import com.meldevo.android.ui.SettingsActivity;
import com.meldevo.android.ui.SignupActivity;
import com.meldevo.android.ui.ViewUpdater;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dortevex.android.layout.LayoutUtils;
import com.dortevex.android.utilslib.web.WebHelper;

import java.io.File;

/**
 * Builds the app's dialogs. Every method returns a new dialog that is not yet shown, and the
 * caller must call show().
 */
public class DialogFactory {
	private String TAG = this.getClass().getName();
	
	// Singleton instance
	private static DialogFactory mInstance = null;
	private CancelButtonOnClickListener mCancelButtonOnClickListener = new CancelButtonOnClickListener();
	
	/**
	 * This is read once, when the singleton is first built. GlobalData.getInstance(Context) must
	 * have run before that, or this stays null and the country list and no-cache image options
	 * cannot be reached.
	 */
	GlobalData mGlobalData = GlobalData.getInstance();
	
	// Does protect from creating more instances of this class  
	private DialogFactory() {
	}
	
	// Gain access the global instance of this class.
	public static DialogFactory getInstance() {
		if (mInstance == null) {
			mInstance = new DialogFactory();
		}
		return mInstance;
	}
	
	/**
	 * This uses cancel() rather than dismiss(), so an OnCancelListener set on the dialog runs too.
	 */
	public View.OnClickListener createCancelButtonOnClickListener(final Dialog dialog){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		};
	}
	
	public AlertDialog createErrorMessageDialog(Context context){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getString(R.string.attention));
		dialog.setCancelable(false);
		// The dialog can't be closed with back or an outside touch, so OK is the only way out, and
		// OK cancels. No message is set here.
		dialog.setNeutralButton(context.getString(R.string.ok), mCancelButtonOnClickListener);

		return dialog.create();
	}
	 
	// Creates a progress dialog for the given Ui queue activity.
	public ProgressDialog createProgressDialog(final AppActivity activity){
		ProgressDialog dialog = new ProgressDialog(activity);
		
	    // Set the dialog message
		dialog.setMessage(activity.getText(R.string.progress_dialog_text));
		
		// Progress dialog is always cancelable.
		dialog.setCancelable(true);
		
		// Set the cancel listener
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// This runs on cancel only. dismiss() and hide() leave the activity's async task
				// in place.
				activity.deleteActivityAsyncTask();
			}
		});
		
		return dialog;
	}
	
	// Creates an audience filter dialog for the given activity context.
	public AlertDialog createFilterDialog(Context context, final FilterData filterData, final MeldevoAsyncTask.Callback callback){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getString(R.string.set_audience_filter));
		dialog.setCancelable(false);
		
		// Get dialog layout inflater
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Inflate custom layout from xml
	    View view = inflater.inflate(R.layout.dialog_filter,	null);
	    
	    // Restore gender information
	    final RadioGroup genderRadioGroup = (RadioGroup)view.findViewById(R.id.groupTypeRadioGroup);
	    // Gender holds a radio button view id. A value of -1 clears the selection.
	    genderRadioGroup.check(filterData.Gender);
	    
	    // Restore minimum age information
	    final EditText minAgeEditText = (EditText)view.findViewById(R.id.from_age);
	    minAgeEditText.setText(filterData.MinAge);
	    
	    // Restore the maximum age information
	    final EditText maxAgeEditText = (EditText)view.findViewById(R.id.to_age);
	    maxAgeEditText.setText(filterData.MaxAge);
	    
	    // Restore the city information
	    final EditText cityEditText = (EditText)view.findViewById(R.id.city);
	    cityEditText.setText(filterData.City);

	    // Restore the country information
	    final Spinner countrySpinner = (Spinner)view.findViewById(R.id.country);
	    String[] countryNamesList = mGlobalData.getCountryNames();
	    countrySpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, countryNamesList));
	    
	    // If no name matches exactly, the spinner stays at position 0.
	    if((filterData.Country != null) && (filterData.Country.length() > 0)){
		    // Assign the saved country
		    for(int i = 0; i < countryNamesList.length; i++){
		    	if(filterData.Country.equals(countryNamesList[i])){
		    		countrySpinner.setSelection(i);
		    		break;
		    	}
		    }
	    }

	    dialog.setView(view);
	    
	    // Set the positive dialog's button. i.e. the "Set" button.
		dialog.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Save the gender
				filterData.Gender = genderRadioGroup.getCheckedRadioButtonId();

				// Save the city
				filterData.City = cityEditText.getText().toString();
				
				// Save the country
				if(countrySpinner.getSelectedItemPosition() > 0){
					// Position 0 counts as no country and is saved as an empty string. City and
					// country are always overwritten, even with empty input, unlike the ages
					// below.
					filterData.Country = countrySpinner.getSelectedItem().toString();
				} else {
					filterData.Country = "";					
				}
				
				// Note that when user press set but selected nothing, the previously saved fields are kept unchanged.
				
				// Save the minimum age
				String minAge = minAgeEditText.getText().toString();
				
				// Because of this, an age can't be cleared from this dialog.
				if(minAge.length() > 0){
					filterData.MinAge = minAge;
				}
				
				// Save the maximum age
				String maxAge = maxAgeEditText.getText().toString();
				
				if(maxAge.length() > 0){
					filterData.MaxAge = maxAge;
				}
				
				// The caller's FilterData object is updated in place.
				dialog.dismiss();
			}
		});
		
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});
		
		return dialog.create();
	}
	
	// Creates a progress dialog for the sign up activity
	public ProgressDialog createSignupProgressDialog(AppActivity signupActivity){
		// This builds on createProgressDialog, so cancelling still deletes the activity's async
		// task. Only the message differs.
		ProgressDialog dialog = createProgressDialog(signupActivity);
		
		// Set the dialog message
		dialog.setMessage(signupActivity.getText(R.string.signing_up_please_wait));
		
		return dialog;
	}
	
	// Creates the dialog which informs the user that the verification email has been sent to the email address
	public AlertDialog createVerificationEmailSentDialog(final SignupActivity activity){
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(activity.getString(R.string.validation_email));
		dialog.setCancelable(false);
		dialog.setMessage(R.string.verification_email_sent_message);
		dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// OK is the only way out of this non-cancelable dialog, and it also finishes the
				// sign-up activity.
				activity.doFinish();
			}
		});
		
		return dialog.create();
	}
	
	public Dialog createViewImageDialog(Context context, File imageFile){
		// File images skip the cache, so a file rewritten at the same path shows its new content.
		return createViewImageDialog(context, Uri.fromFile(imageFile).toString(), false);
	}
	
	public Dialog createViewImageDialog(Context context, String urlStr){
		// Remote URLs use the loader's default display options.
		return createViewImageDialog(context, urlStr, true);
	}
	
	// Creates the view image dialog for the given context with the given url.
	// Dialog is cancelable when touched.
	public Dialog createViewImageDialog(Context context, String urlStr, boolean useCache){
		final Dialog dialog = new Dialog(context, R.style.AppDialogStyle);
		ImageView imageView = new ImageView(context);
		
		// Set dialog to be cancelable when touched.
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A tap on the image dismisses rather than cancels, so no cancel listener runs. A
				// touch outside the image does cancel.
				dialog.dismiss();	
			}
		});
		
		// Set the layout parameters.
		android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The image fills the dialog, minus 6 dp above and below and 1 dp at the sides. The sizes
		// are converted to pixels for this screen's density.
		layoutParams.topMargin = LayoutUtils.getSizeFromDP(context, 6);
		layoutParams.bottomMargin = LayoutUtils.getSizeFromDP(context, 6);
		layoutParams.leftMargin = LayoutUtils.getSizeFromDP(context, 1);
		layoutParams.rightMargin = LayoutUtils.getSizeFromDP(context, 1);
		imageView.setLayoutParams(layoutParams);
		
		// Image will be scaled to fit the image view.
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// Set the image into the dialog
		dialog.setContentView(imageView, layoutParams);
		
		// Show the image
		if (useCache) {
			ImageLoader.getInstance().displayImage(urlStr, imageView);			
		} else {
			ImageLoader.getInstance().displayImage(urlStr, imageView, mGlobalData.getNoCacheDisplayImageOptions());
		}
		
		// Set the dialog cancelable by touching anywhere outside the image.
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}
	
	// Creates the dialog which will allow the user to pick or capture a new image to the question.
	public Dialog createAddPhotoDialog(final AppActivity activity, final File imageFile){
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		
		dialog.setTitle(activity.getString(R.string.select_source));
		dialog.setCancelable(true);
		
		// Set cancel button in the neutral button slot.
		dialog.setNeutralButton(activity.getString(R.string.cancel), mCancelButtonOnClickListener);
		
		dialog.setTitle(activity.getResources().getString(R.string.select_source));

		// Set the list of selections
		String[] items = {activity.getString(R.string.camera), activity.getString(R.string.pictures_gallery)}; 
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into items: 0 is camera and 1 is gallery. If the items are
				// reordered, these cases must change to match.
				switch (which) {
					case 0:
						// Use Camera option.
						try{
							// Set camera as the image capture device. 
							Uri imageFileUri = Uri.fromFile(imageFile);
							
							Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							i.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
							// The result comes back to the activity under
							// CAMERA_CAPTURE_REQUEST_CODE (8).
							activity.startActivityForResult(i, GlobalData.CAMERA_CAPTURE_REQUEST_CODE);
							
							// Prevent screen rotation.
							activity.getScreenOrientationHandler().setAllowRotation(activity, false);
						} catch (Exception e) {
							// If starting the camera throws, the rotation lock is skipped. The
							// dialog still closes either way.
							e.printStackTrace();
						}
						
						dialog.dismiss();						
						break;
						
					case 1:
						// Select from Gallery option.
						try{
							Intent i = new Intent(
									Intent.ACTION_PICK,
									android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
							// The result comes back under PICK_IMAGE_REQUEST_CODE (9). Rotation is
							// not locked on this path.
							activity.startActivityForResult(i, GlobalData.PICK_IMAGE_REQUEST_CODE);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						dialog.dismiss();
						break;				
				}
			}
		});
		
		return dialog.create();
	}
	
	// Handles cancelation of dialogs.
	private class CancelButtonOnClickListener implements android.content.DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// This uses cancel() so any OnCancelListener on the dialog runs too. It is shared by
			// the neutral Cancel and OK buttons.
			dialog.cancel();
		}					
	}
	
	/**
	 * Asks for confirmation, then stops poll_id on the server. The reply callback chooses between
	 * the share popup and an error alert.
	 */
	public AlertDialog createStopPollDialog(final AppActivity activity, final ViewUpdater viewUpdater, final int poll_id, final PollListDataType type){
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(activity.getString(R.string.do_you_want_to_stop_this_poll));
		dialog.setCancelable(false);
		
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismiss the current dialog.
				dialog.dismiss();
				
				// Show progress dialog indicating the operation is on taking place.
				activity.getProgressDialog().show();
				
				// Perform the on line operation.
				PollsDataManager.getInstance().stopRunningPoll(new WebHelper.StringResultProcessor() {
					
					@Override
					public void ProcessResult(WebHelper.StringResult stringResult) {
						// The reply can arrive after the activity has started finishing. In that
						// case nothing is shown and viewUpdater is not called. hide() keeps the
						// activity's progress dialog reusable and does not fire its cancel
						// listener, so the activity's task is not deleted.
						if(!activity.isFinishing()){
							// Hide progress dialog.
							activity.getProgressDialog().hide();
							
							// On error code -1 or 2006, present the share popup to let the user gain back credits.
							if((stringResult != null) && 
									((stringResult.ErrorCode == ErrorID.None) || 
											(stringResult.ErrorCode == 2006) ) ){
								// createShareResultsPopup only builds the popup, so show() is needed
								// here.
								DialogFactory.getInstance().createShareResultsPopup(activity, activity.getString(R.string.gain_back_credits), poll_id, type).show();					
							} else {
								AlertDialog dialog = activity.getAlertDialog(); 
		
								// A null result or a null message falls back to a generic
								// connection error. viewUpdater still receives the result
								// afterwards, even when it is null.
								if(stringResult != null && stringResult.ErrorMessage != null){
									dialog.setMessage(stringResult.ErrorMessage);
								} else {
									dialog.setMessage(activity.getString(R.string.unspecified_connection_error));
								}
				
								dialog.show();
							}

							// Invoke the view's updater made of this operation.
							viewUpdater.updateView(stringResult);
						}
					}
				}, poll_id);
			}
		});

		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		return dialog.create();
	}
	
	public DialogFragment createStartTimePickerDialog(final SettingsActivity activity){
		TimeRange timeRange = Settings.getInstance().getSleepTimeRange();
		// The picker opens at the start time saved when this fragment is built. Later changes to
		// the settings do not affect it.
		return new TimePickerFragment(timeRange.mStartHour, timeRange.mStartMinute, true);
	}
	
	public DialogFragment createEndTimePickerDialog(final SettingsActivity activity){
		TimeRange timeRange = Settings.getInstance().getSleepTimeRange();
		return new TimePickerFragment(timeRange.mEndHour, timeRange.mEndMinute, false);
	}
	
    /**
     * A time picker whose initial hour and minute are fixed when it is built. The 12- or 24-hour
     * display follows the device setting. The hour, minute and which end of the sleep range it
     * sets are kept in its arguments, so it is restored after re-creation and then sets the new
     * SettingsActivity.
     */
    public static class TimePickerFragment extends DialogFragment {
    	public TimePickerFragment() {
    	}
    	
    	public TimePickerFragment(int hour, int minute, boolean start){
    		Bundle args = new Bundle();
    		args.putInt("hour", hour);
    		args.putInt("minute", minute);
    		args.putBoolean("start", start);
    		setArguments(args);
    	}
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Create a new instance of TimePickerDialog and return it
            final Bundle args = getArguments();
            return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
    			
    			@Override
    			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    				SettingsActivity activity = (SettingsActivity) getActivity();
    				if (args.getBoolean("start")) {
    					activity.setSleepTimeStart(hourOfDay, minute);
    				} else {
    					activity.setSleepTimeEnd(hourOfDay, minute);
    				}
    			}
    		}, args.getInt("hour"), args.getInt("minute"),
                    DateFormat.is24HourFormat(getActivity()));
        }
    }
    
    /**
     * This only builds the popup, and the caller must call show(). The dialog uses a translucent,
     * untitled theme.
     */
    public Dialog createShareResultsPopup(final AppActivity activity, String message, final int poll_id, final PollListDataType type) {
    	
    	// Get layout inflater
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		
		// Inflate view
		View view = layoutInflater.inflate(R.layout.popup_share, null, false);
		
		// Create dialog
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		
		// Assign the inflated view to the dialog's content view
		dialog.setContentView(view);
		
		// Assign the dialog level resources
		LayoutUtils.setFont(view, GlobalData.getInstance().mFontRegular);
		
		// Set the message text to appear in the notification view.
		TextView messageTextView = (TextView)view.findViewById(R.id.message);
		messageTextView.setText(message);

		View.OnClickListener shareClickListener = new View.OnClickListener() {

 			@Override
			public void onClick(View arg0) {
				// Create the background task that shares the poll results.
				ShareResultsAsyncTask shareResultsAsyncTask = new ShareResultsAsyncTask(activity, poll_id, type);
				// The task is registered with the activity before it starts, so the activity holds
				// the running task.
				activity.setActivityAsyncTask(shareResultsAsyncTask);
				
				// Start the share task.
				shareResultsAsyncTask.execute();

				// Dismiss the popup.
				dialog.dismiss();
			}
		};
		
		// Set the click listener to the share button
		view.findViewById(R.id.share_btn).setOnClickListener(shareClickListener );
		
		return dialog;
	}
}
