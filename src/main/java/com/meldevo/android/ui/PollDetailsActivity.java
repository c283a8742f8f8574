package com.meldevo.android.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.meldevo.android.R;
import com.meldevo.android.adapters.PollDetailsPagerAdapter;
import com.meldevo.android.app.AllPollsUpdateService;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.app.ServicesConnectionHandler;
import com.meldevo.android.asyncTasks.LogoutAsyncTask;
import com.meldevo.android.asyncTasks.ShareResultsAsyncTask;
import com.meldevo.android.persistence.PollDetailsItemUID;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.UserData;

/**
 * Pages through the details of polls of one list type. As a ViewUpdater, it is refreshed by
 * whichever update service matches that type.
 */
public class PollDetailsActivity extends AppActivity implements ViewUpdater 
{
	private static final String TAG 							= "PollDetailsActivity";

	private ViewPager mPager;
	private PollDetailsPagerAdapter mAdapter;
	private PollIDsList mPollIDsList;
	
	private PollListDataType mType;
	private ImageView mPreviosPageImageView;
	private ImageView mNextPageImageView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poll_details);
		
		int startPosition = 0;
		//Extract data from the activity.
		Bundle b = getIntent().getExtras();
		// Without extras, the defaults are type index 0, position 0, and a list loaded for that
		// type. The type is used as an ordinal into PollListDataType, so an out-of-range value
		// throws.
		int type = 0;
		if(b != null)
		{
			type = b.getInt("type", 0);
			startPosition = b.getInt("position", 0);
			mPollIDsList = (PollIDsList) b.getSerializable("PollIDsList");
		}
		//Save a reference to the Polls type
		mType = PollListDataType.values()[type];
		
		if(mPollIDsList == null)
		{
			mPollIDsList = new PollIDsList(mType) ;
			mPollIDsList.load();
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		String title = getIntent().getStringExtra("title");
		if (title != null && title.length() > 0) {
			actionBar.setTitle(title);
		}
		
		mPreviosPageImageView = (ImageView) findViewById(R.id.previos_page);
		mPreviosPageImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
			}
		});
		
		mNextPageImageView = (ImageView) findViewById(R.id.next_page);
		mNextPageImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
			}
		});
		setupPager();
		// This is set without animation, after the adapter is attached, so the activity opens
		// directly on the requested poll.
		mPager.setCurrentItem(startPosition, false);

		// Own polls never offer the share popup. Community lists offer it only when the poll's
		// NumOfZero is set, and every other type always does.
		switch (mType) {
		case POLLS_I_POSTED:
			// No popup to share results to my publish questions
			break;

		case MOST_RECENT_COMMUNITY_POLLS:
		case MOST_ANSWERED_COMMUNITY_POLLS:
		case MOST_FAVORITE_COMMUNITY_POLLS:
		{
			PollDetailsItemUID pollDetailsItemUID = PollsDataManager.getInstance().getPollDetailsItemUID(getPollId());
			if (pollDetailsItemUID != null && pollDetailsItemUID.NumOfZero != null) { 
				showSharePopupIfNeeded();
			}
			break;
		}
		
		default:
			showSharePopupIfNeeded();
			break;
		}
		
		// Own polls are kept up to date by the user polls service. Every other type uses the all
		// polls service.
		if(mType == PollListDataType.POLLS_I_POSTED)
		{
			mServicesConnectionHandler.bindUserPollsUpdateService();
		}
		else
		{
			mServicesConnectionHandler.bindAllPollsUpdateService();
		}
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
		getMenuInflater().inflate(R.menu.main, menu); 
		
		return super.onCreateOptionsMenu(menu); 
	} 

	@Override 
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
			case android.R.id.home:
				finish();
				break;
				
			case R.id.settings:
				Intent newIntent = new Intent(getApplicationContext(), SettingsActivity.class);
			    startActivity(newIntent);
				break;
				
			case R.id.contact_us:
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@company.example" });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_subject));
				emailIntent.setType("text/html");
			    startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)));
				break;
				
			case R.id.logout:
				setActivityAsyncTask(new LogoutAsyncTask(this));
                getActivityAsyncTask().execute();
				break;
				
			case R.id.exit:
				startActivityClearTop(GlobalData.EXIT);
				break;
				
			default:
				// Unknown menu ids only show a toast with the numeric id.
				Toast t = Toast.makeText(this, "You selected item #" + Integer.toString(item.getItemId()), Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				break;
		} 
		
		// Every item, handled or not, is also passed to super.
		return super.onOptionsItemSelected(item); 
	}
	
	/**
	 * Counts down popup_counter and shows the popup when it reaches 0 or below. After a show it is
	 * reset to 9, giving nine silent calls, so the popup appears on every tenth call. The counter
	 * is saved on every call.
	 */
	private void showSharePopupIfNeeded() {
		UserData userData = mGlobalData.getUserData();
		if (userData.popup_counter <= 0) {
			userData.popup_counter = 9;
			DialogFactory.getInstance().createShareResultsPopup(
					this,
					getString(R.string.gain_10_credits),
					getPollId(),
					mType
			).show();
		} else {
			userData.popup_counter--;
		}
		userData.save();
	}

	public void sendResultsMail() {
		setActivityAsyncTask(new ShareResultsAsyncTask(this, getPollId(), mType));
		getActivityAsyncTask().execute();
	}
	
	private void setupPager()
	{
		// Create a new Pager and get a refrence to the pager in the layout
		FragmentManager fm = getSupportFragmentManager();
	    mAdapter = new PollDetailsPagerAdapter(fm , mPollIDsList , mType);
	    mPager = (ViewPager) findViewById(R.id.pager);
	    mPager.setAdapter(mAdapter);
	   
	    //Create a page change listener in order to update the view after page change
	    mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Each page change refreshes the arrows and the current fragment.
				updateDataInView();
			}
	    });
	    
	}
	
	public void updateDataInView()
	{
		// Notify that data has changed in the dataset.
		mAdapter.notifyDataSetChanged();
		// Notify that the pager data-set has changed in-order to re-draw the page.
		mPager.invalidate();

		// The first poll hides the previous arrow and the last one the next arrow, so a single
		// poll hides both.
		int position = mPager.getCurrentItem();
		
		mPreviosPageImageView.setVisibility(View.VISIBLE);
		mNextPageImageView.setVisibility(View.VISIBLE);
		if (position == 0) {
			mPreviosPageImageView.setVisibility(View.INVISIBLE);
		}
		if (position == mPollIDsList.size() - 1) {
			mNextPageImageView.setVisibility(View.INVISIBLE);
		}
		
		int poll_id = mPollIDsList.get(position);

		PollDetailsItemUID pollDetailsItemUID = PollsDataManager.getInstance().getPollDetailsItemUID(poll_id);
		PollDetailsFragment currentFragment = (PollDetailsFragment) mAdapter.getFragment(position);
		// When the poll has no cached details, the service is asked for an update, if one is
		// bound, and the activity closes.
		if (pollDetailsItemUID == null) {
			Log.e(TAG, "PollDetailsActivity.updateDataInView() Error: "
					+ (currentFragment == null ? "currentFragment == null"
					: "pollDetailsItemUID == null"));
			//We need to wait for the update service to run and get the data
			AllPollsUpdateService allPollsService = mServicesConnectionHandler.getAllPollsService(); 
			// Make an async data request
			if(allPollsService != null)
			{
				//Request that the data updates asap
				allPollsService.scheduleDataUpdate();
			}
			//Exit activity and return to the previous activity.
			finish();
		} else if (currentFragment != null) {
			// Notify the fragment that its data has changed
			currentFragment.updateView(pollDetailsItemUID);
		}
	}
	
	@Override
	protected void onResume()
	{
		// Listeners are added here and removed in onPause, so updates reach only a resumed
		// activity. A service that binds later adds the listener in its connection callback.
		super.onResume();
		//Link the view with the data
		if(mServicesConnectionHandler.getUserPollsService() != null)
		{
			mServicesConnectionHandler.getUserPollsService().addListener(this);
		}
		if(mServicesConnectionHandler.getAllPollsService() != null)
		{
			mServicesConnectionHandler.getAllPollsService().addListener(this);
		}
		hideKeyboard();
		updateDataInView();
	}
	
	///This function is called by the update services when data has been updated
	@Override
	public void updateView(Object obj) 
	{
		// Hides the progress dialog that a connection may have shown while no poll data existed.
		getProgressDialog().hide();
		updateDataInView();
	}
	
	private int getPollId()
	{
    	return mPollIDsList.get(mPager.getCurrentItem());
	}
	
	@Override
	protected void onPause( )
	{
    	//UnLink the view from the data
    	if(mServicesConnectionHandler.getUserPollsService() != null)
		{
    		mServicesConnectionHandler.getUserPollsService().remove(this);

		}
    	if(mServicesConnectionHandler.getAllPollsService() != null)
		{
    		mServicesConnectionHandler.getAllPollsService().remove(this);
		}
    	super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		//Result of sharing the results by email
		case GlobalData.SHARE_INTENT_CHOOSER:
			// Request 13 is only logged, whatever its result code.
			Log.d(TAG, "resultCode=" + resultCode);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		mServicesConnectionHandler.onDestroy();
		super.onDestroy();
	}
	
	/**
	 * Created with the field initializers, before onCreate runs, so onCreate can bind through it.
	 */
	private ServicesConnectionHandler mServicesConnectionHandler = new ServicesConnectionHandler( this ) 
	{
		// The user polls service feeds this screen only for POLLS_I_POSTED, so other types do not
		// register with it here.
		@Override
		protected void onUserPollsServiceConnectionEstablished()
		{
			//The Polls I published list is using the user polls service
			if(mType == PollListDataType.POLLS_I_POSTED)
			{
				//Add this as a listener so we can receive updates
				getUserPollsService().addListener(PollDetailsActivity.this);
			}
		}
		
		@Override
		protected void onUserPollsServiceConnectionDisconnected()
		{
			//Disconnect from the user polls service
			getUserPollsService().remove(PollDetailsActivity.this);
		}
				
		@Override
		protected void onAllPollsServiceConnectionEstablished()
		{
			//Add this as a listener so we can receive updates
			getAllPollsService().addListener(PollDetailsActivity.this);
			// A progress dialog covers the wait when no poll data is held yet. updateView() hides
			// it on the first update.
			if(PollsDataManager.getInstance().isEmpty())
			{
				getProgressDialog().show();
			}
		}	
		@Override
		protected void onAllPollsServiceConnectionDisconnected()
		{
			//Disconnect from the all polls service
			getAllPollsService().remove(PollDetailsActivity.this);
		}
	};
}
