package com.zallalix.bugme;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.zallalix.bugme2.pro.R;
import com.example.android.actionbarcompat.ActionBarActivity;

/**
 * A lightweight activity designed to start up whenever an upgrade / update is pending.
 * It will install newly updated paper packs and then load up the client activity which
 * requested the start of this activity.
 *
 */

public class UpdateActivity extends ActionBarActivity {
	public static final String TAG = "UpdateActivity";
	public static final int PROGRESS_DIALOG_ID = 128;
    /**
     * The flag is static, so an instance re-created while packs install does not start a second
     * install. The completion broadcast clears it, and so does an instance that goes before the
     * broadcast could reach it; installBuiltInPacks still starts no second install task.
     */
    private static boolean isInstalling = false;
	Intent	mClientIntent;
	PacksInstalledReceiver	mPacksInstalledReceiver=null;

	/**
	 * Starts the UpdateActivity and tells it what client activity it should start up before finishing.
	 * @param context	- the context of the currently running activity, used to call startActivity
	 * @param clientIntent	- the activity (declared as an intent) to launch when the update activity finishes
	 */
	public static void launchUpdateActivity(Context context, Intent clientIntent){
    	Intent intent = new Intent(context, UpdateActivity.class);
    	intent.putExtra("clientIntent", clientIntent);
    	// CLEAR_TASK together with NEW_TASK makes this the only activity in its task.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_activity);
		// get client activity
		mClientIntent = (Intent)getIntent().getParcelableExtra("clientIntent");
		// sign up for pack install completion.
		IntentFilter intentFilter = new IntentFilter("com.zallalix.bugme.PACKS_INSTALLED");
    	mPacksInstalledReceiver= new PacksInstalledReceiver();
    	// The receiver is registered before the install calls, so a completion broadcast sent
    	// during them is still received.
    	registerReceiver(mPacksInstalledReceiver, intentFilter);
    	// start 
    	if(isInstalling == false){
    		isInstalling = true;
    		showDialog(PROGRESS_DIALOG_ID);
    		// mClientIntent is only set when the activity is started through launchUpdateActivity.
    		EPLog.i(TAG, "UpdateActivity loading packs with client intent "+mClientIntent.toString());
    		// upgrade the data and install the built-in packs
    		NoteProvider.upgradeLiteToProIfRequired(this);
    		PaperPack.installBuiltInPacks(this);
    		NoteProvider.finishedUpdate();
    	}
	}

	@Override protected void onDestroy() {
		// onReceive may already have unregistered the receiver, and unregistering twice throws.
		try {
			if( mPacksInstalledReceiver != null ) {
				unregisterReceiver(mPacksInstalledReceiver);
				isInstalling = false;
			}
		} catch (Exception e) {
		}
		mPacksInstalledReceiver = null;
		super.onDestroy();
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	ProgressDialog pdg;
    	switch(id){
    	case PROGRESS_DIALOG_ID:
    		pdg = new ProgressDialog(this);
    		pdg.setMessage("Loading paper packs. Please wait...");
    		break;
    	default:
    		pdg = null;
    	}
        return pdg;
    }
	
	private class PacksInstalledReceiver extends BroadcastReceiver {
	    @Override public void onReceive(Context context, Intent intent) {
			try {
				// The receiver is unregistered once here and the null marks that for onDestroy.
				// Clearing isInstalling lets a later launch install again.
				if( mPacksInstalledReceiver != null ) {
					unregisterReceiver(mPacksInstalledReceiver);
					mPacksInstalledReceiver = null;
				}
				isInstalling = false;
				removeDialog(PROGRESS_DIALOG_ID);
			} catch (Exception e) {
			}
			mPacksInstalledReceiver = null;
			EPLog.i(TAG, "PackInstalledReceiver starting client activity "+mClientIntent.toString());
			
			try{
				// A failure to start the client is logged, and this activity still finishes.
				startActivity(mClientIntent);
			} catch ( Exception err )
			{
				EPLog.e(TAG, "PackInstalledReceiver got exception starting client activity ", err);
			}
			finish();
	    }
	 }
}
