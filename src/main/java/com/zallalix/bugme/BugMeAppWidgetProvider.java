/*
 * Sets the layout ids and header flag, inherited from BugMeAppWidgetProviderBase, for the widget
 * that BugMe.updateWidgets refreshes directly.
 */
package com.zallalix.bugme;

import com.zallalix.bugme2.pro.R;

public class BugMeAppWidgetProvider extends BugMeAppWidgetProviderBase {

    public BugMeAppWidgetProvider() {
        mLayoutId = R.layout.appwidget_provider_layout;
        mWidgetGoingLeftId = R.layout.widget_going_left;
        mWidgetGoingRightId = R.layout.widget_going_right;
        mWidgetNoteHolderId = R.layout.widget_note_holder;

        mHasHeader = true;
    }
}
