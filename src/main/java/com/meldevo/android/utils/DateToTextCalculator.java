/*
 * Turns a date into a relative phrase, such as a count of seconds, minutes, hours or days ago,
 * built from string resources. From a week on, it gives a formatted calendar date instead. A
 * single lazily created instance holds the app's Resources, taken from GlobalData, and a
 * day-month-year formatter.
 */
package com.meldevo.android.utils;

import android.content.res.Resources;

import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateToTextCalculator {

    /**
     * Unit lengths in seconds; getTimeAgo checks the elapsed seconds against them from smallest to
     * largest.
     */
    private static final double SECOND = 1;
    private static final double MINUTE = 60;
    private static final double HOUR = 3600;
    private static final double DAY = 86400;
    private static final double WEEK = 604800;
    private static final double MONTH = 2592000;
    private static final double YEAR = 31104000;

    private static DateToTextCalculator mInstance;

    private Resources mResources;
    private DateFormat mDateFormat;

    /* ************ CONSTURCTORS ********************* */

    private DateToTextCalculator() {
        mResources = GlobalData.getInstance().getContext().getResources();
        // Formats with the default locale as day, short month and four-digit year.
        mDateFormat = new SimpleDateFormat("d MMM yyyy");
    }

    public static DateToTextCalculator getInstance() {
        // Created on first call, so GlobalData must already supply a context by then.
        if (mInstance == null)
            mInstance = new DateToTextCalculator();
        return mInstance;
    }

    /* ************** PUBLIC METHODS **************** */
    public String getTimeAgo(Date d) {
        String s;

        if (d == null) {
            s = "";
        } else {
            final Calendar c = Calendar.getInstance();
            final double nowMillis = c.getTimeInMillis();
            final double dateMillis = d.getTime();

            // Elapsed seconds as a double. A future date gives a negative value, which falls into
            // the seconds branch.
            final double diff = (nowMillis - dateMillis) / 1000;

            if (diff < MINUTE) {
                final int t = (int) diff;
                // Counts of 0 or 1 take the singular resource, so 1 reads as singular and 45 as
                // plural.
                s = t + ((t <= SECOND) ? mResources.getString(R.string.df_second) : mResources.getString(R.string.df_seconds)) + " " + mResources.getString(R.string.df_ago);
            } else if (diff < HOUR) {
                // Division truncates: 150 seconds gives t = 2 minutes.
                final int t = (int) (diff / MINUTE);
                s = t + ((t <= SECOND) ? mResources.getString(R.string.df_minute) : mResources.getString(R.string.df_minutes)) + " " + mResources.getString(R.string.df_ago);
            } else if (diff < DAY) {
                // For example, 7300 seconds gives t = 2 hours.
                final int t = (int) (diff / HOUR);
                s = t + ((t <= SECOND) ? mResources.getString(R.string.df_hour) : mResources.getString(R.string.df_hours)) + " " + mResources.getString(R.string.df_ago);
            } else if (diff < WEEK) {
                final int t = (int) (diff / DAY);
                // A count of 1 reads as yesterday. Otherwise the count is shown with the days
                // resource: 200000 seconds gives t = 2.
                s = ((t <= SECOND) ? mResources.getString(R.string.df_yesterday) : (t + mResources.getString(R.string.df_days) + " " + mResources.getString(R.string.df_ago)));
            } else {
                // Seven days or more show the absolute date.
                s = mDateFormat.format(d);
            }
        }
        return s;
    }

}
