/*
 * Works like the quick slider but cycles through repeat frequencies, wrapping modulo
 * BugMe.s_repeatLiteralStringCount and labelling children through a RepeatLabeler.
 * mRepeatFrequency names the centre child's entry; it starts at BugMe.REPEAT_NEVER and can be set
 * from outside with setRepeatFrequency. Scrolling or clicking relabels the children around a new
 * centre and pulls the scroll offset back near mInitialOffset. When the centre changes with
 * notifying on, the new frequency goes to the listener's setRepeatOnChange, and no time is
 * computed.
 */
package com.zallalix.bugme.DateSlider;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zallalix.bugme.BugMe;
import com.zallalix.bugme.DateSlider.labeler.RepeatLabeler;
import com.zallalix.bugme.DateSlider.timeview.QuickView;

public class RepeatSliderScrollLayout extends SliderScrollLayout {
    
    private static String TAG = "REPEATSCROLLLAYOUT";
    private int mRepeatFrequency = BugMe.REPEAT_NEVER;

    public RepeatSliderScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValsOnViews(int newIndex, int childCount) {
        setValsOnViews(mRepeatFrequency, newIndex, childCount);
    }

    private void setValsOnViews(int repeatFrequency, int startIndex, int childCount) {
        // Set the starting view.
        QuickView tv = (QuickView)getChildAt(startIndex);
        tv.setIndex(repeatFrequency);
        tv.setVals(((RepeatLabeler)mLabeler).timeObjectForIndex(tv.getIndex()));

        // Start at the view at i+1 and set the index and values.
        for (int i = startIndex+1; i < childCount; i++){
        	QuickView tvLast = (QuickView)getChildAt(i-1);
            tv = (QuickView)getChildAt(i);
            // Right-hand children count up and left-hand ones count down from the centre entry,
            // wrapping at s_repeatLiteralStringCount. Adding the count before the modulo keeps
            // every index at zero or above.
            tv.setIndex((tvLast.getIndex()+1+BugMe.s_repeatLiteralStringCount)%BugMe.s_repeatLiteralStringCount);
            tv.setVals(((RepeatLabeler)mLabeler).timeObjectForIndex(tv.getIndex()));
        }
        for (int i = startIndex-1; i >= 0; i--){
        	QuickView tvLast = (QuickView)getChildAt(i+1);
            tv = (QuickView)getChildAt(i);
            tv.setIndex((tvLast.getIndex()-1+BugMe.s_repeatLiteralStringCount)%BugMe.s_repeatLiteralStringCount);
            tv.setVals(((RepeatLabeler)mLabeler).timeObjectForIndex(tv.getIndex()));
        }
    }

    @Override
    protected void elementClicked(int index) {
        int offset = getChildCount()/2;
        // With 5 children, clicking child 1 gives period 1, so the centre takes index
        // mRepeatFrequency-1, the label the clicked child had.
        moveElements(offset - index);
        // Set the new repeat frequency from the value of the centered
        // element.
        QuickView el = (QuickView)getChildAt(offset);
        mRepeatFrequency = el.getIndex();
        onScrollerMove(true, true);
    }
    
    @Override
    public void setMinuteInterval(int minuteInterval) {
        this.minuteInterval = minuteInterval;
        mLabeler.setMinuteInterval(minuteInterval);
    }

    
    public void setRepeatFrequency(int repeatFrequency) {
        // Only stored here; the children pick it up the next time setTime or setValsOnViews
        // relabels them.
        mRepeatFrequency = repeatFrequency;
    }

    @Override
    public void setTime(long time) {
        setTime(time, 0);
    }

    @Override
    protected void setTime(long time, int level) {
        // Unlike the quick slider, a new time never resets mRepeatFrequency here, and time is only
        // passed on to the retry.
        if (!mScroller.isFinished())
            mScroller.abortAnimation();
        
        int pos = (getChildCount()/2);
        QuickView currelem = (QuickView)getChildAt(pos);
        if (level > 2){
            return;
        }
        // Relabels and rechecks the centre, with at most three relabel attempts at levels 0 to 2.
        if (currelem.getIndex() != mRepeatFrequency){
            setValsOnViews(mRepeatFrequency, getChildCount()/2, getChildCount());
            setTime(time,level+1);
        }
    }

    @Override
    protected void reScrollTo(int x, int y, boolean notify) {
        
        int sx = getScrollX();

        int move = (x - mLastScroll);
        boolean movedElements = false;
        if (getChildCount()>0){
            sx += move;
            // Crossing half an element width swaps labels by the rounded number of widths crossed.
            // With objWidth 100, mInitialOffset 200 and sx 260, steps = (50+60)/100 = 1 and sx
            // becomes 10+200-50 = 160.
            if (sx-mInitialOffset > objWidth/2){
                int distance = (sx-mInitialOffset);
                int steps = (objWidth/2 + distance)/objWidth;
                moveElements(-steps);
                movedElements = true;
                sx = ((distance-objWidth/2)%objWidth) + mInitialOffset-objWidth/2;
            }
            else if (mInitialOffset-sx > objWidth/2){
                int distance = (mInitialOffset-sx);
                int steps = (objWidth/2 + distance)/objWidth;
                moveElements(steps);
                movedElements = true;
                int middle = mInitialOffset+objWidth/2;
                sx = middle - (middle-sx)%objWidth;
            }
        }

        super.superScrollTo(sx, y);
        onScrollerMove(notify, movedElements);
        // The raw x is kept so the next call moves by x minus this value, not by the adjusted sx.
        mLastScroll = x;
    }

    @Override
    protected void onScrollerMove(boolean notify, boolean movedElements) {
        // Notify the listener of the repeat frequency when this class moves to a new element.
        if (listener != null && notify){
            if (notify && movedElements){
                int offset = getChildCount()/2;
                QuickView el = (QuickView)getChildAt(offset);
                // The frequency is read back from the centre child, because moveElements leaves
                // mRepeatFrequency unchanged.
                mRepeatFrequency = el.getIndex();
                listener.setRepeatOnChange(mRepeatFrequency);
            }
        }
    }

    @Override
    protected void moveElements(int period) {
        if (period != 0){
            // Does not update mRepeatFrequency, so callers read it from the centre child afterwards.
            setValsOnViews((mRepeatFrequency-period+BugMe.s_repeatLiteralStringCount)%BugMe.s_repeatLiteralStringCount, getChildCount()/2, getChildCount());
        }
    }

    @SuppressWarnings("unused")
    private void logChildren(String intro) {
        Log.d(TAG, intro);
        for (int i = 0; i < getChildCount(); i++){
            QuickView tv = (QuickView)getChildAt(i);
            Log.d(TAG, String.format("child %d has index %d and text %s", i, tv.getIndex(), tv.getText().toString()));
        }
        Log.d(TAG, "");
    }
}
