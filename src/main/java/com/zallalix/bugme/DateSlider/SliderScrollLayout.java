/*
 * Touch drives one position pipeline. Drags call reScrollTo directly, while flings, taps and snaps
 * start the Scroller, which mScrollRunnable steps every 16 ms into the same reScrollTo. reScrollTo
 * works on x values relative to mLastScroll and shifts currentTime through moveElements once the
 * scroll passes half a child. It then reports through onScrollerMove to the OnScrollListener.
 * Times coming back through setTime abort any fling and relabel every child around the centre.
 */
package com.zallalix.bugme.DateSlider;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.zallalix.bugme.DateSlider.labeler.Labeler;
import com.zallalix.bugme.DateSlider.labeler.TimeLabeler;
import com.zallalix.bugme.DateSlider.timeview.QuickView;
import com.zallalix.bugme2.pro.R;

/**
 * A horizontal row of an odd number of QuickView children, objWidth wide each, whose centre child
 * is the selection. Scrolling past half a child shifts the labels by the children crossed and
 * pulls the scroll back near mInitialOffset (the scroll that centres the middle child), so the row
 * wraps around without end. Used directly, it is the time slider: the labeler is a TimeLabeler
 * and each child left or right of the centre is one minute interval earlier or later.
 * The labeler class, its format and the child size come from the layout attributes.
 */
public class SliderScrollLayout extends LinearLayout {

    public interface OnScrollListener {
        /**
         * A slider moved the time. moved is false when the time itself did not change.
         */
        void onScroll(long time, boolean hasAlert, boolean moved);

        void setRepeatOnChange(int repeatFrequency);
    }

    protected Labeler mLabeler;
    protected OnScrollListener listener;
    protected Scroller mScroller;
    protected int objWidth;
    protected int objHeight;
    protected int mInitialOffset;
    // Last position handed to reScrollTo, in the coordinates of the drag or the Scroller.
    protected int mLastScroll;
    /**
     * The time shown by the centre child; every other label is derived from it.
     */
    protected long currentTime;
    protected int minuteInterval;

    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private boolean mDragging;
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;

    public SliderScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DateSlider_DateSliderScrollLayout);
        String labelerClass = a.getString(R.styleable.DateSlider_DateSliderScrollLayout_labelerClass);
        String labelerFormat = a.getString(R.styleable.DateSlider_DateSliderScrollLayout_labelerFormat);
        // 60 dp in pixels, used when the layout gives no child size.
        int defaultSize = (int)(60*getResources().getDisplayMetrics().density);
        objWidth = a.getDimensionPixelSize(R.styleable.DateSlider_DateSliderScrollLayout_childWidth, defaultSize);
        objHeight = a.getDimensionPixelSize(R.styleable.DateSlider_DateSliderScrollLayout_childHeight, defaultSize);
        a.recycle();

        try {
            // The class named by labelerClass needs a public constructor taking the format String.
            // A missing attribute, an unknown class or a missing constructor all surface as the
            // RuntimeException below.
            mLabeler = (Labeler)Class.forName(labelerClass).getConstructor(String.class).newInstance(labelerFormat);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create labeler " + labelerClass, e);
        }

        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        currentTime = System.currentTimeMillis();

        // Enough children to cover the screen width with one to spare on each side, and an odd
        // number so that one sits in the middle.
        int childCount = getResources().getDisplayMetrics().widthPixels/objWidth + 3;
        // For example, a 480 px wide screen at density 1.5 gives 90 px children, and 480/90 + 3 =
        // 8 is raised to 9.
        if (childCount%2 == 0)
            childCount++;
        for (int i = 0; i < childCount; i++){
            addView(new QuickView(context), new LinearLayout.LayoutParams(objWidth, objHeight));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Labelled here rather than in the constructor, once the subclass fields are set.
        setValsOnViews(getChildCount()/2, getChildCount());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The scroll that centres the middle child: 9 children of 90 px in a 480 px view give (810
        // - 480)/2 = 165.
        mInitialOffset = (getChildCount()*objWidth - w)/2;
        superScrollTo(mInitialOffset, 0);
    }

    public void setOnScrollListener(OnScrollListener l) {
        listener = l;
    }

    /**
     * Labels the child at newIndex with currentTime and the others with the times that many
     * minute intervals away.
     */
    public void setValsOnViews(int newIndex, int childCount) {
        // Because of this cast, mLabeler must be a TimeLabeler unless a subclass overrides this
        // method; otherwise a ClassCastException is thrown.
        TimeLabeler labeler = (TimeLabeler)mLabeler;
        for (int i = 0; i < childCount; i++){
            QuickView tv = (QuickView)getChildAt(i);
            // i - newIndex is negative left of the centre, so those children show earlier times.
            tv.setVals(labeler.timeObjectForTime(labeler.add(currentTime, i - newIndex)));
        }
    }

    public void setMinuteInterval(int minuteInterval) {
        this.minuteInterval = minuteInterval;
        mLabeler.setMinuteInterval(minuteInterval);
        // The labels are redone at once so the new step shows without waiting for a scroll.
        setValsOnViews(getChildCount()/2, getChildCount());
    }

    public void setTime(long time) {
        setTime(time, 0);
    }

    protected void setTime(long time, int level) {
        currentTime = time;
        // Aborting a running fling keeps it from scrolling the labels away from the time just set.
        if (!mScroller.isFinished())
            mScroller.abortAnimation();
        setValsOnViews(getChildCount()/2, getChildCount());
    }

    /**
     * A tap on a child brings its value to the centre.
     */
    protected void elementClicked(int index) {
        int offset = getChildCount()/2;
        // With 9 children, the offset is 4, so a tap on child 6 gives moveElements(-2) and brings
        // the time two intervals later to the centre.
        moveElements(offset - index);
        onScrollerMove(true, true);
    }

    /**
     * Shifts the labels by period children: a positive period brings earlier times to the centre.
     */
    protected void moveElements(int period) {
        if (period != 0){
            // The period is negated: a period of -2 adds two intervals.
            currentTime = ((TimeLabeler)mLabeler).add(currentTime, -period);
            setValsOnViews(getChildCount()/2, getChildCount());
        }
    }

    protected void onScrollerMove(boolean notify, boolean movedElements) {
        // Report the new time when this slider moves to a new element.
        if (listener != null && notify && movedElements){
            listener.onScroll(currentTime, true, true);
        }
    }

    /**
     * Scrolls by x - mLastScroll, shifting the labels and pulling the scroll back near
     * mInitialOffset once it passes half a child.
     */
    protected void reScrollTo(int x, int y, boolean notify) {
        int sx = getScrollX();

        int move = (x - mLastScroll);
        boolean movedElements = false;
        if (getChildCount()>0){
            sx += move;
            // Right of centre. With objWidth 90 and mInitialOffset 165, sx 265 gives a distance of
            // 100 and steps (45 + 100)/90 = 1, so the time moves one interval later. sx becomes
            // (55 % 90) + 120 = 175, which is the 10 px left over.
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

        superScrollTo(sx, y);
        onScrollerMove(notify, movedElements);
        // Stored last, so the next call's move is measured from this x.
        mLastScroll = x;
    }

    protected void superScrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A tracker is obtained for each gesture and recycled on up or cancel.
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);

        switch (ev.getAction()){
        case MotionEvent.ACTION_DOWN:
            // Stops any fling or snap in progress so it does not fight the finger.
            removeCallbacks(mScrollRunnable);
            if (!mScroller.isFinished())
                mScroller.abortAnimation();
            mDownX = ev.getX();
            mDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Movement within the touch slop still counts as a tap. Once it passes the slop,
            // mDownX is reset to this point and mLastScroll to 0, so the drag starts at zero
            // instead of jumping by the slop distance.
            if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop){
                mDragging = true;
                mDownX = ev.getX();
                mLastScroll = 0;
            }
            if (mDragging)
                reScrollTo((int)(mDownX - ev.getX()), 0, true);
            break;
        case MotionEvent.ACTION_UP:
            if (mDragging){
                // Measured in pixels per second and capped at the system's maximum fling speed.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                int velocity = (int)mVelocityTracker.getXVelocity();
                if (Math.abs(velocity) > mMinimumVelocity){
                    // The fling starts at mLastScroll so the Scroller's positions continue the
                    // drag's relative coordinates, and the velocity is negated because the scroll
                    // moves opposite to the finger. The limits are unbounded since reScrollTo
                    // wraps the row.
                    mScroller.fling(mLastScroll, 0, -velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                    postDelayed(mScrollRunnable, 16);
                }
                else{
                    snapToCentre();
                }
            }
            else{
                // A gesture that never passed the slop is a tap. The touch x is moved into content
                // coordinates by adding the scroll and then matched against each child's bounds.
                int x = (int)ev.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++){
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()){
                        elementClicked(i);
                        break;
                    }
                }
                // Settles whatever partial offset is left, whether or not a child was hit.
                snapToCentre();
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            break;
        case MotionEvent.ACTION_CANCEL:
            snapToCentre();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            break;
        }
        // Every event is consumed so the row keeps the whole gesture.
        return true;
    }

    private void snapToCentre() {
        // Scrolls the remaining distance starting from mLastScroll, so reScrollTo's relative steps
        // end exactly at mInitialOffset. Nothing starts when the row is already centred, which is
        // what ends the runnable's loop.
        if (getScrollX() != mInitialOffset){
            mScroller.startScroll(mLastScroll, 0, mInitialOffset - getScrollX(), 0);
            removeCallbacks(mScrollRunnable);
            postDelayed(mScrollRunnable, 16);
        }
    }

    // Steps the Scroller every 16 ms; when a fling stops between two children, settles on the
    // centre one.
    private Runnable mScrollRunnable = new Runnable() {
        public void run() {
            // Returns false once the fling or snap has finished.
            if (mScroller.computeScrollOffset()){
                reScrollTo(mScroller.getCurrX(), 0, true);
                postDelayed(this, 16);
            }
            else{
                snapToCentre();
            }
        }
    };
}
