/*
 * Runs a three-step wizard that creates a group, with each step a fragment in a pager whose pages
 * next() and back() move between. Steps 0 and 1 hold radio groups that call next() as soon as a
 * choice is made, and step 2 collects the name, the description and an optional image kept in a
 * file that GlobalData shares. On submit, next() reads all three fragments, builds a Group and
 * runs AddGroupAsyncTask; on success the saved group is returned as the activity result. finish()
 * is routed to back(), so the activity closes only from step 0 or after a successful add.
 */
package com.meldevo.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.asyncTasks.AddGroupAsyncTask;
import com.meldevo.android.asyncTasks.MeldevoAsyncTask;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.utils.EditTextErrorCleaner;
import com.dortevex.android.layout.LayoutUtils;
import com.dortevex.android.layout.SmartFragmentPagerAdapter;
import com.dortevex.android.utilslib.BitmapUtil;

import java.io.File;

public class NewGroupActivity extends AppActivity {
	private NonSwipeableViewPager mPager;
	private SmartFragmentPagerAdapter mAdapter;
	private TextView mNextBtn;
	private View mBackBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_group);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.new_gorup);
		
		mNextBtn = (TextView) findViewById(R.id.done);
		mNextBtn.setText(R.string.next_capitals);
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		
		mBackBtn = findViewById(R.id.title_left_buttons);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		mPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
		// A limit of 4 keeps the views of all three pages alive, so the radio choices of steps 0
		// and 1 and step 2's fields can still be read when next() submits.
		mPager.setOffscreenPageLimit(4);
		// getItem creates one fixed fragment type per position, and next() and onActivityResult
		// fetch them back with getFragment(0..2) and cast them, so the position-to-type mapping
		// here and those casts must stay in step.
		mAdapter = new SmartFragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                switch (position) {
                case 0: 
                    fragment = new Phase0Fragment(); 
                    break;
                case 1: 
                    fragment = new Phase1Fragment(); 
                    break;
                case 2: 
                    fragment = new Phase2Fragment(); 
                    break;
                }
                return fragment;
            }
            
            @Override
            public int getCount() {
                return 3;
            }
            
		};
		mPager.setAdapter(mAdapter);
	}

	/**
	 * Steps 0 and 1 only advance a page; step 2 first validates the name and, only if that passes,
	 * assembles the Group from the state of all three fragments and starts the add task.
	 */
	public void next() {
		switch (mPager.getCurrentItem()) {
		case 0:
			mPager.setCurrentItem(1, true);
			break;
		case 1:
			mPager.setCurrentItem(2, true);
			break;
		case 2:
			final Phase2Fragment phase2Fragment = (Phase2Fragment) mAdapter.getFragment(2);
			if (phase2Fragment.checkInput()) {
				final Phase0Fragment phase0Fragment = (Phase0Fragment) mAdapter.getFragment(0);
				final Phase1Fragment phase1Fragment = (Phase1Fragment) mAdapter.getFragment(1);
				
				final Group group = new Group();
				// Any checked id other than private_group, including -1 when nothing is checked,
				// gives a PUBLIC group.
				switch(phase0Fragment.mGroupType.getCheckedRadioButtonId()) {
				case R.id.private_group:
					group.kind = Group.KindType.PRIVATE;
					break;
				default:
					group.kind = Group.KindType.PUBLIC;
					break;
				}
				// Neither type2 nor type3, for example -1 when nothing is checked, falls back to
				// ADMIN as the default role.
				switch(phase1Fragment.mGroupType.getCheckedRadioButtonId()) {
				case R.id.type2:
					group.default_role = Group.RoleType.ANSWERER;
					break;
				case R.id.type3:
					group.default_role = Group.RoleType.ASKER;
					break;
				default:
					group.default_role = Group.RoleType.ADMIN;
					break;
				}
				group.description = phase2Fragment.mGroupDescription.getText().toString();
				if (group.description != null && group.description.length() > 0) {
					group.description = group.description.trim();
				}
				// The image is optional: icon_url is set only if the shared image file exists at
				// submit time, and step 2 creates or deletes that file as the user adds or removes
				// a photo.
				if (mGlobalData.getGroupImageFile().exists()) {
					group.icon_url = mGlobalData.getGroupImageFile().getAbsolutePath();
				}
				group.name = phase2Fragment.mGroupName.getText().toString().trim();
				
				// The callback acts only on ErrorID.None; on any other error the activity stays on
				// step 2 so the user can retry. The returned Group goes under a key equal to
				// Group's class name.
				setActivityAsyncTask(new AddGroupAsyncTask(this, group, new MeldevoAsyncTask.Callback() {
					@Override
					public void onComplete(Object result, int error) {
						if (error == ErrorID.None) {
							final Intent intent = new Intent();
							intent.putExtra(group.getClass().getName(), (Group)result);
							setResult(RESULT_OK, intent);
							
							// The outer super.finish() is called because this class's finish()
							// only steps back a page.
							NewGroupActivity.super.finish();
						}
					}
				}));
				getActivityAsyncTask().execute();
			}
		default:
			break;
		}
	}

	/**
	 * Step 0 closes the activity through super.finish(), since the overridden finish() would call
	 * back() again; steps 1 and 2 move back one page.
	 */
	public void back() {
		switch (mPager.getCurrentItem()) {
		case 0:
			super.finish();
			break;
		case 1:
			mPager.setCurrentItem(0, true);
			break;
		case 2:
			mPager.setCurrentItem(1, true);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	    Uri targetUri;

	    final Phase2Fragment phase2Fragment = (Phase2Fragment) mAdapter.getFragment(2);
	    switch (requestCode) {
	    case GlobalData.CAMERA_CAPTURE_REQUEST_CODE:
	        // Releases the rotation lock taken before the camera started.
	        getScreenOrientationHandler().setAllowRotation(this, true);
	        if (resultCode == RESULT_OK) {
	        	phase2Fragment.onCameraResult();
	        }
	        break;
	    case GlobalData.PICK_IMAGE_REQUEST_CODE:
	        if (data != null) {
	            targetUri = data.getData();
	            if (targetUri != null) { 
	            	phase2Fragment.onPickImageResult(targetUri);
	            }
	        }
	        break;
	    }
	}
	
	/**
	 * Picking either option immediately calls next(), so one tap moves to step 1; the enclosing
	 * activity reads mGroupType directly at submit time.
	 */
	public static class Phase0Fragment extends Fragment {
		private RadioGroup mGroupType;
		
		@Override
		  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    View view = inflater.inflate(R.layout.fargment_new_group0, container, false);
			  
		    View browseExistingGroupsBtn = view.findViewById(R.id.browse_existing_groups);
		    browseExistingGroupsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), SearchGroupActivity.class));
				}
			});
		    LayoutUtils.setFont(browseExistingGroupsBtn, GlobalData.getInstance().mFontBold);
			
		    mGroupType = (RadioGroup) view.findViewById(R.id.groupTypeRadioGroup);
		    mGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(RadioGroup group, int checkedId) {
		        	((NewGroupActivity) getActivity()).next();
		        }});
		    
		    return view;
		}
	}
	
	/**
	 * Follows the same tap-to-advance pattern as step 0, here choosing the group's default role.
	 */
	public static class Phase1Fragment extends Fragment {
		private RadioGroup mGroupType;
		
		@Override
		  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    View view = inflater.inflate(R.layout.fargment_new_group1, container, false);

		    mGroupType = (RadioGroup) view.findViewById(R.id.groupTypeRadioGroup);
		    mGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(RadioGroup group, int checkedId) {
		        	((NewGroupActivity) getActivity()).next();
		        }});
		    
		    return view;
		}
	}
	
	public static class Phase2Fragment extends Fragment {
		/**
		 * The shared GlobalData gives the same image file that the activity checks for existence
		 * when it submits.
		 */
		private GlobalData mGlobalData = GlobalData.getInstance();
		private EditText mGroupName;
		private EditText mGroupDescription;
		private ImageView mGroupImage;
		
		private EditTextErrorCleaner mGroupDescriptionTextWatcher;
		private EditTextErrorCleaner mGroupNameTextWatcher;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fargment_new_group2, container, false);

			mGroupName = (EditText) view.findViewById(R.id.group_name);
			mGroupNameTextWatcher = new EditTextErrorCleaner(mGroupName);
			mGroupName.addTextChangedListener(mGroupNameTextWatcher);

			mGroupDescription = (EditText) view.findViewById(R.id.group_description);
			mGroupDescriptionTextWatcher = new EditTextErrorCleaner(mGroupDescription);
			mGroupDescription.addTextChangedListener(mGroupDescriptionTextWatcher);
			
			mGroupImage = (ImageView) view.findViewById(R.id.group_image);
			// A tap first deletes any current image and restores the placeholder, then opens the
			// add-photo dialog aimed at the shared file, so cancelling the dialog leaves no image
			// behind.
			mGroupImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeImage();
					DialogFactory.getInstance().createAddPhotoDialog((AppActivity) getActivity(), mGlobalData.getGroupImageFile()).show();
				}
	        });

			// A fresh start discards a leftover image; a restored view shows it again
			File imageFile = mGlobalData.getGroupImageFile();
			if (savedInstanceState == null) {
				if (imageFile.exists()) {
					removeImage();
				}
			} else {
				if (imageFile.exists()) {
					onCameraResult();
				}
			}

			return view;
		}

		/**
		 * Only the name is checked: a name shorter than 3 characters, such as "ab", gets an error
		 * on the field and makes this return false. The description may be empty.
		 */
		private boolean checkInput() {
			boolean res = true;

			// Verify group name length
			if (mGroupName.getText().toString().length() < 3) {
				String error = getString(R.string.group_name_is_empty);
				mGroupName.setError(error);
				res = false;
			}
			
			return res;
		}

		public void onCameraResult() {
			// Decodes the shared image file at the fixed group image width and shows it.
			Bitmap bitmap = BitmapUtil.getFixedOrientationBitmap(getActivity(), mGlobalData.getGroupImageFile(), GlobalData.FIXED_GROUP_IMAGE_WIDTH, 0);
			setImage(bitmap);
		}
		
		/**
		 * Any Throwable while decoding the picked Uri, an OutOfMemoryError included, is caught and
		 * shown as an alert, and the image view is left as it was.
		 */
		public void onPickImageResult(Uri uri) {
	    	try {
	    		Bitmap bitmap = BitmapUtil.getFixedOrientationBitmap(getActivity(), uri, mGlobalData.getGroupImageFile(), GlobalData.FIXED_GROUP_IMAGE_WIDTH, 0);
	    		setImage(bitmap);
	    	} catch (Throwable e) {
	    		((AppActivity) getActivity()).getAlertDialog().setMessage(getString(R.string.unable_to_create_picture));
				((AppActivity) getActivity()).getAlertDialog().show();
	    	}
	    }
	    
		/**
		 * Resizes the view to a square with the added-photo dimension as its side and center-crops
		 * the bitmap into it.
		 */
		public void setImage(Bitmap bitmap) {
			ViewGroup.LayoutParams lp = mGroupImage.getLayoutParams();
			lp.width = (int) getResources().getDimension(R.dimen.question_added_photo_image_view);
			lp.height = lp.width;
	        mGroupImage.setLayoutParams(lp);
	        mGroupImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        mGroupImage.setImageBitmap(bitmap);
		}
		
		/**
		 * Deletes the file, then uses the scale type as a marker: FIT_XY means the placeholder is
		 * already shown, so the view is reset only when it still shows a picture, which setImage
		 * marks with CENTER_CROP.
		 */
		private void removeImage() {
			if (mGlobalData.getGroupImageFile().exists()) {
				mGlobalData.getGroupImageFile().delete();
			}
			ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;
			if (mGroupImage.getScaleType() != scaleType) {
				ViewGroup.LayoutParams lp = mGroupImage.getLayoutParams();
				lp.width = (int) getResources().getDimension(R.dimen.question_empty_photo_image_view);
				lp.height = lp.width;
		        mGroupImage.setLayoutParams(lp);
		        mGroupImage.setScaleType(scaleType);
				mGroupImage.setImageResource(R.drawable.ic_add_image);
			}
		}
		
		/**
		 * Detaches the text watchers before dropping the field references, so nothing keeps the
		 * destroyed views alive.
		 */
		@Override
		public void onDestroyView() {
			mGroupName.removeTextChangedListener(mGroupNameTextWatcher);
			mGroupDescription.removeTextChangedListener(mGroupDescriptionTextWatcher);
			mGroupName = null;
			mGroupDescription = null;
			super.onDestroyView();
		}
	}
	
	/**
	 * The default back-key handling calls finish(), so pressing Back walks back through the steps
	 * instead of closing the wizard at once.
	 */
	@Override
	public void finish() {
		back();
	}
}
