/*
 * Builds a title-less dialog with a two-row grid of pen buttons, eight colours in a thin row and
 * eight in a thick row, scaled to 80% of the screen's shorter side. prepare focuses the button for
 * the current pen. Tapping a button, or giving it focus in touch mode, turns its index into width
 * 2 or 4 and a colour, tells the listener and dismisses. prepare uses the buttons built in
 * onCreate, so it must run after the dialog has been created.
 */
package com.zallalix.bugme;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.zallalix.bugme2.pro.R;

public class PaletteDialog extends Dialog {
	public interface OnPenChangedListener {
    	public void penChanged(int width, int color);
    }
	
	/**
	 * Matches COLORS index for index; colorFromName and the button layout rely on that order.
	 */
	static String[] COLOR_NAMES = {
	    "black", "purple", "blue", "green", "red", "orange", "yellow", "white"
	}; 
	
	static int[] COLORS = {
	    Color.BLACK, 0xff442e79, Color.BLUE, Color.GREEN, Color.RED, 0xffff9221, Color.YELLOW, Color.WHITE
	};

	/**
	 * Compares names without regard to case and returns black when nothing matches; setting i to
	 * the array length ends the loop after the first match.
	 */
	public static int colorFromName(String colorName) {
		int color = COLORS[0];
		for (int i = 0; i < COLOR_NAMES.length; i++) {
			if (colorName.equalsIgnoreCase(COLOR_NAMES[i])) {
				color = COLORS[i];
				i = COLOR_NAMES.length;
			}
		}
		return color;
	}
	
	final int NUM_COLORS = 8;

	/**
	 * Indexes 0-7 are the thin pens and 8-15 the thick pens, in COLORS order, which matches
	 * ButtonIds.
	 */
	final int NUM_PENS = NUM_COLORS * 2;

	final int[] ButtonIds = {
			R.drawable.black, R.drawable.purple, R.drawable.blue, R.drawable.green,
			R.drawable.red, R.drawable.orange, R.drawable.yellow, R.drawable.white,
			R.drawable.black_thick, R.drawable.purple_thick, R.drawable.blue_thick, R.drawable.green_thick, 
			R.drawable.red_thick, R.drawable.orange_thick, R.drawable.yellow_thick, R.drawable.white_thick 
	};

	private AbsoluteLayout mLayout;
	private int SPACER_HEIGHT = 1;
	private int SPACER_WIDTH = 1;

	private int PEN_BUTTON_WIDTH = 35;
	private int PEN_BUTTON_HEIGHT = 35;
	private float PEN_BUTTON_TEXT = 17.5f;
	
	/**
	 * Each slot is index row * NUM_COLORS + col; the buttons are created in onCreate, and the
	 * slots are null until then.
	 */
	PenGridButton mPenButtons[] = new PenGridButton[NUM_PENS];

	private OnPenChangedListener mListener;
	
	private int mPenWidth;
	private int mPenColor;
	
	// Prevent the current pen button from registering a focus gained
	// when we set up the dialog
	public boolean mPreparingDialog;
	
	public PaletteDialog(Context context, OnPenChangedListener listener)
	{
		super(context);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    mListener = listener;
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setLayout (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		DisplayMetrics metrics;
		metrics = new DisplayMetrics();
		WindowManager mgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE); 
		mgr.getDefaultDisplay().getMetrics(metrics); 
		// For example, a 720x1280 screen gives 576 as the target width. The base width is
		// (35+1)*8+1 = 289, so the ratio is about 1.993.
		float width = Math.min(metrics.widthPixels, metrics.heightPixels);
		width *= 80.0f/100.0f;

		float baseWidth = (PEN_BUTTON_WIDTH + SPACER_HEIGHT)*8 + SPACER_HEIGHT ;
		float ratio = (width / baseWidth);
		// Compound assignment truncates to int, so with ratio 1.993 the spacers stay at 1 and the
		// buttons become (int)69.76 = 69 pixels.
		SPACER_HEIGHT *= ratio;
		SPACER_WIDTH  *= ratio;
		PEN_BUTTON_WIDTH *= ratio;
		PEN_BUTTON_HEIGHT *= ratio;
		PEN_BUTTON_TEXT *= ratio;
		
		ScrollView sv = new ScrollView(getContext());
		mLayout = new AbsoluteLayout(getContext());

		// This shared placeholder at position 0,0 is replaced per button in addPenButton.
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(PEN_BUTTON_WIDTH,
				PEN_BUTTON_HEIGHT, 0, 0);

		for (int i = 0; i < NUM_PENS; i++) {
			mPenButtons[i] = new PenGridButton(getContext());
			mLayout.addView(mPenButtons[i], layoutParams);

			mPenButtons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tag is the pen index set in PenGridButton.init, so the buttons must be
					// initialised before any click.
					penClicked((Integer) v.getTag());			
			    }
			});

		}

		LayoutParams viewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Must follow the creation loop, because addPenButton initialises and positions the
		// buttons already in mPenButtons.
		addPenButtons();

		sv.addView(mLayout, layoutParams2);
		addContentView(sv, viewParams);
	}

	public void prepare(int penWidth, int color)
	{
		// The flag stops the focus request in setButtonStates from counting as a pen pick and
		// dismissing the dialog.
		mPreparingDialog = true;
		mPenColor = color;
		mPenWidth = penWidth;
		setButtonStates();
		mPreparingDialog = false;
	}

	private class PenGridButton extends ImageButton {
		private PaletteDialog mDialog;
		private int mIndex;
		private boolean mCurrent = false;
		public PenGridButton(Context context) {
			super(context);
		}		
		/**
		 * Stores the pen index, sets the image and tag and makes the button focusable. In touch
		 * mode the first tap then gives focus instead of a click, and onFocusChanged picks the
		 * pen.
		 */
		public void init(PaletteDialog dialog, int row, int col) {
			int penIndex = row * NUM_COLORS + col;
			mDialog = dialog;
			mIndex = penIndex;
			setImageResource(ButtonIds[penIndex]);
			setTag(Integer.valueOf(row * NUM_COLORS + col));
			setClickable(true);		
			setFocusable(true);		
			setFocusableInTouchMode(true);		
		}
	    @Override
	    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
	        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	        // Acts only when focus is gained in touch mode outside prepare, so the focus set by
	        // setButtonStates and keyboard navigation do not pick a pen.
	        if (!mDialog.mPreparingDialog && gainFocus && isInTouchMode()) {
	        	mDialog.penClicked(mIndex);
	        }
	    }
	}

	private void addPenButtons()
	{
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < NUM_COLORS; i++) {
				addPenButton(i, j);
			}
		}
	}

	private void setButtonStates()
	{
		// Stays 0 (black) when the colour is not in COLORS.
		int index = 0;
		for (int i = 0; i < NUM_COLORS; i++) {
			if (mPenColor == COLORS[i]) {
				index = i;
				i = NUM_COLORS;
			}
		}
		// Width 2 selects the thin row and any other width the thick row; purple at width 4 gives
		// 1 + 8 = 9.
		int row = (mPenWidth == 2) ? 0 : 1;

		index += row * NUM_COLORS;
		for (int i = 0; i < NUM_PENS; i++) {
			if (i == index) {
				// Mark the current pen by focusing it; focus changes while preparing are ignored.
				mPenButtons[i].requestFocus();
			}
		}
	}

	/**
	 * With buttons 69 high and spacer 1, row 1 starts at 1 * (69 + 1) = 70.
	 */
	int penButtonTop(int j) {	
		return j * (PEN_BUTTON_HEIGHT + SPACER_HEIGHT);
	}

	int penButtonLeft(int i) {
		return i * (PEN_BUTTON_WIDTH + SPACER_WIDTH);
	}
	
	 private void addPenButton(int i, int j)
	    {
	        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(PEN_BUTTON_WIDTH,
	                PEN_BUTTON_HEIGHT, penButtonLeft(i),
	                penButtonTop(j));

	        PenGridButton penButton = mPenButtons[j * NUM_COLORS + i];
	        penButton.init(this, j, i);
	        penButton.setLayoutParams(layoutParams);
	        penButton.setVisibility(View.VISIBLE);
	    }

	/**
	 * The listener is told before the dialog is dismissed.
	 */
	private void penChanged(int width, int color) {
		mListener.penChanged(width, color);
        dismiss();
	}

	private void penClicked(Integer position) {
		// For example, position 11 gives row 1 and column 3, which is width 4 and Color.GREEN.
		int j = position.intValue() / NUM_COLORS;
		int i = position.intValue() - (j * NUM_COLORS);
       	penChanged(j == 0 ? 2 : 4, COLORS[i]);
	}
	
}
