/*
 * Maps a slider index straight to one of BugMe's quick time literals; an index outside that array
 * throws. The format string is kept but not read.
 */
package com.zallalix.bugme.DateSlider.labeler;

import com.zallalix.bugme.BugMe;

/**
 * Labels the quick slider: index i shows BugMe.s_quickTimeLiteralsArray[i].
 */
public class QuickLabeler extends Labeler {

    public QuickLabeler(String formatString) {
        super(formatString);
    }

    public TimeObject timeObjectForIndex(int index) {
        return new TimeObject(BugMe.s_quickTimeLiteralsArray[index]);
    }
}
