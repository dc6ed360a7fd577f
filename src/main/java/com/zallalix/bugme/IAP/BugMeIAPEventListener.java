/*
 * After an in-app purchase download succeeds, passes the product identifier to
 * PaperPack.InstallAddOnPack, using a weakly held context.
 */
package com.zallalix.bugme.IAP;

import android.content.Context;

import com.zallalix.bugme.EPLog;
import com.zallalix.bugme.PaperPack;
import com.urbanairship.iap.DefaultIAPEventListener;
import com.urbanairship.iap.Product;

import java.lang.ref.WeakReference;

public class BugMeIAPEventListener extends DefaultIAPEventListener {

	private final static String TAG = "BugMeIAPEventListener";
	/**
	 * Held weakly so this listener does not keep the context alive.
	 */
	public WeakReference<Context> mContextRef;
	
    public BugMeIAPEventListener(Context context) {
    	mContextRef = new WeakReference<Context>(context);
    }

    @Override
    public void downloadSuccessful(Product product) {
        
    	EPLog.i(TAG, String.format("downloadSuccessful() - got %s",product.getIdentifier()));
        super.downloadSuccessful(product);
        EPLog.i(TAG, "downloadSuccessful() - about to call InstallAddOnPack()");
        // If the context has been collected, the pack is not installed and the success is only
        // logged.
        if (mContextRef.get() != null)
        	PaperPack.InstallAddOnPack(mContextRef.get(), product.getIdentifier());
        
    }
    
}
