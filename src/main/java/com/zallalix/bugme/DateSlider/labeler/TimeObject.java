/*
 * Carries one label's text, fixed at construction, from a labeler to a QuickView.
 */
package com.zallalix.bugme.DateSlider.labeler;

/**
 * What a labeler hands to a slider child for one position: the text it shows.
 */
public class TimeObject {

    public final CharSequence text;

    public TimeObject(CharSequence text) {
        this.text = text;
    }
}
