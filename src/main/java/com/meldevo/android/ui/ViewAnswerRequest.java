/*
 * Builds an answer card for a poll question and fills it from either a server poll record
 * (PollDBD) or a locally received question (ReceivedQuestionData). Each setData call rebinds the
 * three answer buttons through setupButtons, so one card can be reused for different polls. A
 * click reports the bound poll id and the chosen AnswerType to whichever Listener is set at click
 * time, so setListener may come before or after setData.
 */
package com.meldevo.android.ui;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.GlobalData.AnswerType;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.ReceivedQuestionData;
import com.meldevo.android.utils.DateToTextCalculator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dortevex.android.layout.LayoutUtils;

import java.io.File;

public class ViewAnswerRequest {

	private View mContentView;
	private View yes_btn, no_btn, pass_btn;

	private TextView questionTextView;
	private TextView dateTextView;
	private ImageView image;
	private View imageWrapper;
	private DateToTextCalculator mDateToTextCalculator;
	private Listener mListener;

	/**
	 * Package-private; inflates with attachToRoot false, so the caller must add getView() to a
	 * parent itself. The regular font is applied to the whole tree first and the bold font to the
	 * pass button afterwards; reversing the order would overwrite the bold font.
	 */
	ViewAnswerRequest(ViewGroup parent) {
		mContentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_answer_request, parent, false);
		LayoutUtils.setFont(mContentView, GlobalData.getInstance().mFontRegular);
		dateTextView = (TextView) mContentView.findViewById(R.id.dateTextView);
		image = (ImageView) mContentView.findViewById(R.id.image);
		imageWrapper = mContentView.findViewById(R.id.image_wrapper);
		questionTextView = (TextView) mContentView.findViewById(R.id.questionTextView);
		yes_btn = mContentView.findViewById(R.id.yes_btn);
		no_btn = mContentView.findViewById(R.id.no_btn);
		pass_btn = mContentView.findViewById(R.id.pass_btn);
		LayoutUtils.setFont(pass_btn, GlobalData.getInstance().mFontBold);
		mDateToTextCalculator = DateToTextCalculator.getInstance();
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	/**
	 * The creation time is shown as relative text. The image area appears only for a non-null URL
	 * of at least six characters; shorter or null URLs hide the wrapper with GONE so it takes no
	 * space.
	 */
	public void setData(final PollDBD data) {
		setupButtons(data.poll_id);

		dateTextView.setText(mDateToTextCalculator.getTimeAgo(data.created_at));
		if (data.image_url != null && data.image_url.length() >= 6) {
			imageWrapper.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(data.image_url, image);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click captures this binding's URL, so the dialog shows the same image
					// that was loaded.
					DialogFactory.getInstance().createViewImageDialog(v.getContext(), data.image_url).show();
				}
			});
		} else {
			imageWrapper.setVisibility(View.GONE);
		}
		questionTextView.setText(data.question);

	}

	/**
	 * Received questions have no creation time to show, so the date view is made INVISIBLE, which
	 * keeps its space, rather than GONE.
	 */
	public void setData(final ReceivedQuestionData data) {
		setupButtons(data.poll_id);

		dateTextView.setVisibility(View.INVISIBLE);
		if (data.local_photo_url == null) {
			imageWrapper.setVisibility(View.GONE);
		} else {
			final File imageFile = new File(data.local_photo_url);
			imageWrapper.setVisibility(View.VISIBLE);
			// The local path becomes a file URI string for the image loader and is loaded with the
			// options from getNoCacheDisplayImageOptions; the dialog is given the File itself
			// rather than a URL.
			ImageLoader.getInstance().displayImage(Uri.fromFile(imageFile).toString(), image, GlobalData.getInstance().getNoCacheDisplayImageOptions());
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFactory.getInstance().createViewImageDialog(v.getContext(), imageFile).show();
				}
			});
		}
		questionTextView.setText(data.question);

	}

	/**
	 * Each call replaces the previous click listeners, so only the latest poll_id is ever
	 * submitted. A click made while mListener is null is dropped.
	 */
	private void setupButtons(final int poll_id) {

		yes_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.submitAnswer(poll_id, AnswerType.YES);
				}
			}
		});
		no_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.submitAnswer(poll_id, AnswerType.NO);
				}
			}
		});
		pass_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.submitAnswer(poll_id, AnswerType.PASS);
				}
			}
		});
	}

	public View getView() {
		return mContentView;
	}

	public interface Listener {
		public void submitAnswer(int poll_id, AnswerType answer);
	}
}
