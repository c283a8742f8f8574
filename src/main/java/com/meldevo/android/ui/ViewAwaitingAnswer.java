/*
 * Builds a card for a poll the user has sent and is waiting on. The card shows the question, an
 * optional image, a marker for the user's own answer, the like count and the vote tallies, plus an
 * animated image and a bubble that ask the Listener to stop the poll. setData is meant to be
 * called repeatedly for the same poll. The time and likes refresh on every call, the question,
 * image, answer marker and stop listeners are bound only while mData is still null, and the
 * tallies are rewritten only when the new data differs from the stored copy. startAnimation and
 * stopAnimation drive the frame animation created in the constructor.
 */
package com.meldevo.android.ui;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.AnimationsContainer;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.GlobalData.AnswerType;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.utils.DateToTextCalculator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dortevex.android.layout.LayoutUtils;

public class ViewAwaitingAnswer {

	private TextView votes_text;

	private Resources mResources;
	private PollDBD mData;
	private TextView answered_yes_textview;
	private TextView answered_no_textview;
	private TextView likes_text;
	private TextView questionTextView;
	private TextView dateTextView;
	private ImageView image;
	private View imageWrapper;
	private DateToTextCalculator mDateToTextCalculator;
	private View mContentView;
	private ImageView mStopPollImageView;
	private View mStopPollBubble;
	private AnimationsContainer.FramesSequenceAnimation mMayorinoAnim;

	private ImageView user_answered_yes_img;
	private ImageView user_answered_no_img;
	/**
	 * values() is cached once because data.answer is used as an index into it on every first
	 * binding.
	 */
	private AnswerType[] mAnswerTypes = AnswerType.values();

	ViewAwaitingAnswer(ViewGroup parent) {
		mResources = parent.getResources();
		mDateToTextCalculator = DateToTextCalculator.getInstance();
		mContentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_awaiting_answer, parent, false);
		LayoutUtils.setFont(mContentView, GlobalData.getInstance().mFontRegular);
		dateTextView = (TextView) mContentView.findViewById(R.id.dateTextView);
		image = (ImageView) mContentView.findViewById(R.id.image);
		imageWrapper = mContentView.findViewById(R.id.image_wrapper);
		questionTextView = (TextView) mContentView.findViewById(R.id.questionTextView);
		user_answered_yes_img = (ImageView) mContentView.findViewById(R.id.user_answered_yes_img);
		user_answered_no_img = (ImageView) mContentView.findViewById(R.id.user_answered_no_img);
		answered_yes_textview = (TextView) mContentView.findViewById(R.id.answered_yes_textview);
		answered_no_textview = (TextView) mContentView.findViewById(R.id.answered_no_textview);
		likes_text = (TextView) mContentView.findViewById(R.id.likes_text);
		votes_text = (TextView) mContentView.findViewById(R.id.votes_text);
		mStopPollImageView = (ImageView) mContentView.findViewById(R.id.mayorinoImageView);
		mStopPollBubble = mContentView.findViewById(R.id.stop_poll_bubble);
		// The animation is built around the stop-poll image view; startAnimation and stopAnimation
		// each skip the call when it is null.
		mMayorinoAnim = AnimationsContainer.getInstance().createMayorinoAnim(mStopPollImageView);
	}

	private Listener mListener;

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	public void setData(final PollDBD data) {

		dateTextView.setText(mDateToTextCalculator.getTimeAgo(data.created_at));

		likes_text.setText(data.favorite_count + " " + mResources.getString(R.string.like_this_question));

		// set question data only once
		if (mData == null) {
			if (data.image_url != null && data.image_url.length() >= 6) {
				imageWrapper.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(data.image_url, image);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFactory.getInstance().createViewImageDialog(v.getContext(), data.image_url).show();
					}
				});
			} else {
				imageWrapper.setVisibility(View.GONE);
			}
			questionTextView.setText(data.question);

			// user answered
			if (data.answer < 0 || data.answer >= mAnswerTypes.length) {
				user_answered_yes_img.setVisibility(View.INVISIBLE);
				user_answered_no_img.setVisibility(View.INVISIBLE);
			} else {
				switch (mAnswerTypes[data.answer]) {
				case NO:
					user_answered_yes_img.setVisibility(View.INVISIBLE);
					user_answered_no_img.setVisibility(View.VISIBLE);
					break;
				case YES:
					user_answered_yes_img.setVisibility(View.VISIBLE);
					user_answered_no_img.setVisibility(View.INVISIBLE);
					break;
				default:
					user_answered_yes_img.setVisibility(View.INVISIBLE);
					user_answered_no_img.setVisibility(View.INVISIBLE);
					break;
				}
			}

			// stop poll listeners
			mStopPollImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.stopPoll(data.poll_id);
					}
				}
			});
			mStopPollBubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.stopPoll(data.poll_id);
					}
				}
			});
		}

		// update poll answers
		if (!data.sameAs(mData)) {
			mData = new PollDBD(data);
			answered_yes_textview.setText(data.num_of_one + "");
			answered_no_textview.setText(data.num_of_zero + "");
			votes_text.setText(mResources.getString(R.string.total_votes) + " " + data.num_of_answers + ", " + mResources.getString(R.string.decided_to_pass) + " " + data.num_of_passed);

		}
	}

	public View getView() {
		return mContentView;
	}

	public void stopAnimation() {
		if (mMayorinoAnim != null) {
			mMayorinoAnim.stop();
		}
	}

	public void startAnimation() {
		if (mMayorinoAnim != null) {
			mMayorinoAnim.start();
		}
	}

	public interface Listener {
		public void stopPoll(int pollId);
	}
}
