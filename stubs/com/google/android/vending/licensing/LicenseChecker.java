// Stand-in for the licensing library's checker: the licence server always refuses. Each check is
// answered later on the main thread with dontAllow(Policy.NOT_LICENSED), as a real asynchronous
// check would answer; no key is used and nothing ever allows.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A malformed key passes here; the library's constructor throws IllegalArgumentException for
     * it.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    // Drops answers not yet delivered: after this no callback is called.
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
