/*
 * Uses the large widget layouts: the constructor picks the large main and slide sublayouts and
 * turns off header buttons.
 */
package com.zallalix.bugme;

import com.zallalix.bugme2.pro.R;

public class BugMeAppWidgetProviderLarge extends BugMeAppWidgetProviderBase {

	public BugMeAppWidgetProviderLarge() {
		mLayoutId = R.layout.appwidget_provider_layout_large;
		mWidgetGoingLeftId = R.layout.widget_going_left_large;
		mWidgetGoingRightId = R.layout.widget_going_right_large;
		mWidgetNoteHolderId = R.layout.widget_note_holder_large;
		mHasHeader = false;
	}
	
}
