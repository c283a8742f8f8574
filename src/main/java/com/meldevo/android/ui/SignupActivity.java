/*
 * Runs a two-page signup form inside a ViewFlipper: page one collects email and password, page two
 * collects gender, country, city and age. The title-bar buttons move between pages, and each move
 * forward checks that page's fields first. A valid second page starts ActivityAsyncTask. The task
 * posts the signup form, then logs in with the same email and password, and reports the result
 * back to the activity. The task reads the form fields directly from the activity, so it relies on
 * the activity still being alive and not finishing.
 */
package com.meldevo.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.persistence.UserData;
import com.meldevo.android.utils.AppWebHelper;
import com.meldevo.android.utils.EditTextErrorCleaner;
import com.dortevex.android.layout.LayoutUtils;
import com.dortevex.android.utilslib.CleanableAsyncTask;
import com.dortevex.android.utilslib.CountryCodes;
import com.dortevex.android.utilslib.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignupActivity extends AppActivity {

    private Dialog mSignupProgressDialog;

    private ViewFlipper mViewFlipper;
    private View mSignupView1, mSignupView2;


    private Spinner mCountrySpinner;
    private String[] mCountryNamesList;
    private RadioGroup mGenderRadioButtons;
    private EditText mEmailEditText;
    private TextWatcher mEmailEditTextTextWatcher;
    private EditText mPasswordEditText;
    private TextWatcher mPasswordEditTextTextWatcher;
    private EditText mCityEditText;
    private EditTextErrorCleaner mCityEditTextTextWatcher;
    private EditText mAgeEditText;
    private EditTextErrorCleaner mAgeEditTextTextWatcher;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Both pages live in one flipper: index 0 is the email/password page and index 1 is the
        // profile page, and finish() tells them apart by comparing the current view with
        // mSignupView1.
        mViewFlipper = new ViewFlipper(this);

        mSignupView1 = LayoutInflater.from(this).inflate(R.layout.signup_view1, null);
        mViewFlipper.addView(mSignupView1, 0);

        mSignupView2 = LayoutInflater.from(this).inflate(R.layout.signup_view2, null);
        mViewFlipper.addView(mSignupView2, 1);

        // setupTitle works on the inflated page views directly, so it can run before the content
        // view is set.
        setupTitle();

        setContentView(mViewFlipper);

        // Must run after setContentView, because setupFields looks views up with the activity's
        // findViewById, which searches only the attached content view.
        setupFields();

    }


    private void setupTitle() {
        ((TextView) mSignupView1.findViewById(R.id.title)).setText(R.string.signup);

        // On page one the "done" button is relabelled as a Next button and only advances the
        // flipper; the actual submit is wired to page two's button.
        TextView doneBtn = (TextView) mSignupView1.findViewById(R.id.done);
        doneBtn.setText(R.string.next_capitals);
        LayoutUtils.setFont(doneBtn, GlobalData.getInstance().mFontBold);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNext();
            }
        });
        mSignupView1.findViewById(R.id.title_left_buttons).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                doFinish();
            }
        });

        ((TextView) mSignupView2.findViewById(R.id.title)).setText(R.string.signup);

        TextView doneBtn2 = (TextView) mSignupView2.findViewById(R.id.done) ;
        doneBtn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performSignup();
            }
        });

        mSignupView2.findViewById(R.id.title_left_buttons).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showPrevious();
            }
        });
    }


    /**
     * Advances to page two only when checkSignup1Input passes; otherwise the field errors it set
     * stay visible and the page does not move.
     */
    private void showNext() {
        if(checkSignup1Input()) {
            mViewFlipper.setInAnimation(this, R.anim.slide_in_right);
            mViewFlipper.setOutAnimation(this, R.anim.slide_out_left);

            mViewFlipper.showNext();
        }
    }

    private void showPrevious() {
        mViewFlipper.setInAnimation(this, R.anim.slide_in_left);
        mViewFlipper.setOutAnimation(this, R.anim.slide_out_right);
        mViewFlipper.showPrevious();
    }


    /**
     * Fills the country spinner and attaches an EditTextErrorCleaner to each text field; onDestroy
     * detaches these same watcher instances.
     */
    private void setupFields(){

        mCountrySpinner = (Spinner) findViewById(R.id.country_spinner);
        mCountryNamesList = mGlobalData.getCountryCodes().getCountryNamesList();
        // Entry 0 of the country list is overwritten with a prompt string, and checkSignup2Input
        // treats spinner position 0 as "no country chosen".
        mCountryNamesList[0] = getString(R.string.your_country);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCountryNamesList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mCountrySpinner.setAdapter(dataAdapter);

        // Preselects the spinner entry matching the device's current country when one is found;
        // otherwise the prompt at position 0 stays selected.
        CountryCodes.Country country = mGlobalData.getCountryCodes().getCurrentCountry(this);
        if (country != null){
            for (int i = 0; i < mCountryNamesList.length;i++){
                if (mCountryNamesList[i] == country.Name){
                    mCountrySpinner.setSelection(i);
                    break;
                }
            }
        }

        mGenderRadioButtons = (RadioGroup) findViewById(R.id.genderRadioGroup);

        mEmailEditText = (EditText) findViewById(R.id.emailEditText);
        mEmailEditTextTextWatcher = new EditTextErrorCleaner(mEmailEditText);
        mEmailEditText.addTextChangedListener(mEmailEditTextTextWatcher);

        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mPasswordEditTextTextWatcher = new EditTextErrorCleaner(mPasswordEditText);
        mPasswordEditText.addTextChangedListener(mPasswordEditTextTextWatcher);

        mCityEditText = (EditText) findViewById(R.id.cityEditText);
        mCityEditTextTextWatcher = new EditTextErrorCleaner(mCityEditText);
        mCityEditText.addTextChangedListener(mCityEditTextTextWatcher);

        mAgeEditText = (EditText) findViewById(R.id.ageEditText);
        mAgeEditTextTextWatcher = new EditTextErrorCleaner(mAgeEditText);
        mAgeEditText.addTextChangedListener(mAgeEditTextTextWatcher);
    }

    /**
     * Going back from page two returns to page one instead of closing; only on page one is
     * doFinish called.
     */
    @Override
    public void finish() {
        if (mViewFlipper.getCurrentView() == mSignupView1){
            doFinish();
        }else{
            showPrevious();
        }
    }

    public void performSignup(){

        if (checkSignup2Input())
        {
            setActivityAsyncTask(new ActivityAsyncTask(this));
            getActivityAsyncTask().execute();
        }
    }

    /**
     * Runs both checks even when the first one fails, so email and password errors can appear
     * together; the builder is used only to tell whether any error was added. Example: "abc" fails
     * the length check and "abcd" passes it; the email is trimmed before it is checked.
     */
    private boolean checkSignup1Input(){
        StringBuilder sb = new StringBuilder();

        if (!StringUtils.checkEmail(mEmailEditText.getText().toString().trim())) {
            String error = getString(R.string.invalid_email_address);
            mEmailEditText.setError(error);
            sb.append(error + "\n");
        }

        if (mPasswordEditText.getText().toString().length() < 4){
            String error = getString(R.string.password_is_too_short);
            mPasswordEditText.setError(error);
            sb.append(error + "\n");
        }

        if (sb.length() > 0) {
            return false;
        }
        return true;
    }

    /**
     * City and age errors are shown only as field errors, and the alert dialog appears only when
     * no country is chosen. In that case the dialog lists any city or age errors found earlier,
     * followed by the country error, which gets a "- " prefix only when earlier errors exist.
     */
    private boolean checkSignup2Input() {
        boolean res = true;
        StringBuilder sb = new StringBuilder();

        if (mCityEditText.getText().toString().length() < 1) {
            String error = getString(R.string.city_name_is_empty);
            mCityEditText.setError(error);
            sb.append("- " + error + "\n");
            res = false;
        }

        if (mAgeEditText.getText().toString().length() < 1) {
            String error = getString(R.string.age_is_empty);
            sb.append("- " + error + "\n");
            mAgeEditText.setError(error);
            res = false;
        }
        if (mCountrySpinner.getSelectedItemPosition() == 0){
            String error = getString(R.string.country_name_is_empty);
            if (sb.length() > 0){
                sb.append("- ");
            }
            sb.append(error + "\n");
            getAlertDialog().setMessage(sb.toString());
            getAlertDialog().show();
            res = false;
        }

        return res;
    }

    /**
     * The progress dialog is created on first use and reused afterwards; onDestroy dismisses it
     * and clears the field so that a later call creates a new one.
     */
    @Override
    public Dialog getProgressDialog() {
        if (mSignupProgressDialog == null){
            mSignupProgressDialog = DialogFactory.getInstance().createSignupProgressDialog(this);
        }
        return mSignupProgressDialog;
    }

    @Override
    public void onDestroy() {
        if (mSignupProgressDialog != null){
            mSignupProgressDialog.dismiss();
            mSignupProgressDialog = null;
        }

        mEmailEditText.removeTextChangedListener(mEmailEditTextTextWatcher);
        mPasswordEditText.removeTextChangedListener(mPasswordEditTextTextWatcher);
        mCityEditText.removeTextChangedListener(mCityEditTextTextWatcher);
        mAgeEditText.removeTextChangedListener(mAgeEditTextTextWatcher);

        super.onDestroy();
    }

    /**
     * Static nested class, so it holds the activity only through mActivity, which cleanData
     * clears.
     */
    private static class ActivityAsyncTask extends CleanableAsyncTask {

        private static final String TAG = "SignupActivity.ActivityAsyncTask";

        SignupActivity mActivity;
        private AppWebHelper.JSONObjectResult mWebResult;

        public ActivityAsyncTask(SignupActivity activity) {
            this.mActivity = activity;
        }

        /**
         * Every access to the activity goes through this check, so once the activity is finishing
         * or cleanData has run, any further step throws ActivityAccessException instead of
         * touching a dead activity.
         */
        public SignupActivity getActivity() throws ActivityAccessException{
            if ((mActivity == null) || mActivity.isFinishing()){
                throw new ActivityAccessException();
            }
            return mActivity;
        }

        @Override
        protected void doBeforeExecute() throws ActivityAccessException {
            getActivity().getProgressDialog().show();
        }

        @Override
        protected Integer doExecute(Object... params) throws ActivityAccessException {

            SignupActivity activity = getActivity();

            String url = AppWebHelper.getInstance().getServerUrl() + getActivity().getString(R.string.signup_url);

            // Empty values are left out of the form rather than sent as blanks.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
            String str;
            str = activity.mEmailEditText.getText().toString().trim();
            if (str.length() > 0) {
                nameValuePairs.add(new BasicNameValuePair("user[email]", str));
            }
            str = activity.mPasswordEditText.getText().toString();
            if (str.length() > 0) {
                nameValuePairs.add(new BasicNameValuePair("user[password]", str));
            }
            int radioButtonID = activity.mGenderRadioButtons.getCheckedRadioButtonId();
            RadioButton radioButton = (RadioButton) activity.mGenderRadioButtons.findViewById(radioButtonID);
            radioButton.getText();
            // Gender is sent as "true" when the checked button's label equals the male string and
            // "false" otherwise; StatisticsView reads a true posting_user.sex as a man.
            if (radioButton.getText().toString().trim().equals(activity.getString(R.string.male))){
                str = "true";
            }else{
                str = "false";
            }
            if (str.length() > 0){
                nameValuePairs.add(new BasicNameValuePair("user[sex]", str));
            }

            // Sends the country name shown at the selected position, not a code.
            str = activity.mCountryNamesList[activity.mCountrySpinner.getSelectedItemPosition()].trim();
            if (str.length() > 0){
                nameValuePairs.add(new BasicNameValuePair("user[country]", str));
            }

            str = activity.mCityEditText.getText().toString().trim();
            if (str.length() > 0){
                nameValuePairs.add(new BasicNameValuePair("user[city]", str));
            }

            str = activity.mAgeEditText.getText().toString().trim();
            if (str.length() > 0){
                nameValuePairs.add(new BasicNameValuePair("user[age]", str));
            }

            mWebResult = AppWebHelper.getInstance().JSONObjectfromUrlPost(
                    url, nameValuePairs);

            // on successful signup, log in right away
            if (mWebResult.ErrorCode == ErrorID.None){
                url = AppWebHelper.getInstance().getServerUrl() + getActivity().getString(R.string.login_url);
                nameValuePairs = new ArrayList<NameValuePair>(7);
                str = activity.mEmailEditText.getText().toString().trim();
                if (str.length() > 0) {
                    nameValuePairs.add(new BasicNameValuePair("session[email]", str));
                }
                str = activity.mPasswordEditText.getText().toString();
                if (str.length() > 0) {
                    nameValuePairs.add(new BasicNameValuePair("session[password]", str));
                }

                // Reset to null so the device-id fallback logic below starts clean and does not
                // reuse the password value.
                str = null;
                // Uses the telephony device id when one is available and falls back to the secure
                // Android ID when it is missing or empty; if both are empty, no device_id is sent.
                TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null){
                    str = tm.getDeviceId();
                }
                if (str == null || str.length() == 0){
                    str = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                if (str != null && str.length() > 0){
                    nameValuePairs.add(new BasicNameValuePair("session[device_id]", str));
                }

                mWebResult = AppWebHelper.getInstance().JSONObjectfromUrlPost(
                        url, nameValuePairs);
            }

            return mWebResult.ErrorCode;
        }

        @Override
        protected void doAfterExecute(Integer result) {
            try{
                getActivity().getProgressDialog().hide();
                if (result != ErrorID.None){
                    AlertDialog dialog = getActivity().getAlertDialog();
                    // Shows the server's error message when there is one and a generic connection
                    // message otherwise.
                    if (mWebResult != null && mWebResult.ErrorMessage != null){
                        dialog.setMessage(mWebResult.ErrorMessage);
                    }else{
                        dialog.setMessage(getActivity().getString(R.string.unspecified_connection_error));
                    }
                    dialog.show();
                }else{
                    // parse user data and store it in Global data
                    try{
                        UserData userData = AppWebHelper.getInstance().getGson().fromJson(
                                mWebResult.Content, UserData.class);
                        GlobalData.getInstance().setUserData(userData);
                    }catch(Exception e){
                        Log.e(TAG, "Error parsing user data");
                    }
                    Dialog dialog = DialogFactory.getInstance().createVerificationEmailSentDialog(getActivity());
                    dialog.show();
                }
                getActivity().deleteActivityAsyncTask();
            }catch(Exception e){};
        }

        @Override
        public void cleanData() {
            mWebResult = null;
            mActivity = null;
        }
    }

}
