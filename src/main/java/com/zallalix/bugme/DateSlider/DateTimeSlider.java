/*
 * A DateSlider dialog on the datetimeslider layout, without a repeat frequency, whose title shows
 * the selected date and time after each change the container reports.
 */
package com.zallalix.bugme.DateSlider;

import android.content.Context;

import com.zallalix.bugme.DateSlider.labeler.TimeLabeler;
import com.zallalix.bugme2.pro.R;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {

    public DateTimeSlider(Context context, OnDateSetListener onDateSetListener, Calendar initialTime, int minInterval) {
        this(context, onDateSetListener, initialTime, null, null, minInterval);
    }
    
    public DateTimeSlider(Context context, OnDateSetListener onDateSetListener, Calendar initialTime, Calendar minTime, Calendar maxTime, int minInterval) {
        super(context, R.layout.datetimeslider, onDateSetListener, initialTime, minTime, maxTime, minInterval);
    }

    @Override
    protected void setTitle() {
        // update title
        if (mTitleText != null) {
            Calendar c = getTime();
            int minutes = c.get(Calendar.MINUTE);
            // Minutes are floored, not rounded, to a multiple of TimeLabeler.MINUTEINTERVAL, so an
            // interval of 5 would show minute 37 as 35. The format prints day/month/two-digit year
            // and 24-hour time.
            minutes = (minutes/TimeLabeler.MINUTEINTERVAL)*TimeLabeler.MINUTEINTERVAL;
            mTitleText.setText(String.format("Selected DateTime: %te/%tm/%ty %tH:%02d", c, c, c, c, minutes));
        }
    }
}
