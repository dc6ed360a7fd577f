/*
 * Puts nested RemoteViews operations behind an abstract class so widget code can add or clear
 * child views without checking the platform version; newInstance picks the subclass for the
 * running SDK.
 */
package com.zallalix.bugme;

import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

public abstract class VersionedRemoteViews
{
    public static VersionedRemoteViews newInstance(Context context)
    {
        int             sdk;
        VersionedRemoteViews    remoteViews;

        // Pick the implementation matching the running platform version.
        sdk = Integer.parseInt(Build.VERSION.SDK);
        if (sdk < Build.VERSION_CODES.FROYO)
        {
            remoteViews = new RemoteViewsEclair();
        }
        else
        {
            remoteViews = new RemoteViewsFroyo();
        }
        return remoteViews;
    }

    public abstract boolean hasViewAdmin();
    public abstract void addView(RemoteViews me, int viewId, RemoteViews nestedView);
    public abstract void removeAllViews(RemoteViews me, int viewId);
}
