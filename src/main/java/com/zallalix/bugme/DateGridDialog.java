/*
 * Shows a date picker dialog built on an absolute grid: a Today/Tomorrow row, a row of three month
 * buttons between left and right arrows, and a calendar of day buttons for the selected month. The
 * selected date lives in mCalendar. Each tap handler changes it and rebuilds the month and day
 * buttons where the shown month may have changed. It then goes through dateChanged, which
 * refreshes highlights and the title and passes the new time in milliseconds to the constructor's
 * listener. onCreate must run before prepare or any rebuild, because those reuse the buttons it
 * creates and sizes.
 */
package com.zallalix.bugme;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.zallalix.bugme2.pro.R;

import java.util.Calendar;

public class DateGridDialog extends Dialog {

	/**
	 * Selected date and time. Its time of day carries through every date change, since the
	 * handlers only set or add the year, month and day fields.
	 */
	Calendar mCalendar = Calendar.getInstance();

	final int NUM_YEARS = 4;
	final int NUM_MONTHS = 3;
	/**
	 * One slot per possible day number, indexed by day minus one.
	 */
	final int NUM_DAYS = 32;
	
	DateGridButton mTodayButton;
	DateGridButton mTomorrowButton;
	ImageButton mLeftButton;
	ImageButton mRightButton;
	
	DateGridButton[] mDayButtons = new DateGridButton[NUM_DAYS];
	DateGridButton[] mMonthButtons = new DateGridButton[NUM_MONTHS];
	
	int mThisYear;
	/**
	 * Sizes in pixels for a 300-pixel-wide frame. onCreate multiplies each by the screen scale
	 * factor, and the int ones truncate on the way back, for example 37 × 1.5 = 55.5 becomes 55.
	 */
	private int SPACER_HEIGHT = 5;
	private int TODAY_BUTTON_WIDTH = 144;
	private int YEAR_BUTTON_HEIGHT = 37;
	private int YEAR_BUTTON_WIDTH = 72;
	private int MONTH_BUTTON_HEIGHT = 62;
	private int MONTH_BUTTON_WIDTH = 58;
	private int DAY_BUTTON_WIDTH = 42;
	private int DAY_BUTTON_HEIGHT = 30;
	private int YEAR_BUTTON_TEXT = 18;
	private float MONTH_BUTTON_TEXT = 15;
	private float DAY_BUTTON_TEXT = 17.5f;
	private int FRAME_WIDTH = 300;
	/**
	 * Overwritten in onCreate by dayButtonTop(7), which leaves room for seven day rows instead of
	 * six.
	 */
	private int FRAME_HEIGHT = YEAR_BUTTON_HEIGHT + SPACER_HEIGHT + MONTH_BUTTON_HEIGHT + SPACER_HEIGHT + (DAY_BUTTON_HEIGHT*6) + SPACER_HEIGHT;
	
	private AbsoluteLayout mLayout;
	private OnDateChangedListener mListener;

	/**
	 * The listener is called on every date change, not only once when a choice is finished.
	 */
	public DateGridDialog(Context context, OnDateChangedListener listener) {
		super(context);
		mListener = listener;
	}
	
	/**
	 * Loads a time into the picker, rebuilds both grids for its month, and highlights its day and
	 * month. The buttons come from onCreate, so this is for a dialog that has already been
	 * created.
	 */
	public void prepare(long alarmTime) {
		mCalendar.setTimeInMillis(alarmTime);
		rebuildForNewDate();
		selectButtonsForTime();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    OnDateChangedListener l = new OnDateChangedListener() {
			public void dateChanged(long alarmTime) {
				mListener.dateChanged(alarmTime);
				dismiss();
			}
	    };
		
	    DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);

        // The frame takes the shorter screen side minus 20 pixels, so it fits in both portrait and
        // landscape. scalefactor maps the 300-pixel design onto it: a 620-pixel side gives 600 and
        // a factor of 2.0, making a day button 84 wide and seven columns 588.
        FRAME_WIDTH = Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels)-20;
        float scalefactor = (float)(FRAME_WIDTH / 300.0);
        
        SPACER_HEIGHT *= scalefactor;
        TODAY_BUTTON_WIDTH *= scalefactor;
        YEAR_BUTTON_HEIGHT *= scalefactor;
        YEAR_BUTTON_WIDTH *= scalefactor;
        MONTH_BUTTON_HEIGHT *= scalefactor;
        MONTH_BUTTON_WIDTH *= scalefactor;
        DAY_BUTTON_WIDTH *= scalefactor;
        DAY_BUTTON_HEIGHT *= scalefactor;
        YEAR_BUTTON_TEXT *= scalefactor;
        MONTH_BUTTON_TEXT *= scalefactor;
        DAY_BUTTON_TEXT *= scalefactor;
    	// Seven rows below the month bar; at factor 2.0 this is 74 + 10 + 124 + 10 + 420 = 638
    	// pixels.
    	FRAME_HEIGHT = dayButtonTop(7);
        
        // Create layout
		ScrollView scroller = new ScrollView(this.getContext());
    	// AbsoluteLayout places each child by the x and y in its own params, so every button's
    	// position comes from the add methods. The scroll view lets a grid taller than the window
    	// be scrolled.
    	mLayout = new AbsoluteLayout(this.getContext());

    	// Create buttons
    	AbsoluteLayout.LayoutParams dummyParams = new AbsoluteLayout.LayoutParams(DAY_BUTTON_WIDTH, DAY_BUTTON_HEIGHT, 0, 0);

    	mTodayButton = new DateGridButton(this.getContext());
    	mLayout.addView(mTodayButton, dummyParams);
    	mTodayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Today and Tomorrow carry tag 0, which their handlers ignore.
				todayClicked((Integer)v.getTag());
			}
		});

    	mTomorrowButton = new DateGridButton(this.getContext());
    	mLayout.addView(mTomorrowButton, dummyParams);
    	mTomorrowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tomorrowClicked((Integer)v.getTag());
			}
		});
    	
    	mLeftButton = new ImageButton(this.getContext());
    	mLayout.addView(mLeftButton, dummyParams);
    	mLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				arrowClicked(-1);
			}
		});
    	for (int i=0; i<NUM_MONTHS; i++) {
    		mMonthButtons[i] = new DateGridButton(this.getContext());
    		mLayout.addView(mMonthButtons[i], dummyParams);
    		mMonthButtons[i].setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
					// Month tags hold year*100 + month index, decoded in monthClicked.
					monthClicked((Integer)v.getTag());
    			}
    		});
    	}
    	mRightButton =  new ImageButton(this.getContext());
    	mLayout.addView(mRightButton, dummyParams);
    	mRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				arrowClicked(1);
			}
		});
    	for (int i=0; i<NUM_DAYS; i++) {
    		mDayButtons[i] = new DateGridButton(this.getContext());
    		mLayout.addView(mDayButtons[i], dummyParams);
    		mDayButtons[i].setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
					// Day tags hold the day number itself.
					dayClicked((Integer)v.getTag());
    			}
    		});
    	}
    	mThisYear = Calendar.getInstance().get(Calendar.YEAR);
        
		// Layout buttons
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FRAME_WIDTH, FRAME_HEIGHT);

		// These need both the buttons created above and the scaled sizes, so they must come after
		// both.
		addTodayButton();
		addMonthButtons();
		addDayButtons();

		scroller.addView(mLayout, frameParams);
		this.addContentView(scroller, params);
		selectButtonsForTime();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the selection saved under alarmTime and rebuilds the grid for it.
		long alarmTime = savedInstanceState.getLong("alarmTime");
		prepare(alarmTime);
	}

	@Override
	public Bundle onSaveInstanceState(){
	    Bundle b = super.onSaveInstanceState();
	    // Only the selected time is saved; the grid is rebuilt from it on restore.
	    b.putLong("alarmTime", mCalendar.getTimeInMillis());
	    return b;
	}
	

	private void addTodayButton() {
		int x = 0, y = 0;
		AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(
				TODAY_BUTTON_WIDTH, YEAR_BUTTON_HEIGHT, x, y);
		mTodayButton.init(YEAR_BUTTON_TEXT, "Today", 0, false, false, false);
		mTodayButton.setLayoutParams(p);

		// Tomorrow sits directly to the right of Today in the same top row.
		x += TODAY_BUTTON_WIDTH;
		p = new AbsoluteLayout.LayoutParams(
				TODAY_BUTTON_WIDTH, YEAR_BUTTON_HEIGHT, x, y);
		mTomorrowButton.init(YEAR_BUTTON_TEXT, "Tomorrow", 0, false, false, false);
		mTomorrowButton.setLayoutParams(p);
	}
	
	private void addMonthButtons() {
		// Midnight on the first of the current month, so a shown month counts as past only if it
		// lies before this month.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		today.set(Calendar.DAY_OF_MONTH, 1);
		
		// The clone starts at the selected month, keeping its day and time, so the three buttons
		// show that month and the two after it.
		Calendar temp = (Calendar)mCalendar.clone();
		int col = 0;
		int i=0;
		addArrowButton(col++, mLeftButton, R.drawable.button_left);

		while (i<NUM_MONTHS) {
			// %tb and %tY give the abbreviated month name and the year, on two lines.
			String monthName = String.format("%tb\n%tY", temp, temp);
			// For month index 11 the tag is year*100 + 11. The current month is flagged as today
			// and drawn bold.
			int tag = temp.get(Calendar.MONTH)+(temp.get(Calendar.YEAR)*100);
			addMonthButton(col++, i++, tag, monthName, temp.before(today),(temp.get(Calendar.MONTH)==today.get(Calendar.MONTH) && temp.get(Calendar.YEAR) == today.get(Calendar.YEAR)));
			temp.add(Calendar.MONTH, 1);
		}
		addArrowButton(col++, mRightButton, R.drawable.button_right);
	}
	
	private void addArrowButton(int col, ImageButton button, int res) {
		// Column 0 holds the left arrow and column 4 the right arrow, with the months in columns 1
		// to 3. At scale 1 the row spans 5 × 58 = 290 pixels.
		int x = col*MONTH_BUTTON_WIDTH;
		int y = YEAR_BUTTON_HEIGHT + SPACER_HEIGHT;
		AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(
				MONTH_BUTTON_WIDTH, MONTH_BUTTON_HEIGHT, x, y);
		button.setBackgroundResource(res);
		button.setLayoutParams(p);
	}
	
	private void addMonthButton(int col, int i, int tag, String monthName, boolean inThePast, boolean today) {
		int x = col*MONTH_BUTTON_WIDTH;
		int y = YEAR_BUTTON_HEIGHT + SPACER_HEIGHT;
		AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(
				MONTH_BUTTON_WIDTH, MONTH_BUTTON_HEIGHT, x, y);
		DateGridButton b = mMonthButtons[i];
		b.init(
				(int)MONTH_BUTTON_TEXT,
				monthName, 
				tag, 
				inThePast, 
				false, 
				today);
		b.setLayoutParams(p);
	}
	
	private void addDayButtons() {

		int month = mCalendar.get(Calendar.MONTH);

		// Midnight today, so the current day itself never counts as past.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		Calendar temp = (Calendar)mCalendar.clone();
		temp.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7. Shifting it by the locale's first day gives the
		// column: a month starting Wednesday (4) lands in column 3 when weeks start on Sunday (1),
		// and in column 2 when they start on Monday (2).
		int col = temp.get(Calendar.DAY_OF_WEEK);
		int firstDow = mCalendar.getFirstDayOfWeek();
		// Offset the day of week based on our particular translation of it.
		col = (col+7-firstDow)%7;
		int row = 0;
		
		int i = 1;
		// Walks the month day by day; col wraps to a new row after column 6, so a 31-day month
		// starting in column 6 reaches row 5, the sixth row.
		while (temp.get(Calendar.MONTH)==month) {
			int dow = temp.get(Calendar.DAY_OF_WEEK);
			// Weekend shading is always Saturday and Sunday, whatever day the locale starts the
			// week on.
			addDayButton(
					col, 
					row, 
					i, 
					temp.before(today), 
					dow == Calendar.SUNDAY || dow == Calendar.SATURDAY,
					(temp.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) && temp.get(Calendar.MONTH) == today.get(Calendar.MONTH) && temp.get(Calendar.YEAR)==today.get(Calendar.YEAR)));
			if (++col > 6) {
				col = 0;
				row++;
			}
			i++;
			temp.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// Hide the buttons for days this month doesn't have
		while (i <= NUM_DAYS) {
			// i is now one past the month's last day, so this hides every slot from there to the
			// end of the array. addDayButton makes a slot visible again when a longer month is
			// drawn.
			if (mDayButtons[i-1] != null)
				mDayButtons[i-1].setVisibility(View.GONE);
			i++;
		}
	}
	/**
	 * The y offset of a day row; rows start below the top row, the month row and two spacers.
	 */
	int dayButtonTop(int row) {
		return YEAR_BUTTON_HEIGHT + SPACER_HEIGHT + MONTH_BUTTON_HEIGHT + SPACER_HEIGHT + (DAY_BUTTON_HEIGHT*row);
	}

	private void addDayButton(int col, int row, int i, boolean inThePast, boolean weekend, boolean today) {
		int x = col*DAY_BUTTON_WIDTH;
		int y = this.dayButtonTop(row);
		AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(
				DAY_BUTTON_WIDTH, DAY_BUTTON_HEIGHT, x, y);
		// Day i uses slot i-1, the same index selectButtonsForTime highlights.
		DateGridButton b = mDayButtons[i-1];
		b.init(
				(int)DAY_BUTTON_TEXT,
				String.valueOf(i),
				i, 
				inThePast, 
				weekend, 
				today);
		b.setLayoutParams(p);
		b.setVisibility(View.VISIBLE);
	}
	
    /**
     * Re-derives every highlight from mCalendar. It clears them all, then marks Today or Tomorrow
     * if either matches, the selected day, and the month button whose tag matches, and finally
     * sets the title.
     */
    private void selectButtonsForTime() {

        // Highlight the day button
		mTodayButton.setHighlight(false);
		mTomorrowButton.setHighlight(false);
    	Calendar today = Calendar.getInstance();
    	Calendar tomorrow = Calendar.getInstance();
    	tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		if (mCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && 
    			mCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) && 
    			mCalendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
			mTodayButton.setHighlight(true);
		}

		if (mCalendar.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && 
    			mCalendar.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH) && 
    			mCalendar.get(Calendar.DAY_OF_MONTH) == tomorrow.get(Calendar.DAY_OF_MONTH)) {
			mTomorrowButton.setHighlight(true);
		}

		for (int i=0; i<NUM_DAYS; i++) {
			if (mDayButtons[i] != null) {
				mDayButtons[i].setHighlight(false);
			}
		}
        int j = mCalendar.get(Calendar.DAY_OF_MONTH)-1;
        int month = mCalendar.get(Calendar.MONTH);
        int year = mCalendar.get(Calendar.YEAR);
        // Slot DAY_OF_MONTH-1 holds the selected day only because the grid was built for
        // mCalendar's month before this runs.
        mDayButtons[j].setHighlight(true);
        
        // Highlight the month button
        int i=0;
        boolean focus = false;
        // If any month button has focus, focus moves to the highlighted one below, so keyboard or
        // trackball focus follows the selection after a rebuild.
        while (i<NUM_MONTHS) {
        	if (mMonthButtons[i].hasFocus())
        		focus = true;
        	i++;
        }
        i=0;
        while (i<NUM_MONTHS) {
            if (mMonthButtons[i] != null) {
            	int tag = (Integer) mMonthButtons[i].getTag();
            	int calendarMonth = tag%100;
            	int calendarYear = tag/100;

            	boolean highlight = (calendarMonth == month && calendarYear==year);
    			mMonthButtons[i].setHighlight(highlight);
    			if (highlight && focus)
    				mMonthButtons[i].requestFocus();
            }
        	i++;
        }

        month = mCalendar.get(Calendar.MONTH);
		this.setTitle(Note.formatSmartDate(mCalendar.getTimeInMillis(), true));
	}

    /**
     * Common end of every tap handler: refresh highlights and title first, then report the
     * selected time.
     */
    private void dateChanged() {
    	selectButtonsForTime();
		mListener.dateChanged(mCalendar.getTimeInMillis());
    }
    
	private void dayClicked(Integer i) {
		// The month is unchanged, so the grid stays and only the highlights change.
		mCalendar.set(Calendar.DAY_OF_MONTH, i);
		dateChanged();
	}

	private void arrowClicked(Integer i) {
		// Calendar.add clamps the day to the new month's length; the 31st plus one month lands on
		// the 30th of a 30-day month.
		mCalendar.add(Calendar.MONTH, i);
		rebuildForNewDate();
		dateChanged();
	}

	private void monthClicked(Integer i) {
		boolean changedMonth = false;
		int month = i%100;
		int year = i/100;
		if (month != mCalendar.get(Calendar.MONTH) || year != mCalendar.get(Calendar.YEAR))
			changedMonth = true;
		// The day is clamped to the tapped month, as Calendar.add does for the arrows.
		int day = mCalendar.get(Calendar.DAY_OF_MONTH);
		// Setting day 1 first keeps the month and year changes from rolling over. With day 31
		// kept, moving to a 30-day month would spill into the month after, and getActualMaximum
		// would then measure the wrong month.
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		mCalendar.set(Calendar.MONTH, month);
		mCalendar.set(Calendar.YEAR, year);
		mCalendar.set(Calendar.DAY_OF_MONTH, Math.min(day, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		// Tapping the month that is already selected keeps the grid and only reports the date
		// again.
		if (changedMonth)
			rebuildForNewDate();
		dateChanged();
	}

	private void rebuildForNewDate() {
		addDayButtons();
		addMonthButtons();
	}

	private void todayClicked(Integer i) {
		// Keeps the selected time of day and replaces only the date.
		Calendar now = Calendar.getInstance();
		mCalendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
		mCalendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
		mCalendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
		rebuildForNewDate();
		dateChanged();
	}
	
	private void tomorrowClicked(Integer i) {
		Calendar now = Calendar.getInstance();
		mCalendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
		mCalendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
		// The lenient Calendar rolls a day past the month's end into the next month, so 31 + 1
		// becomes the 1st of the following month.
		mCalendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH)+1);
		rebuildForNewDate();
		dateChanged();
	}
	
	/**
	 * Receives the selected time, in milliseconds since the epoch, after each change.
	 */
	public interface OnDateChangedListener {
		void dateChanged(long ms);
	}

	/**
	 * A Button that draws its background from its state: highlight, focus, pressed, past or
	 * weekend. init resets its text, tag and flags each time the grid is rebuilt.
	 */
	private class DateGridButton extends Button {
	    
		private boolean mHighlight = false;
	    private boolean mInThePast;
	    private boolean mWeekend;
	    private boolean mToday;
	    
		public DateGridButton(Context context) {
			super(context);
		}

		public void init(int textSize, String text, int tag, boolean inThePast, boolean weekend, boolean today){

			this.setText(text);
			// Sizes are already scaled pixels, so the unit is pixels rather than scaled points.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			this.setIncludeFontPadding(false);
			this.setTag(tag);
			this.setClickable(true);
			this.setFocusable(true);
	    	mInThePast = inThePast;
	    	mWeekend = weekend;
	    	mToday = today;			
	    	// Today is black bold italic, past dates are red and the rest dark grey. Past buttons
	    	// are also disabled so they cannot be tapped.
	    	if (mToday) {
	    		this.setTextColor(Color.BLACK);	    		
	    		this.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
	    	} else if (mInThePast) {
	    		this.setTextColor(Color.RED);
	    	} else {
	    		this.setTextColor(Color.DKGRAY);
	    	}
	    	if (mInThePast)
	    		this.setEnabled(false);
	    	else
	    		this.setEnabled(true);
	    	this.updateImage();
		}
		
		public void setHighlight(boolean b) {
			mHighlight = b;
			this.updateImage();
		}
		
		/**
		 * When focused, pressed wins, then the highlighted image (with a disabled variant for past
		 * dates), else the plain focused one. When not focused, highlight wins over pressed, then
		 * weekend, then normal.
		 */
		private void updateImage() {
			if (this.hasFocus()) {
				if (this.isPressed())
					this.setBackgroundResource(R.drawable.btn_day_pressed);
				else {
					if (mHighlight) {
						if (mInThePast)
							this.setBackgroundResource(R.drawable.btn_day_selected_highlight_disabled);
						else
							this.setBackgroundResource(R.drawable.btn_day_selected_highlight);
					} else {
						this.setBackgroundResource(R.drawable.btn_day_selected);
					}
				}
			} else {
				if (mHighlight) {
					if (mInThePast)
						this.setBackgroundResource(R.drawable.btn_day_highlight_disabled);
					else
						this.setBackgroundResource(R.drawable.btn_day_highlight);
				} else if (this.isPressed()) {
					this.setBackgroundResource(R.drawable.btn_day_pressed);
				} else {
					if (mWeekend) {
						this.setBackgroundResource(R.drawable.btn_day_weekend);
					} else {
						this.setBackgroundResource(R.drawable.btn_day_normal);
					}
				}
			}
		}
		
		/**
		 * Touch, focus and trackball events can change the pressed or focus state, so each redraws
		 * the background after the base class has handled it.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean b = super.onTouchEvent(event);
			this.updateImage();
			return b;
		}
		
		@Override
		protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect){
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
			this.updateImage();
		}

		@Override
		public boolean onTrackballEvent(MotionEvent event) {
			boolean b = super.onTrackballEvent(event);
			this.updateImage();
			return b;
		}
		
		public boolean getHighlight() {
			return mHighlight;
		}
	}
}
