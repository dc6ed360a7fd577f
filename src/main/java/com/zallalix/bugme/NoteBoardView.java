package com.zallalix.bugme;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.zallalix.bugme.BugMe.Notes;
import com.zallalix.bugme.NoteBoardActivity.NoteBoardAdapter;
import com.zallalix.bugme2.pro.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class NoteBoardView extends AdapterView<Adapter> {
    static final String TAG = "NoteBoardView";
    private static final boolean DEBUG_TOUCH = false;
    private static final boolean DEBUG_SNAP = false;
    private static final boolean DEBUG_FILL = false;

    private static final float POSITION_TOLERANCE = 0.4f;
    private static final float VELOCITY_TOLERANCE = 0.5f;
    private static final int PIXELS_PER_SECOND = 1000;

    private static final int INVALID_INDEX = -1;
    private static final int TOUCH_SCROLL_THRESHOLD = 10;

    private Adapter mAdapter;
    private int mXScrollPosition;
    private int mYScrollPosition;

    private int mTouchStartX;
    private int mTouchStartY;
    private int mXScrollStart;
    private int mYScrollStart;
    private int mDragOffsetX;
    private int mDragOffsetY;

    int mDragOriginLeft;
    int mDragOriginTop;

    private Dynamics mDynamics;
    private Runnable mDynamicsRunnable;
    private Runnable mLongPressRunnable;
    private VelocityTracker mVelocityTracker;

    private static final int TOUCH_STATE_RESTING = 0;
    private static final int TOUCH_STATE_CLICK = 1;
    private static final int TOUCH_STATE_SCROLL = 2;
    private static final int TOUCH_STATE_DRAG = 3;

    private int mTouchState = TOUCH_STATE_RESTING;
    
    private boolean mCheckingLongClick = false;   // Have we done a delayed check for a long click
    private boolean mSeenLongClick = false;		// Have we actually had a long click
    int mClickChildNoteIndex = INVALID_INDEX;

    int mDraggingChildViewIndex = INVALID_INDEX;
    int mDraggingChildNoteIndex = INVALID_INDEX;
    int mDraggingChildNewNoteIndex = INVALID_INDEX;
    int mChildViewSize;
    int mSnapCellSize;
    int mSnapChildOffsetInGrid;
    int mSnapCols;

    private int mExtremeNoteWidth; // The largest left_offset 
    private int mExtremeNoteHeight; // The largest top_offset 

    private Rect mRect; // Used for computing hit tests on child views.
    private boolean mIsAnimatingSnap = false;
    private boolean mIsAnimatingAfterSnap = false;
    public boolean mFreezing = false;

    private Camera mCamera;
    private Matrix mMatrix;
    private Paint mPaint;

    /** Item views removed from the layout, kept for reuse. */
    private final LinkedList<View> mCachedItemViews = new LinkedList<View>();

    /** The number of fixed child views (background and frame) before the note views. */
    private int FIXED_CHILDREN = 2;

    /** The current width of the frame for our dragable area. */
    int mFrameWidth;

    /** The current height of the frame for our dragable area. */
    int mFrameHeight;

    private float mMaxFrameWidth;
    
    public NoteBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Add the background view.  We'll load our resource now.
        mBackgroundView = new View(context);
        mBackgroundView.setBackgroundResource(R.drawable.cork_tile_background);
        mBackgroundView.setTag("Background view");
        
        // Add the frame view.  We'll load our resource now.
        mFrameView = new View(context);
        mFrameView.setBackgroundResource(R.drawable.cork_frame);
        mFrameView.setTag("Frame view");
        
        mContextMenuInfo = new AdapterContextMenuInfo(null, INVALID_INDEX, INVALID_INDEX);
        mBorderWidth = (int)getResources().getDimension(R.dimen.note_board_border_width);
    }
    
    public void setAdapter(Adapter listAdapter) {
        mAdapter = listAdapter;
        // This also removes the background and frame; onLayout adds them back when no children
        // remain.
        removeAllViewsInLayout();
        EPLog.i(TAG, "setAdapter() requesting layout ");
        
        requestLayout();
        // listAdapter must not be null, since the observer is registered on it.
        mAdapter.registerDataSetObserver(mDataSetObserver);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setSelection(int position) {
        // Not bothering to implememnt setSelection for NoteBoardView.
    }

    @Override
    public View getSelectedView() {
        // Not bothering to implememnt getSelectedView for NoteBoardView.
        return null;
    }

    public boolean mSnapToGrid;
    
    /** Enables snapping the notes to a grid. */
    public void setSnapToGrid(boolean snap) {
        mSnapToGrid = snap;
    }

    /**
     * If snapInstantly true, then return to a snap destination instantly, don't animate
     * towards it.
     */
    private boolean mSnapInstantly;
    
    public void setSnapInstantly(boolean snapInstantly) {
        mSnapInstantly = snapInstantly;
    }

    public boolean getSnapInstantly() {
        return mSnapInstantly;
    }

    private boolean mLastSnapToGrid = false;
    private int mLastSnapNoteCount = INVALID_INDEX;

    public void setDynamics(Dynamics dynamics) {
        // The Dynamics objects can be replaced, in which case we just set the
        // position of the new one to match the existing one. 
        if (mDynamics != null) {
            // The new dynamics carries on from the old one's position and velocity, so a running
            // fling does not jump.
            dynamics.setState(mDynamics.getXPosition(), mDynamics.getYPosition(), 
                mDynamics.getXVelocity(), mDynamics.getYVelocity(),
                AnimationUtils.currentAnimationTimeMillis());
        }

        mDynamics = dynamics;
        // Scroll positions are never positive. onLayout sets the matching minimum once the frame
        // size is known.
        mDynamics.setMaxPosition(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean didHandle = false;

        // This returns true once a move passes the threshold. From then on the gesture's events go
        // to onTouchEvent instead of the note views.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Start paying attention to this series of touch events.
            startTouch(ev);
            break;

        case MotionEvent.ACTION_MOVE:
            // If the user has started scrolling, then let them.
            didHandle = startScrollIfNeeded(ev);
            break;

        // ACTION_UP and ACTION_CANCEL end the gesture here with zero velocity, so no fling starts.
        default:
            endTouch(0f, 0f);
            break;

        }
        return didHandle;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            startTouch(ev);
            break;

        case MotionEvent.ACTION_UP:
            float xVelocity = 0f;
            float yVelocity = 0f;
            switch (mTouchState) {
            case TOUCH_STATE_CLICK:
            	// A long click has already acted on this note, so the release is not treated as a
            	// click. The flag is cleared for the next gesture.
            	if ( ! mSeenLongClick) {
            		clickChildAt((int) ev.getX(), (int) ev.getY());
            	}
            	else {
            		mSeenLongClick = false;
            	}
                break;
                
            case TOUCH_STATE_DRAG:
                final int offsetX = (int) ev.getX() - mTouchStartX;
                final int offsetY = (int) ev.getY() - mTouchStartY;
                dropNote(offsetX, offsetY);
                break;

            case TOUCH_STATE_SCROLL:
                mVelocityTracker.addMovement(ev);
                mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
                xVelocity = mVelocityTracker.getXVelocity();
                yVelocity = mVelocityTracker.getYVelocity();
                break;
            }
            // Dynamics start only from the scroll state. endTouch also releases the tracker, so
            // this is the last use of it.
            endTouch(xVelocity, yVelocity);
            break;

        case MotionEvent.ACTION_MOVE:
            switch (mTouchState) {
            case TOUCH_STATE_CLICK:
                // Check if we want to start scrolling.
                startScrollIfNeeded(ev);
                break;

            case TOUCH_STATE_SCROLL:
                mVelocityTracker.addMovement(ev);
                scrollList((int) ev.getX() - mTouchStartX, (int) ev.getY() - mTouchStartY);
                break;

            case TOUCH_STATE_DRAG:
                dragNote((int) ev.getX() - mTouchStartX, (int) ev.getY() - mTouchStartY);
                break;

            }
            break;

        default:
            endTouch(0f, 0f);
            break;

        }
        // Returning true keeps the move and up events for this gesture coming.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // removeAllViewsInLayout and an empty board both leave no children. The background must be
        // child 0 and the frame child 1, because offsetBackground and FIXED_CHILDREN depend on
        // that order.
        if (mAdapter == null || getChildCount() == 0) {
            // Add in the background view and frame view only if we are either 
            // a) just starting up (mAdapter == null)
            // or b) No child views because they were all deleted.
            EPLog.i(TAG, "  onLayout - adding background");
            final ViewGroup.LayoutParams bparams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addViewInLayout(mBackgroundView, 0, bparams, true);
            final ViewGroup.LayoutParams fparams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addViewInLayout(mFrameView, 1, fparams, true);
        }

        if (mAdapter != null) {
            // Only the background and frame are present, so there is no shown note to fill upward
            // from.
            if (getChildCount() == FIXED_CHILDREN) {
                /* This is the initial layout of all the offscreen item views. Fill the
                 * list from the top of the screen. */
                fillListDown();
            }
            else {
                /* Already have all the cached item views in the list from the last pass.
                 * Fill up and down. */
                fillList();
            }

            // This is true while dragging or during a snap animation, so layouts repeat about
            // every 100 ms until the notes settle.
            if (positionChildren()) {
                // If we still have something to position, then re-request a layout.
                requestLayoutLater();
            }

            // Runs after positioning, because it tests the laid-out top and bottom of each view.
            removeNonVisibleViews();
            offsetBackground(mXScrollPosition, mYScrollPosition);

            // Matches the clamp in scrollList. For example, a 1500-wide frame in a 1000-wide view
            // allows x positions from -500 to 0.
            mDynamics.setMinPosition(-(mFrameWidth-getWidth()), -(mFrameHeight-getHeight()));
            mDynamics.setMaxPosition(0, 0);
        }

        invalidate();
    }

    private void startTouch(MotionEvent ev) {
        mTouchStartX = (int) ev.getX();
        mTouchStartY = (int) ev.getY();
        mXScrollStart = mXScrollPosition;
        mYScrollStart = mYScrollPosition;
        startLongPressCheck();
        // A tracker is obtained on every down and recycled in endTouch. The intercept and touch
        // handlers can both see the same down, so a tracker already held is recycled first.
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        mTouchState = TOUCH_STATE_CLICK;
    }

    /**
     * Finish a touch sequence, starting the scroll dynamics if the list was being scrolled.
     */
    private void endTouch(float xVelocity, float yVelocity) {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        removeCallbacks(mLongPressRunnable);

        if (mTouchState == TOUCH_STATE_SCROLL) {
        	startScrollDynamics(xVelocity, yVelocity);
        }
        mTouchState = TOUCH_STATE_RESTING;
        mCheckingLongClick = false;
        mSeenLongClick = false;
    }

    /**
     * Start animating the scrolling dragging using DynamicsRunnable.  This returns
     * immediately, the scroll position will be animated over time.
     */
    private void startScrollDynamics(float xVelocity, float yVelocity) {

        // The runnable is created once and reused for every fling.
        if (mDynamicsRunnable == null) {
            // Create the runnable the first time we need it
            mDynamicsRunnable = new Runnable() {
                public void run() {
                    if (mDynamics == null) {
                        return;
                    }
                    // A new scroll gesture takes over the position, so the fling stops and does
                    // not repost itself.
                    if (mTouchState == TOUCH_STATE_SCROLL) {
                        return;
                    }
                    // scrollList adds its offset to the start position. Resetting the start here
                    // makes the call land exactly on the dynamics position.
                    mXScrollStart = mXScrollPosition;
                    mYScrollStart = mYScrollPosition;

                    mDynamics.update(AnimationUtils.currentAnimationTimeMillis());
                    
                    scrollList((int)mDynamics.getXPosition() - mXScrollPosition,
                            (int)mDynamics.getYPosition() - mYScrollPosition);

                    if ( ! mDynamics.isAtRest(VELOCITY_TOLERANCE,POSITION_TOLERANCE)) {
                        // Still animating - check again soon
                        postDelayed(this, 16);
                    }
                }            
            };
        }

        if (mDynamics != null) {
            // Start our dynamics runnable, it will sleep 16ms and 
            // then update the dynamics and update the scroll list.
            mDynamics.setState(mXScrollPosition, mYScrollPosition, xVelocity, yVelocity,
                    AnimationUtils.currentAnimationTimeMillis());
            post(mDynamicsRunnable);
        }
    }

    private void dragNote(int offsetX, int offsetY) {
        mDragOffsetX = offsetX;
        mDragOffsetY = offsetY;
        requestLayout();
    }

    /**
     * Called on ACTION_UP while still in the drag state. The drag indices are cleared before
     * snapping or saving, so later layouts treat the note as an ordinary child.
     */
    private void dropNote(int offsetX, int offsetY) {
        if (mDraggingChildViewIndex != INVALID_INDEX) {
        	// If we have a child view being dragged, then mDraggingChildViewIndex is its index.

        	View child = getChildAt(mDraggingChildViewIndex);
        	if (child == null) {
        		EPLog.e(TAG, "dropNote - no child at index " + String.valueOf(mDraggingChildViewIndex));
        	}
        	else {
        		if (child.getTag() == null) {                
        			EPLog.e(TAG, "dropNote - child has no view at index "+String.valueOf(mDraggingChildViewIndex));
        		}
        		else {
        			// Get it's offsets and add the drag offset to find the new offsets.

        			final NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder)child.getTag();

        			// Clamped as positionChild clamps the dragged note, so it stays where it was shown.
        			int newLeft = Math.max(mBorderWidth, Math.max(mBorderWidth, vh.mLeftOffset) + offsetX);
        			int newTop = Math.max(mBorderWidth, Math.max(mBorderWidth, vh.mTopOffset) + offsetY);
        			newLeft = Math.min(newLeft, (int) mMaxFrameWidth - child.getMeasuredWidth());

        			// Keeps the view index, because the field is reset on the next line.
        			int draggedViewIndex = mDraggingChildViewIndex;
        			mDraggingChildViewIndex = INVALID_INDEX;
        			mDraggingChildNoteIndex = INVALID_INDEX;
        			mDraggingChildNewNoteIndex = INVALID_INDEX;

        			if (mSnapToGrid) {
        				vh.mLeftOffset = newLeft;
        				vh.mTopOffset = newTop;
        				vh.mIsSnapping = true;
        				// Blocks setSnapDestinations from recomputing destinations until the snap
        				// animation finishes. The dropped note's destination was already set
        				// during the drag.
        				mIsAnimatingAfterSnap = true;

        				EPLog.i(TAG, "dropNote() requesting layout ");
        				requestLayout();
        			}
        			else {
        				vh.mLeftOffset = newLeft;
        				vh.mTopOffset = newTop;
        				// Without a grid the new position goes straight to the provider.
        				placeNote(draggedViewIndex, vh.noteId, newLeft, newTop);
        			}
        		}
        	}
        }
        else {
        	EPLog.e(TAG, "dropNote - no dragging child");
        }
    }

    private void placeNote(int viewIndex, long noteId, int newLeft, int newTop) {
        Uri noteUri = ContentUris.withAppendedId(Notes.CONTENT_URI, noteId);
        ContentValues values = new ContentValues();
        values.put("left_offset", newLeft);
        values.put("top_offset", newTop);
        
        // update returns the number of rows changed. Any count other than one is only logged.
        if(1 != getContext().getContentResolver().update(noteUri, values, null, null)) {
            EPLog.e(TAG, "Failed to set new position in placeNote");
        }
    }

    /**
     * The offsets are totals from the start of the gesture, not per-event deltas. Positions are
     * clamped to between (view size minus frame size) and 0. For example, width 480 with frame 800
     * gives -320 to 0.
     */
    private void scrollList(int offsetX, int offsetY) {
        mYScrollPosition = mYScrollStart + offsetY;
        mXScrollPosition = mXScrollStart + offsetX;

        if (mYScrollPosition > 0) {
            mYScrollPosition = 0;
        }

        if (mXScrollPosition > 0) {
            mXScrollPosition = 0;
        }

        if (mXScrollPosition < (getWidth() - mFrameWidth) ) {
            mXScrollPosition = getWidth() - mFrameWidth;
        }

        if (mYScrollPosition < (getHeight() - mFrameHeight) ) {
            mYScrollPosition = getHeight() - mFrameHeight;
        }

        requestLayout();
    }
    
    private void startLongPressCheck() {
        if (mLongPressRunnable == null) {
            mLongPressRunnable = new Runnable() {
                public void run() {
                    // The long press fires only if the finger has not left the threshold box. The
                    // hit test uses where the touch began.
                    if (mTouchState == TOUCH_STATE_CLICK) {
                        int index = getContainingChildIndex(mTouchStartX, mTouchStartY);
                        if (index != INVALID_INDEX) {
                            mSeenLongClick = true;
                            longClickChild(index);
                        }
                    }
                }
            };
        }
        // Posted once per gesture; endTouch clears the flag and removes the callback.
        if ( ! mCheckingLongClick) {
            mCheckingLongClick = true;
            postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
        }
    }

    private boolean startScrollIfNeeded(MotionEvent ev) {
        final int xPos = (int) ev.getX();
        final int yPos = (int) ev.getY();
        boolean handled = false;
        // Any move beyond 10 pixels on either axis, outside a 21 by 21 pixel box around the start,
        // ends the click.
        if (xPos < mTouchStartX - TOUCH_SCROLL_THRESHOLD
                || xPos > mTouchStartX + TOUCH_SCROLL_THRESHOLD
                || yPos < mTouchStartY - TOUCH_SCROLL_THRESHOLD
                || yPos > mTouchStartY + TOUCH_SCROLL_THRESHOLD) {

            // User moved more than the threshold, so this isn't a click.  Stop checking
            // for a long click.
            removeCallbacks(mLongPressRunnable);

            // Touching during a snap animation stops it and saves the current destinations before
            // the new drag or scroll starts.
            if (mIsAnimatingSnap) {
                // Abort the animation now.  Stop animating and save where we are as the 
                // item's new position.
                mIsAnimatingSnap = false;
                mIsAnimatingAfterSnap = false;
                freezeChildren();
            }

            // Whether the gesture drags or scrolls depends on where the touch began, not on the
            // current point.
            int clickChildIndex = getContainingChildIndex(mTouchStartX, mTouchStartY);
            if (clickChildIndex == INVALID_INDEX) {
                // Nope, they didn't click on a child view, allow scrolling..
                mDraggingChildViewIndex = INVALID_INDEX;
                mTouchState = TOUCH_STATE_SCROLL;
                mDraggingChildNoteIndex = INVALID_INDEX;
                mDraggingChildNewNoteIndex = INVALID_INDEX;
            }
            else {
                // They touched on their finger on a child, drag the child.
                mDraggingChildViewIndex = clickChildIndex;
                mTouchState = TOUCH_STATE_DRAG;
                View child = getChildAt(clickChildIndex);
                if (child == null || child.getTag() == null) {
                	if (child == null) {
                		EPLog.e(TAG, "startScrollIfNeeded - null child at index " + String.valueOf(mDraggingChildViewIndex));
                	}
                	EPLog.e(TAG, "startScrollIfNeeded - child has no tag at index "+String.valueOf(mDraggingChildViewIndex));
                }
                else {
                	mDragOriginLeft = child.getLeft();
                	mDragOriginTop = child.getTop();
                	NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder)child.getTag();
                	mDraggingChildNoteIndex = vh.mNoteIndex;
                	mDraggingChildNewNoteIndex = INVALID_INDEX;
                	mIsAnimatingAfterSnap = false;
                	mIsAnimatingSnap = false;
                }
            }
            handled = true;
        }
        return handled;
    }

    /** 
     * @return The index of the child view containing x,y, or INVALID_INDEX
     */
    private int getContainingChildIndex(int x, int y) {
    	// We reuse mRect because it is relatively expensive to construct.
    	if (mRect == null) {
    		mRect = new Rect();
    	}
        int index;
        // The search runs from the last child down, so the note drawn on top wins. It stops before
        // FIXED_CHILDREN, so the background and frame never count as hits.
        for (index = (getChildCount() - 1); index >= FIXED_CHILDREN; index--) {
        	View aChild = getChildAt(index);
        	aChild.getHitRect(mRect);
        	if (mRect.contains(x,y)) {
        		break;
        	}
        }

        if (index < FIXED_CHILDREN) {
        	index = INVALID_INDEX;
        }

        return index;
    }

    /** 
     * Find the child which is under x,y and perform a click with it
     */
    private void clickChildAt(int x, int y) {
        int index = getContainingChildIndex(x, y);
        if (index != INVALID_INDEX) {
            View itemView = getChildAt(index);
            if (itemView.getTag() == null) {
            	EPLog.e(TAG, "clickChildAt - view has no tag");
            }
            else {
                NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder) itemView.getTag();
                long id = vh.noteId;
                int position = vh.mNoteIndex;
                // When we do a click on the item view, we need to have a wash of darker color over
                // it until we get the onDraw for the main activity
                mClickChildNoteIndex = vh.mNoteIndex;
                resetClickChildLater();
                itemView.invalidate();
                EPLog.i(TAG, "clickChildAt");
                // The note index serves as the position.
                performItemClick(itemView, position, id);
            }
        }
    }

    /** 
     * When we do a click on the item view (or long click for a context menu),
     * the note is drawn highlighted.  This sets a timeout to force off the highlight,
     * after setting mClickChildNoteIndex.  Called from both clickChildAt
     * and longClickChild.
     */
    private void resetClickChildLater() {
        // The highlight field is cleared after one second without invalidating. The highlight goes
        // away at the next redraw.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mClickChildNoteIndex = INVALID_INDEX;
            }
        },1000);
    }

    private void longClickChild(int index) {
        View itemView = getChildAt(index);
        NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder)itemView.getTag();
        long id = vh.noteId;
        OnItemLongClickListener longClickListener = getOnItemLongClickListener();
        if (longClickListener != null) {
        	// The highlight and context menu info are set only when a long-click listener exists.
        	// Position is passed as INVALID_INDEX; only the id identifies the note.
        	mClickChildNoteIndex = vh.mNoteIndex;
        	resetClickChildLater();
        	itemView.invalidate();
            mContextMenuInfo.id = id;
            mContextMenuInfo.position = INVALID_INDEX;
            mContextMenuInfo.targetView = itemView;
            longClickListener.onItemLongClick(this, itemView, INVALID_INDEX, id);
        }
    }

    /** Remove any views that are not needed anymore. */
    private void removeNonVisibleViews() {

    	// At least one note view is always kept, so first/lastItemViewIndex still have a starting
    	// point for the next fill. Only vertical visibility is tested. Views that are still
    	// snapping are kept so their animation can finish.
    	for (int iChild = FIXED_CHILDREN;
    			(getChildCount() > (FIXED_CHILDREN + 1))
    			&& (iChild < getChildCount()); iChild++) {
    		View childView = getChildAt(iChild);
    		if (childView != null) {
    			int bottom = childView.getBottom();
                NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder) childView.getTag();
                
                if (bottom < 0 || childView.getTop() > getHeight() ) {
                    if ( ! vh.mIsSnapping) {
                        removeViewInLayout(childView);
                        mCachedItemViews.addLast(childView);
                        // The next child has moved down into this index.
                        iChild--;
                    }
                }
            }
    	}
    }

    /** Remove any note item views */
    private void removeNoteViews() {

        // Removes note views from the end back to FIXED_CHILDREN and caches them; the background
        // and frame stay.
        int childCount = getChildCount();
    	if (childCount > FIXED_CHILDREN) {
            View lastChild = getChildAt(childCount-1);
            while (lastChild != null) {
                removeViewInLayout(lastChild);
                childCount --;
                mCachedItemViews.addLast(lastChild);
                
                if (childCount > FIXED_CHILDREN) {
                    lastChild = getChildAt(childCount-1);
                }
                else {
                    lastChild = null;
                }
            }
    	}
    }
    
    /** 
     * @return The noteIndex of the first item view displayed.
     */
    private int firstItemViewIndex() {
        // Returns the smallest note index shown, not the first child's, or INVALID_INDEX when no
        // note views exist.
        int index = INVALID_INDEX;
        for (int iChild = FIXED_CHILDREN;iChild < getChildCount(); iChild++) {
            View child = getChildAt(iChild);
            NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder)child.getTag();
        	if ((index == INVALID_INDEX) || (vh.mNoteIndex < index)) {
            	index = vh.mNoteIndex;
            }
        }
        return index;
    }

    /** 
     * @return The noteIndex of the last item view displayed.
     */
    private int lastItemViewIndex() {
        int index = INVALID_INDEX;
        for (int iChild = FIXED_CHILDREN;iChild < getChildCount(); iChild++) {
            View child = getChildAt(iChild);
            NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder)child.getTag();
        	if ((index == INVALID_INDEX) || (vh.mNoteIndex > index)) {
            	index = vh.mNoteIndex;
            }
        }
        return index;
    }

    /** Fill the screen with child views.
     * 
     * Each item view has been assigned a top and left offset, either by a drop,
     * or a snap to grid action.  What we need to do now is see what item views
     * are visible within the rect:
     * mXScrollPosition,mYScrollPosition to mXScrollPosition+getWidth(),mYScrollPosition+getHeight()
     */
    private void fillList() {
        fillListDown();
        fillListUp();
    }

    /** 
     * Note that the child views are laid on a Y index, with the earlier numbers at the
     * top.
     * 
     * So to loop down, we start with the last view in the list of children, then try loading
     * the next one after it.  If we're off screen, then we stop, otherwise we add the child 
     * view.
     */
    private void fillListDown() {
        // Starts after the highest note index already shown. With no note views this is -1, so
        // filling begins at note 0. Loading stops at the first note whose top is below the screen,
        // which relies on notes ordered by top offset. That view goes back to the cache.
        int lastItemIndex = lastItemViewIndex();
        while (lastItemIndex < mAdapter.getCount()-1) {
        	lastItemIndex++;
            View newBottomChild = mAdapter.getView(lastItemIndex, getCachedView(), this);
            NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder) newBottomChild.getTag();

            if ((vh.mTopOffset + mYScrollPosition) >= getHeight()) {
            	// This note would be off screen - we're done loading.
            	mCachedItemViews.addLast(newBottomChild);	
            	break;
            }
            addAndMeasureChild(newBottomChild, LAYOUT_MODE_BELOW);

            // A note wholly above the screen is dropped, but the loop goes on, because later notes
            // may still be visible.
            if ((vh.mTopOffset+newBottomChild.getMeasuredHeight() + mYScrollPosition) < 0)
            {
                EPLog.i(TAG, "fillListUp - removing last added");
                removeViewInLayout(newBottomChild);	
                mCachedItemViews.addLast(newBottomChild);	
            }
        }
    }

    /**
     * We're arranging our children along a Y axis.  We need to get offsets for the first
     * view, then if it is onscreen get the item before it, add it and see if it is
     * also visible, and so on.  If it is off screen, then we know we're done loading.  Otherwise
     * we add the children to the head of the list.
     */
    private void fillListUp() {
        // The top view is loaded only to read its top offset. topEdge is read once, so the loop
        // below ends only through its break statements.
        int firstItemIndex = firstItemViewIndex();

        if (firstItemIndex >= 0) {
        	// Load the current top view, used as a place marker to see how much top space we take up.
            View topView = mAdapter.getView(firstItemIndex, getCachedView(), this);
            NoteBoardAdapter.ViewHolder topVh = (NoteBoardAdapter.ViewHolder) topView.getTag();
            int topEdge = topVh.mTopOffset;

            while ((topEdge + mYScrollPosition) > 0) {

                // We're still on top of the visible edge
                if (firstItemIndex > 0) {
                    firstItemIndex--;
                    // Get the next view
                    View newTopChild = mAdapter.getView(firstItemIndex, getCachedView(), this);
                    NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder) newTopChild.getTag();
                    addAndMeasureChild(newTopChild, LAYOUT_MODE_ABOVE);

                    if((vh.mTopOffset+newTopChild.getMeasuredHeight() + mYScrollPosition) < 0) {
                        // This note is above the visible area - don't keep it.
                        EPLog.i(TAG, "fillListUp - removing last added");
                        removeViewInLayout(newTopChild);
                        mCachedItemViews.addLast(newTopChild);
                        break;
                    }
                }
                else {
                    // No earlier notes, so we are done.
                    break;
                }
            }

        }
    }
    
    private static final int LAYOUT_MODE_BELOW = 0;
    private static final int LAYOUT_MODE_ABOVE = 1;
    /** Load a child view into the list, and measure it */
    private void addAndMeasureChild(View child, int layoutMode) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Notes added above go straight after the background and frame, so they draw beneath the
        // rest. Notes added below are appended and draw on top.
        final int index = layoutMode == LAYOUT_MODE_ABOVE ? FIXED_CHILDREN : -1;
        
        // Make this child support a drawing cache
        child.setDrawingCacheEnabled(true);
        addViewInLayout(child, index, params, true);
        child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // The grid is recomputed from the height of each child added, and cells are treated as
        // square. For example, width 480 and border 20 leave 440. A child of 100 then gives 4
        // columns, cells of 110 and a 5-pixel inset. A child height of 0 or larger than that width
        // makes the divisions below divide by zero.
        mChildViewSize = child.getMeasuredHeight();
        int gridWidth = (getWidth()-(2*mBorderWidth));
        mSnapCols = (gridWidth/mChildViewSize);
        mSnapCellSize = gridWidth / mSnapCols;
        mSnapChildOffsetInGrid = (mSnapCellSize - mChildViewSize)/2;
    }
    
    /**
     * The background is clipped to the part of the frame inside the view; the frame is laid out at
     * full size.
     */
    void offsetBackground(int x, int y) {
    	final int r = Math.min(getWidth(), mFrameWidth + mXScrollPosition);
    	final int b = Math.min(getHeight(), mFrameHeight + mYScrollPosition);
    	View backgroundChild = getChildAt(0);
        backgroundChild.layout(x, y, r, b);

    	View frameChild = getChildAt(1);
    	frameChild.layout(x, y, x+mFrameWidth, y+mFrameHeight);
    }
    
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // Posted so the rebuild runs after the current event. All note views are dropped so
            // the next layout reloads them from the adapter.
            post(new Runnable() {
                public void run() {
                    if ( !mIsResumed) {
                        EPLog.i(TAG, "mDataSetObserver - onChanged() when paused - ignoring ");
                        return;
                    }
                    mExtremeNotesNeedRefresh = true;
                    removeNoteViews();
                    requestLayout();
                }
            });
        }
    };
    
    /** 
     * Requesting a new layout while one is in progress makes an error in the log, so
     * the request is posted to run in a different event cycle after the existing layout
     * has completed.  This is used in cases where an onLayout wants another layout pass
     * (for instance via an update in the positionChildren call).
     */
    public void requestLayoutLater() {
        // A layout requested after 100 ms, which also sets the pace of snap animation steps.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                requestLayout();
            }
        },100);
    }

    private View getCachedView() {
        View v;
        // Returns null when the cache is empty, so the adapter creates a new view.
        if (mCachedItemViews.size() != 0) {
            v = mCachedItemViews.removeFirst();
        } else {
            v = null;
        }
        return v;
    }

    View mBackgroundView;
    View mFrameView;
    
    // Data set changes are ignored while this is false.
    public boolean mIsResumed = false;
    
    // Object used for context menu creation.
    AdapterContextMenuInfo mContextMenuInfo= null;
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }
    
    int snapColForLeftOffset(int leftOffset) {
    	// Adding half a cell rounds to the nearest column. With border 20, inset 5 and cell 110, a
    	// left of 140 gives (140-20-5+55)/110 = 1, and leftOffsetForSnapCol(1) maps back to 135.
    	// Columns are capped at the last one, but rows are not.
    	int col = (leftOffset - mBorderWidth - mSnapChildOffsetInGrid + mSnapCellSize/2)/mSnapCellSize;
    	if (col >= (mSnapCols-1)) {
    		col = mSnapCols-1;
    	}
    	return col;
    }

    int snapRowForTopOffset(int topOffset) {
    	return (topOffset - mBorderWidth - mSnapChildOffsetInGrid + mSnapCellSize/2)/mSnapCellSize;
    }

    int leftOffsetForSnapCol(int col) {
    	return (mSnapCellSize * col) + mBorderWidth + mSnapChildOffsetInGrid;
    }

    int topOffsetForSnapRow(int row) {
    	return (mSnapCellSize * row) + mBorderWidth + mSnapChildOffsetInGrid;
    }

    /**
     * Row-major order: with 4 columns, index 6 is column 2 of row 1.
     */
    int snapColForIndex(int index) {
    	return index % mSnapCols;
    }

    int snapRowForIndex(int index) {
    	return index / mSnapCols;
    }

    int leftOffsetForSnapIndex(int index) {
    	return leftOffsetForSnapCol(snapColForIndex(index));
    }

    int topOffsetForSnapIndex(int index) {
        return topOffsetForSnapRow(snapRowForIndex(index));
    }
    
    /******************************************************************************************
     * Testing stuff
     */

	private boolean mExtremeNotesNeedRefresh = true;
	private int mBorderWidth;

	public void testSnap(Cursor cursor) {
	}
    
    private void updateExtremeNotes(Context context) {
        
        // Queried only after a data change. If the cursor is null the extremes stay 0 and the
        // frame falls back to the view size.
        if (mExtremeNotesNeedRefresh) {
            mExtremeNotesNeedRefresh = false;
            mExtremeNoteWidth = 0;
            mExtremeNoteHeight = 0;
            String[] projection = new String[]{
                    "left_offset",
                    "top_offset"};
    
            Cursor cursor = context.getContentResolver().query(Notes.CONTENT_URI, projection, null, null, null);
    
            if (cursor != null) {
                int indexL = cursor.getColumnIndex("left_offset");
                int indexT = cursor.getColumnIndex("top_offset");

                if (cursor.moveToFirst()) {
                    do {
                        int l = cursor.getInt(indexL);
                        int t = cursor.getInt(indexT);
                        mExtremeNoteWidth = Math.max(mExtremeNoteWidth, l);
                        mExtremeNoteHeight = Math.max(mExtremeNoteHeight, t);
                    } while(cursor.moveToNext());
                }
                
                // If we had no notes, then we'll still use a default size here.
                mExtremeNoteWidth += 100;
                mExtremeNoteHeight += 100;
    
                cursor.close();
            }
        }
    }

    /**
     * If we have a dragging child forcast new snap positions for the notes around it.  Once
     * this is done (mDraggingChildViewIndex is -1), then adjust the child views to slide towards
     * their anticipated positions.  We also assign the mIsAnimatingSnap boolean to true to 
     * indicate that we're moving.   Once the children are there, mIsAnimatingSnap
     * is set to false and freezeChildren is called.
     *
     * @return True if we've asked for another onLayout explicitly
     */
    private boolean positionChildren() {
        boolean needLayout = false;
        
        // Outside a drag the drag indices are cleared, so a dropped note is laid out and snapped
        // like every other note.
        if (mTouchState != TOUCH_STATE_DRAG) {
            mDraggingChildViewIndex = INVALID_INDEX;
            mDraggingChildNoteIndex = INVALID_INDEX;
            mDraggingChildNewNoteIndex = INVALID_INDEX;
        }

        // The frame is recomputed on every layout, starting from the view size. It grows to the
        // furthest stored note offsets plus margin, and positionChild widens it further.
        mFrameWidth = getWidth();
        mFrameHeight = getHeight();
        updateExtremeNotes(getContext());
        // Check if we have notes off to the left or the below our window.  Get
        // the note offsets from the database

        mFrameWidth = Math.max(mFrameWidth, mExtremeNoteWidth);
        mFrameHeight = Math.max(mFrameHeight, mExtremeNoteHeight);
        
        // The larger of width and height is used as the drag limit, so the same limit holds in
        // either orientation.
        mMaxFrameWidth = Math.max(getWidth(),getHeight());
        
        boolean movedAny = false;
    	
        // Position our dragged child first; this also works out the note index
        // it would be dropped at, which setSnapDestinations uses.
        if (mDraggingChildViewIndex != INVALID_INDEX) {
            View child = getChildAt(mDraggingChildViewIndex);
            if (child != null) {    // Can be null - if we're in the process of deleting
                movedAny |= positionChild(mDraggingChildViewIndex, child);
            }
        }
        
        // We have to set snap destinations before we position the others because
        // the lay out uses these.

        int noteCount = mAdapter.getCount();
        
        if(mSnapToGrid
                // If animating, we are currently snapping. Don't set new destinations or we'll loop forever.,
                && ! mIsAnimatingAfterSnap
                && ( (mDraggingChildViewIndex != INVALID_INDEX) // We are dragging a note right now
                        || ! mLastSnapToGrid // The prev layout was not snapping
                        || ( mLastSnapNoteCount != noteCount ) )) { // The number of notes changed
            setSnapDestinations();
        }
        // Saved so the next layout can tell whether snapping was just switched on or the note
        // count changed.
        mLastSnapToGrid = mSnapToGrid;
        mLastSnapNoteCount = noteCount;
        
        // Position all the children except for the dragged one.  We also use this 
        // for animating towards snaps
        for (int index=FIXED_CHILDREN; index<getChildCount(); index++) {
            if (index != mDraggingChildViewIndex) {
                View child = getChildAt(index);
                movedAny |= positionChild(index, child);
            }
        }
        traceSnapDestinations();
        
        // While anything is still moving toward a snap, another layout is requested. The first
        // pass in which nothing moves ends the animation and writes the positions.
        if (mTouchState != TOUCH_STATE_DRAG) {
            if (movedAny) {
                // Do all the snapping at once - if nobody moved, we're done.
                mIsAnimatingSnap = true;
                needLayout = true;
            }
            else {
                // Nobody moved during this snap - we're at rest.
                if (mIsAnimatingSnap) {
                    // The snap animation has finished - save the positions.
                    mIsAnimatingSnap = false;
                    mIsAnimatingAfterSnap = false;
                    freezeChildren();
                }
            }
        }
        // If we have a note being draged, we always need to 
        // draw again during touch moves so we must do all of our layout 
        // passes 
        else if (mTouchState == TOUCH_STATE_DRAG) {
            needLayout = true;
        }
        return needLayout;
    }

    /**
     * Used to position a child view
     * @return True if we moved by more than a pixel
     */
    private boolean positionChild(int viewIndex, View child) {

        boolean moved = false;

        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        // A child without a tag can't be positioned.
        final NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder) child.getTag();
        if (vh == null) {
            return false;
        }

        int left = Math.max(mBorderWidth, vh.mLeftOffset);
        int top = Math.max(mBorderWidth, vh.mTopOffset);

        // If we're draging a child, then update its location based on the drag
        if ( (mTouchState == TOUCH_STATE_DRAG) && (viewIndex == mDraggingChildViewIndex) && mTouchState == TOUCH_STATE_DRAG) {
            // View is being dragged - add the drag results
            left += mDragOffsetX;
            top += mDragOffsetY;
            
            // Keep the view inside the frame
            if (left < mBorderWidth) {
                left = mBorderWidth;
            }
            if (top < mBorderWidth) {
                top = mBorderWidth;
            }

            // Keep the view within the maximum frame width.
            if (left + width > mMaxFrameWidth) {
                left = (int) (mMaxFrameWidth - width);
            }

            int newCol = snapColForLeftOffset(left);
            int newRow = snapRowForTopOffset(top);
            // Slots are numbered row by row. With 4 columns, row 1 and column 2 give note index 6.
            // If there are only 5 notes, the index is clamped to 4, which is column 0 of row 1.
            // Row and column are never negative here, because top and left are at least
            // mBorderWidth.
            mDraggingChildNewNoteIndex = (newRow * mSnapCols) + newCol;

            // Keep the new index inside the range of notes.
            int noteCount = mAdapter.getCount();
            if (mDraggingChildNewNoteIndex >= noteCount) {
                mDraggingChildNewNoteIndex = noteCount -1;
                newCol = snapColForIndex(mDraggingChildNewNoteIndex);
                newRow = snapRowForIndex(mDraggingChildNewNoteIndex);
            }
            
            // While a note is held it does not snap. Only its destination is recorded, so that
            // after the drop dropNote can set mIsSnapping and the note slides to this cell.
            vh.mIsSnapping = false;
            vh.mLeftSnapDestination = leftOffsetForSnapCol(newCol);
            vh.mTopSnapDestination = topOffsetForSnapRow(newRow);
        }
        
        // If snapping, move the child towards its snap destination.
        if (vh.mIsSnapping) {
            int newLeft = vh.mLeftSnapDestination;
            int newTop = vh.mTopSnapDestination;        

            int deltaL = newLeft - left;
            int deltaT = newTop - top;
            
            // This eases the note into place. Each pass moves a quarter of the remaining distance
            // while it is over 10 pixels, then covers the rest in one step. For example, a gap of
            // 200 takes steps of 50, 37, 28 and so on. Integer division truncates toward zero, so
            // negative gaps behave the same way.
            if( ! mSnapInstantly) {
                // Move a quarter of the way towards the destination on each pass.
                if (Math.abs(deltaL) > 10) {
                    deltaL /= 4;
                }
                if (Math.abs(deltaT) > 10) {
                    deltaT /= 4;
                }    
            }
            
            left += deltaL;
            top += deltaT;

            // If we're pretty much on target, then we'll say we're done.
            if ( ( Math.abs(deltaL)>1 ) || (Math.abs(deltaT)>1)) {
                moved = true;
            }
            else {
                vh.mIsSnapping = false;
            }
            
            // Update the tag with this new position - this does not touch the DB, just our internal
            // child view list that shows the location of everything.  freezeChildren
            // writes the tag values to the DB.
            vh.mLeftOffset = left;
            vh.mTopOffset = top;
        }

        // Offsets are in board coordinates. Adding the scroll position, which is zero or negative,
        // converts them to view coordinates.
        final int childLeft = left + mXScrollPosition;
        final int childTop = top + mYScrollPosition;

        child.layout(childLeft, childTop, childLeft + width, childTop + height);

        // The frame always covers each note plus a border. Its height also never falls below the
        // bottom of the visible area, so the current scroll position stays valid.
        mFrameWidth = Math.max(mFrameWidth, left + width + mBorderWidth);
        mFrameHeight = Math.max(mFrameHeight, top + height + mBorderWidth);
        mFrameHeight = Math.max(mFrameHeight, getHeight() - mYScrollPosition); 
        return moved;
    }

    private void traceSnapDestinations() {
    }
    
    /** 
     * Called in positionChildren to figure out where are children should be snapped (slid)
     * to.  If they're at those positions as shown in their tag fields, then the animation
     * is done and we can freeze the children by saving their snap destinations to the DB. 
     */
    private void setSnapDestinations() {
        // Worked example of the index shift: the dragged note is 2 and its hoped-for drop index is
        // 5. Notes 3, 4 and 5 first drop to 2, 3 and 4. Only notes whose shifted index is 5 or
        // more move back up, so note 6 stays at 6 and slot 5 is left free for the dragged note.
        // The dragged child itself is skipped here; its destination is set in positionChild.
        for (int childIndex = FIXED_CHILDREN; childIndex < getChildCount(); childIndex++) {
            
            final View child = getChildAt(childIndex);
            final NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder) child.getTag();
            if (vh == null) {
            	EPLog.e(TAG, "setSnapDestinations - child has no tag at "+String.valueOf(childIndex));
            }			
            
            if (vh != null && childIndex != mDraggingChildViewIndex) {
                // If there's no dragging child, then the noteIndex is unchanged.
                // If there is a dragging child, then the noteIndex is adjusted here
                // around the dragged note's old and new positions.
                
                int noteIndex = vh.mNoteIndex;
                
                // Notes after the dragged one move up a slot.
                if( mDraggingChildNoteIndex != INVALID_INDEX
                        && vh.mNoteIndex > mDraggingChildNoteIndex)
                {
                    noteIndex--;
                }
                if (mDraggingChildNewNoteIndex != INVALID_INDEX
                        && noteIndex >= mDraggingChildNewNoteIndex) {
                    // Notes at or after where we hope to drop the dragged
                    // note slide over one slot.
                    noteIndex++;
                }
    
                int newLeft = leftOffsetForSnapIndex(noteIndex);
                int newTop = topOffsetForSnapIndex(noteIndex);
                vh.mLeftSnapDestination = newLeft;
                vh.mTopSnapDestination = newTop;
                        
                if (newLeft != vh.mLeftOffset || newTop != vh.mTopOffset) {
                    vh.mIsSnapping = true;
                }
            }
        }
    }
    
    /** 
     * We've moved our children to their snap destinations, so we can freeze them at those
     * places now.  This also writes the new values to the DB.
     */
    private void freezeChildren() {
        // Writes every note view's snap destination, both to its holder and to the provider.
        // mFreezing is true for the whole batch, because the writes notify observers of the
        // content provider.
        EPLog.i(TAG, "into freezeChildren() - Freezing notes at their snap destinations");
        mFreezing = true;
        // Got to be careful here.  When we freeze the children, those observing the 
        // content provider will get messages telling them to reload their data.
    	ArrayList<ContentProviderOperation> batchOp = new ArrayList<ContentProviderOperation>();
        for (int index=FIXED_CHILDREN; index<getChildCount(); index++) {
            final View child = getChildAt(index);
            final NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder) child.getTag();
            if (vh == null) {
        		EPLog.e(TAG, "freezeChildren - child has no tag at "+String.valueOf(index));
            }
            if (vh != null) {

                int left = vh.mLeftSnapDestination;
                int top = vh.mTopSnapDestination;

                vh.mLeftOffset = left;
                vh.mTopOffset = top;
                vh.mIsSnapping = false;

                ContentProviderOperation op = ContentProviderOperation.newUpdate(
                		ContentUris.withAppendedId(
                				Notes.CONTENT_URI, vh.noteId))
                		.withValue("left_offset", left)
                		.withValue("top_offset", top).build();
                batchOp.add(op);
            }
        }
        
        try {
        	getContext().getContentResolver().applyBatch("com.zallalix.bugme.NoteProviderPro", batchOp);
        }
        catch (Exception ex) {
        	EPLog.e(TAG,"Exception in freezeChildren: "+ex.getMessage());
        }
        snapOffscreenChildren();
        EPLog.i(TAG, "freezeChildren done");
        mFreezing = false;
    }

    /** 
     * Called from our freezeChildren() function.  This works through all the notes in
     * the cursor, and snaps the ones not shown in a child view to their locations.
     */
	private void snapOffscreenChildren() {
		// The cursor position is used as the note index, the same index the views hold in
		// mNoteIndex. Notes without a view are moved to their slot by index alone. Only rows whose
		// offsets change are written.
		Cursor cursor = ((NoteBoardAdapter)getAdapter()).getCursor();
    	ArrayList<ContentProviderOperation> batchOp = new ArrayList<ContentProviderOperation>();
    	ArrayList<Integer> visibleNoteIndices = new ArrayList<Integer>();
        for (int viewIndex=FIXED_CHILDREN; viewIndex<getChildCount(); viewIndex++) {
            final View child = getChildAt(viewIndex);
            final NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder) child.getTag();
            if (vh == null) {
        		EPLog.e(TAG, "snapOffscreenChildren - child has no tag at "+String.valueOf(viewIndex));
            }
            else {
            	visibleNoteIndices.add(vh.mNoteIndex);
            }
        }
        
    	final int oldpos = cursor.getPosition();
    	if (cursor.moveToFirst()) {
    		do {
    			long noteId = cursor.getLong(cursor.getColumnIndex("_id"));
    			int oldLeft = cursor.getInt(cursor.getColumnIndex("left_offset"));
    			int oldTop = cursor.getInt(cursor.getColumnIndex("top_offset"));
    			int index = cursor.getPosition();
    			if ( ! visibleNoteIndices.contains(index)) {
    				// Not on the screen - move it to it's snap position
    				
    				int newLeft = leftOffsetForSnapIndex(index);
                    int newTop = topOffsetForSnapIndex(index);
                    if (newLeft != oldLeft || newTop != oldTop) {
                    	Uri noteUri = ContentUris.withAppendedId(Notes.CONTENT_URI, noteId);
                    	ContentProviderOperation op = ContentProviderOperation.newUpdate(
                    			noteUri).withValue("left_offset", newLeft).withValue(
                    					"top_offset", newTop).build();
                    	batchOp.add(op);
                    }
                    
    			}
    		}
    		while (cursor.moveToNext());
    	}

    	try {
    		if ( ! batchOp.isEmpty()) {
    			getContext().getContentResolver().applyBatch("com.zallalix.bugme.NoteProviderPro", batchOp);
    		}
    	}
    	catch (Exception ex) {
    		EPLog.e(TAG,"Exception in snapOffscreenChildren: "+ex.getMessage());
    	}
    	// The adapter shares this cursor, so its position is restored after the walk.
    	cursor.moveToPosition(oldpos);
	}
    
    /**
     * Draws item views from their drawing cache, scaled and rotated by their
     * jaunty angle.  Views without a drawing cache or tag are drawn by the superclass.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long time) {

    	boolean handledDraw = false;
        Bitmap bitmap = child.getDrawingCache();
        if (bitmap == null) {
            handledDraw = super.drawChild(canvas, child, time);
        }
        else {

        	NoteBoardAdapter.ViewHolder vh = (NoteBoardAdapter.ViewHolder) child.getTag();
        	if (vh == null) {
        		// Let the superclass draw it since we don't know any better.
        		handledDraw = super.drawChild(canvas, child, time);
        	}
        	else {
        		float jauntyAngle = vh.mJauntyAngle;

        		// Note it's top and left are the same as our offset within our parent.
        		// It's width and height are the same as the measure we gave it.
        		int top = child.getTop();
        		int left = child.getLeft();

        		int width = child.getWidth();
        		int height = child.getHeight();

        		float scale = 0.8492f; // Scale of a note at rest.
        		if ((vh.mNoteIndex == mDraggingChildNoteIndex)
        				|| (vh.mNoteIndex == mClickChildNoteIndex)){
        			scale = 0.9435f; // Dragged or clicked notes are drawn larger.
        		}
        		drawFace(canvas, bitmap, top, left
        				, width/2, height/2
        				, scale,
        				jauntyAngle);
        		// The return value tells the caller whether to invalidate again. false means no
        		// more frames are requested for this child.
        		handledDraw = false;
        	}
        }
        
        return handledDraw;
    }


    /**
     * Rotates the bitmap about its centre, then scales it about the centre and places it so the
     * centre stays at the child's centre.
     */
    private void drawFace(Canvas canvas, Bitmap bitmap, int top, int left, int xc, int yc, float scale, float angle) {
        if (mCamera == null) {
            mCamera = new Camera();
        }
        mCamera.save();
        mCamera.translate(0, 0, yc);
        mCamera.rotateZ(angle);
        mCamera.translate(0, 0, -yc);

        if (mMatrix == null) {
            mMatrix = new Matrix();
        }

        mCamera.getMatrix(mMatrix);

        mCamera.restore();

        // preTranslate runs before the camera rotation and the post calls after it. Changing this
        // order would rotate or scale about the top-left corner.
        mMatrix.preTranslate(-xc, -yc);
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(left + xc, top + yc);

        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
        }
        
        // Tilted notes are drawn slightly faded. For example, an angle of 10 gives alpha 235.
        mPaint.setAlpha(255 - (int) (2 * Math.abs(angle)));
        canvas.drawBitmap(bitmap, mMatrix, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
