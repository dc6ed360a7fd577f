// Stand-in for the Tapjoy ads library: does nothing.
package com.tapjoy;

import android.content.Context;

/**
 * Methods here are empty; Tapjoy's own contact its servers.
 */
public class TapjoyConnect {

    private static final TapjoyConnect sInstance = new TapjoyConnect();

    private TapjoyConnect() {
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return sInstance;
    }

    public void enablePaidAppWithActionID(String actionId) {
    }
}
