/*
 * Shows the user's own polls returned by a search, with each row showing a date, an answer
 * summary, the question and an optional image. Rows are read live from a SearchPollsListRowsViewer
 * by position and cast to PollsListRowUID. Tapping an image opens it in the image dialog.
 */
package com.meldevo.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.persistence.PollsListRowUID;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dortevex.android.layout.LayoutUtils;

public class SearchMyPollsListAdapter extends BaseAdapter {
	private final String TAG = getClass().getName();
	private Context mContext;
	private SearchPollsListRowsViewer mPollsListRowsViewer;

	public SearchMyPollsListAdapter(Context context, SearchPollsListRowsViewer pollsListRowsViewer) {
		mContext = context;
		mPollsListRowsViewer = pollsListRowsViewer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContentHolder contentHolder;
		// The tag check makes sure a recycled view holds a ContentHolder before it is reused.
		// Otherwise a new row is inflated.
		if (convertView != null && convertView.getTag() instanceof ContentHolder) {
			contentHolder = (ContentHolder) convertView.getTag();
		} else {
			contentHolder = new ContentHolder(parent);
			convertView = contentHolder.contentView;
			convertView.setTag(contentHolder);
		}

		final PollsListRowUID data = (PollsListRowUID) getItem(position);
		// A null row leaves the view as it was last bound, or as freshly inflated.
		if (data != null) {
			contentHolder.dateTextView.setText(data.Date);
			contentHolder.answerInfoTextView.setText(data.AnswerInfo);
			contentHolder.questionTextView.setText(data.Question);
			// A URL that is null or shorter than six characters (for example, five characters)
			// hides the image.
			if (data.ImageUrl == null || data.ImageUrl.length() < 6)
				contentHolder.image.setVisibility(View.GONE);
			else {
				contentHolder.image.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(data.ImageUrl, contentHolder.image);
				contentHolder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFactory.getInstance().createViewImageDialog(v.getContext(), data.ImageUrl).show();
					}
				});
			}
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return mPollsListRowsViewer.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mPollsListRowsViewer.getPollsListRowUID(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public interface SearchPollsListRowsViewer {
		/**
		 * Returns Object, so the cast to PollsListRowUID in getItem fails if the viewer supplies
		 * anything else.
		 */
		public Object getPollsListRowUID(int position);

		public int getCount();
	}

	public class ContentHolder {
		View contentView;

		TextView dateTextView;
		TextView answerInfoTextView;
		TextView questionTextView;
		ImageView image;

		ContentHolder(ViewGroup parent) {
			contentView = LayoutInflater.from(mContext).inflate(R.layout.row_my_polls_list, parent, false);
			// All text in the row uses the light font.
			LayoutUtils.setFont(contentView, GlobalData.getInstance().mFontLight);

			dateTextView = (TextView) contentView.findViewById(R.id.dateTextView);
			answerInfoTextView = (TextView) contentView.findViewById(R.id.answerInfoTextView);
			questionTextView = (TextView) contentView.findViewById(R.id.questionTextView);
			image = (ImageView) contentView.findViewById(R.id.image);
		}
	}
}
