/*
 * Extends EditText so that its text never holds more lines than the limit set through setMaxLines,
 * and reports a Back key release to a listener. An inner TextWatcher records the text and
 * selection before each change. When a change pushes the line count past that limit, the watcher
 * puts the recorded text and selection back.
 */
package com.zallalix.bugme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class LinedEditText extends EditText {
    private Rect mRect;
    private Paint mPaint;
    MyTextWatcher mWatcher = new MyTextWatcher();
    int mMaxLines;
    
    class MyTextWatcher implements TextWatcher {
    	LinedEditText mWatched;
    	/**
    	 * True while the watcher is restoring text, so the setText call it makes neither
    	 * overwrites the recorded text nor gets reverted again.
    	 */
    	boolean reverting;
    	String was;
    	int selStart, selEnd;
    	String beingReplaced, replacingWith;
    	public void setWatched(LinedEditText v) {
    		mWatched = v;
    		reverting = false;
    	}
    	public void afterTextChanged(Editable s) {
    		int count = mWatched.getLineCount();
    		if (reverting) {
    			reverting = false;
    		}
    		else if (count > mWatched.getMaxLines()) {
    			reverting = true;
    			mWatched.setText(was);
    			mWatched.setSelection(selStart, selEnd);
    		}
    	}
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		if (!reverting) {
    			was = mWatched.getText().toString();
    			selStart = mWatched.getSelectionStart();
    			selEnd = mWatched.getSelectionEnd();
    		}
    	}
    	public void onTextChanged(CharSequence s, int start, int before, int count) {
    	}
    }
    
    public interface LinedEditTextImeBackListener {
        public void onImeBack(LinedEditText ctrl, String text);
    }
    private LinedEditTextImeBackListener mOnImeBack;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context,attrs);
        mWatcher.setWatched(this);
        addTextChangedListener(mWatcher);
    }
    
    /**
     * Detaches the watcher from the view; later calls do nothing because the field is set to null.
     */
    public void removeWatcher() {
    	if (mWatcher != null) {
    		removeTextChangedListener(mWatcher);
    		mWatcher.setWatched(null);
    		mWatcher = null;
    	}
    }

    public void setMaxLines(int n) {
    	super.setMaxLines(n);
    	// The value is also stored here because getMaxLines returns this field, and the watcher
    	// compares the line count against it.
    	mMaxLines = n;
    }

    public int getMaxLines() {
    	return mMaxLines;
    }
    
    
    public Bitmap getBitmap() {
    	buildDrawingCache();
    	return getDrawingCache();
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of Back triggers the listener, which receives the current text; the
        // event is then passed on either way.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
            mOnImeBack.onImeBack(this, this.getText().toString());
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(LinedEditTextImeBackListener listener) {
        mOnImeBack = listener;
    }
}
