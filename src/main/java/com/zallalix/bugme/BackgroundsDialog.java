/*
 * Shows a dialog grid of paper backgrounds, six per row, sized to 80 percent of the display's
 * shorter side, with an optional store button below. onCreate reads the list from PaperPack and
 * builds one image button per paper in an absolute layout inside a scroll view. prepare then
 * focuses the current paper. A click, or gaining focus in touch mode, records the button's index
 * and dismisses the dialog. The dismiss listener can then ask the query methods which kind of
 * button it was and fetch the chosen paper.
 */
package com.zallalix.bugme;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.zallalix.bugme2.pro.R;

import java.util.ArrayList;

public class BackgroundsDialog extends Dialog  {
	

	/**
	 * Fixed view id given to the store button.
	 */
	private final static int BUY_BUTTON_ID = 100;
	
private final static String TAG = "BackgroundsDialog";
	
	final int NUM_BACKGROUNDS_PER_ROW = 6;
	
	
	private AbsoluteLayout mLayout;
	  private ArrayList<Paper> mPapers;
	
	/**
	 * Base pixel sizes for the grid. onCreate rescales SPACER_HEIGHT and the button size to the
	 * screen, but leaves SPACER_WIDTH at 1.
	 */
	private int SPACER_HEIGHT = 1; 
	private int SPACER_WIDTH = 1;
	
	private int BACKGROUND_BUTTON_WIDTH = 48; 
	private int BACKGROUND_BUTTON_HEIGHT = 48;
	
	private int BUY_BUTTON_HEIGHT = 0;
	private int BUY_BUTTON_TEXT_SIZE = 0;

	int NUM_BACKGROUNDS;
    int NUM_ROWS;
    
    private boolean mShowActionableItems;
		
	/**
	 * Index of the chosen button: -1 for none, 0 to size-1 for a paper, and size for the store
	 * button.
	 */
	private int mClickedButtonIndex;
	
	BackgroundGridButton[] mBackgroundButtons;
	
	
		
	/**
	 * The flag is kept for onCreate, which passes it to PaperPack.readFlatList. The store button's
	 * text size and height are read here as pixel dimensions.
	 */
	public BackgroundsDialog(Context context, DialogInterface.OnDismissListener aDismissListener, boolean aShowActionableItems)
	{
		super(context);	    	    
	    mShowActionableItems = aShowActionableItems;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setOnDismissListener(aDismissListener);
		
		
		BUY_BUTTON_TEXT_SIZE = (int)context.getResources().getDimension(R.dimen.buy_button_text_size);
		BUY_BUTTON_HEIGHT = (int)context.getResources().getDimension(R.dimen.buy_button_height);
	} 
		   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager)(getContext().getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay(); 
		display.getMetrics(metrics);
		
		mPapers = PaperPack.readFlatList(getContext(), mShowActionableItems);
		
		NUM_BACKGROUNDS = mPapers.size();
	    // Ceiling division, so a partial last row still counts: 13 papers give (13+5)/6 = 3 rows.
	    NUM_ROWS = (NUM_BACKGROUNDS + NUM_BACKGROUNDS_PER_ROW - 1) / NUM_BACKGROUNDS_PER_ROW;	    
	    mBackgroundButtons = new BackgroundGridButton[NUM_BACKGROUNDS];
	    
		// On a 720x1280 screen the shorter side is 720, so the available width is 576. The desired
		// width is 6*(48+1)+1 = 295, giving a scale of about 1.95. Buttons become 93 px and the
		// spacer stays 1 px.
		float available_width = (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.80F);
		float desired_width = (NUM_BACKGROUNDS_PER_ROW * (BACKGROUND_BUTTON_WIDTH + SPACER_HEIGHT) + SPACER_HEIGHT);
		float scale = available_width / desired_width;
		
		SPACER_HEIGHT = (int)(SPACER_HEIGHT * scale);
		BACKGROUND_BUTTON_WIDTH = (int)(BACKGROUND_BUTTON_WIDTH * scale);
		BACKGROUND_BUTTON_HEIGHT = (int)(BACKGROUND_BUTTON_HEIGHT * scale);
		
	    ScrollView scroller = new ScrollView(getContext());	    
	    mLayout = new AbsoluteLayout(getContext());
	    // Placeholder position only; addBackgroundButtons later gives each button its real grid
	    // coordinates.
	    AbsoluteLayout.LayoutParams dummyParams = new AbsoluteLayout.LayoutParams(BACKGROUND_BUTTON_WIDTH, BACKGROUND_BUTTON_HEIGHT, 0, 0);
	    
	    for (int i = 0; i < NUM_BACKGROUNDS; i++)
	    {
	    	mBackgroundButtons[i] = new BackgroundGridButton(getContext());
	    	mLayout.addView(mBackgroundButtons[i], dummyParams);
	    	
	    	mBackgroundButtons[i].setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The tag is the paper index set in BackgroundGridButton.init.
					buttonClicked((Integer)v.getTag());
					
				}
			});
	    }
	    
	    android.view.ViewGroup.LayoutParams sparams = new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	    		ViewGroup.LayoutParams.WRAP_CONTENT);	    
	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	    		ViewGroup.LayoutParams.WRAP_CONTENT);	    
	    
	    addBackgroundButtons();	    

	    
	    // The store button is added only when Utils.iapEnabled() is true. The vendor branch adds
	    // nothing.
	    if (Utils.iapEnabled()==false)
        {
                if (Utils.mVendor == 0)
                {
                        //no buy button without in-app purchases
                }
        }
        else
        {
                addBuyButton((int)available_width);
        }
	    
	    scroller.addView(mLayout, params);
	    
	    addContentView(scroller, sparams);	 	    		    
	}
	
	
	public boolean mPreparingDialog;
	
	/**
	 * Must run after onCreate, which fills mPapers. It focuses the button whose paper id matches,
	 * or the last button if none match. mPreparingDialog stays true during requestFocus, so that
	 * focus change is not taken as a touch-mode click. An empty list focuses nothing.
	 */
	public void prepare(Paper aSelectedPaper)
	{
		mClickedButtonIndex = -1;
		mPreparingDialog = true;
		for (int i = 0; i < mPapers.size(); i ++)
		{
			if (i == (mPapers.size()-1) || (aSelectedPaper != null && aSelectedPaper.mPaperId.compareTo(mPapers.get(i).mPaperId) == 0))
			{
				mBackgroundButtons[i].requestFocus();
				
				break;				
			}
		}
		mPreparingDialog = false;
	}
	
	private void addBackgroundButtons()
    {
        int col = 0;
        int row = 0;
        
        // Walks every slot of the grid row by row. addBackgroundButton skips slots past the last
        // paper, so with 13 papers the third row places only its first button.
        while (row < NUM_ROWS)
        {
            addBackgroundButton(col, row);
            col++;
            if (col == NUM_BACKGROUNDS_PER_ROW)
            {
                    col = 0;
                    row++;
            }
        }
    	
    }
    
    int backgroundButtonTop(int row)
    {
            return (row * (BACKGROUND_BUTTON_HEIGHT + SPACER_HEIGHT));
    }
    
    int backgroundButtonLeft(int col)
    {
            // Example with 4 papers: the row is shifted by (6-4)/2 = 1 slot, so column 0 starts
            // one button width plus spacer from the left.
            if (NUM_BACKGROUNDS < NUM_BACKGROUNDS_PER_ROW)
            {
                    //center a partial single row
                    float resultf = (col + ((NUM_BACKGROUNDS_PER_ROW - NUM_BACKGROUNDS) / 2.0F));
                    resultf *= (BACKGROUND_BUTTON_WIDTH + SPACER_WIDTH);
                    return (int)resultf;
            }
            else
            {
                    return (BACKGROUND_BUTTON_WIDTH + SPACER_WIDTH) * col;
            }
            

    }
 
    private void addBackgroundButton(int col, int row)
    {
        // Row-major index: row 2, column 3 gives 2*6+3 = 15.
        int index = (row * NUM_BACKGROUNDS_PER_ROW) + col;
        
        if (index < NUM_BACKGROUNDS)
        {
            int x = backgroundButtonLeft(col);
            int y = backgroundButtonTop(row);
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(BACKGROUND_BUTTON_WIDTH, 
											    BACKGROUND_BUTTON_HEIGHT, 
											    x, 
											    y);
	    
            BackgroundGridButton button = mBackgroundButtons[index];
            
            button.init(this, row, col);
            button.setLayoutParams(params);
            button.setVisibility(View.VISIBLE);            
        }
    }
    
    
    
    
    private void addBuyButton(int aWidth)
    {
    	
    
    	Button buyButton = new Button(this.getContext());
    	if (Utils.iapEnabled()==false)
    	{
    		buyButton.setText("Buy BugMe! Stickies Pro");	    
    	}
    	else
    	{
    		buyButton.setText("Visit Paper Store");
    	}
    	buyButton.setId(BUY_BUTTON_ID);
    	// The tag equals the paper count, which is the value buyButtonClicked checks for.
    	buyButton.setTag(NUM_BACKGROUNDS);
    	buyButton.setTextSize(BUY_BUTTON_TEXT_SIZE);
    	AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(aWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
													     0, 
													     backgroundButtonTop(NUM_ROWS));
    	  
    	buyButton.setLayoutParams(params);
    	buyButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				buttonClicked((Integer)v.getTag());
				
			}
		});
    	
    	mLayout.addView(buyButton, params);
    }
                
    
    private void buttonClicked(Integer index)
    {
    	mClickedButtonIndex = index;
    	dismiss();
    }

    public boolean buyButtonClicked()
    {
    	if (mClickedButtonIndex == -1)
    	{
    		return false;
    	}
    	else
    	{
    		// Only the store button carries a tag equal to the paper count.
    		return (mClickedButtonIndex == mPapers.size());
    	}
    }
    
    public boolean backgroundClicked()
    {
    	if (mClickedButtonIndex == -1)
    	{
    		return false;
    	}
    	else
    	{
    		// Photo-picker and camera entries are papers in the list, but they are reported by
    		// their own methods and excluded here.
    		return (mClickedButtonIndex < mPapers.size() && !photoButtonClicked() && !cameraButtonClicked());
    	}

    }
    
    public Paper paperForSelection()
    {
    	// Valid only after a paper button was chosen. With -1 or the store index, ArrayList.get
    	// throws IndexOutOfBoundsException.
    	return mPapers.get(mClickedButtonIndex);
    }
    
    public boolean photoButtonClicked()
    {
    	if (mClickedButtonIndex == -1 || mClickedButtonIndex >= mPapers.size())
    	{
    		return false;
    	}
    	else
    	{
    		return mPapers.get(mClickedButtonIndex).isPickPhotoAction();
    	}

    }
    
    public boolean cameraButtonClicked()
    {
    	if (mClickedButtonIndex == -1 ||  mClickedButtonIndex >= mPapers.size())
    	{
    		return false;
    	}
    	else
    	{
    		return mPapers.get(mClickedButtonIndex).isCameraAction();
    	}
    }
    
    
    
    
    private class BackgroundGridButton extends ImageButton {

        private int buttonIndex;
        BackgroundsDialog mDialog;
            
        public BackgroundGridButton(Context context) {
           super(context);
        }

        
        public void init(BackgroundsDialog aDialog, int row, int col)
        {
        	int paperIndex = (row * NUM_BACKGROUNDS_PER_ROW + col);
            mDialog = aDialog;

            // The thumbnail is about 80 percent of the button, dividing first in integers: a 93-px
            // button gives 93/10*8 = 72 px.
            setImageBitmap(mPapers.get(paperIndex).getThumbImage(getContext(), BACKGROUND_BUTTON_WIDTH /10 * 8, BACKGROUND_BUTTON_HEIGHT / 10 * 8));
            
            setScaleType(ScaleType.CENTER);
            // The tag and buttonIndex hold the same row-major paper index; the tag is what the
            // click listener reads.
            setTag(row * NUM_BACKGROUNDS_PER_ROW + col);
            buttonIndex = row * NUM_BACKGROUNDS_PER_ROW + col;
            this.setClickable(true);
            this.setFocusable(true);                        
            this.setFocusableInTouchMode(true);
        }
        
        
        /**
         * Both overrides only delegate to ImageButton.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	return super.onTouchEvent(event);
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) {
        	return super.onTrackballEvent(event);
        }

        
        @Override
        protected void onFocusChanged(boolean gainFocus, int direction,
        		Rect previouslyFocusedRect) {

        	super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        	
        	//in touch mode gaining focus counts as a selection, except while the dialog is being prepared
        	if (mDialog.mPreparingDialog == false)
        	{
        		if (gainFocus)
        		{
        			// Outside touch mode, keys or the trackball move focus without selecting
        			// anything, and only the click listener picks a paper.
        			if (isInTouchMode())
        			{
        				mDialog.buttonClicked(buttonIndex);
        			}
        		}
        		
        	}
        }


	}

}
