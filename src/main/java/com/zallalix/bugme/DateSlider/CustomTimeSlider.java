/*
 * A DateSlider dialog built on the customtimeslider layout. It passes a repeat frequency through
 * to its slider container and titles itself with the chosen alert time. On each reported change,
 * setTitle shows that time through Note.formatSmartDateTime, or fixed no-alarm text when the
 * container reports no alert.
 */
package com.zallalix.bugme.DateSlider;

import android.content.Context;

import com.zallalix.bugme.Note;
import com.zallalix.bugme2.pro.R;

import java.util.Calendar;

public class CustomTimeSlider extends DateSlider {

    public CustomTimeSlider(Context context, OnDateSetListener onDateSetListener, Calendar initialTime, int repeatFrequency, int minInterval) {
        // Null min and max times leave the container's bounds unset, since DateSlider.onCreate
        // applies only non-null ones.
        this(context, onDateSetListener, initialTime, repeatFrequency, null, null, minInterval);
    }
    
    public CustomTimeSlider(Context context, OnDateSetListener onDateSetListener, Calendar initialTime, int repeatFrequency, Calendar minTime, Calendar maxTime, int minInterval) {
        super(context, R.layout.customtimeslider, onDateSetListener, initialTime, repeatFrequency, minTime, maxTime, minInterval);
    }

    @Override
    protected void setTitle() {
        // update title
        if (mTitleText != null) {
            if (mContainer.getHasAlert()) {
                Calendar c = getTime();
                mTitleText.setText(Note.formatSmartDateTime(c.getTimeInMillis()));
            }else{
                mTitleText.setText("No Alarm Set");
            }
        }
    }
}
