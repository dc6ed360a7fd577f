/*
 * Shows an information screen with two buttons: one closes it, and the other logs an analytics
 * event and opens a store search through a market-scheme view intent. onStart opens an analytics
 * session and onStop ends it, so each visible period is reported as one session.
 */
package com.zallalix.bugme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zallalix.bugme2.pro.R;
import com.flurry.android.FlurryAgent;

public class LearnAboutPro extends Activity {
	View.OnClickListener mOKListener = new View.OnClickListener() {
		public void onClick(View v) {
			LearnAboutPro.this.finish();
		}
	};
	View.OnClickListener mBugMeLinkListener = new View.OnClickListener() {
		public void onClick(View v) {
	     	FlurryAgent.onEvent("LearnAboutPro.mBugMeLinkListener clicked", null);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
					"market://search?q=pname:com.zallalix.bugme2.pro"));
			// If starting the view fails, for example because no installed app handles the market
			// scheme, the exception is ignored and the screen stays open.
			try {
				startActivity(i);
			}
			catch (Exception e) {
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.learn_about_pro);
		Button button = (Button)findViewById(R.id.BugMeInMarketButton);
		button.setOnClickListener(mBugMeLinkListener);
		button = (Button)findViewById(R.id.SilentOkButton);
		button.setOnClickListener(mOKListener);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Crash capture is turned off before the session starts, so only session and event data
		// are reported.
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
