package com.zallalix.bugme;

import android.widget.RemoteViews;

/**
 * Both view calls are no-ops here. hasViewAdmin returning false tells callers that nested views
 * can't be added.
 */
public class RemoteViewsEclair extends VersionedRemoteViews {

	@Override
	public boolean hasViewAdmin() {
		return false;
	}

	@Override
	public void addView(RemoteViews widget, int viewId, RemoteViews nestedView) {
		// not supported on this platform version
	}

	@Override
	public void removeAllViews(RemoteViews widget, int viewId) {
		// not supported on this platform version
	}

}
