/*
 * Turns server JSON into persistence objects (PollDBD, Group, Statistics) through one Gson
 * instance that is built on first use, and maps a PollDBD into the display models for poll list
 * rows and the poll details screen. Most parse methods catch their exceptions and return null, an
 * empty array or -1, but parsePollsStatistics lets them propagate. The display mappers read
 * localized strings through the Context taken from GlobalData when the singleton is created, so
 * GlobalData must hold a context before the first getInstance call.
 */
package com.meldevo.android.app;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.meldevo.android.R;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollDetailsItemUID;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.PollStatusType;
import com.meldevo.android.persistence.PollsListRowUID;
import com.meldevo.android.persistence.Statistics;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectParser {
	@SuppressWarnings("unused")
	private static final String TAG = "ObjectParser";
	private Gson mGson;
	private static ObjectParser mInstance;
	/**
	 * Formats dates as a two-digit day, month and year separated by slashes.
	 */
	private DateFormat mDateFormat_dd_MM_yy = new SimpleDateFormat ("dd/MM/yy");
	/**
	 * Read once, when the instance is constructed, and kept for all later formatting.
	 */
	private Context mContext = GlobalData.getInstance().getContext();

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static ObjectParser getInstance(){
		if (mInstance == null)
			mInstance = new ObjectParser();
		
		return mInstance;
	}

	private ObjectParser(){
	}
	
	/**
	 * Parses each array element with parsePollDBD and skips the ones that fail, so the result can
	 * be shorter than the array. The result is null rather than empty when the named array is
	 * missing, because the exception leaves res unset.
	 */
	public PollDBD[] parsePollDBDArry(JSONObject json, String jsonArrayName){
		PollDBD[] res = null;
		
		try {
			JSONArray jSONArr = json.getJSONArray(jsonArrayName);
			
			int size = jSONArr.length();
			ArrayList<PollDBD> resArrayList = new ArrayList<PollDBD>(size);
			
			for( int i = 0; i < size; i++ ){
				String jSon = jSONArr.get(i).toString();
				PollDBD pollDBD = parsePollDBD(jSon);
				
				if (pollDBD != null){
					resArrayList.add(pollDBD);
				}
			}
			
			res = resArrayList.toArray(new PollDBD[0]);
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		return res;
	}
	
	/**
	 * Returns null on any failure. A null or empty string makes Gson return null, and the
	 * res.question access then throws into the catch.
	 */
	public PollDBD parsePollDBD(String PollDBDStr){
		PollDBD res = null;
		
		try {
			Gson gson = getGson();
			res = gson.fromJson(PollDBDStr, PollDBD.class);
			
			// Url decode the question if it not null or empty
			if (res.question != null && res.question.length() > 0){
				// The question text arrives URL-encoded. For example, "Is%20it+ok%3F" becomes "Is
				// it ok?", because URLDecoder also turns '+' into a space.
				res.question = URLDecoder.decode(res.question, "UTF-8");
			}
		} catch (Exception e) {
			res = null;
		}
		
		return res;
	}
	
	public PollsListRowUID parsePollsListRowUID(PollDBD pollDBD, PollListDataType type){
		PollsListRowUID res = null;
		
		if (pollDBD == null){
			res = null;
			
		} else {
			
			res = new PollsListRowUID();
			
			res.poll_id = pollDBD.poll_id;
			res.Question = pollDBD.question;
			res.FavoritesNum = pollDBD.favorite_count;
			res.ImageUrl = pollDBD.image_url;
			
			// The status is stored as an int and compared with the enum ordinal, so this match
			// depends on the declaration order of the PollStatusType constants.
			if (pollDBD.status == PollStatusType.POLL_STATUS_PROGRESS.ordinal()){
				res.Date = mContext.getString(R.string.in_progress);
			} else if (pollDBD.created_at != null){
				res.Date = mDateFormat_dd_MM_yy.format(pollDBD.created_at);
			} else {
				res.Date = "";
			}
			
			res.MarkedAsFavorite = pollDBD.is_favorite;
			res.AnswerInfo = "";
			
			switch (type){
			// For the user's own polls both counts are shown: num_of_one 7 and num_of_zero 3 give
			// "7 yes | 3 no", using the localized words.
			case POLLS_I_POSTED:
				res.AnswerInfo = pollDBD.num_of_one +
							" " + mContext.getString(R.string.yes) + " | " + 
							pollDBD.num_of_zero +
							" " + mContext.getString(R.string.no);
				break;
			case MOST_RECENT_COMMUNITY_POLLS:
			case MOST_ANSWERED_COMMUNITY_POLLS:
			case MOST_FAVORITE_COMMUNITY_POLLS:
				res.AnswerInfo = String.format(mContext.getString(R.string.n_people_answered), pollDBD.num_of_answers); 
				// Falls through: the user's own answer, if any, replaces the count
			case POLLS_I_ANSWERED:
				// The answer indexes AnswerType by ordinal. Out-of-range values, negative ones
				// included, leave AnswerInfo as already set: the answer count for community lists,
				// or empty for POLLS_I_ANSWERED.
				GlobalData.AnswerType[] answerTypes = GlobalData.AnswerType.values();
				
				if (pollDBD.answer >= 0 && pollDBD.answer < answerTypes.length){
					switch (answerTypes[pollDBD.answer]) {
						case NO:
							res.AnswerInfo =  mContext.getString(R.string.you_answered) + " " + mContext.getString(R.string.no);
							break;
						case YES:
							res.AnswerInfo = mContext.getString(R.string.you_answered) + " " + mContext.getString(R.string.yes);
							break;
						case PASS:
							res.AnswerInfo =  mContext.getString(R.string.you_answered_passed);
							break;
						case REPORT:
							res.AnswerInfo =  mContext.getString(R.string.you_reported_abuse);
							break;
						default:
							break;
					}
				}
				break;
			default:
				break;
			}
			
			res.status = PollStatusType.getPollStatus(pollDBD.status);
		}
				
			
		
		return res;
	}
	
	/**
	 * If either count is negative, all count and percentage fields stay null. Otherwise
	 * num_of_answers on the caller's PollDBD is overwritten with their sum, and the caller can see
	 * that change.
	 */
	public PollDetailsItemUID parsePollsDetailsUID(PollDBD pollDBD){
		PollDetailsItemUID res = null;
		
		if (pollDBD == null){
			res = null;
			
		} else {
			
			res = new PollDetailsItemUID();
			
			res.poll_id = pollDBD.poll_id;
			res.Question = pollDBD.question;
			res.IsFavorite = pollDBD.is_favorite;
			res.NumFavorites = "" + pollDBD.favorite_count;
			res.ImageUrl = pollDBD.image_url;
			
			int totalVotes = 0;
			
			if (pollDBD.num_of_one >= 0 && pollDBD.num_of_zero >= 0){
				totalVotes = pollDBD.num_of_one + pollDBD.num_of_zero ;
				
				pollDBD.num_of_answers = totalVotes;
				
				res.NumOfOne = "" + pollDBD.num_of_one;
				res.NumOfZero = "" + pollDBD.num_of_zero;
				res.TotalAnswered = "" + pollDBD.num_of_answers;
				
				if (pollDBD.num_of_answers > 0){
					// Integer division truncates the No share and Yes takes the remainder. For
					// example, 1 no out of 3 gives 1*100/3 = 33 no and 67 yes. With zero votes
					// both shares are "0".
					int precentNo = pollDBD.num_of_zero * 100 / pollDBD.num_of_answers;
					res.PrecentNo = "" + precentNo;
					res.PrecentYes = "" + (100 -precentNo);
				} else {
					res.PrecentNo = "0";
					res.PrecentYes = "0";
				}
			} else {
				res.NumOfOne = null;
				res.NumOfZero = null;
				res.PrecentYes = null;
				res.PrecentNo = null;
				res.TotalAnswered = null;
			}
			
			res.status = PollStatusType.getPollStatus(pollDBD.status);
		}
				
			
		
		return res;
	}
	
	/**
	 * No try block here, so a null Gson result or a malformed string throws to the caller.
	 */
	public Statistics parsePollsStatistics(String jsonStr){
		Gson gson = getGson();
		Statistics statistics = gson.fromJson(jsonStr, Statistics.class);
		
		double total = statistics.yes_users.men_y_count + statistics.yes_users.women_y_count;
		if (total == 0.0){
			statistics.yes_users.percent_men = 0;
			statistics.yes_users.percent_women = 0;

		} else{
			// The cast truncates the men's share and women get the rest: 2 men and 1 woman give
			// 2/3*100 = 66.6, so 66 and 34.
			int percent_men = (int)(statistics.yes_users.men_y_count / total * 100);
			
			statistics.yes_users.percent_men = percent_men;
			statistics.yes_users.percent_women = 100 - percent_men;
		} 
		
		total = statistics.no_users.men_n_count + statistics.no_users.women_n_count;
		if (total == 0.0){
			statistics.no_users.percent_men = 0;
			statistics.no_users.percent_women = 0;

		} else{
			int percent_men = (int)(statistics.no_users.men_n_count / total * 100);
			
			statistics.no_users.percent_men = percent_men;
			statistics.no_users.percent_women = 100 - percent_men;
		}
		
		return statistics;
	}
	
	/**
	 * Returns the "credits" integer, or -1 when the string is not a JSON object or has no such
	 * field.
	 */
	public int parseShareResult(String jsonStr){
		int res = -1;
		try {
			JSONObject jSONObjectContent = new JSONObject(jsonStr);
			res = jSONObjectContent.getInt("credits");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Any failure yields an empty array, unlike parseGroup, which returns null.
	 */
	public Group[] parseUserGroups(JSONObject jSONObjectContent) {
		JSONArray jSONArray;
		Gson gson;
		
		Group[] groups = null;
		
		try {
			jSONArray = jSONObjectContent.getJSONArray("groups");
			gson = getGson();
			groups = gson.fromJson(jSONArray.toString(), Group[].class) ;
		} catch (Exception e) {
			e.printStackTrace();
			groups = new Group[0];
		}
		
		return groups;
	}

	
	public Group parseGroup(JSONObject jSONObject) {
		Gson gson;
		Group group = null;
		
		try {
			gson = getGson();
			group = gson.fromJson(jSONObject.toString(), Group.class) ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return group;
	}
	
	/**
	 * Built once and reused. The adapter matches each incoming int against the value field of
	 * every KindType constant, not against the name or ordinal.
	 */
	private Gson getGson(){
		if (mGson == null){
			GsonBuilder gsonBuilder = new GsonBuilder();
			
			// Group kinds arrive as ints; unknown or unreadable values fall back to PUBLIC
			gsonBuilder.registerTypeAdapter(Group.KindType.class, new JsonDeserializer<Group.KindType>() {
			     @Override
			     public Group.KindType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)  throws JsonParseException {
			    	 Group.KindType kindType = Group.KindType.PUBLIC;
			    	 try {
			    		int typeInt = json.getAsInt();
			    		 
				    	for (Group.KindType kind : Group.KindType.values()){
				    		if (kind.value == typeInt){
				    			kindType = kind;
				    			break;
				    		}
				    	}
			    	} catch (Exception e) {
						e.printStackTrace();
					}
			    	 
			        return kindType;
			     }
			});
	
			mGson = gsonBuilder.create();
		}
		
		return mGson;
	}
}
