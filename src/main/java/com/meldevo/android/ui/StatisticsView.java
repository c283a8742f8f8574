/*
 * Shows a poll's statistics: the filter used to choose its panel, yes and no counts split by
 * gender with average ages, pass count, creation date, panel size, duration, and who asked. The
 * constructor inflates the layout and caches its text views, and setData fills them from a
 * Statistics object.
 */
package com.meldevo.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.persistence.Statistics;
import com.dortevex.android.layout.AppViewFrameLayout;
import com.dortevex.android.layout.LayoutUtils;

import java.text.SimpleDateFormat;

public class StatisticsView extends AppViewFrameLayout {

	/**
	 * Formats only the creation date, as two-digit day, month and year; each view gets its own
	 * formatter instance.
	 */
	private SimpleDateFormat mDateFormat_dd_MM_yy = new SimpleDateFormat("dd/MM/yy");

	private View mStatisticsContentWrapper;
	private TextView mPanelFilter;
	private TextView mGenderFilter;
	private TextView mAgedFilter;
	private TextView mLivingInFilter;
	private TextView mPanelCarecteristics;
	private TextView mAnsweredYes;
	private TextView mOutOfItWomanYes;
	private TextView mOutOfItManYes;
	private TextView mAaverageAgeYes;
	private TextView mAnsweredNo;
	private TextView mOutOfItWomanNo;
	private TextView mOutOfItManNo;
	private TextView mAaverageAgeNo;
	private TextView mDecidedToPass;
	private TextView mInitialPollInfo;
	private TextView mCreatedOn;
	private TextView mPanelSize;
	private TextView mDuration;
	private TextView mAskedBy;


	public StatisticsView(Context context) {
		super(context, R.layout.view_poll_statistics);

		mStatisticsContentWrapper = findViewById(R.id.StatisticsContentWrapper);

		mPanelFilter = (TextView) findViewById(R.id.panel_filter);
		mGenderFilter = (TextView) findViewById(R.id.gender_filter);
		mAgedFilter = (TextView) findViewById(R.id.aged_filter);
		mLivingInFilter = (TextView) findViewById(R.id.living_in_filter);
		mPanelCarecteristics = (TextView) findViewById(R.id.panel_carecteristics);
		mAnsweredYes = (TextView) findViewById(R.id.answered_yes);
		mOutOfItWomanYes = (TextView) findViewById(R.id.out_of_it_women_yes);
		mOutOfItManYes  = (TextView) findViewById(R.id.out_of_it_men_yes);
		mAaverageAgeYes  = (TextView) findViewById(R.id.average_age_yes);
		mAnsweredNo = (TextView) findViewById(R.id.answered_no);
		mOutOfItWomanNo = (TextView) findViewById(R.id.out_of_it_women_no);
		mOutOfItManNo  = (TextView) findViewById(R.id.out_of_it_men_no);
		mAaverageAgeNo   = (TextView) findViewById(R.id.average_age_no);
		mDecidedToPass = (TextView) findViewById(R.id.decided_to_pass);
		mInitialPollInfo = (TextView) findViewById(R.id.initial_poll_info);
		mCreatedOn  = (TextView) findViewById(R.id.created_on);
		mPanelSize  = (TextView) findViewById(R.id.panel_size);
		mDuration = (TextView) findViewById(R.id.duration);
		mAskedBy   = (TextView) findViewById(R.id.asked_by);

		// These three views are only underlined here; setData never changes their text.
		LayoutUtils.setUnderline(mPanelFilter);
		LayoutUtils.setUnderline(mPanelCarecteristics);
		LayoutUtils.setUnderline(mInitialPollInfo);

	}


	/**
	 * Expects statistics and its filter, yes_users, no_users, result and posting_user parts to be
	 * non-null, because each is dereferenced without a check. A null sex, city or country in the
	 * filter is shown as "all" or worldwide instead.
	 */
	public void setData(Statistics statistics){

		Resources res = getResources();

		Statistics.Filter filter = statistics.filter;
		if (filter.sex == null){
			mGenderFilter.setText(res.getString(R.string.all_genders));
		}else{
			mGenderFilter.setText(filter.sex);
		}
		// Shows the age range as min-max; for example age_min 18 and age_max 30 give "<ages>
		// 18-30".
		mAgedFilter.setText(res.getString(R.string.ages) +  " " + filter.age_min + "-" + filter.age_max);
		mLivingInFilter.setText(res.getString(R.string.living_in) + " " + (filter.city != null ? filter.city : res.getString(R.string.all_cities)) + ", " + (filter.country != null ? filter.country : res.getString(R.string.worldwide)));

		Statistics.YesUsers yes_users = statistics.yes_users;
		// The yes total is the sum of the men and women counts; for example 12 men and 8 women
		// show as 20. The no total below is computed the same way.
		mAnsweredYes.setText(res.getString(R.string.answered_yes) + " " + (yes_users.men_y_count + yes_users.women_y_count));
		mOutOfItWomanYes.setText(res.getString(R.string.out_of_it_women)+ " " + yes_users.women_y_count);
		mOutOfItManYes.setText(res.getString(R.string.out_of_it_men) + " " + yes_users.men_y_count);
		mAaverageAgeYes.setText(res.getString(R.string.average_age) + " " + yes_users.average_y_age);

		Statistics.NoUsers no_users = statistics.no_users;
		mAnsweredNo.setText(res.getString(R.string.answered_no) + " " + (no_users.men_n_count + no_users.women_n_count));
		mOutOfItWomanNo.setText(res.getString(R.string.out_of_it_women)+ " " + no_users.women_n_count);
		mOutOfItManNo.setText(res.getString(R.string.out_of_it_men) + " " + no_users.men_n_count);
		mAaverageAgeNo.setText(res.getString(R.string.average_age) + " " + no_users.average_n_age);

		Statistics.Result result = statistics.result;
		mDecidedToPass.setText(res.getString(R.string.decided_to_pass) + " " + result.num_of_passed);

		// The panel size comes from result, while the date and duration come from the top-level
		// statistics object.
		mCreatedOn.setText(res.getString(R.string.created_on) + " " + mDateFormat_dd_MM_yy.format(statistics.created_at));
		mPanelSize.setText(res.getString(R.string.panel_size) + " " + result.sample_size);
		mDuration.setText(res.getString(R.string.duration) + " " + statistics.duration);

		Statistics.PostingUser posting_user = statistics.posting_user;
		// A true sex value is shown as a man and false as a woman, with age and country filled in
		// around the fixed labels.
		mAskedBy.setText(res.getString(R.string.asked_by) + " " + posting_user.age + " " + res.getString(R.string.years_old) + " "
				+ (posting_user.sex ? res.getString(R.string.man) : res.getString(R.string.woman)) + " " + res.getString(R.string.from) + " " + posting_user.country);

	}

	/**
	 * Clicks are attached to the inner content wrapper rather than to this frame, so a listener
	 * set on this view fires only when the wrapper is tapped.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		mStatisticsContentWrapper.setOnClickListener(l);
	}

}
