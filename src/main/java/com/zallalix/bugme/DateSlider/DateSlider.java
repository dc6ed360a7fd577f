/*
 * Shows a dialog with a slider container for picking a time, plus OK and Cancel buttons. The
 * constructors copy and round the start time. onCreate then loads the subclass's layout, gives the
 * container its listener, repeat frequency, minute interval, start time and optional bounds, and
 * hooks up both buttons. Each time change the container reports calls setTitle, which subclasses
 * fill in. OK hands the container's alert flag, time and repeat frequency to the
 * OnDateSetListener. isInPast is a standalone static check against the next whole minute.
 */
package com.zallalix.bugme.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zallalix.bugme.Utils;
import com.zallalix.bugme2.pro.R;

import java.util.Calendar;

public class DateSlider extends Dialog {
        
    public interface OnDateSetListener {
        /**
         * Called when the user confirms the selection with the OK button.
         */
        void onDateSet(DateSlider view, boolean hasAlert, Calendar newTime, int repeatFrequency);
    }
    
    protected OnDateSetListener onDateSetListener;
    protected int mLayoutID;
    protected SliderContainer mContainer;
    protected TextView mTitleText;
    protected Calendar mInitialTime;
    protected int mRepeatFrequency;
    protected Calendar minTime;
    protected Calendar maxTime;
    protected int minuteInterval;
    
    public DateSlider(Context context, int layoutID, OnDateSetListener onDateSetListener, Calendar initialTime, Calendar minTime, Calendar maxTime, int minInterval){
    	this(context, layoutID, onDateSetListener, initialTime, 0, minTime, maxTime, minInterval);
    }
    
    public DateSlider(Context context, int layoutID, OnDateSetListener onDateSetListener, Calendar initialTime, int minInterval) {
        this(context, layoutID, onDateSetListener, initialTime, 0, null, null, minInterval);
    }
    
    public DateSlider(Context context, int layoutID, OnDateSetListener onDateSetListener, Calendar initialTime, int repeatFrequency, Calendar minTime, Calendar maxTime, int minInterval) {
        super(context, android.R.style.Theme_Dialog);
        
        this.onDateSetListener = onDateSetListener;
        mRepeatFrequency = repeatFrequency;
        this.minTime = minTime;
        this.maxTime = maxTime;
        // The start time is copied into a new Calendar in the same time zone, so the rounding
        // below changes only the copy and not the caller's calendar.
        mInitialTime = Calendar.getInstance(initialTime.getTimeZone());
        mInitialTime.setTimeInMillis(initialTime.getTimeInMillis());
        mLayoutID = layoutID;
        minuteInterval = minInterval;
        
        // round the initial minutes to the nearest multiple of the interval
        if (minInterval > 1)
        {
            int minute = mInitialTime.get(Calendar.MINUTE);
            // Adding half the interval before integer division rounds to the nearest multiple.
            // With interval 15, minute 37 gives (7+37)/15*15-37 = -7 and lands on :30, while
            // minute 38 gives 45-38 = +7 and lands on :45. A result of 60 carries into the hour
            // through Calendar.add.
            int difference = (( minuteInterval/2 + minute)/ minuteInterval)* minuteInterval - minute;
            mInitialTime.add(Calendar.MINUTE, difference);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null)
        {
            // A Calendar saved under the key "time" replaces the constructor's start time when the
            // dialog is recreated.
            Calendar c = (Calendar)savedInstanceState.getSerializable("time");
            if (c != null)
                mInitialTime = c;
        }
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        // FEATURE_NO_TITLE has to be requested before setContentView, or the window refuses it.
        setContentView(mLayoutID);
                
        // on a tablet in landscape, set the dialog width to the screen height
        if ((Utils.isTablet(getContext())) && (!Utils.isPortrait(getContext()))){
        	DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // The screen height, which is the shorter side in landscape, is written as the width
            // into the window's current attributes object.
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = metrics.heightPixels;
        }
        
        // save title text field
        mTitleText = (TextView)findViewById(R.id.dateSliderTitleText);
        
        // associate the slider container on screen with this class
        mContainer = (SliderContainer)findViewById(R.id.dateSliderContainer);
        // The listener is attached before the time and bounds are set, so any change the container
        // reports during that setup already reaches setTitle.
        mContainer.setOnTimeChangeListener(onTimeChangeListener);
        mContainer.setRepeatFrequency(mRepeatFrequency);
        mContainer.setMinuteInterval(minuteInterval);
        mContainer.setTime(mInitialTime);
        if (minTime != null){
        	mContainer.setMinTime(minTime);
        }
        if (maxTime != null){
        	mContainer.setMaxTime(maxTime);
        }
        
        Button okButton = (Button)findViewById(R.id.dateSliderOkButton);
        okButton.setOnClickListener(okButtonClickListener);
        
        Button cancelButton = (Button)findViewById(R.id.dateSliderCancelButton);
        cancelButton.setOnClickListener(cancelButtonClickListener);
    }
    
    /**
     * Only usable after onCreate, because mContainer is assigned there.
     */
    public void setTime(Calendar c){
        mContainer.setTime(c);
    }
    
    protected Calendar getTime(){
        return mContainer.getTime();
    }
    
    protected boolean getHasAlert(){
        return mContainer.getHasAlert();
    }
    
    protected int getRepeatFrequency(){
        return mContainer.getRepeatFrequency();
    }
    
    /**
     * Empty here; subclasses override it to redraw mTitleText after each time change.
     */
    protected void setTitle(){
    }
    
    private View.OnClickListener okButtonClickListener = new View.OnClickListener() {
        
        public void onClick(View v) {
            // The dialog is not dismissed here; only the Cancel button calls dismiss.
            if (onDateSetListener != null){
                onDateSetListener.onDateSet(DateSlider.this, getHasAlert(), getTime(), getRepeatFrequency());
            }
        }
    };
    
    private View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {
        
        public void onClick(View v) {
            DateSlider.this.dismiss();
        }
    };

    private SliderContainer.OnTimeChangeListener onTimeChangeListener = new SliderContainer.OnTimeChangeListener() {
        
        public void onTimeChange(Calendar time) {
            setTitle();        
        }
    };

    public static boolean isInPast(long quickTime, long selectedTime) {
        /*
         * -This function returns true if the selectedTime is in the past.
         * -If the quickTime is 0, this function returns false.
         */
        boolean inPast = false;
        if (quickTime != 0){
            
            Calendar cal = Calendar.getInstance();
            // The current time is rounded up to the next whole minute: 10:04:30 becomes 10:05:00,
            // while exactly 10:04:00 stays. Setting MINUTE to 60 rolls the hour over under
            // Calendar's default lenient mode.
            cal.set(Calendar.MILLISECOND, 0);
            if (cal.get(Calendar.SECOND)>0){
                cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE)+1);
            }
            cal.set(Calendar.SECOND, 0);
            
            // get a cal object for the selected time
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(selectedTime);
            // The selected time is cut down to its minute. With now at 10:04:30, a selection of
            // 10:04:59 becomes 10:04:00 and counts as past, while 10:05:10 becomes 10:05:00 and
            // does not.
            cal2.set(Calendar.SECOND, 0);
            cal2.set(Calendar.MILLISECOND, 0);
            
            // compare the selected time to the current time
            if (cal2.getTimeInMillis() < cal.getTimeInMillis()){
                inPast = true;
            }
        }
        return inPast;
    }
}
