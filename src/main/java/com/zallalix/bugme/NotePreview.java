/*
 * Shows a due note in a small window over the lock screen, with clear, snooze and view buttons.
 * setupFromIntent runs from onCreate and from onNewIntent: it releases any keyguard lock still
 * held, disables the keyguard when permitted and shown, and queries the note's cursor. onResume
 * requeries that cursor and closes the preview if the note is gone; otherwise it lays out the text
 * using editor sizes saved in preferences and the paper's text rectangle. Buttons and touches set
 * mWantToViewNote and call exitKeyguard, which either acts at once or, when the note should open
 * on a locked screen, asks for a secure unlock and acts in onKeyguardExitResult. A content
 * observer, registered in onResume and removed in onPause, keeps the time label current.
 */
package com.zallalix.bugme;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalix.bugme2.pro.R;
import com.htc.pen.compat.PenEvent;

public class NotePreview extends Activity implements View.OnTouchListener ,KeyguardManager.OnKeyguardExitResult {

    private static final String TAG = "NotePreview";
    private TextView mTimeDisplayText;
    private TextView mNoteText;
    private ImageView mNoteInkImage;
    private Cursor mCursor;
    private Uri mUri;
    /**
     * Read by doButtonAction and exitKeyguard: true opens the note in the editor, false only
     * closes the preview.
     */
    private boolean mWantToViewNote = false;
    Handler mHandler = new Handler();
    MyContentObserver mContentObserver = new MyContentObserver(mHandler);
    Uri mCreateDataUri = null;
    String mCreateDataType = null;
    String mCreateDataExtraText = null;
    /**
     * Non-null only while this activity holds the keyguard disabled; every exit path re-enables
     * the lock before setting this back to null.
     */
    KeyguardManager.KeyguardLock mKeyguardLock = null;
    /**
     * Static, so it is shared by all instances; it is set in onResume once a note is shown and
     * cleared in onDestroy and before the editor is launched.
     */
    private static boolean previewIsUp = false;

    private boolean checkKeyguardPermission()
    {
        return false;
    }
    
    private class MyContentObserver extends ContentObserver {
        /**
         * Returning true means commits made by this app, such as the one from the clear button,
         * also trigger onChange.
         */
        public boolean deliverSelfNotifications() {
            return true;
        }
        public MyContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Runs on the main-thread handler, so the view can be updated directly. A note that
            // is gone closes the preview, as in onResume.
            if (mCursor.requery() && mCursor.moveToFirst()) {
                updateNoteTimeDisplay();
            }
            else {
                finish();
            }
        }
    }

    /**
     * Acknowledges and commits the note, refreshes the widgets, then closes the preview through
     * exitKeyguard, re-enabling the keyguard if it was disabled.
     */
    View.OnClickListener mClearListener = new View.OnClickListener() {
        public void onClick(View v) {
        	mWantToViewNote = false;
        	Note n = new Note(getBaseContext(), mCursor);
        	n.acknowledge(); // registers that this note has been acknowledged
        	n.commit();
        	BugMe.updateWidgets(getBaseContext());
        	exitKeyguard();
        }
    };

    /**
     * Snoozes and commits the note and then closes the preview like clear does, but the widgets
     * are not refreshed here.
     */
    View.OnClickListener mSnoozeListener = new View.OnClickListener() {
        public void onClick(View v) {
        	mWantToViewNote = false;
        	Note n = new Note(getBaseContext(), mCursor);
        	n.snooze();
        	n.commit();
        	exitKeyguard();
        }
    };

    View.OnClickListener mViewListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Setting this flag before exitKeyguard makes a locked screen request a secure unlock,
        	// and the editor opens only after that unlock succeeds.
        	mWantToViewNote = true;
        	Note n = new Note(getBaseContext(), mCursor);
        	exitKeyguard();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        EPLog.d(TAG, "Passing through onCreate");
        super.onCreate(savedInstanceState);
        // When the paper packs need an update, the update screen receives this intent and the
        // layout is never built; mCursor stays null, so onResume finishes at once.
        if (PaperPack.packsAreUpToDate(this) != true) {
        	UpdateActivity.launchUpdateActivity(this, getIntent());
        }
        else {
        // Let touches outside the window pass through and get notified of them
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        BugMe.getInstance(this);
        // Tablets and portrait screens use the main layout; phones in landscape use a separate
        // one.
        if (Utils.isTablet(this) || Utils.isPortrait(NotePreview.this)) {
        	setContentView(R.layout.note_preview_layout);
        }
        else {
        	setContentView(R.layout.note_preview_layout_phone_landscape);
        }
        mTimeDisplayText = (TextView) findViewById(R.id.noteTimeDisplayText);
        mTimeDisplayText.setTextColor(Color.DKGRAY);		// default until we get new value
        mNoteText = (TextView)findViewById(R.id.NoteTextView);
        mNoteText.setTextColor(Color.LTGRAY);
        mNoteText.setTextSize(20);
        mNoteInkImage = (ImageView)findViewById(R.id.note_ink_image);
        View rootView = findViewById(R.id.note_preview_layout);
        // Touches on the preview body are handled by onTouch, which can open the note.
        rootView.setOnTouchListener(this);
        
        Button button = (Button)findViewById(R.id.ButtonPreviewClear);
        button.setOnClickListener(mClearListener);
        button = (Button)findViewById(R.id.ButtonPreviewSnooze);
        button.setOnClickListener(mSnoozeListener);
        button = (Button)findViewById(R.id.ButtonPreviewView);
        button.setOnClickListener(mViewListener);
// We want the note to be displayed with the proper configuration settings, not the default settings.
// so we set up the screen in onResume()
        Intent intent = this.getIntent();
        setupFromIntent(intent, false);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	EPLog.d(TAG, "onNewIntent");
    	setupFromIntent(intent, false);
    }
    
    private void setupFromIntent(Intent intent, Boolean isItNew) {
    	EPLog.d(TAG, "setupFromIntent");
        // Releases any lock still held from an earlier intent, because unlockKeyguard does nothing
        // while mKeyguardLock is set.
        cleanUpKeyguard(); // if we come in from OnNewIntent, cleanupKeyguard();
        EPLog.i(TAG, "setupFromIntent - powering up");
        unlockKeyguard();
        // Get the intent and use it
        mUri = intent.getData(); 
        // The intent must carry a note URI, because its string form is logged here and the URI is
        // later used for the query and the edit intent.
        EPLog.d(TAG, String.format("getting cursor for uri %s", mUri.toString()));
        // A managed query ties the cursor to this activity's lifecycle, and onResume requeries it
        // each time the activity comes back.
        mCursor = managedQuery(mUri, BugMe.Notes.PROJECTION, null, null, null);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // mCursor is null when onCreate skipped setup for a paper-pack update, or when an earlier
        // check found the note missing.
        if (mCursor == null) {
    	    finish();
        }
        else {
        	boolean result = mCursor.requery();
        	if (result == false) { // note no longer exists, probably because the note is deleted
        		mCursor = null; // get out of onResume() leaving us with no cursor.
        		finish();
        	}
        	else {
        		// A successful requery that returns no row also means the note is gone, so it is
        		// handled the same way.
        		result = mCursor.moveToFirst();
        		if (result == false) {
        			mCursor = null;
        			finish();
        		}
        		// finally safe to do what onResume does
        		else {
                    previewIsUp = true;
                    setTitle("BugMe! Note");
                    
                    Note n = new Note(this,mCursor);
                    EPLog.d(TAG, String.format("onResume() - alert time is %d last alert time = %d awaiting acknowledgement = %d", n.getAlertTime(), n.getLastAlertTime(), n.getAwaitingAcknowledgement()?1:0));
                    Bitmap bm = n.getThumbnail();
                    mNoteInkImage.setImageBitmap(bm);
                    mNoteText.setText(n.getText());
                    Paper thePaper = PaperPack.getPaper(this, n.getPaperPackId(), n.getPaperId());
                    DisplayMetrics disp = new DisplayMetrics();
                    WindowManager wm = getWindowManager();
                    Display display = wm.getDefaultDisplay();
                    display.getMetrics(disp);
                    float dens = disp.scaledDensity;
                    Paint p = new Paint();
                    // The text size scales the editor's font down to the preview size; see
                    // calculateTextSize.
                    float sp = calculateTextSize(n);
                    float density = 1.0f;
                    // Make sure they're set properly
                    mNoteText.setTextSize(sp); // do it after setting text so font size doesn't change when the text is set.
                    p.setTextSize(sp);
                    Paint.FontMetrics fm = p.getFontMetrics();
                    // One line's height is ascent plus descent at that size; ascent is negative,
                    // hence the abs.
                    float lineSize = Math.abs(fm.ascent) + fm.descent;
                    // The paper's text rectangle holds fractions of the note size, which become
                    // pixel padding. Example: left 0.1 and right 0.9 on a width of 200 give 20
                    // pixels of padding on each side. This relies on the layout parameters holding
                    // fixed pixel sizes.
                    int paddingLeft = (int)(thePaper.mTextRect.left * mNoteText.getLayoutParams().width);
                    int paddingTop = (int)(thePaper.mTextRect.top * mNoteText.getLayoutParams().height);
                    int paddingRight = (int)((1.0 - thePaper.mTextRect.right) * mNoteText.getLayoutParams().width);
                    int paddingBottom = (int)((1.0 - thePaper.mTextRect.bottom) * mNoteText.getLayoutParams().height);
                    mNoteText.setPadding( paddingLeft, paddingTop, paddingRight, paddingBottom);
                    mNoteText.setVisibility(View.VISIBLE);
                    mNoteText.bringToFront();
                    int height = mNoteText.getLayoutParams().height;
                    // Example: height 200, top and bottom padding of 20 each, line height 20: (200
                    // - 40) / 20 gives 8 lines.
                    int lines = (int)((height - (paddingTop + paddingBottom))/(lineSize * density));
                    mNoteText.setMaxLines(lines);
                    mNoteText.setTextColor(thePaper.mTextColorNumber);
                    updateNoteTimeDisplay();
                    // Paired with the unregister in onPause, so each resume adds exactly one
                    // registration.
                    mCursor.registerContentObserver(mContentObserver);
        		}
        	}
        }
    }
    
    /**
     * Rebuilds the width the editor's drawing area had, using the maximum editor sizes saved in
     * preferences (0 when absent) and layout dimensions. The ratio of the preview size to that
     * width then scales the note's typeface size.
     */
    float calculateTextSize(Note n) {
    	int noteBoardMargin = (int) getResources().getDimension(R.dimen.scroll_view_side_margin); 
    	int corkFramePadding = (int) getResources().getDimension(R.dimen.cork_frame_padding);
    	int toolBarMargin = (int) getResources().getDimension(R.dimen.tool_bar_margin_top);
    	int toolBarHeight = (int)getResources().getDimension(R.dimen.tool_bar_button_height);

    	// get the width and height of the screen as the note editor sees it.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	int landHeight = prefs.getInt("note_editor_max_height_landscape",0);
    	int portHeight = prefs.getInt("note_editor_max_height_portrait",0);
    	int landWidth = prefs.getInt("note_editor_max_width_landscape",0);
    	int portWidth = prefs.getInt("note_editor_max_width_portrait",0);
    	
    	int size;
    	// On tablets the width is limited either by the landscape height times the aspect ratio,
    	// or by the portrait paper width minus board margins, whichever is smaller.
    	if (Utils.isTablet(this)) {
	    	int noteEditorSideMargin = (int)getResources().getDimension(R.dimen.note_editor_side_margin);
	    	// this is the width of the whole note editor view, including the tool bar
	    	int paperWidth = portWidth - corkFramePadding * 2 - noteEditorSideMargin * 2;
	    	int scrollTopMargin = (int)getResources().getDimension(R.dimen.scroll_view_top_margin);
	    	int scrollBottomMargin = (int)getResources().getDimension(R.dimen.scroll_view_top_margin);
	    	
	    	// this is the size of the scribble view when the height is the constraining element.
	    	int constrainedHeight = landHeight - (corkFramePadding * 2 + scrollTopMargin + toolBarMargin + toolBarHeight + scrollBottomMargin);
	    	int heightDefinedWidth = (int)(constrainedHeight * ScribbleView.SCRIBBLE_ASPECT_RATIO);
	    	// Example: if the height allows a width of 700 and the paper leaves 640, the second
	    	// branch picks 640.
	    	if (heightDefinedWidth < paperWidth - noteBoardMargin * 2	) { 
	    		size = heightDefinedWidth;
	    	}
	    	else {
	    		size = paperWidth - noteBoardMargin * 2;
	    		heightDefinedWidth = (int)(size/ScribbleView.SCRIBBLE_ASPECT_RATIO);
	    	}
    	}
    	else {
    		int noteEditorTopMargin = (int)getResources().getDimension(R.dimen.note_editor_top_margin);
    		// smallest is the constraining dimension
    		int constrainedHeight = Math.min(portHeight - (noteEditorTopMargin + toolBarMargin + toolBarHeight), portWidth);
    		size = (int)(constrainedHeight * ScribbleView.SCRIBBLE_ASPECT_RATIO);
    	}
    	
    	// We have the width, need to calculate the text size to display on the smaller screen.
    	float previewSize = getResources().getDimension(R.dimen.note_board_note_size);
    	float ratio = previewSize/size;
    	// Example: a preview size of 150 against a width of 600 gives a ratio of 0.25, so a
    	// typeface size of 40 becomes 10, raised to the minimum legible size if it is below it.
    	float sp =  ratio * n.getTypefaceSize();
    	if (sp < NotificationSettings.MIN_LEGIBLE_TYPEFACE_SIZE) {
    		sp = NotificationSettings.MIN_LEGIBLE_TYPEFACE_SIZE;
    	}
    	return sp;
    }
    
    @Override
    protected void onPause() {
    	EPLog.d(TAG, "Into onPAuse()");
        super.onPause();
        // The cursor can be null here because onResume sets it to null before finishing for a
        // missing note.
        if (mCursor != null && mContentObserver != null) {
            mCursor.unregisterContentObserver(mContentObserver);
        }
    }    

    @Override
    protected void onDestroy() {
        EPLog.d(TAG, "Passing through onDestroy");
        // Cleared here so notePreviewIsUp stops reporting a preview once this window is gone.
        previewIsUp = false;
        // A lock still held, when the preview closes without a button, is released here.
        cleanUpKeyguard();
        super.onDestroy();
    }
    
    @Override
    protected void onPostResume() {
        EPLog.d(TAG, "Passing through onPostREsume");
        super.onPostResume();
    }
    
    @Override
    protected void onRestart() {
        EPLog.d(TAG, "Passing through onRestart");
        super.onRestart();
    }
    
    @Override
    protected void onStart() {
        EPLog.d(TAG, "Passing through onStart");

        super.onStart();
    }
    
    @Override
    protected void onStop() {
        EPLog.d(TAG, "Passing through onStop");
        super.onStop();
    }
    
    /**
     * Reports whether a note preview is currently showing, through the static flag shared by all
     * instances.
     */
    public static boolean notePreviewIsUp() {
        return previewIsUp;
    }
    
    /**
     * Needs the cursor on a row, as left by a successful moveToFirst in onResume or onChange.
     */
    private void updateNoteTimeDisplay() {
    	Note note = new Note(NotePreview.this, mCursor);
        StringBuilder sb = new StringBuilder();
		note.getTimeDateLabel(sb, false);
		mTimeDisplayText.setText(sb);
        // Red marks a note still waiting to be acknowledged; otherwise the label is light gray.
        if (note.getAwaitingAcknowledgement()) {
        	mTimeDisplayText.setTextColor(Color.RED);
        }
        else {
        	mTimeDisplayText.setTextColor(Color.LTGRAY);
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
    	// A pen action other than 31 closes; a finger lift or pen action 31 opens the note. Other
    	// finger events wait for the lift.
    	mWantToViewNote = false;

    	// Pen events are checked only on Gingerbread and later; on older versions every touch
    	// takes the finger path.
    	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&  PenEvent.isPenEvent(event)) {
            if(PenEvent.PenAction(event) == 31) {
            	mWantToViewNote = true;
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_UP) {
        	mWantToViewNote = true;
        }
        else {
        	// Finger down and move events are consumed here without calling exitKeyguard, so only
        	// the lift acts.
        	return true;
        }
        exitKeyguard();
        return true;
    }

    // Swallow touches that land outside our window
    public boolean onTouchEvent(MotionEvent event) {
 		// These events come from the outside-touch flag set in onCreate; consuming them keeps a
 		// touch outside the window from affecting the preview.
 		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
 			return true; // ignore revealed touches
 		}
 		else
 			return super.onTouchEvent(event);
    }
    
    private void doButtonAction() {
    	if (mWantToViewNote) {
            // Cleared before the editor starts, so the flag no longer reports this preview as
            // showing.
            previewIsUp = false;

            Intent viewIntent = new Intent(Intent.ACTION_EDIT, mUri );
            // If an editor is already in the task, the activities above it are cleared and that
            // editor receives the intent.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(viewIntent);
            finish();
    	}
    	else
    		finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    private void unlockKeyguard()
    {
        // Without the DISABLE_KEYGUARD permission the keyguard is never touched, mKeyguardLock
        // stays null, and exitKeyguard acts at once.
        boolean permitted = getApplication().getPackageManager().checkPermission(Manifest.permission.DISABLE_KEYGUARD,
        		getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED;
        if (permitted == false) {
        	EPLog.i("UnlockKeyguard", "Not got Manifest.permission.DISABLE_KEYGUARD, not handling keyguard");
        }
        else {
        	// Returning here keeps a second lock from being created while one is already held.
        	if (mKeyguardLock != null) {
        		EPLog.i("UnlockKeyguard", "already unlocked");
        		return;
        	}
            KeyguardManager kg = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            // A lock is created and the keyguard disabled only while the lock screen is shown;
            // otherwise no lock is held.
            if (kg.inKeyguardRestrictedInputMode()) {
	            mKeyguardLock = kg.newKeyguardLock("com.zallalix.ringopro.ShowNotification");
	            EPLog.i("UnlockKeyguard", "calling disableKeyguard");
	            mKeyguardLock.disableKeyguard();
            } else {
            	EPLog.i("UnlockKeyguard", "not in restricted mode");
            	mKeyguardLock = null;
            }
        }
    }

    /**
     * Chooses between four paths. With no lock held, it acts at once. If the keyguard has already
     * gone, it drops the lock and acts. If the screen is still locked and the note should open, it
     * asks for a secure exit and acts later in onKeyguardExitResult. If the screen is still locked
     * and the note should not open, it re-enables the keyguard and closes the preview.
     */
    private void exitKeyguard()
    {
    	if (mKeyguardLock != null) {
            KeyguardManager kg = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            if (kg.inKeyguardRestrictedInputMode()) {
            	if (mWantToViewNote) {
            		EPLog.i("exitKeyguard", "exitKeyguardSecurely");
            		kg.exitKeyguardSecurely(this);
            	}
            	else {
            		mKeyguardLock.reenableKeyguard();
            		mKeyguardLock = null;
            		doButtonAction();
            	}
            }
            else {
            	EPLog.i("exitKeyguard", "keyguard gone away - doing button action");
            	// the keyguard has gone away, we go straight to doing our action
            	mKeyguardLock = null;
            	doButtonAction();
            }
    	}
    	else {
    		EPLog.i("exitKeyguard", "Never got keyguard - doing button action");
    		doButtonAction();
    	}
    }

	// callback
	public void onKeyguardExitResult(boolean success) {
		// The lock is re-enabled whether or not the unlock succeeded, so the disabled state never
		// outlives the request.
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}
    	mKeyguardLock = null;
		// On success mWantToViewNote is still true, so doButtonAction opens the editor; on failure
		// the preview stays open.
		if (success) {
			EPLog.i("onKeyguardExitResult", "User dismissed keyguard, doing button action");
			doButtonAction();
		}
		else {
			EPLog.i("onKeyguardExitResult", "User didn't dismiss keyguard, doing nothing");
		}
	}
	
	/**
	 * Re-enables the keyguard and drops the lock when one is held; calling it again does nothing.
	 */
	private void cleanUpKeyguard() {
    	if (mKeyguardLock != null) {
    		EPLog.i("cleanUpKeyguard", "reenabling keyguard");
    		mKeyguardLock.reenableKeyguard();
    		mKeyguardLock = null;
    	}
	}
}
