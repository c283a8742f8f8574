package com.meldevo.android.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Clears the field's error as soon as its text is edited. The clearing is in onTextChanged, so a
 * subclass may override afterTextChanged freely.
 */
public class EditTextErrorCleaner implements TextWatcher {
	private EditText mEditText;

	public EditTextErrorCleaner(EditText editText) {
		mEditText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mEditText.setError(null);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
