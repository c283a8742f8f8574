/*
 * Wires a search bar found inside the given parent. The search button collapses into an edit frame
 * and brings up the keyboard. The close button clears the text, or, when the text is already
 * empty, hides the keyboard and collapses the frame. Text edits go to a Listener, which is itself
 * a TextWatcher, and the keyboard's search action hides the keyboard and passes the text to
 * searchOnClick. If no search_bar view is found, nothing is wired and every view field stays null.
 */
package com.meldevo.android.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.meldevo.android.R;

public class ViewSearch {

	private Listener mListener;;
	
	private View mSearchBarWrapper;
	private View mSearchButton;
	private View mSearchPlate;
	private View mSearchHintIcon;
	private EditText mSearchSrcText;
	private View mSearchCloseBtn;

	/**
	 * Every child lookup assumes the bar's layout holds that id; the edit frame starts GONE, so at
	 * first only the search button shows.
	 */
	public ViewSearch(View parent) {

		mSearchBarWrapper = parent.findViewById(R.id.search_bar);
		if (mSearchBarWrapper != null) {

			mSearchButton = mSearchBarWrapper.findViewById(R.id.search_button);
			
			mSearchPlate = mSearchBarWrapper.findViewById(R.id.search_edit_frame);
					
			mSearchHintIcon = mSearchBarWrapper.findViewById(R.id.search_mag_icon);

			mSearchSrcText = (EditText) mSearchBarWrapper.findViewById(R.id.search_src_text);
			
			mSearchCloseBtn = mSearchBarWrapper.findViewById(R.id.search_close_btn);

			mSearchPlate.setVisibility(View.GONE);
			

			mSearchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openSearchView();
				}
			});

			mSearchCloseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing non-empty text leaves the frame open, and the resulting text change
					// brings the hint icon back; cancelOnClick is called in both cases.
					if (mSearchSrcText.getText().toString().length() > 0) {
						mSearchSrcText.setText("");

					} else {
						setImeVisibility(false);
						mSearchButton.setVisibility(View.VISIBLE);
						mSearchPlate.setVisibility(View.GONE);
					}
					if(mListener != null) {
						mListener.cancelOnClick();
					}
				}
			});

			mSearchSrcText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(mListener != null) {
						mListener.onTextChanged(s, start, before, count);
					}	
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// s holds the text before the change, so the icon follows the length it will
					// have: count characters are replaced by after new ones.
					mSearchHintIcon.setVisibility(s.length() - count + after > 0 ? View.GONE : View.VISIBLE);
					if(mListener != null) {
						mListener.beforeTextChanged(s, start, count, after);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					if(mListener != null) {
						mListener.afterTextChanged(s);
					}
				}
			});

			mSearchSrcText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					// Returning true consumes the search action; any other action returns false
					// and keeps its default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						setImeVisibility(false);
						if(mListener != null) {
							mListener.searchOnClick(v.getText().toString());
						}
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Needs the search bar to have been found, because it uses the view fields directly.
	 */
	public void openSearchView() {
		mSearchButton.setVisibility(View.GONE);
		mSearchPlate.setVisibility(View.VISIBLE);
		setImeVisibility(true);
	}

	/**
	 * Run through post, so focus and the forced keyboard come only after the current UI event has
	 * finished.
	 */
	private Runnable mShowImeRunnable = new Runnable() {
		@Override
		public void run() {
			mSearchSrcText.requestFocus();
			InputMethodManager imm = (InputMethodManager) mSearchSrcText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSearchSrcText, InputMethodManager.SHOW_FORCED);
		}
	};

	/**
	 * Shows the IME for our search text view.
	 * 
	 * @param show Whether to show the IME.
	 */
	private void setImeVisibility(final boolean show) {
		mSearchSrcText.requestFocus();
		if (show) {
			mSearchSrcText.post(mShowImeRunnable);
		} else {
			// Removing a pending show first keeps a quick open-then-close from bringing the
			// keyboard back after it was hidden.
			mSearchSrcText.removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) mSearchSrcText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
			if (imm != null) {
				imm.hideSoftInputFromWindow(mSearchSrcText.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * Extends TextWatcher, so a listener must also implement the three text-change callbacks
	 * forwarded from the edit text.
	 */
	public interface Listener extends TextWatcher {
		void searchOnClick(String searchText);
		void cancelOnClick();
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}
	
	public Listener getListener() {
		return this.mListener;
	}

}
