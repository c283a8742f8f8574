/*
 * Builds the final-results card for one poll and fills it from PollDBD objects passed to setData.
 * The first setData call sets the parts that stay fixed: image, question, the user's own answer
 * marker, and the share and like clicks. Every call refreshes the date and like count. A call
 * whose data differs from the last stored copy also refreshes the vote counts and starts a
 * StatsAsyncTask. When that task returns Statistics for the same poll, updateStatistics fills the
 * gender bars, the average ages and the audience line; clicks go out through Listener, and the
 * host places getView() in its own layout.
 */
package com.meldevo.android.ui;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.asyncTasks.MeldevoAsyncTask;
import com.meldevo.android.asyncTasks.StatsAsyncTask;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.Statistics;
import com.meldevo.android.utils.DateToTextCalculator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dortevex.android.layout.LayoutUtils;

public class ViewFinalResults {

	private View mContentView;
	
	private Resources mResources;
	private DateToTextCalculator mDateToTextCalculator;
	
	private TextView dateTextView;

	private View imageWrapper;
	private ImageView image;
	
	private TextView questionTextView;

	private ImageView user_answered_yes_img;
	private ImageView user_answered_no_img;

	private TextView answered_yes_textview;
	private TextView answered_no_textview;

	private ImageView like_btn;
	private ImageView repost_btn;
	private ImageView share_btn;
	private View more_btn;

	private TextView likes_text;
	private TextView votes_text;
	private TextView audience_text;
	
	//Statistics Views
	private View yes_statistics_wrapper;
	private View no_statistics_wrapper;
	private View yes_percentage_bar_fill;
	private View no_percentage_bar_fill;
	private TextView yes_percent_men;
	private TextView yes_percent_women;
	private TextView no_percent_men;
	private TextView no_percent_women;
	private TextView yes_average_age;
	private TextView no_average_age;
	
	/**
	 * Copy of the last data that changed the view; it stays null until the first setData call, and
	 * that null is what marks the fixed fields as still unset.
	 */
	private PollDBD mData;
	
	private Listener mListener;
	
	/**
	 * Cached because values() returns a new array on each call; it is indexed by data.answer only
	 * after a range check.
	 */
	private GlobalData.AnswerType[] mAnswerTypes = GlobalData.AnswerType.values();
	
	/**
	 * Inflates with attachToRoot false, so the card is not added to parent; parent only supplies
	 * resources, context and layout params, and the caller must add getView() itself.
	 */
	ViewFinalResults(ViewGroup parent) {
		mResources = parent.getResources();
		
		mDateToTextCalculator = DateToTextCalculator.getInstance();
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		mContentView = inflater.inflate(R.layout.view_final_results, parent, false);
		
		//Set the default font
		LayoutUtils.setFont(mContentView, GlobalData.getInstance().mFontRegular);
		
		dateTextView = (TextView) mContentView.findViewById(R.id.dateTextView);
		image = (ImageView) mContentView.findViewById(R.id.image);
		imageWrapper = mContentView.findViewById(R.id.image_wrapper);
		questionTextView = (TextView) mContentView.findViewById(R.id.questionTextView);
		user_answered_yes_img = (ImageView) mContentView.findViewById(R.id.user_answered_yes_img);
		user_answered_no_img = (ImageView) mContentView.findViewById(R.id.user_answered_no_img);
		answered_yes_textview = (TextView) mContentView.findViewById(R.id.answered_yes_textview);
		answered_no_textview = (TextView) mContentView.findViewById(R.id.answered_no_textview);

		like_btn = (ImageView) mContentView.findViewById(R.id.like_btn);
		repost_btn = (ImageView) mContentView.findViewById(R.id.repost_btn);
		share_btn = (ImageView) mContentView.findViewById(R.id.share_btn);
		more_btn = mContentView.findViewById(R.id.more_btn);

		likes_text = (TextView) mContentView.findViewById(R.id.likes_text);
		votes_text = (TextView) mContentView.findViewById(R.id.votes_text);
		audience_text = (TextView) mContentView.findViewById(R.id.audience_text);

		// statistics views
		yes_statistics_wrapper = mContentView.findViewById(R.id.yes_statistics_wrapper);
		no_statistics_wrapper = mContentView.findViewById(R.id.no_statistics_wrapper);
		yes_percentage_bar_fill = mContentView.findViewById(R.id.yes_percentage_bar_fill);
		no_percentage_bar_fill = mContentView.findViewById(R.id.no_percentage_bar_fill);
		yes_percent_men = (TextView) mContentView.findViewById(R.id.yes_percent_men);
		yes_percent_women = (TextView) mContentView.findViewById(R.id.yes_percent_women);
		no_percent_men = (TextView) mContentView.findViewById(R.id.no_percent_men);
		no_percent_women = (TextView) mContentView.findViewById(R.id.no_percent_women);
		yes_average_age = (TextView) mContentView.findViewById(R.id.yes_average_age);
		no_average_age = (TextView) mContentView.findViewById(R.id.no_average_age);

	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public void setData(final PollDBD data) { 
		
		// The date, like count and like icon are refreshed on every call, even when nothing else
		// in the data has changed.
		dateTextView.setText(mDateToTextCalculator.getTimeAgo(data.created_at));
		likes_text.setText(data.favorite_count + " " + mResources.getString(R.string.like_this_question));
		like_btn.setImageResource(data.is_favorite ? R.drawable.like_selected : R.drawable.like_unselected);
		
		if(mData == null) { // we never updated the stable fields
			// A null image URL, or one shorter than six characters, hides the wrapper with GONE so
			// it takes no space.
			if (data.image_url != null && data.image_url.length() >= 6) {
				imageWrapper.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(data.image_url, image);
				// Tapping the image opens a dialog that shows the same URL.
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
			
			// Answer values outside the enum's range, such as -1, skip the lookup and hide both
			// markers instead of throwing.
			if(data.answer >= 0 && data.answer < mAnswerTypes.length) {
				switch(mAnswerTypes[data.answer]) {
				
				case NO: 
					user_answered_yes_img.setVisibility(View.INVISIBLE);
					user_answered_no_img.setVisibility(View.VISIBLE);
					break;
				case YES:
					user_answered_yes_img.setVisibility(View.VISIBLE);
					user_answered_no_img.setVisibility(View.INVISIBLE);
					break;					
				// Any answer type other than YES or NO shows neither marker.
				default:
					user_answered_yes_img.setVisibility(View.INVISIBLE);
					user_answered_no_img.setVisibility(View.INVISIBLE);
					break;
				}
				
			} else {
				user_answered_yes_img.setVisibility(View.INVISIBLE);
				user_answered_no_img.setVisibility(View.INVISIBLE);
				
			}

		
			// These listeners capture the data from the first call, so later calls keep reporting
			// that call's poll_id; with no listener set, taps do nothing.
			share_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mListener != null) {
						mListener.sharePoll(data.poll_id);
					}
					
				}
			});
			
			like_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mListener != null) {
						mListener.toggleFavorite(data.poll_id);
					}
				}
			});
		}
		
		if(!data.sameAs(mData)) { //something different has arrived
			
			// keep a copy to compare against the next update
			mData = new PollDBD(data);

			//updates that occurs frequently
			answered_yes_textview.setText("" + data.num_of_one);
			answered_no_textview.setText("" + data.num_of_zero);
			
			// For example, 40 answers and 5 passes give the total-votes string, then 40, then the
			// decided-to-pass string, then 5.
			votes_text.setText(mResources.getString(R.string.total_votes) + " " + data.num_of_answers + ", " +
					mResources.getString(R.string.decided_to_pass) + " " + data.num_of_passed); 
			

			// Both statistics blocks stay hidden until a matching result arrives, and they remain
			// hidden if no Statistics object comes back.
			yes_statistics_wrapper.setVisibility(View.INVISIBLE);
			no_statistics_wrapper.setVisibility(View.INVISIBLE);
			
			// Every differing update starts a new task, so several can run at once; the poll_id
			// check in the callback drops any result for another poll.
			StatsAsyncTask statsAsyncTask = new StatsAsyncTask(data.poll_id, new MeldevoAsyncTask.Callback() {
				
				@Override
				public void onComplete(Object result, int errorCode) {
					if(result != null && result instanceof Statistics) {
						Statistics statistics = (Statistics) result;
						if(statistics.poll_id == data.poll_id) { // ignore statistics that belong to another poll
							updateStatistics(statistics);
						}
					}
						
				}
			});
			statsAsyncTask.execute();
		}	
	}
	
	private void updateStatistics(Statistics statistics) {
		yes_statistics_wrapper.setVisibility(View.VISIBLE);
		no_statistics_wrapper.setVisibility(View.VISIBLE);
		
		LinearLayout.LayoutParams yes_percentage_bar_fill_lp = (LinearLayout.LayoutParams) yes_percentage_bar_fill.getLayoutParams();
		// The fill's LinearLayout weight is the share of men as a fraction, so percent_men 60
		// gives weight 0.6; setLayoutParams makes the changed weight take effect in a new layout.
		yes_percentage_bar_fill_lp.weight = statistics.yes_users.percent_men / 100f;
		yes_percentage_bar_fill.setLayoutParams(yes_percentage_bar_fill_lp);
		yes_percent_men.setText(statistics.yes_users.percent_men + "% " + mResources.getString(R.string.men));
		yes_percent_women.setText(statistics.yes_users.percent_women + "% " + mResources.getString(R.string.women));

		LinearLayout.LayoutParams no_percentage_bar_fill_lp = (LinearLayout.LayoutParams) no_percentage_bar_fill.getLayoutParams();
		no_percentage_bar_fill_lp.weight = statistics.no_users.percent_men / 100f;
		no_percentage_bar_fill.setLayoutParams(no_percentage_bar_fill_lp);
		no_percent_men.setText(statistics.no_users.percent_men + "% " + mResources.getString(R.string.men));
		no_percent_women.setText(statistics.no_users.percent_women + "% " + mResources.getString(R.string.women));

		// The yes block reads average_y_age and the no block reads average_n_age.
		yes_average_age.setText(mResources.getString(R.string.average_age) + " " + statistics.yes_users.average_y_age);
		no_average_age.setText(mResources.getString(R.string.average_age) + " " + statistics.no_users.average_n_age);
		
		Statistics.Filter filter = statistics.filter;
		StringBuilder sb = new StringBuilder(256);
		sb.append(mResources.getString(R.string.audience_Filter) + " ");
		// A null sex means no gender filter and shows the both-genders string; otherwise the
		// stored value is appended as it is.
		if(filter.sex == null) {
			sb.append(mResources.getString(R.string.both_genders));
		} else {
			sb.append(filter.sex);
		}
		// For example, age_min 18 and age_max 30 give the ages string followed by 18-30.
		sb.append(", " + mResources.getString(R.string.ages) + " " + filter.age_min + "-" + filter.age_max);
		final String worldwideStr = mResources.getString(R.string.worldwide);
		// The line reads worldwide only when there is no city and the country is missing or equals
		// the worldwide string, ignoring case. Otherwise a missing city shows the all-cities
		// string and a missing country the worldwide string, so a null city with a set country
		// gives the living-in string, then all cities, then that country.
		if(filter.city == null && (filter.country == null || filter.country.equalsIgnoreCase(worldwideStr))) {
			sb.append(", " + worldwideStr);
		} else {
			sb.append(", " + mResources.getString(R.string.living_in) + " " +
					(filter.city != null ? filter.city : mResources.getString(R.string.all_cities)) + ", " + 
					(filter.country != null ? filter.country : worldwideStr) );

		}
		
		audience_text.setText(sb.toString());
		
		
	}

	
	/**
	 * Returns the inflated root; the same view is reused across setData calls.
	 */
	public View getView() {
		return mContentView;
	}
	
	/**
	 * Implemented by the host; both methods receive the poll_id captured on the first setData
	 * call.
	 */
	public interface Listener {
		void sharePoll(int pollId);
		void toggleFavorite(int pollId);
	}
	


}
