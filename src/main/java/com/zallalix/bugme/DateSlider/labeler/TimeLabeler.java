/*
 * Turns a slider step count into a time and a time into label text, both through a Calendar in the
 * default time zone. It starts with a 15-minute step, which SliderScrollLayout can replace through
 * setMinuteInterval.
 */
package com.zallalix.bugme.DateSlider.labeler;

import java.util.Calendar;

/**
 * Labels the time slider. Each step left or right of a time is minuteInterval minutes, and the
 * label is the format string applied to the time as a Calendar (e.g. "%1$tH:%1$tM").
 */
public class TimeLabeler extends Labeler {

    public static final int MINUTEINTERVAL = 15;

    public TimeLabeler(String formatString) {
        super(formatString);
        minuteInterval = MINUTEINTERVAL;
    }

    /**
     * Returns time moved by the given number of minute intervals (negative steps go back).
     */
    public long add(long time, int steps) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Calendar carries across hours and days: 23:50 plus one 15-minute step is 00:05 the next
        // day.
        c.add(Calendar.MINUTE, steps*minuteInterval);
        return c.getTimeInMillis();
    }

    public TimeObject timeObjectForTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // The Calendar is the only format argument, so every specifier refers to it. A null
        // labelerFormat makes String.format throw here.
        return new TimeObject(String.format(mFormatString, c));
    }
}
