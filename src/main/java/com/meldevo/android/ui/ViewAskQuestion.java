/*
 * Drives an existing ask-question form: question text with a live characters-left counter, a
 * poll-size field that falls back to its hint when blank, an optional photo, and a FilterData
 * object that the filter dialog receives. The send button runs checkInput and calls
 * Listener.sendPollOnClick only when every check passes; the listener then reads getQuestion,
 * getNumOfPeople, isImageVisible and getFilterData. Whether a photo is attached is recorded only
 * in the ImageView's scale type: CENTER_CROP after setQuestionImage, FIT_XY after
 * removeQuestionImage. onDestroyView detaches both text watchers and the listener.
 */
package com.meldevo.android.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.persistence.FilterData;
import com.meldevo.android.utils.EditTextErrorCleaner;

public class ViewAskQuestion {

	private EditText mQuestionEditText;
	private EditText mNumOfPeopleEditText;
	private EditTextErrorCleaner mQuestionEditTextWatcher;
	private EditTextErrorCleaner mNumOfPeopleEditTextWatcher;
	private Resources mResources;
	private Button mSendPollBtn;
	private ImageView mQuestionImageView;
	private FilterData mFilterData;
	private View mFilterBtn;
	private View mPeopleLabel;
	private TextView mCharsLeftCounter;

	public ViewAskQuestion(View view) {
		mResources = GlobalData.getInstance().getContext().getResources();
		mFilterData = new FilterData();

		mQuestionImageView = (ImageView) view.findViewById(R.id.photoImageView);
		// The current photo is reset to the placeholder before the listener is asked for a new
		// one, so the old photo is gone even if no new photo is set.
		mQuestionImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeQuestionImage();
				if (mListener != null) {
					mListener.questionImageOnClick();
				}
			}
		});
		mCharsLeftCounter = (TextView) view.findViewById(R.id.chars_left_counter);
		mQuestionEditText = (EditText) view.findViewById(R.id.questionEditText);
		mQuestionEditTextWatcher = new EditTextErrorCleaner(mQuestionEditText) {
			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows 140 minus the current length, e.g. 100 characters shows "40"
				// and 150 shows "-10"; it is hidden when the field is empty.
				int sLength = s.length();
				if (sLength > 0){
					mCharsLeftCounter.setText("" + (140 - sLength));
					mCharsLeftCounter.setVisibility(View.VISIBLE);
				} else {
					mCharsLeftCounter.setVisibility(View.GONE);
				}
			}
		};
		mQuestionEditText.addTextChangedListener(mQuestionEditTextWatcher);

		// event handler for editexts and button
		mNumOfPeopleEditText = (EditText) view.findViewById(R.id.numOfPeopleEditText);
		mNumOfPeopleEditTextWatcher = new EditTextErrorCleaner(mNumOfPeopleEditText);
		mNumOfPeopleEditText.addTextChangedListener(mNumOfPeopleEditTextWatcher);

		mSendPollBtn = (Button) view.findViewById(R.id.send_poll);
		mSendPollBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkInput()) {
					if (mListener != null) {
						mListener.sendPollOnClick();
					}
				}
			}
		});

		mFilterBtn = view.findViewById(R.id.filter_btn);
		mFilterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The filter button and the people label open the same dialog with the current
				// mFilterData. After clearQuestionFromView replaces that object, later dialogs
				// receive the new one.
				DialogFactory.getInstance().createFilterDialog(v.getContext(), mFilterData, null).show();
			}
		});
		mPeopleLabel = view.findViewById(R.id.people_label);
		mPeopleLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFactory.getInstance().createFilterDialog(v.getContext(), mFilterData, null).show();
			}
		});
	}

	/**
	 * Grows the view to the added-photo dimension on both sides; the CENTER_CROP scale type is
	 * what isImageVisible later reads as "photo attached".
	 */
	public void setQuestionImage(Bitmap bitmap) {
		ViewGroup.LayoutParams lp = mQuestionImageView.getLayoutParams();
		lp.width = (int) mResources.getDimension(R.dimen.question_added_photo_image_view);
		lp.height = (int) mResources.getDimension(R.dimen.question_added_photo_image_view);
		mQuestionImageView.setLayoutParams(lp);
		mQuestionImageView.setScaleType(ScaleType.CENTER_CROP);
		mQuestionImageView.setImageBitmap(bitmap);
	}

	/**
	 * Does nothing when the view is already FIT_XY; otherwise shrinks it to the empty-photo size
	 * and shows the add-image drawable.
	 */
	private void removeQuestionImage() {
		ScaleType scaleType = ScaleType.FIT_XY;
		if (mQuestionImageView.getScaleType() != scaleType) {
			ViewGroup.LayoutParams lp = mQuestionImageView.getLayoutParams();
			lp.width = (int) mResources.getDimension(R.dimen.question_empty_photo_image_view);
			lp.height = (int) mResources.getDimension(R.dimen.question_empty_photo_image_view);
			mQuestionImageView.setLayoutParams(lp);
			mQuestionImageView.setScaleType(scaleType);
			mQuestionImageView.setImageResource(R.drawable.ic_add_image);
		}
	}

	public void clearQuestionFromView() {
		// Setting empty text fires the question watcher, which hides the characters-left counter.
		mNumOfPeopleEditText.setText("");
		mQuestionEditText.setText("");
		mFilterData = new FilterData();
		removeQuestionImage();
	}

	/**
	 * Every check runs and appends its message, so both fields can show errors at once; the result
	 * is true only when nothing was appended. Example with 5 credits: "8" is too big, "0" or "-3"
	 * is invalid, and "abc" makes parseInt throw, which is also reported as invalid.
	 */
	private boolean checkInput() {
		StringBuilder sb = new StringBuilder();
		String str = mNumOfPeopleEditText.getText().toString().trim();
		if (str == null || str.length() == 0) {
			str = mNumOfPeopleEditText.getHint().toString().trim();
		}
		try {
			int pollSize = Integer.parseInt(str);
			if (pollSize > GroupsManager.getInstance().getUserCredits()) {
				String error = mResources.getString(R.string.poll_size_too_big);
				mNumOfPeopleEditText.setError(error);
				sb.append(error + "\n");
			} else if (pollSize <= 0) {
				String error = mResources.getString(R.string.invalid_poll_size);
				mNumOfPeopleEditText.setError(error);
				sb.append(error + "\n");
			}
		} catch (Exception e) {
			String error = mResources.getString(R.string.invalid_poll_size);
			mNumOfPeopleEditText.setError(error);
			sb.append(error + "\n");
		}

		// checks question

		if (mQuestionEditText.getText().toString().trim().length() <= 2) {
			String error = mResources.getString(R.string.invalid_question);
			mQuestionEditText.setError(error);
			sb.append(error + "\n");
		}

		return sb.length() <= 0;
	}

	public void onDestroyView() {
		mQuestionEditText.removeTextChangedListener(mQuestionEditTextWatcher);
		mNumOfPeopleEditText.removeTextChangedListener(mNumOfPeopleEditTextWatcher);
		mListener = null;
	}

	/**
	 * Adds a trailing question mark when it is missing, e.g. "Is it raining" becomes "Is it
	 * raining?"; an empty field yields "?".
	 */
	public String getQuestion() {
		String question = mQuestionEditText.getText().toString().trim();
		if (!question.endsWith("?")) {
			question = question + "?";
		}
		return question;
	}

	/**
	 * Applies the same hint fallback as checkInput but does not parse the value, so callers rely
	 * on checkInput having passed.
	 */
	public String getNumOfPeople() {
		String str = mNumOfPeopleEditText.getText().toString().trim();
		if (str == null || str.length() == 0) {
			str = mNumOfPeopleEditText.getHint().toString().trim();
		}
		return str;
	}

	public boolean isImageVisible() {
		return mQuestionImageView.getScaleType() != ScaleType.FIT_XY;
	}

	public FilterData getFilterData() {
		return mFilterData;
	}

	private Listener mListener;

	public void setListener(Listener listener){
		mListener = listener;
	}

	public interface Listener {
		public void questionImageOnClick();
		public void sendPollOnClick();
	}
}
