package com.dortevex.android.layout;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LayoutUtils {

	/**
	 * Sets the typeface on the view if it is a TextView (buttons and edit texts included), and on
	 * every TextView below it if it is a ViewGroup.
	 */
	public static void setFont(View view, Typeface typeface) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				setFont(viewGroup.getChildAt(i), typeface);
			}
		}
	}

	public static void setUnderline(TextView textView) {
		textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	/**
	 * Converts dp to whole pixels for this screen's density.
	 */
	public static int getSizeFromDP(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
