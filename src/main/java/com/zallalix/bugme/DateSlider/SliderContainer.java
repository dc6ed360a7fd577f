/*
 * Two paths feed the shared time. One is each child's OnScrollListener, installed after inflation;
 * the other is setTime and the bound setters, called from outside. Both paths clamp through
 * keepInBounds, push the result to the sliders with setSliderTimes and end in notifyTimeChange,
 * which hands the listener a clone. Listeners are attached only in onFinishInflate, so a slider
 * added after inflation never reports to the container.
 */
package com.zallalix.bugme.DateSlider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Holds the slider children and keeps them on one time, alert flag and repeat frequency. A slider
 * that moves reports to the container, which passes the new time on to the other sliders and
 * tells the OnTimeChangeListener. The time stays within the min and max times when they are set.
 */
public class SliderContainer extends LinearLayout {

    public interface OnTimeChangeListener {
        void onTimeChange(Calendar time);
    }

    private Calendar mTime;
    /**
     * True until a slider reports; only onScroll changes it, and SliderScrollLayout's own reports
     * always pass true.
     */
    private boolean mHasAlert = true;
    private int mRepeatFrequency;
    /**
     * Null means no limit on that side. The Calendar is stored as given, not copied, so changing
     * the caller's object later moves the bound.
     */
    private Calendar minTime;
    private Calendar maxTime;
    private OnTimeChangeListener mListener;

    public SliderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTime = Calendar.getInstance();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the children have been inflated, the first point at which they can be found;
        // each listener closes over its own slider so that slider can be left out when the time is
        // pushed back.
        for (int i = 0; i < getChildCount(); i++){
            if (getChildAt(i) instanceof SliderScrollLayout){
                final SliderScrollLayout slider = (SliderScrollLayout)getChildAt(i);
                slider.setOnScrollListener(new SliderScrollLayout.OnScrollListener() {

                    // With moved false, only the alert flag changes, but the listener is still
                    // told. Otherwise the time is clamped: with minTime 10:00, a report of 9:45
                    // becomes 10:00 and keepInBounds returns true. In bounds, the reporting slider
                    // is skipped because it already shows that time.
                    public void onScroll(long time, boolean hasAlert, boolean moved) {
                        mHasAlert = hasAlert;
                        if (moved){
                            mTime.setTimeInMillis(time);
                            // A time pulled back into bounds goes to the moving slider as well.
                            setSliderTimes(keepInBounds() ? null : slider);
                        }
                        notifyTimeChange();
                    }

                    public void setRepeatOnChange(int repeatFrequency) {
                        mRepeatFrequency = repeatFrequency;
                        notifyTimeChange();
                    }
                });
            }
        }
    }

    public void setOnTimeChangeListener(OnTimeChangeListener l) {
        mListener = l;
    }

    public void setTime(Calendar c) {
        // The clone keeps later changes to the caller's Calendar from moving the sliders, and the
        // clamp runs before the push, so no slider shows an out-of-bounds time.
        mTime = (Calendar)c.clone();
        keepInBounds();
        setSliderTimes(null);
        notifyTimeChange();
    }

    public Calendar getTime() {
        // A clone, so callers and listeners cannot alter mTime.
        return (Calendar)mTime.clone();
    }

    public boolean getHasAlert() {
        return mHasAlert;
    }

    public int getRepeatFrequency() {
        return mRepeatFrequency;
    }

    public void setRepeatFrequency(int repeatFrequency) {
        // Unlike a repeat change coming from a slider, this does not notify the listener.
        mRepeatFrequency = repeatFrequency;
        for (int i = 0; i < getChildCount(); i++){
            if (getChildAt(i) instanceof RepeatSliderScrollLayout){
                RepeatSliderScrollLayout slider = (RepeatSliderScrollLayout)getChildAt(i);
                slider.setRepeatFrequency(repeatFrequency);
                // The repeat slider relabels itself on setTime.
                slider.setTime(mTime.getTimeInMillis());
            }
        }
    }

    public void setMinuteInterval(int minuteInterval) {
        for (int i = 0; i < getChildCount(); i++){
            if (getChildAt(i) instanceof SliderScrollLayout){
                ((SliderScrollLayout)getChildAt(i)).setMinuteInterval(minuteInterval);
            }
        }
    }

    public void setMinTime(Calendar c) {
        // Only the current time is checked here, and setTime then clamps against both bounds. A
        // min later than an already set max therefore leaves the time at the max: mTime becomes c,
        // and the max check pulls it back.
        minTime = c;
        if (mTime.getTimeInMillis() < c.getTimeInMillis())
            setTime(c);
    }

    public void setMaxTime(Calendar c) {
        maxTime = c;
        if (mTime.getTimeInMillis() > c.getTimeInMillis())
            setTime(c);
    }

    /**
     * Pulls mTime back to minTime or maxTime, returning true if it had to.
     */
    private boolean keepInBounds() {
        if (minTime != null && mTime.getTimeInMillis() < minTime.getTimeInMillis()){
            mTime.setTimeInMillis(minTime.getTimeInMillis());
            return true;
        }
        if (maxTime != null && mTime.getTimeInMillis() > maxTime.getTimeInMillis()){
            mTime.setTimeInMillis(maxTime.getTimeInMillis());
            return true;
        }
        return false;
    }

    /**
     * Gives mTime to every slider but the one that reported it.
     */
    private void setSliderTimes(SliderScrollLayout source) {
        // A null source updates every slider.
        for (int i = 0; i < getChildCount(); i++){
            if (getChildAt(i) instanceof SliderScrollLayout && getChildAt(i) != source){
                ((SliderScrollLayout)getChildAt(i)).setTime(mTime.getTimeInMillis());
            }
        }
    }

    private void notifyTimeChange() {
        // The listener is optional; without one, changes are only kept in mTime.
        if (mListener != null)
            mListener.onTimeChange(getTime());
    }
}
