package com.zallalix.bugme;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ScrollView;

import com.zallalix.bugme2.pro.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * The class which provides the dialog for selecting the time using a clock-like layout.
 *
 */
public class TimeWheelDialog extends Dialog {
	
	private OnTimeChangedListener mListener;
	private AbsoluteLayout mLayout;
	ClockDigit [] mHourButtons = new ClockDigit[12];
	ClockDigit [] mMinuteButtons = new ClockDigit[12];
	Button mAmpmButton;
	private int FRAME_WIDTH=300;
	private int CENTER_X=150;
	private int CENTER_Y=150;
	double HOUR_BUTTON_RADIUS=24;
	double MINUTE_BUTTON_RADIUS=20;
	private int AMPM_TEXT_SIZE=17;
	private int HOUR_TEXT_SIZE=20;
	private int MINUTE_TEXT_SIZE=15;
	private int mHour24 = 0;
	private int mMinute = 0;

	/**
	 * Interface which Activities will implement in order to receive the changed time 
	 * if the user selects a new time.
	 *
	 */
	public interface OnTimeChangedListener {    
		void timeChanged(int hour24, int minute);
	}
	
	/**
	 * Sets the time shown by the dialog and updates the buttons and title.
	 */
	public void prepare(int hour24, int minute) {
		mHour24 = hour24;
		mMinute = minute;
		selectButtonsForTime();		
	}

	/**
	 * Constructor.
	 * @param context
	 * @param listener
	 */
	public TimeWheelDialog(Context context, OnTimeChangedListener listener) {
        super(context);
        mListener = listener;
	}

	/** {@inheritDoc} 
	 * onCreate makes the dialog, adding the clock layouts and sizing everything according
	 * to the screen size.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		OnTimeChangedListener listener = new OnTimeChangedListener()
	        {
	            public void timeChanged( int anHour, int aMinute) {
	                // call the original activity to inform it we've changed the time.
	            	mListener.timeChanged(anHour, aMinute);
	            	// dismiss the dialog
	        		dismiss();
	            }
	        };
	        
		// measure screen to scale the drawable to fit the screen.
    	DisplayMetrics dm = new DisplayMetrics();
    	((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		// The frame is 90% of the shorter screen side, so the square clock fits in either
		// orientation. For example, 480x800 gives 432, a centre of 216 and a scale of 1.44 below.
		FRAME_WIDTH = Math.min(dm.widthPixels, dm.heightPixels)*9/10;
		CENTER_X = FRAME_WIDTH/2;
		CENTER_Y = FRAME_WIDTH/2;

		// All sizes are laid out for a 300 pixel frame and scaled by this factor. The int fields
		// truncate, so 17 * 1.44 = 24.48 becomes 24.
		float buttonScale = (float)FRAME_WIDTH / 300;
		HOUR_BUTTON_RADIUS *= buttonScale;
		MINUTE_BUTTON_RADIUS *= buttonScale;
		AMPM_TEXT_SIZE *= buttonScale;
		HOUR_TEXT_SIZE *= buttonScale;
		MINUTE_TEXT_SIZE *= buttonScale;
		
		// The clock sits in a ScrollView so it can still be reached if the frame is taller than
		// the dialog space.
		ScrollView scroller = new ScrollView(getContext());
		mLayout = new AbsoluteLayout(getContext());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams frameParams = new ViewGroup.LayoutParams(CENTER_X*2, CENTER_Y*2);
		
		addClockButtons();
		scroller.addView(mLayout, frameParams);
		addContentView(scroller, params);
	}
	
	/** {@inheritDoc} */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// retrieve state.
		mHour24 = savedInstanceState.getInt("mHour24");
		mMinute = savedInstanceState.getInt("mMinute");
		// update state
		selectButtonsForTime();
	}
	
	/** {@inheritDoc} */
	@Override
	public Bundle onSaveInstanceState() {
		Bundle b = super.onSaveInstanceState();
		b.putInt("mHour24", mHour24);
		b.putInt("mMinute", mMinute);
		return b;
	}

    /**
     * adds all the buttons representing the time display.
     */
	private void addClockButtons() {
		float centerX = CENTER_X;
		float centerY = CENTER_Y;
		int buttonIndex=0;
		// Inset by 3 for the background's 3 pixel outline. At 300 wide this gives r = 147, hour
		// ring 120 and minute ring 76, so the two rings of buttons just touch.
		double r = centerX-3;
		double hourRadius, minuteRadius, buttonRadius;

		// static image for the background.
		hourRadius = r - 3 - HOUR_BUTTON_RADIUS;
		minuteRadius = hourRadius - HOUR_BUTTON_RADIUS - MINUTE_BUTTON_RADIUS;
		// The cast applies before the doubling, so the background is 2 * (int)r square.
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams((int)r*2, (int)r*2, 
				(int)(CENTER_X-r), (int)(CENTER_Y-r));
		ClockBackgroundView b = new ClockBackgroundView(getContext());
		mLayout.addView(b, params);

		// create the ampm button. Button IDs start at 0.
		params = new AbsoluteLayout.LayoutParams(
				(int)HOUR_BUTTON_RADIUS*3, (int)HOUR_BUTTON_RADIUS*2,
				(int) (CENTER_X - 3.0*HOUR_BUTTON_RADIUS/2.0), (int)(CENTER_Y - HOUR_BUTTON_RADIUS ));
		mAmpmButton = new Button(getContext());
		mAmpmButton.setFocusable(true);
		mAmpmButton.setClickable(true);
		// IDs run 0 for AM/PM, then alternate hour and minute for each digit (1 to 24). The focus
		// links below depend on these IDs.
		mAmpmButton.setId(buttonIndex++);
		// initialize the background
		mAmpmButton.setBackgroundResource(R.drawable.ep_popup_btn);
		mAmpmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AMPM_TEXT_SIZE);
		mAmpmButton.setTextColor(Color.DKGRAY);
		mAmpmButton.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				ampmClicked();
			}
		});
		mLayout.addView(mAmpmButton, params);
		
		// add the 12 digits hour/minute buttons in the clock circle
		for(int digit=1;digit<13;digit++){
			// Subtracting a quarter turn puts 12 at the top and 3 on the right, because screen y
			// grows downward. For example, digit 3 gives theta 0 and digit 12 gives 3π/2.
			double theta = ((float)(Math.PI * 2.0) * (((double)digit / 12.0) - 0.25));
			float x, y;

			// create the hour clock button
			x = centerX + (float)(hourRadius * Math.cos(theta));
			y = centerY + (float)(hourRadius * Math.sin(theta));
			buttonRadius = HOUR_BUTTON_RADIUS;
			params = new AbsoluteLayout.LayoutParams((int)buttonRadius*2, (int)buttonRadius*2,
								 (int)(x - buttonRadius), (int)(y - buttonRadius));
			ClockDigit clockButton = new ClockDigit(getContext(), 
													String.valueOf(digit), 
													HOUR_TEXT_SIZE,
													digit, (int)buttonRadius);
			clockButton.setId(buttonIndex++);
			clockButton.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(View v) {
					// The tag is the digit 1 to 12 set in the ClockDigit constructor.
					hourClicked((Integer)v.getTag());
				}
			});
			// Digit 12 is stored at index 0, so that mHour24 % 12 finds it for both 0 and 12.
			mHourButtons[digit%12] = clockButton;
			mLayout.addView(clockButton, params);

			x = centerX + (float)(minuteRadius * Math.cos(theta));
			y = centerY + (float)(minuteRadius * Math.sin(theta));
			buttonRadius = MINUTE_BUTTON_RADIUS;
			params = new AbsoluteLayout.LayoutParams((int)buttonRadius*2, (int)buttonRadius*2,
								 (int)(x - buttonRadius), (int)(y - buttonRadius));
			
			// Digit 12 gives minute 0 and digit 3 gives 15. The tag is the minute value itself.
			int minute = 5*(digit%12);
			clockButton = new ClockDigit(getContext(), 
													String.format(":%02d", minute), 
													MINUTE_TEXT_SIZE,
													minute, (int)buttonRadius);
			clockButton.setId(buttonIndex++);
			clockButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					minuteClicked((Integer)v.getTag());
				}
			});
			mLayout.addView(clockButton, params);
			mMinuteButtons[digit%12] = clockButton;			

		}
		// link the buttons for navigation with the trackball
		mMinuteButtons[0].setNextFocusDownId(mAmpmButton.getId());
		mMinuteButtons[3].setNextFocusLeftId(mAmpmButton.getId());
		mMinuteButtons[6].setNextFocusUpId(mAmpmButton.getId());
		mMinuteButtons[9].setNextFocusRightId(mAmpmButton.getId());
		mAmpmButton.setNextFocusUpId(mMinuteButtons[0].getId());
		mAmpmButton.setNextFocusRightId(mMinuteButtons[3].getId());
		mAmpmButton.setNextFocusDownId(mMinuteButtons[6].getId());
		mAmpmButton.setNextFocusLeftId(mMinuteButtons[9].getId());		
		// select the 12 button when we start up so that it'll be highlighted if the
		// user uses the trackball.
		mHourButtons[0].requestFocus();
		// The button arrays are only filled here. Calling selectButtonsForTime, and so prepare,
		// before onCreate has run would hit null entries.
		selectButtonsForTime();		
	}

	/**
	 * selects the hour and minute buttons based on the time provided.
	 */
	private void selectButtonsForTime() {

		// clear all buttons
		for(int i=0;i<12;i++){
			mHourButtons[i].setHighlight(false);
			mMinuteButtons[i].setHighlight(false);
		}
		// set the appropriate hours and minutes
		mHourButtons[mHour24%12].setHighlight(true);
		if((mMinute %5) == 0){
			mMinuteButtons[(mMinute/5) % 12].setHighlight(true);
		}
		// label the ampm button.
		String ampm;
		if(mHour24 >= 12) 
			ampm = "PM";
		else
			ampm = "AM";
		mAmpmButton.setText(ampm);

		// set the dialog title to the selected time.
		Calendar cal = Calendar.getInstance();
		// Only the time fields are set on today's date. The date is used only to format the title
		// in the locale's short style.
		cal.set(Calendar.HOUR_OF_DAY, mHour24);
		cal.set(Calendar.MINUTE, mMinute);
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
		setTitle(df.format(cal.getTimeInMillis()));	
	}

	/** selects new buttons and informs the original activity that the time has changed. */	
	private void timeChanged() {
		selectButtonsForTime();
		// This notifies the listener passed to the constructor on every change. The dialog stays
		// open.
		mListener.timeChanged(mHour24, mMinute);		
	}
	
	/** handles the am/pm button */
	private void ampmClicked() {
		// Moving by 12 keeps the same clock hour and keeps mHour24 within 0 to 23.
		if(mHour24 >= 12) 
			mHour24 -= 12;
		else
			mHour24 += 12;
		timeChanged();
	}

	/** handles the hour button */
	private void hourClicked(Integer hour) {
		// Keeps the current am/pm half of the day.
		if(mHour24 >= 12) 
			mHour24 = hour%12+12; // keep the current am/pm half of the day.
		else
			mHour24 = hour%12;
		timeChanged();
	}

	/** handles the minute button */
	private void minuteClicked(Integer minute) {
		mMinute = minute;
		timeChanged();
	}
	
	/** Converts the provided length in device independent pixels to screen pixels,
	 * so that a given length, e.g. 100, appears the same regardless of the
	 * screen pixel density. */
	private int pixelsForDip(int dip){
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, so 100 dip at density 1.5 gives 150.
		return (int)(dip*scale + 0.5f);
	}
	
	/**
	 * pair of subclasses which handle the clock face decorations.
	 *
	 */
	private class ClockBackgroundView extends View {
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint mCenterPaint;

        public ClockBackgroundView(Context context){
            super(context);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3.0f);
            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCenterPaint.setColor(Color.LTGRAY);
            mCenterPaint.setStrokeWidth(3.0f);
            mCenterPaint.setStyle(Paint.Style.FILL);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            float r = getWidth()/2;
            // The outline is inset by half its stroke so it is not clipped at the view edge. A
            // width of 294 gives a radius of 145.5.
            float radius = r - mPaint.getStrokeWidth()*0.5f;
            canvas.translate(r, r);
            // The fill is drawn first so the outline stays on top.
            canvas.drawCircle(0, 0, radius, mCenterPaint);
            RectF rectF = new RectF(-radius, -radius, radius, radius);
            canvas.drawOval(rectF, mPaint);
        }
	}
	
	private class ClockDigit extends Button {
		private boolean mHighlight = false;
		private int mRadius;
		
		public ClockDigit(Context context, String text, int textSize, int value, int radius){
			super(context);
			this.setText(text);
			setTextColor(Color.DKGRAY);
			setIncludeFontPadding(false);
			// Negative padding together with no font padding leaves room for the text inside the
			// small circular button.
			setPadding(-2, -2, -2, -2);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			setTag(value);
			setClickable(true);
			setFocusable(true);
			mRadius = radius;
			updateImage();
		}
		
		public void setHighlight(boolean highlight){
			mHighlight = highlight;
			updateImage();
		}
		
		/**
		 * Focus takes precedence over every other state. Without focus, highlight wins over
		 * pressed.
		 */
		private void updateImage(){
			if(hasFocus()){
				if(isPressed())
					setBackgroundResource(R.drawable.btn_circle_pressed);
				else if(mHighlight)
					setBackgroundResource(R.drawable.btn_circle_selected_highlight);
				else
					setBackgroundResource(R.drawable.btn_circle_selected);
			}
			else if(mHighlight)
					setBackgroundResource(R.drawable.btn_circle_highlight);
			else if(isPressed())
					setBackgroundResource(R.drawable.btn_circle_pressed);
			else
				setBackgroundResource(R.drawable.btn_circle_normal);
		}

	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        // updateImage runs after super so that isPressed and hasFocus already reflect this
	        // event.
	        boolean b = super.onTouchEvent(event);
	        updateImage();
	        return b;
	    }

	    @Override
	    protected void onFocusChanged(boolean focused, int direction, Rect rect) {
	        super.onFocusChanged(focused, direction, rect);
	        updateImage();
	    }

		@Override
		public boolean onTrackballEvent(MotionEvent event) {
				boolean b = super.onTrackballEvent(event);
				updateImage();
				return b;
		}

		public boolean getHighlight(){
			return mHighlight;
		}
	}

}
