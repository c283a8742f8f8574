/*
 * Shows a progress dialog, then on a background thread fetches the poll's statistics, downloads
 * the poll image to a fixed external-storage file and copies the filter and vote values into
 * fields. It then posts a share record and stores the returned credits. Back on the UI thread it
 * hides the dialog and either shows an error alert or passes the fields to the static
 * sendResultsMail, which builds the share intents. The static method can also be called directly
 * with values, without a task. After cleanData clears the activity, the instance sendResultsMail
 * does nothing.
 */
package com.meldevo.android.asyncTasks;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.app.ObjectParser;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.Statistics;
import com.meldevo.android.ui.AppActivity;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.CleanableAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fetches a poll's statistics, records the share on the server, then opens a share chooser listing
 * only the apps in GlobalData.AppAllowedToShare, or every app that takes text when none of those is
 * installed.
 */
public class ShareResultsAsyncTask extends CleanableAsyncTask {
	private static final String TAG="ShareResultsAsyncTask";

	/**
	 * These stay null until doExecute has parsed statistics; doAfterExecute only shares when
	 * statistics is non-null, so they are never shared unset.
	 */
	private String mMinAge = null, mMaxAge = null, mCountry = null, mCity = null, mQuestion = null;
	private int mNumOfYes, mNumOfNo;
	private String mNumOfPeople;
	/**
	 * The same fixed path is the copy target in the static sendResultsMail, so an image already
	 * here is attached without copying.
	 */
	private File mMailAttachmentImageFile = new File(Environment.getExternalStorageDirectory(),"meldevo_question_image.jpg");
	private Statistics statistics;
	private AppWebHelper.JSONObjectResult mWebResult;
	private AppActivity mActivity;
	
	private int mPollId;
	private PollListDataType mType;

	public ShareResultsAsyncTask(AppActivity activity, int poll_id, PollListDataType type) {
		mActivity = activity;
		mPollId = poll_id;
		mType = type;
	}
	
	/**
	 * Throws when the task was cleaned or the activity is finishing; doExecute aborts through
	 * this, and doAfterExecute catches it in its general catch.
	 */
	public AppActivity getActivity() throws CleanableAsyncTask.ActivityAccessException {
		if (mActivity == null || mActivity.isFinishing())
			throw new CleanableAsyncTask.ActivityAccessException();
		return mActivity;
	}
	
	@Override
	protected void doBeforeExecute() throws CleanableAsyncTask.ActivityAccessException {
		getActivity().getProgressDialog().show();
	}
	
	@Override
	protected Integer doExecute(Object... objects)
			throws CleanableAsyncTask.ActivityAccessException
	{
		// The poll id fills the format placeholder of the concatenated server URL and resource
		// path.
		String url = String.format(AppWebHelper.getInstance().getServerUrl() + getActivity().getString(R.string.get_poll_statistics_url), mPollId);
		mWebResult = AppWebHelper.getInstance().JSONObjectfromUrlGet(url);
		if(mWebResult.ErrorCode == ErrorID.None)
			try {
				statistics = ObjectParser.getInstance().parsePollsStatistics(mWebResult.Content);
			} catch (RuntimeException e) {
				// Content that is not statistics leaves them null.
				e.printStackTrace();
			}

		// If the GET succeeded but parsing failed, this returns ErrorID.None with null statistics,
		// which is why doAfterExecute checks statistics as well as the code.
		if(statistics == null)
			return mWebResult.ErrorCode;

		PollDBD pollDBD = PollsDataManager.getInstance().getPollDBD(mPollId);

		// Deleting first keeps an earlier poll's image from being attached when this poll has no
		// image or its download fails.
		if(mMailAttachmentImageFile.exists())
			mMailAttachmentImageFile.delete();
		// The length check skips empty or very short image URLs.
		if(pollDBD.image_url != null && pollDBD.image_url.length() > 5)
			AppWebHelper.getInstance().saveFileLocally(pollDBD.image_url, mMailAttachmentImageFile.getPath());

		mMinAge = "" + statistics.filter.age_min;
		mMaxAge =  "" + statistics.filter.age_max;
		mCountry = statistics.filter.country;
		mCity = statistics.filter.city;
		mQuestion = pollDBD.question;
		mNumOfYes = pollDBD.num_of_one;
		mNumOfNo = pollDBD.num_of_zero;
		mNumOfPeople = "" + statistics.result.sample_size;

		//UPDATES SERVER AND SAVES NEW CHANGES
		url = AppWebHelper.getInstance().getServerUrl() + getActivity().getString(R.string.share_url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("share[poll_id]", "" + mPollId));
		// A failed share post does not fail the task: the method still returns ErrorID.None and
		// the results are still shared.
		AppWebHelper.JSONObjectResult webResult = AppWebHelper.getInstance().JSONObjectfromUrlPost(url, nameValuePairs);
		if(webResult.ErrorCode == ErrorID.None)
		{
			int newCredits = ObjectParser.getInstance().parseShareResult(webResult.Content);
			int oldCredits = GroupsManager.getInstance().getUserCredits();
			// Credits change only for a positive parsed value that differs from the stored one, so
			// a zero or negative parse leaves the stored credits as they are.
			if (newCredits > 0 && newCredits != oldCredits)
				GroupsManager.getInstance().setUserCredits(newCredits);
		}

		return ErrorID.None;
	}

	@Override
	protected void doAfterExecute(Integer result) {
		try {
			getActivity().getProgressDialog().hide();
			if (result != ErrorID.None || statistics == null)
			{
				AlertDialog dialog = getActivity().getAlertDialog();
				// The message of the statistics GET is preferred; without one the generic
				// connection error is shown.
				if(mWebResult != null && mWebResult.ErrorMessage != null)
					dialog.setMessage(mWebResult.ErrorMessage);
				else
					dialog.setMessage(getActivity().getString(R.string.unspecified_connection_error));
				dialog.show();
				return;
			}
			sendResultsMail();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void cleanData() {
		mActivity = null;
		mWebResult = null;
	}

	public void sendResultsMail()
	{
		// cleanData nulls mActivity, so a cleaned task shares nothing.
		if(mActivity != null)
			ShareResultsAsyncTask.sendResultsMail(mActivity, mType, mPollId, mMailAttachmentImageFile.getPath(),
					mMinAge, mMaxAge, mCountry,	mCity, mQuestion, mNumOfYes, mNumOfNo, mNumOfPeople);
	}

	public static void sendResultsMail(AppActivity activity, PollListDataType type, int poll_id, String imageFileStr,
									   String minAge, String maxAge, String country, String city, String question,
									   int numOfYes, int numOfNo, String numOfPeople)
	{
		String mailSubject;
		if(type == PollListDataType.POLLS_I_POSTED)
			mailSubject = activity.getString(R.string.share_my_results_subject);
		else
			mailSubject = activity.getString(R.string.share_others_results_subject);

		ArrayList<Uri> uris = new ArrayList<>();
		if(imageFileStr != null) {
			File imageFile = new File(imageFileStr);
			if(imageFile.exists()) {
				// Files under external storage are attached directly; any other file is first
				// copied to the shared external path.
				if (imageFile.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()))
					uris.add(Uri.fromFile(imageFile));
				else {
					// Attachments must be readable by other apps, so copy the image to external storage
					File mailAttachmentImageFile = new File(Environment.getExternalStorageDirectory(), "meldevo_question_image.jpg");
					try {
						FileUtils.copyFile(imageFile, mailAttachmentImageFile);
						if(mailAttachmentImageFile.exists())
							uris.add((Uri.fromFile(mailAttachmentImageFile)));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		String localText = activity.getString(R.string.worldwide);
		// Country and city count only with at least two characters, so a missing or one-letter
		// value falls back to the worldwide text.
		if(country != null && country.length() >= 2) {
			if(city != null && city.length() >= 2)
				localText = activity.getString(R.string.living_in) + " " + city + ", " + country;
			else
				localText = activity.getString(R.string.living_in) + " " + country;
		}

		String yesAnswers = "" + numOfYes;
		String noAnswers = "" + numOfNo;
		String totalVotes = "" + numOfPeople;
		int precentOfYesInt, precentOfNoInt;
		if(numOfYes + numOfNo == 0) {
			precentOfYesInt = 0;
			precentOfNoInt = 0;
		}
		else {
			// Integer division truncates the no share and yes takes the rest, so the two always
			// add to 100; for example 1 yes and 2 no give no = 200 / 3 = 66 and yes = 34.
			precentOfNoInt = (numOfNo * 100) / (numOfYes + numOfNo) ;
			precentOfYesInt = 100 - precentOfNoInt;
		}

		String precentOfYes = "(" + precentOfYesInt + "%)";
		String precentOfNo = "(" + precentOfNoInt + "%)";

		String shareLink = activity.getString(R.string.share_poll_url) + poll_id;

		String mailBody;

		// The body for one's own polls also fills in the vote total, age range and place; both
		// bodies end with the poll link.
		if(type == PollListDataType.POLLS_I_POSTED)
			mailBody = String.format(activity.getString(R.string.share_my_results_body),
					totalVotes, minAge, maxAge, localText, question,
					yesAnswers, precentOfYes, noAnswers, precentOfNo)
					+ shareLink;
		else
			mailBody = String.format(activity.getString(R.string.share_others_results_body),
					question, yesAnswers, precentOfYes, noAnswers, precentOfNo)
					+ shareLink;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		List<ResolveInfo> resInfo = GlobalData.getInstance().getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
		// When no app accepts text/plain, no chooser is started.
		if (!resInfo.isEmpty()){
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				Log.d(TAG, "showApplicationSelectorDialog packageName:" + packageName);
				String allow=null;
				// Matching is by substring of the package name, and the first matching allowed
				// entry is enough.
				for(String app:GlobalData.AppAllowedToShare)
					if(packageName.contains(app)) {
						allow = packageName;
						break;
					}
				if(allow!=null) {
					Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");
					// Twitter and Facebook packages get only the link; every other allowed app
					// gets the subject, the full body and the first attachment if there is one.
					if(packageName.contains("twitter"))
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
					else if(packageName.contains("facebook") )
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
					else
					{
						targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
						if(!uris.isEmpty())
							targetedShareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
					}

					targetedShareIntent.setPackage(packageName);
					targetedShareIntents.add(targetedShareIntent);
					Log.d(TAG, "showApplicationSelectorDialog intent added:" + packageName);
				}
			}
			// None of the allowed apps is installed: every app that takes text gets the results.
			if (targetedShareIntents.isEmpty())
				targetedShareIntents.add(shareIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject).putExtra(Intent.EXTRA_TEXT, mailBody));
			// The last intent becomes the chooser's main target and the rest are added as initial
			// intents; with a single intent that list is empty.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), activity.getString(R.string.share_poll_results));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));

			activity.startActivity(chooserIntent);
		}
	}
}
