// Stand-in for the in-app billing library's default event listener: told when a product's
// download is finished; by default there is nothing more to do. Nothing calls it unless a
// caller (e.g. a test) hands it a product.
package com.urbanairship.iap;

public class DefaultIAPEventListener {

    public void downloadSuccessful(Product product) {
    }
}
