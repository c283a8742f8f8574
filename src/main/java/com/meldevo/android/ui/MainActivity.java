package com.meldevo.android.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.GCMRegister;
import com.meldevo.android.R;
import com.meldevo.android.adapters.LeftDrawerAdapter;
import com.meldevo.android.adapters.MainPagerAdapter;
import com.meldevo.android.app.AllPollsUpdateService;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.app.UserPollsUpdateService;
import com.meldevo.android.asyncTasks.GetUserGroupsAsyncTask;
import com.meldevo.android.asyncTasks.LogoutAsyncTask;
import com.meldevo.android.asyncTasks.MeldevoAsyncTask;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.dortevex.android.layout.LayoutUtils;

public class MainActivity extends AppActivity {

	private class SearchViewListener implements ViewSearch.Listener {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void cancelOnClick() {
			
		}

		@Override
		public void searchOnClick(String text) {
			// Needs at least two characters, counted before trimming.
			if (text.length() > 1) {
				Intent intent = new Intent(getActivity(), SearchPollsActivity.class);
				intent.putExtra(SearchPollsActivity.class.getName(), text.trim());
				PollListDataType searchType;
				// Page 0 searches the user's own polls; any other page searches community polls.
				switch (mPager.getCurrentItem()) {
				case 0:
					searchType = PollListDataType.POLLS_I_POSTED;
					break;
				case 1:
				default:
					searchType = PollListDataType.MOST_RECENT_COMMUNITY_POLLS;
					break;
				}
				// Sent as the enum ordinal, so reordering PollListDataType changes what the
				// receiver reads.
				intent.putExtra(PollListDataType.class.getName(), searchType.ordinal());
				// Request 18 has no case in onActivityResult, so only the logged-in check there
				// applies to its result.
				startActivityForResult(intent, GlobalData.SEARCH_POLLS_ACTIVITY);
				overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
			}
		}
	}

	/**
	 * Static, so it outlives this activity instance. The launch work in onLaounch runs once per
	 * process, until finish() sets the flag back to true; a recreated instance only builds its view.
	 */
	private static boolean mJustLaunched = true; 
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private LeftDrawerAdapter mLeftDrawerAdapter;
	private ViewTabsTitleAdapter mViewTabsTitleAdapter;
	private ViewPager mPager;
	private MainPagerAdapter mAdapter;
	private Uri mSharedImageUri;
	
	private TextView mNumOfCredits;
	private GroupsManager mGroupsManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

		mGroupsManager = GroupsManager.getInstance();
		handleActionSend(getIntent());
        // setupView must run before onResume, because updateTitleData writes to mNumOfCredits,
        // which is found here.
        setupView(savedInstanceState);
        onLaounch();
	}
	
	private void setupView(Bundle savedInstanceState) {
		mTitle = mDrawerTitle = getTitle();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(actionBarLayout, lp);
        
        mNumOfCredits = (TextView)actionBarLayout.findViewById(R.id.num_of_credits); 
        
        View credits_wrapper = actionBarLayout.findViewById(R.id.credits_wrapper);
        credits_wrapper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                startActivity(new Intent(getActivity(), CreditsActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);				
			}
		});
        
        ViewSearch searchViewAdapter = new ViewSearch(actionBarLayout);
        searchViewAdapter.setListener(new SearchViewListener());
        setupDrawer();
    }

	private void setupDrawer() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);		
        
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// set up the drawer's list view with items and click listener
        mLeftDrawerAdapter = new LeftDrawerAdapter();
        mDrawerList.setAdapter(mLeftDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectDrawerItem(position);
			}
		});
 
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
                ) {

            public void onDrawerClosed(View view) {
                updateTitleData();
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

    /**
     * Drawer rows list the groups first, then two fixed entries. With 3 groups, rows 0 to 2 pick a
     * group, row 3 opens group search (request 17) and row 4 the new-group screen (request 15).
     */
    private void selectDrawerItem(int position) {
    	
    	GroupsManager gm = GroupsManager.getInstance();
    	if (position < gm.size()) {
	    	Group group = gm.getGroupAt(position);
	        gm.setActiveGroup(group);
	        updateTitleData();
	        // Notify the ask fragemnt to update the polls list
	        mAdapter.getAskFragment().updatePollsList();
    	}
    	else {
    		int i = position - gm.size();
    		switch (i) {
			case 0:
				// Search group
		        Intent intent = new Intent(this, SearchGroupActivity.class);
				startActivityForResult(intent, GlobalData.SEARCH_GROUP_ACTIVITY);
				overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
				break;
			case 1:
				// New group
		        Intent newIntent = new Intent(this, NewGroupActivity.class);
		        startActivityForResult(newIntent, GlobalData.NEW_GROUP_ACTIVITY);
		        break;
			default:
				Log.e(TAG, "Invalid list position:" + i);
				break;
			}
    	}
 
        // close the drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle == null || !mDrawerToggle.onOptionsItemSelected(item)) {
        	Intent newIntent;
	        // Handle your other action bar items...
	        switch (item.getItemId()) {

        	case R.id.settings:
        		newIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        		startActivity(newIntent);
        		break;
        	case R.id.contact_us:
        		Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@polls.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_subject));
				emailIntent.setType("text/html");
				startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)));
        		break;
        	case R.id.logout:
	    		setActivityAsyncTask(new LogoutAsyncTask(this));
	    		getActivityAsyncTask().execute();        	
        		break;
        	case R.id.exit:
	    		// Code 1 makes startChildActivityIfNeeded finish this activity.
	    		startActivityClearTop(GlobalData.EXIT);
        		break;	        		
	        default:
	        	Toast t = Toast.makeText(this, "You selected item #"+Integer.toString(item.getItemId()), Toast.LENGTH_SHORT);
	        	t.setGravity(Gravity.CENTER, 0, 0);
	        	t.show();
	        	break;
	        }
	        // super is called even after an item was handled here, and its return value is what
	        // the caller gets.
	        result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * A null mDrawerToggle is taken to mean the drawer is not in use. Credits then come from the
     * stored user data instead of the groups manager.
     */
    private void updateTitleData() {
		if (mDrawerToggle != null) {
			// if we are using the drawer.
	    	Group group = mGroupsManager.getActiveGroup();
	    	if (group != null) {
	    		setTitle(mGroupsManager.getActiveGroup().name);
	    	}
	    	else {
	    		setTitle(getString(R.string.app_name));
	    	}
	    	mNumOfCredits.setText("" + mGroupsManager.getUserCredits());
		}
		else {
			// if we are on before login ot after logout.
			mNumOfCredits.setText("" +  mGlobalData.getUserData().credits);
		}
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
        	mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        if (mDrawerToggle != null) {
        	mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }


	/**
	 * The launch work runs only on the first creation after launch or after finish(). A logged-out
	 * user gets code 14 queued in the intent, and onResume then consumes it through
	 * startChildActivityIfNeeded to open the welcome screen. A logged-in user gets tracker reset,
	 * GCM registration and the update services, and on every creation the main view.
	 */
	private void onLaounch() {
		if (mJustLaunched ) {
			mJustLaunched = false;
		    
			boolean isUserLoggedIn = mGlobalData.isUserLoggedIn();
			if (!isUserLoggedIn) {
				// Show the welcome screen and remember it as the activity to start
				getIntent().putExtra("ActivityController", GlobalData.WELCOME_ACTIVITY);
				// clear() drops every other key in this preferences file, so only activityToStart
				// remains.
				SharedPreferences.Editor editor = getSharedPreferences("ActivityController", Context.MODE_PRIVATE).edit();
				editor.clear();
				editor.putInt("activityToStart", GlobalData.WELCOME_ACTIVITY);
				editor.commit();
			}
			else {
				// init poll data tracker
				PollsDataManager.getInstance().resetPollListTimeTracker();
				// Check if we need to register the GCM of the user.
				GCMRegister gcmRegister = new GCMRegister(GlobalData.getInstance().getContext());
				gcmRegister.registerGCM();
				updateGroups();
				// Refresh user's polls
				AllPollsUpdateService.start();
				UserPollsUpdateService.start();
			}
		}
		if (mPager == null && mGlobalData.isUserLoggedIn()) {
			createMainView();
		}
	}
	
	private void updateGroups() {
		Group activGroup = mGroupsManager.getActiveGroup();
		GetUserGroupsAsyncTask getUserGroupsAsyncTask = new GetUserGroupsAsyncTask(
			new MeldevoAsyncTask.Callback() {
										
				@Override
				public void onComplete(Object result, int error) {
					if (error == ErrorID.None) {
						mLeftDrawerAdapter.notifyDataSetChanged();
						if (activGroup != null) {
							int id = mGroupsManager.getActiveGroup().id;
							int id1 = activGroup.id; 
						}
					}
				}
			});
		
		getUserGroupsAsyncTask.execute();
	}
	
	@Override
	public void startActivityClearTop(int newActivityId) {
	    getIntent().putExtra("ActivityController", newActivityId);	
	    startChildActivityIfNeeded();
	}
	
	/**
	 * Consumes the pending "ActivityController" code. It is read and then reset to 2, which
	 * matches no case, so a later onResume does not start the same child again. A missing extra
	 * also reads as 2 and does nothing.
	 */
	public void startChildActivityIfNeeded() {
		int newActivity = getIntent().getIntExtra("ActivityController", GlobalData.MAIN_ACTIVITY);
	    // Clear next activity to start value
	    getIntent().putExtra("ActivityController", GlobalData.MAIN_ACTIVITY);
        Intent intentToStart;
        switch (newActivity) {
    	case GlobalData.EXIT:
    		// Exit.
    		finish();    		
	        break;
		case GlobalData.SETTINGS_ACTIVITY:
	    	intentToStart = new Intent(this, SettingsActivity.class);
	    	intentToStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivityForResult(intentToStart, newActivity);
    		// Hides the main content while the child runs; onResume makes it visible again before
    		// it checks for the next code.
    		getRootView().setVisibility(View.GONE);
    		break;
		case GlobalData.WELCOME_ACTIVITY:
	    	intentToStart = new Intent(this, WelcomeActivity.class);
	    	intentToStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivityForResult(intentToStart, newActivity);
			getRootView().setVisibility(View.GONE);
			break;
			
		case GlobalData.POLL_I_ANSWERED_DETAILS_ACTIVITY:
			// Show results of recent polls in group
			PollIDsList pollIDsList = new PollIDsList(PollListDataType.MOST_RECENT_COMMUNITY_POLLS);
			pollIDsList.load();
			// With an empty list no details screen opens, but the pager and tab still switch
			// below.
			if (pollIDsList.size() > 0) {
			    Intent intent = new Intent(getActivity(), PollDetailsActivity.class);
			    intent.putExtra("position", 0);
			    intent.putExtra("type", PollListDataType.MOST_RECENT_COMMUNITY_POLLS.ordinal());
			    intent.putExtra("PollIDsList", pollIDsList);
		        intent.putExtra("title", getString(R.string.recent_details_title));
			    startActivityForResult(intent, GlobalData.POLL_DETAILS_ACTIVITY);
			}
			// Switch to answer fragment
			if (mPager != null && mPager.getCurrentItem() != 1) {
				mPager.setCurrentItem(1);
			}
			// Switch to results tab
			AnswerFragment answerFragment = mAdapter != null ? mAdapter.getAnswerFragment() : null;
			if (answerFragment != null) {
				answerFragment.selectTab(0);
			}
			break;
		case GlobalData.POLLS_LIST_ACTIVITY:
			// Switch to my poll
			PollIDsList pollsPostedByIDList = new PollIDsList(PollListDataType.POLLS_I_POSTED);
			pollsPostedByIDList.load();
			if (pollsPostedByIDList.size() > 0) {
			    Intent intent = new Intent(getActivity(), PollDetailsActivity.class);
			    intent.putExtra("position", 0);
			    intent.putExtra("type", PollListDataType.POLLS_I_POSTED.ordinal());
			    intent.putExtra("PollIDsList", pollsPostedByIDList);
		        intent.putExtra("title", getString(R.string.ask_details_title));
			    startActivityForResult(intent, GlobalData.POLL_DETAILS_ACTIVITY);
			}
			if (mPager != null && mPager.getCurrentItem() != 0) {
				mPager.setCurrentItem(0);
			}
			break;
		default:
			break;
		}	    

	}

	/**
	 * Hands out the shared image only once. The field is cleared, so a second call returns null
	 * until another share arrives.
	 */
	public Uri fetchSharedImageUri() {
		Uri res = mSharedImageUri; 
		mSharedImageUri = null; 
		return res;
	}
	
    /**
     * Visibility is restored first, so startChildActivityIfNeeded can hide the content again when
     * it starts a child.
     */
    @Override
    protected void onResume() {
        super.onResume();
		updateTitleData();
        getRootView().setVisibility(View.VISIBLE);
        startChildActivityIfNeeded();

    }
	
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// getIntent() still returns the original intent, so the code is copied onto it. onResume,
    	// which follows this call, reads it from there. An intent without the extra writes 2 and
    	// so cancels any code still pending.
    	int newActivity = intent.getIntExtra("ActivityController", GlobalData.MAIN_ACTIVITY);
    	getIntent().putExtra("ActivityController", newActivity);
    	handleActionSend(intent);
    }
    
    private void handleActionSend(Intent intent) {
    	String action = intent.getAction();
    	String type = intent.getType();

    	// Only image shares are kept; other actions and other send types leave mSharedImageUri
    	// unchanged.
    	if (Intent.ACTION_SEND.equals(action) && type != null) {
    	    if (type.startsWith("image/")) {
    	        mSharedImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    	    }
    	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Check if the user logout or is not logged in anymore.
    	if (!mGlobalData.isUserLoggedIn()) {
    		finish();
    	}
    	else { 
			switch (requestCode) {
			
	        case GlobalData.CAMERA_CAPTURE_REQUEST_CODE: 
	        	// Releases the rotation lock taken before the camera started.
	        	getScreenOrientationHandler().setAllowRotation(this, true);
	        	if (resultCode == Activity.RESULT_OK) {
	        		mAdapter.getAskFragment().onCameraResult();
	        	}
	        	break;
	        	
	        case GlobalData.PICK_IMAGE_REQUEST_CODE:
	            if (data != null) {
	                // Get the URI of the selected file 
	                final Uri targetUri = data.getData();
	                if (targetUri != null) {
	                	mAdapter.getAskFragment().onPickImageResult(targetUri);
	                }
	            }
	            break;
	            
	        // The welcome screen returned, so the logged-in launch work from onLaounch is repeated
	        // here. The mPager check keeps createMainView from running twice.
	        case GlobalData.WELCOME_ACTIVITY:
				// Check if we need to register the GCM of the user.
				GCMRegister gcmRegister = new GCMRegister(GlobalData.getInstance().getContext());
				gcmRegister.registerGCM();
				updateGroups();
				
			    // Refresh user's polls
			    UserPollsUpdateService.start();
				AllPollsUpdateService.start();
				if (mPager == null) {
                	createMainView();
                }
				if (mLeftDrawerAdapter != null) {
					mLeftDrawerAdapter.notifyDataSetChanged();
				}
				
	        	break;
			// A created group opens the invite screen and becomes the active group at once. Null
			// data or a null group extra skips that. The drawer is redrawn either way, as groups
			// may have been joined through "browse existing groups".
			case GlobalData.NEW_GROUP_ACTIVITY:
    			mLeftDrawerAdapter.notifyDataSetChanged();
	        	if (data != null) {
	        		Group group = new Group();
		            Group newGroup = (Group) data.getSerializableExtra(group.getClass().getName());
		            if (newGroup != null) {
			            // Invite friends start
						Intent newIntent = new Intent(getApplicationContext(), InviteActivity.class);
						newIntent.putExtra(newGroup.getClass().getName(), newGroup);
						startActivityForResult(newIntent, GlobalData.INVITE_ACTIVITY);
						// Invite friends end
						mGroupsManager.setActiveGroup(newGroup);
				        updateTitleData();
			            
		            }
	        	}
				break;
			case GlobalData.SEARCH_GROUP_ACTIVITY:
    			// Group search may have changed the user's groups, so the drawer list is redrawn.
    			mLeftDrawerAdapter.notifyDataSetChanged();
    			// A previewed group is now the active one, so its polls are loaded.
    			if (resultCode == Activity.RESULT_OK) {
    				mAdapter.getAskFragment().updatePollsList();
    			}
				break;
			default:
				break;
	
	        }
    	}
    		
	}
    
    /**
     * Builds the tab titles and the pager. Callers check that mPager is null, so this runs once
     * per instance.
     */
    public void createMainView() {
        ViewGroup tabs_title_wrapper = (ViewGroup) findViewById(R.id.tabs_title_wrapper);
        mViewTabsTitleAdapter = new ViewTabsTitleAdapter(tabs_title_wrapper);
        LayoutUtils.setFont(tabs_title_wrapper, GlobalData.getInstance().mFontBold);
		
		// Find the ViewPager in the layout
		mPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new MainPagerAdapter(getActivity().getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mViewTabsTitleAdapter.setListener(new ViewTabsTitleAdapter.Listener() {
			
			@Override
			public void onTabSelected(int position) {
				// Tapping the tab already shown leaves the pager where it is, but still scrolls
				// that page's list to the top.
				if (mPager.getCurrentItem() != position) {
					mPager.setCurrentItem(position);
				}
				
				AppFragment fargment = (AppFragment) mAdapter.getFragment(position);
				if (fargment != null) {
					fargment.moveListUp();
				}
			}
		});
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mViewTabsTitleAdapter.setSelectedTab(position);
				// The ask fragment may not exist yet; the NullPointerException is swallowed so a
				// page change never crashes.
				try {
					mAdapter.getAskFragment().setRefreshComplete();
				}
				catch(NullPointerException e) {
					// we do not care if there is any error, we do not want it to get crashed
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
    
    /**
     * Resets the launch flag so the next start of this activity repeats the launch work.
     */
    @Override
	public void finish() {
    	super.finish();
    	mJustLaunched = true;
	}

}
