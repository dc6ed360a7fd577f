/*
 * A plain settings row that adds no behaviour of its own: the layout's attributes reach Preference
 * through the two-argument constructor, which inflation calls.
 */
package com.zallalix.bugme;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The settings row for the default paper. NotificationSettings shows the paper's thumbnail
 * through setIcon and opens the backgrounds dialog when the row is clicked.
 */
public class BackgroundPreference extends Preference {

	public BackgroundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
