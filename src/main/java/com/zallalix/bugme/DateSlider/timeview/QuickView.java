/*
 * Shows one slider label, centred in its cell. setVals copies only the text; the stored index is
 * kept alongside and changes only through setIndex.
 */
package com.zallalix.bugme.DateSlider.timeview;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.zallalix.bugme.DateSlider.labeler.TimeObject;

/**
 * One child of a slider: a centred label and the index of the entry it shows.
 */
public class QuickView extends TextView {

    /**
     * Zero until setIndex is called; setVals never changes it.
     */
    private int mIndex;

    public QuickView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setVals(TimeObject timeObject) {
        setText(timeObject.text);
    }
}
