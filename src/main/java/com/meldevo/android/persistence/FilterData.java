/*
 * Filter settings defaulting to gender R.id.both, no city or country, and an age range of 0 to 120
 * held as strings.
 */
package com.meldevo.android.persistence;

import com.meldevo.android.R;

public class FilterData {
	public int Gender = R.id.both;
	public String City = "";
	public String Country = "";
	public String MinAge = "0";
	public String MaxAge = "120";
}
