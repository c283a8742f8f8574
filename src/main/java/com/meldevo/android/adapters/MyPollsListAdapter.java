package com.meldevo.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.persistence.PollsListRowUID;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dortevex.android.layout.LayoutUtils;

/**
 * Shows polls under title rows. Row 0 is a title. With N active polls, rows 1..N are active polls,
 * and when older polls follow, row N+1 is a second title above them. E.g. N=2 with 5 polls gives
 * 7 rows: titles at 0 and 3, and polls at rows 1, 2, 4, 5 and 6.
 */
public class MyPollsListAdapter extends BaseAdapter {
	private final String TAG = this.getClass().getName();

	public interface MyPollsListRowsViewer {
		int getCount();
		Object getPollsListRowUID(int position);
		int getNumOfActivePolls();
	}

	private Context mContext;
	private MyPollsListRowsViewer mPollsListRowsViewer;
	/**
	 * Refreshed only in getCount, so the other methods use the value from the last getCount call.
	 */
	private int mNumOfActivePolls;

	public MyPollsListAdapter(Context context, MyPollsListRowsViewer pollsListRowsViewer ) {
		mContext = context;
		mPollsListRowsViewer = pollsListRowsViewer;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Type 0 is a title row and type 1 is a poll row. The second title exists only when there
		// are active polls and old ones (getCount leaves out its row otherwise).
		if (position == 0 || (mNumOfActivePolls > 0 && position == mNumOfActivePolls + 1)) {
			return 0; //the first row is the title row, 2nd is title if active results
		} else {
			return 1;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (getItemViewType(position) == 1) {
			ContentHolder contentHolder;
			// A recycled view is reused only if its tag holds the matching holder type; otherwise
			// a new row is inflated.
			if ((convertView == null) || !(convertView.getTag() instanceof ContentHolder)) {
				contentHolder = new ContentHolder(parent);
				view = contentHolder.contentView;
				view.setTag(contentHolder);
			} else {
				contentHolder = (ContentHolder) convertView.getTag();
				view = convertView;
			}
			final PollsListRowUID data = (PollsListRowUID) getItem(position);
			if (data != null) {
				contentHolder.dateTextView.setText(data.Date);
				contentHolder.answerInfoTextView.setText(data.AnswerInfo);
				contentHolder.questionTextView.setText(data.Question);
				// URLs shorter than six characters count as no image, and the image and spinner
				// are hidden.
				if (data.ImageUrl != null && data.ImageUrl.length() >= 6) {
					contentHolder.image.setVisibility(View.VISIBLE);
					contentHolder.progressBar.setVisibility(View.VISIBLE);
					final ContentHolder holder = contentHolder;
					ImageLoader.getInstance().displayImage(data.ImageUrl, contentHolder.image,
							new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							holder.progressBar.setVisibility(View.GONE);
						}
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// The spinner is hidden once loading completes or fails.
							holder.progressBar.setVisibility(View.GONE);
						}
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
					//Set a listener for view the image
					contentHolder.image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogFactory.getInstance().createViewImageDialog(v.getContext(), data.ImageUrl).show();
						}
					});
				} else {
					contentHolder.image.setVisibility(View.GONE);
					contentHolder.progressBar.setVisibility(View.GONE);
				}
			}
		} else {
			TitleHolder titleHolder;
			if ((convertView == null) || !(convertView.getTag() instanceof TitleHolder)) {
				titleHolder = new TitleHolder(parent);
				view = titleHolder.titleView;
				view.setTag(titleHolder);
			} else {
				titleHolder = (TitleHolder) convertView.getTag();
				view = convertView;
			}
			// "Live" appears only on row 0 when there are active polls. Every other title reads
			// "old".
			if (mNumOfActivePolls == 0 || position > 0) {
				titleHolder.titleView.setText(R.string.old_questions_capitas);
			} else {
				titleHolder.titleView.setText(R.string.live_questions_capitas);
			}
		}

		return view;
	} 

	@Override
	public int getCount() {
		mNumOfActivePolls = mPollsListRowsViewer.getNumOfActivePolls();
		int originalPollsListRowsCount = mPollsListRowsViewer.getCount();

		int count = 0;

		//If there are no poll rows, dont show the title row.
		if (originalPollsListRowsCount == 0) {
			count = 0;
		} else { //at least one poll row

			// One title when the polls are all old or all live.
			if (mNumOfActivePolls == 0 || mNumOfActivePolls >= originalPollsListRowsCount) {
				count = originalPollsListRowsCount + 1;
			} else {
				// Two title rows: one above the active polls and one above the old ones.
				count = originalPollsListRowsCount + 2;
			}
		}

		return count;
	}
	
	@Override
	public Object getItem(int position) {
		int itemPosition = getItemDataPosition(position);
		return mPollsListRowsViewer.getPollsListRowUID(itemPosition);
	}

	/**
	 * Maps a list row to a poll index by skipping the title rows above it. With N=2, row 4 maps to
	 * index 2. Title row 0 would give -1 and is clamped to 0.
	 */
	public int getItemDataPosition(int listPosition) {
		int itemPosition = listPosition - 1;
		if (mNumOfActivePolls > 0 && listPosition > mNumOfActivePolls) {
			itemPosition = listPosition - 2;
		}
		if (itemPosition < 0) {
			itemPosition = 0;
		}

		return itemPosition;
	}

	@Override
	public long getItemId(int position) {
		// Stays -1 for a title row or when no row is found.
		long itemId = -1;
		
		int itemDataPosition = getItemDataPosition(position);
		if (getItemViewType(position) == 1) { //Don't get an item for title row
			PollsListRowUID pollsListRowUID = (PollsListRowUID) getItem(position);
			if (pollsListRowUID == null) {
				Log.e(TAG, "pollsListRowUID at position " + itemDataPosition + " is null. " + 
						"mPollsListFragment.getCount()=" + mPollsListRowsViewer.getCount());
			} else {
				itemId = pollsListRowUID.poll_id;
			}
		}
		return itemId;
	}

	public class TitleHolder {
		TextView titleView;

		TitleHolder(ViewGroup parent) {
			// Inflating against the parent without attaching gives the row the parent's layout
			// params.
			titleView = (TextView) (LayoutInflater.from(mContext)).inflate(R.layout.my_polls_list_title, parent, false);
		}
	}

	public class ContentHolder {
		View contentView;

		TextView dateTextView;
		TextView answerInfoTextView;
		TextView questionTextView;
		ImageView image;
		ProgressBar progressBar;

		ContentHolder(ViewGroup parent) {
			contentView = (LayoutInflater.from(mContext)).inflate(R.layout.row_my_polls_list, parent, false);
			LayoutUtils.setFont(contentView, GlobalData.getInstance().mFontLight);

			dateTextView = ((TextView)contentView.findViewById(R.id.dateTextView));
			answerInfoTextView = ((TextView)contentView.findViewById(R.id.answerInfoTextView));
			questionTextView = ((TextView)contentView.findViewById(R.id.questionTextView));
			image = ((ImageView)contentView.findViewById(R.id.image));
			progressBar = (ProgressBar)contentView.findViewById(R.id.progressBar);
		}
	}
}
