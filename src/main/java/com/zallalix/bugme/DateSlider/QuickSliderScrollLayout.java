/*
 * Drives a scrolling row of QuickView children that cycle through quick-time choices, each
 * labelled by an index that wraps modulo BugMe.s_quickTimeLiteralStringCount. mQuickIndex holds
 * the centre child's choice. Dragging or clicking relabels the children around a new centre rather
 * than moving them, and the scroll offset is pulled back near mInitialOffset. When the centre
 * changes and notifying is asked for, onScrollerMove turns the index into a time through
 * Note.getQuickTime and reports it to the listener. Setting a different time from outside resets
 * the choice to BugMe.QUICK_CUSTOM.
 */
package com.zallalix.bugme.DateSlider;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zallalix.bugme.BugMe;
import com.zallalix.bugme.DateSlider.labeler.QuickLabeler;
import com.zallalix.bugme.DateSlider.timeview.QuickView;
import com.zallalix.bugme.Note;

import java.util.Calendar;

public class QuickSliderScrollLayout extends SliderScrollLayout {
    
    private static String TAG = "QUICKSCROLLLAYOUT";
    /**
     * The index shown in the centre child; it starts at BugMe.QUICK_CUSTOM and is reset to it.
     */
    private int mQuickIndex = BugMe.QUICK_CUSTOM;

    public QuickSliderScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValsOnViews(int newIndex, int childCount) {
        setValsOnViews(mQuickIndex, newIndex, childCount);
    }

    private void setValsOnViews(int quickIndex, int startIndex, int childCount) {
        // Set the starting view.
    	QuickView tv = (QuickView)getChildAt(startIndex);
        tv.setIndex(quickIndex);
        tv.setVals(((QuickLabeler)mLabeler).timeObjectForIndex(tv.getIndex()));

        // Start at the view at i+1 and set the index and values.
        for (int i = startIndex+1; i < childCount; i++){
        	QuickView tvLast = (QuickView)getChildAt(i-1);
            tv = (QuickView)getChildAt(i);
            // Each child to the right takes the next index, wrapping: with a count of 6, a left
            // neighbour at 5 gives (5+1+6)%6 = 0.
            tv.setIndex((tvLast.getIndex()+1+BugMe.s_quickTimeLiteralStringCount)%BugMe.s_quickTimeLiteralStringCount);
            tv.setVals(((QuickLabeler)mLabeler).timeObjectForIndex(tv.getIndex()));
        }
        for (int i = startIndex-1; i >= 0; i--){
        	QuickView tvLast = (QuickView)getChildAt(i+1);
            tv = (QuickView)getChildAt(i);
            // Children to the left take the previous index, and adding the count keeps it
            // non-negative: 0 becomes (0-1+6)%6 = 5 with a count of 6.
            tv.setIndex((tvLast.getIndex()-1+BugMe.s_quickTimeLiteralStringCount)%BugMe.s_quickTimeLiteralStringCount);
            tv.setVals(((QuickLabeler)mLabeler).timeObjectForIndex(tv.getIndex()));
        }
    }

    @Override
    protected void elementClicked(int index) {
        int offset = getChildCount()/2;
        // Shifting by the distance from the centre brings the clicked label to the middle. With 5
        // children, clicking child 3 gives period -1, so the centre takes index mQuickIndex+1.
        moveElements(offset - index);
        // Set the new quick index from the value of the centered
        // element.
        QuickView el = (QuickView)getChildAt(offset);
        mQuickIndex = el.getIndex();
        // Forcing both flags makes the listener hear about a click even though nothing scrolled.
        onScrollerMove(true, true);
    }

    @Override
    public void setMinuteInterval(int minuteInterval) {
        this.minuteInterval = minuteInterval;
        mLabeler.setMinuteInterval(minuteInterval);
    }

    
    @Override
    public void setTime(long time) {
        setTime(time, 0);
    }

    @Override
    protected void setTime(long time, int level) {
        if (currentTime != time){
            // Any time that differs from the current one drops the quick choice back to custom
            // before the children are relabelled.
            mQuickIndex = BugMe.QUICK_CUSTOM;
        }
        currentTime = time;
        if (!mScroller.isFinished())
            mScroller.abortAnimation();
        
        int pos = (getChildCount()/2);
        QuickView currelem = (QuickView)getChildAt(pos);
        // The relabel-and-recheck loop makes at most three relabel attempts, at levels 0 to 2,
        // before stopping.
        if (level > 2){
            return;
        }
        if (currelem.getIndex() != mQuickIndex){
            setValsOnViews(mQuickIndex, getChildCount()/2, getChildCount());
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
            // Once past half an element width, labels are swapped by the rounded number of widths
            // crossed and the scroll is pulled back near mInitialOffset. With objWidth 100,
            // mInitialOffset 200 and sx 370, steps = (50+170)/100 = 2 and sx becomes 20+200-50 =
            // 170.
            if (sx-mInitialOffset > objWidth/2){
                int distance = (sx-mInitialOffset);
                int steps = (objWidth/2 + distance)/objWidth;
                moveElements(-steps);
                movedElements = true;
                sx = ((distance-objWidth/2)%objWidth) + mInitialOffset - objWidth/2;
            }
            else if (mInitialOffset-sx > objWidth/2){
                int distance = (mInitialOffset-sx);
                int steps = (objWidth/2 + distance)/objWidth;
                moveElements(steps);
                movedElements = true;
                int middle = mInitialOffset+objWidth/2;
                // Mirror case: sx 30 gives steps 2 and sx = 250 - 220%100 = 230.
                sx = middle - (middle-sx)%objWidth;
            }
        }

        super.superScrollTo(sx, y);
        onScrollerMove(notify, movedElements);
        // Storing the raw x makes the next call apply only the change since this one.
        mLastScroll = x;
    }

    @Override
    protected void onScrollerMove(boolean notify, boolean movedElements) {
        // Fire off the onScroll event when this class moves to a new element.
        if (listener != null && notify){
            if (notify && movedElements){
                int offset = getChildCount()/2;
                QuickView el = (QuickView)getChildAt(offset);
                mQuickIndex = el.getIndex();
                if (mQuickIndex == BugMe.QUICK_CUSTOM){
                    // This is the default. Just leave it.
                    listener.onScroll(currentTime, true, false);
                }
                else{
                    currentTime = quickTimeForIndex(mQuickIndex); 
                    if (currentTime == Long.MAX_VALUE){
                        // We have moved to the 'set custom date' quick tag.
                        // Now set it to the current date and time.
                        Calendar newCal = Calendar.getInstance();
                        newCal.set(Calendar.SECOND, 0);
                        currentTime = newCal.getTimeInMillis();
                        // Unlike the other quick times, the custom-date entry reports the current
                        // time with false as the second argument.
                        listener.onScroll(currentTime, false, movedElements);
                    }
                    else{
                        // Report the new quick time to the listener.
                        listener.onScroll(currentTime, true, movedElements);
                    }
                }
            }
        }
    }

    public long quickTimeForIndex(int selectedIndex) {
        // Seconds are cleared on the current time before Note.getQuickTime derives the quick time
        // from it.
        Calendar newCal = Calendar.getInstance();
        newCal.set(Calendar.SECOND, 0);
        
        return Note.getQuickTime(selectedIndex, newCal);
    }

    @Override
    protected void moveElements(int period) {
        if (period != 0){
            // Shifting by period lowers the centre index by period, wrapping: mQuickIndex 1,
            // period 2 and count 6 give (1-2+6)%6 = 5. The added count keeps the result
            // non-negative only while period is at most the count, and mQuickIndex itself is left
            // unchanged.
            setValsOnViews((mQuickIndex-period+BugMe.s_quickTimeLiteralStringCount)%BugMe.s_quickTimeLiteralStringCount, getChildCount()/2, getChildCount());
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
