// Stand-in for the in-app billing library's manager: one shared instance with the store's
// inventory and the place downloaded packs would sit. Nothing is bought or downloaded.
package com.urbanairship.iap;

public class IAPManager {

    // Relative to external storage (or the app's files folder when none is mounted).
    private static final String DOWNLOAD_PATH = "iap/downloads";

    private static final IAPManager sShared = new IAPManager();

    private final Inventory mInventory = new Inventory();

    private IAPManager() {
    }

    public static IAPManager shared() {
        return sShared;
    }

    public Inventory getInventory() {
        return mInventory;
    }

    public String getDownloadPath() {
        return DOWNLOAD_PATH;
    }
}
