// Stand-in for the action bar compatibility sample's activity: the platform action bar does its
// work, so this is a plain Activity for the app's screens to extend.
package com.example.android.actionbarcompat;

import android.app.Activity;

public abstract class ActionBarActivity extends Activity {
}
