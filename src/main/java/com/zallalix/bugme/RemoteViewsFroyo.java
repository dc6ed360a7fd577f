/*
 * Passes nested-view calls straight to RemoteViews addView and removeAllViews, and reports through
 * hasViewAdmin that this support is present.
 */
package com.zallalix.bugme;

import android.widget.RemoteViews;

public class RemoteViewsFroyo extends VersionedRemoteViews {

	static final String TAG = "RemoteViewsFroyo";
	
	@Override
	public boolean hasViewAdmin() {
		return true;
	}

	@Override
	public void addView(RemoteViews widget, int viewId, RemoteViews nestedView) {
		widget.addView(viewId, nestedView);
	}

	@Override
	public void removeAllViews(RemoteViews widget, int viewId) {
		widget.removeAllViews(viewId);
	}

}
