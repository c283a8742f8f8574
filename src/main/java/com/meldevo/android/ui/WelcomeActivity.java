package com.meldevo.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.dortevex.android.layout.LayoutUtils;

/**
 * The first screen of a logged-out user: it leads to log in or sign up, and closes once the user
 * is logged in. Back closes it too, and MainActivity then finishes.
 */
public class WelcomeActivity extends AppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		View loginBtn = findViewById(R.id.login);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(WelcomeActivity.this, LoginActivity.class), GlobalData.LOGIN_ACTIVITY);
			}
		});
		LayoutUtils.setFont(loginBtn, mGlobalData.mFontBold);

		View signupBtn = findViewById(R.id.signup);
		signupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(WelcomeActivity.this, SignupActivity.class), GlobalData.SIGNUP_ACTIVITY);
			}
		});
		LayoutUtils.setFont(signupBtn, mGlobalData.mFontBold);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mGlobalData.isUserLoggedIn()) {
			finish();
		}
	}
}
