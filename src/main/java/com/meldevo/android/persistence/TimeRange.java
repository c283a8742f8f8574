/*
 * Holds a daily time window and tests whether a time of day falls strictly inside it, including
 * windows that wrap past midnight; being Serializable lets it be stored or passed as a whole.
 */
package com.meldevo.android.persistence;

import java.io.Serializable;

public class TimeRange implements Serializable {

    private static final long serialVersionUID = 3653101290099037206L;
    public int mStartHour;
    public int mStartMinute;
    public int mEndHour;
    public int mEndMinute;

    public TimeRange(int startHour, int startMinute, int endHour, int endMinute) {
        mStartHour = startHour;
        mStartMinute = startMinute;
        mEndHour = endHour;
        mEndMinute = endMinute;
    }

    /**
     * Times are encoded as hour*100+minute, so 22:30 becomes 2230; for the window 22:00 to 06:00
     * the start is greater than the end, so 23:15 (2315 > 2200) and 05:00 (500 < 600) match, and
     * bounds are exclusive, so equal start and end match nothing.
     */
    public boolean inRange(int hour, int minute) {
        int hourNum = hour * 100 + minute;
        int startHourNum = mStartHour * 100 + mStartMinute;
        int endHourNum = mEndHour * 100 + mEndMinute;
        return startHourNum < endHourNum && hourNum > startHourNum && hourNum < endHourNum
                || startHourNum > endHourNum
                && (hourNum > startHourNum || hourNum < endHourNum);
    }
}
