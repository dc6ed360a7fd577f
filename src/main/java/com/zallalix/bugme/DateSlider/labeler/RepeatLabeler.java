/*
 * Maps an index straight to one of BugMe's repeat literals; an index outside that array throws,
 * and the format string is not read.
 */
package com.zallalix.bugme.DateSlider.labeler;

import com.zallalix.bugme.BugMe;

/**
 * Labels the repeat slider: index i, the repeat frequency, shows BugMe.s_repeatLiteralsArray[i].
 */
public class RepeatLabeler extends Labeler {

    public RepeatLabeler(String formatString) {
        super(formatString);
    }

    public TimeObject timeObjectForIndex(int index) {
        return new TimeObject(BugMe.s_repeatLiteralsArray[index]);
    }
}
