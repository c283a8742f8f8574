/*
 * Login screen. The done button checks the email and password fields locally and, if both pass,
 * starts LoginAsyncTask with this activity. Other controls open the signup screen, open the
 * forgot-password URL in a browser, or close the screen. On return from any activity started for a
 * result, the screen closes itself if the user is now logged in.
 */
package com.meldevo.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.asyncTasks.LoginAsyncTask;
import com.meldevo.android.utils.EditTextErrorCleaner;
import com.dortevex.android.layout.LayoutUtils;
import com.dortevex.android.utilslib.StringUtils;

public class LoginActivity extends AppActivity {

	private EditText mEmailEditText;
	private EditText mPasswordEditText;
    TextWatcher mEmailEditTextTextWatcher;
    TextWatcher mPasswordEditTextTextWatcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		View loginBtn = findViewById(R.id.done);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkInput()) {
					// The task is registered with the base activity first and then run through its
					// getter.
					setActivityAsyncTask(new LoginAsyncTask(LoginActivity.this));
					getActivityAsyncTask().execute();
				}
			}
		});
		LayoutUtils.setFont(loginBtn, GlobalData.getInstance().mFontBold);

		View signupBtn = findViewById(R.id.signup);
		signupBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
				// The result is handled in onActivityResult, which closes this screen if signup
				// left the user logged in.
				startActivityForResult(intent, GlobalData.SIGNUP_ACTIVITY);
			}
		});

		mEmailEditText = (EditText) findViewById(R.id.emailEditText);
		mEmailEditTextTextWatcher = new EditTextErrorCleaner(mEmailEditText);
		mEmailEditText.addTextChangedListener(mEmailEditTextTextWatcher);
		
		mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
		mPasswordEditTextTextWatcher = new EditTextErrorCleaner(mPasswordEditText);
		mPasswordEditText.addTextChangedListener(mPasswordEditTextTextWatcher);

		findViewById(R.id.title_left_buttons).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		View forgotPasswordTextView =findViewById(R.id.forgotPasswordTextView);
		forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The URL comes from a string resource and opens with ACTION_VIEW, so any app that
				// handles it may show it.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forgot_password_url)));
				startActivity(browserIntent);				
			}
		});
		LayoutUtils.setFont(forgotPasswordTextView, GlobalData.getInstance().mFontBold);
	}

	/**
	 * Both checks always run, so both fields can show errors at once; the builder only records
	 * whether any error occurred. The email is trimmed before checking, but the password is not:
	 * "abc" fails and "abcd" passes.
	 */
	private boolean checkInput() {
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.checkEmail(getEmail().trim())) {
			String error = getString(R.string.invalid_email_address);
			mEmailEditText.setError(error);
			sb.append(error + "\n");
		}
		if (getPassword().length() < 4) {
			String error = getString(R.string.password_is_too_short);
			mPasswordEditText.setError(error);
			sb.append(error + "\n");
		}
		return sb.length() <= 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login state is checked whatever the request or result code.
		if (mGlobalData.isUserLoggedIn()) {
			finish();
		}
	}

	/**
	 * Returns the raw field text, untrimmed.
	 */
	public String getEmail() {
		return mEmailEditText.getText().toString();
	}

	public String getPassword() {
		return mPasswordEditText.getText().toString();
	}
	
    @Override
    protected void onDestroy() {
        // Both watchers added in onCreate are detached so they no longer reference the fields.
        mEmailEditText.removeTextChangedListener(mEmailEditTextTextWatcher);
        mPasswordEditText.removeTextChangedListener(mPasswordEditTextTextWatcher);
        super.onDestroy();
    }
}
