/*
 * Holds the two settings every labeler shares: a format string, which subclasses may ignore, and a
 * minute interval that starts at one minute until a subclass or setMinuteInterval changes it.
 */
package com.zallalix.bugme.DateSlider.labeler;

/**
 * Base of the labelers a SliderScrollLayout creates by class name from its labelerClass
 * attribute. The one-argument constructor takes the labelerFormat attribute, which may be null.
 */
public abstract class Labeler {

    protected String mFormatString;
    protected int minuteInterval = 1;

    public Labeler(String formatString) {
        mFormatString = formatString;
    }

    public void setMinuteInterval(int minuteInterval) {
        this.minuteInterval = minuteInterval;
    }
}
