package com.meldevo.android.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;

import com.meldevo.android.persistence.UserData;
import com.meldevo.android.utils.AppWebHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dortevex.android.utilslib.CountryCodes;

import java.io.File;
import java.util.List;

import org.apache.http.cookie.Cookie;

/* GlobalData class is a singleton class that holds application wide data.
 * */
public class GlobalData {
	/**
	 * This is not final, so it can change at run time, unlike the flags below.
	 */
	public static boolean DEBUG_MODE = false;

	private Context mContext;
	
	// ************* Static values ****************
	public static final String TAG = "GlobalData"; 
	/**
	 * This is set only by getInstance(Context) and cleared by destroy().
	 */
	private static GlobalData mInstance;
	public static final boolean TEST_ENV = false;
	
	// Defines whether toast should be used a logging mechanism.
	public final static boolean USE_TOAST_LOG = false;
	public final static boolean USE_NETWORK_TOAST = false;
	
	public static final float IMAGE_ROTATION_ANGLE = -5.5f;
	
	public static final String IMAGE_FILE_NAME = "meldevo_temp";
	public static final String GROUP_IMAGE_FILE_NAME = "meldevo_group_temp";
	public static final String MAIL_ATTACHEMENT_IMAGE_FILE_NAME = "meldevo_question_image.jpg";
	
	// The width in which images will be fixed to.
	public static final int FIXED_IMAGE_WIDTH = 800;
	public static final int FIXED_GROUP_IMAGE_WIDTH = 200;
	/**
	 * The codes from 1 through 19 in this class are all distinct, and several are used as request
	 * codes. Keep new codes distinct from them.
	 */
	public static final int CAMERA_CAPTURE_REQUEST_CODE = 8;
	public static final int PICK_IMAGE_REQUEST_CODE = 9;
	
	// Enumeration that reflects user free style request code. 
	public static final int EXIT = 1;
	
	// Enumeration that reflects different application activities that controls the application flow.
	// The activities identifiers are used to return the Controller Activity from an activity
	// that was started by it.
	// The values are used to set code in intents when starting an activity to determine to which activity
	// to return when invoking the Controller activity.
	public static final int MAIN_ACTIVITY = 2; 
	public static final int LOGIN_ACTIVITY = 3;
	public static final int SIGNUP_ACTIVITY = 4;
	
	public static final int NEW_ANSWER_NOTIFICATION_ID = 5;
	public static final int NEW_QUESTION_NOTIFICATION_ID = 6;

	public static final int SETTINGS_ACTIVITY = 7;
	
	public static final int POLL_DETAILS_ACTIVITY = 10;
	public static final int POLL_I_ANSWERED_DETAILS_ACTIVITY = 11;
	public static final int POLLS_LIST_ACTIVITY = 12;
	
	public static final int SHARE_INTENT_CHOOSER = 13;
	public static final int WELCOME_ACTIVITY = 14;
	public static final int NEW_GROUP_ACTIVITY = 15;
	public static final int INVITE_ACTIVITY = 16;
	public static final int SEARCH_GROUP_ACTIVITY = 17;
	public static final int SEARCH_POLLS_ACTIVITY = 18;
	public static final int CONTACTS_LIST_ACTIVITY = 19;

	public final static String SettingsPrefs = "SettingsPrefs"; 
	public final static String UserDataPrefs = "UserData";
	
	// Controller activity Preferences
	public final static String ActivityControllerPrefs = "ActivityController";
	public final static String activityToStartPref = "activityToStart"; 

	// GCM related preferences
	public final static String C2DM_REGISTRATION_ID_PREF = "C2DMRegID";

	/* The GCM (Google Cloud Messaging) sender id.
	 * Used to register device into the GCM mechanism.
	 * */
	public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	// The following Array holds the names of all the applications that 
	// are allowed to be presented in the share intent chooser.
	public static final String[] AppAllowedToShare = {"facebook", "com.android.mms", "tweeter", "twitter", 
			"com.google.android.talk", "com.google.android.gm", "com.whatsapp", "sms", "mail"};
	
	/**
	 * With TEST_ENV false this is 10. In a test build it is 1.
	 */
	public static final int SHARE_POPUP_FREQUENCY = TEST_ENV ? 1 : 10;
	
	// Preference names
	public final static String OnLineIdPref = "on_line_id";
	public final static String EmailPref = "email";
	public final static String ActiveGroupPref = "active_group";
	public final static String CountryPref = "country";
	public final static String CreditsPref = "credits";
	public final static String SharePopupCounterPref = "share_popup_counter";

	public enum ConnectionStatus{
		CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
	}

	public enum AnswerType{
		NO, YES, PASS, REPORT
	}

	public Typeface mFontRegular;
	public Typeface mFontBold;
	public Typeface mFontLight;
	
	CountryCodes mCountryCodes;
	
	private DisplayImageOptions mNoCacheDisplayImageOptions;
	
	// ************* Non static values ****************
	private File mQuestionImageFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
	/**
	 * Both are paths in the root of external storage. Creating a File object writes nothing to
	 * disk.
	 */
	private File mGroupImageFile = new File(Environment.getExternalStorageDirectory(), GROUP_IMAGE_FILE_NAME);
	private UserData mUserData;
	private ConnectionStatus mConnectionStatus = ConnectionStatus.DISCONNECTED;
	private Handler mHandler;
	private String[] mCountryNamesList;
	
	// Handles constructing a global data instance.
	private GlobalData(Context context){
		mContext = context;
		mFontRegular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
		mFontBold = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
		mFontLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
		// new Handler() binds to the calling thread's Looper. The first getInstance(Context) must
		// therefore run on a thread that has one, and posted runnables run on that thread.
		mHandler = new Handler();
	}
	
	// Gain access the global instance of this class.
	public static GlobalData getInstance() {
		// Returns null until getInstance(Context) has run, and again after destroy().
		return mInstance;
	}
	
	public static GlobalData getInstance(Context context) {
		// Only the first call's context is kept, for the life of the instance. Contexts passed on
		// later calls are ignored.
		if (mInstance == null) {
			mInstance = new GlobalData(context);
		}
		
		return mInstance;
	}
	
	public Context getContext(){
		return mContext;
	}
	
	public synchronized void postToHandler(Runnable runnable){
		mHandler.post(runnable);
	}

	public synchronized void postToHandler(Runnable runnable, long delayMillis){
		mHandler.postDelayed(runnable, delayMillis);
	}
	
	public File getQuestionImageFile(){
		return mQuestionImageFile;
	}
	
	public File getGroupImageFile(){
		return mGroupImageFile;
	}
	
	// Gets the country codes
	public CountryCodes getCountryCodes(){
		// The CSV is read on first use, and read again after clean().
		if(mCountryCodes == null){
			mCountryCodes = new CountryCodes();
			mCountryCodes.readCountryCodesFromCSV(mContext);
		}
		
		return mCountryCodes;
	}
	
	// Gets the country names as an array
	public String[] getCountryNames(){
		if(mCountryNamesList == null){
			// Every caller gets the same cached array.
			mCountryNamesList = getCountryCodes().getCountryNamesList();
		}
		
		return mCountryNamesList;
	}
	
	// Sets the connection status.
	public void setConnectionStatus(ConnectionStatus connectionStatus){
		mConnectionStatus = connectionStatus;
	}
	
	// Gets the connection status.
	public ConnectionStatus getConnectionStatus(){
		return mConnectionStatus;
	}
	
	public ConnectionStatus updateConnectionStatus(){
		boolean sessionIsValid = false;
		
		List<Cookie> cookies = AppWebHelper.getInstance().getCookies();
		
		for(Cookie cookie : cookies){
			// Any cookie named remember_token counts as a valid session.
			if(cookie.getName().equals("remember_token")){
				sessionIsValid = true;
				break;
			}
		}
		
		if(sessionIsValid == false){
			setConnectionStatus(GlobalData.ConnectionStatus.DISCONNECTED);
		}else{
			// A remember token cookie means the session is valid.
			setConnectionStatus(GlobalData.ConnectionStatus.CONNECTED);
		}
		
		return mConnectionStatus;
	}
	
	// Sets the user data associated with the application.
	public void setUserData(UserData userData){
		// The data is saved before it is stored. A null value clears the cached copy without
		// saving anything.
		if(userData != null){
			userData.save();
		}
		
		mUserData = userData;
	}
	
	// Gets the user data associated with this application
	public UserData getUserData(){
		// Loaded from storage on first use and again after clean().
		if(mUserData == null){
			mUserData = new UserData();
			mUserData.load();
		}
		
		return mUserData;
	}
	
	// For development only: toast logging is disabled.
	public void logAsToast(String str){
	}
	
	public boolean isUserLoggedIn(){
		// If the user data is empty, the cookie check is skipped. Otherwise the check also updates
		// the stored connection status.
		return getUserData().isEmpty() == false && updateConnectionStatus() == ConnectionStatus.CONNECTED; 
	}
	
	public DisplayImageOptions getNoCacheDisplayImageOptions(){
		if(mNoCacheDisplayImageOptions == null){
			mNoCacheDisplayImageOptions = new DisplayImageOptions.Builder()
			.cacheOnDisc(false)
			.cacheInMemory(false)
			.build();
		}
		
		return mNoCacheDisplayImageOptions;
	}
	
	// Cleans the GlobalData
	public void clean(){
		// Fonts, the handler and the connection status are kept. The cleared fields are reloaded
		// lazily on next use.
		mCountryCodes = null;
		mCountryNamesList = null;
		mUserData = null;
	}
	
	// Destroys the GlobalData
	public void destroy(){
		// Afterwards getInstance() returns null until getInstance(Context) runs again. Objects
		// that kept a GlobalData reference still hold this one.
		PollsDataManager.getInstance().destroy();
		AppWebHelper.getInstance().destroy();
		mInstance = null;
	}
}
