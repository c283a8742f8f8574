package com.dortevex.android.utilslib;

import android.util.Base64;

/**
 * Base64 with the flags of android.util.Base64 (1 NO_PADDING, 2 NO_WRAP, 8 URL_SAFE, ...).
 */
public class AndroidBase64 {

	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}

	/**
	 * Throws IllegalArgumentException when the text is not valid Base64.
	 */
	public static byte[] decode(String str, int flags) {
		return Base64.decode(str, flags);
	}
}
