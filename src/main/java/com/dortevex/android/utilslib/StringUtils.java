package com.dortevex.android.utilslib;

import android.util.Patterns;

public class StringUtils {

	/**
	 * True when the whole string is an e-mail address. The caller trims it first if needed.
	 */
	public static boolean checkEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
