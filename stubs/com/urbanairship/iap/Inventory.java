// Stand-in for the in-app billing library's inventory: the products the store offers. The billing
// service offers none, so the list holds only the products a caller (e.g. a test) adds to it.
package com.urbanairship.iap;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    private final List<Product> mProducts = new ArrayList<Product>();

    Inventory() {
    }

    // Asks the billing service for its products: it has none, so the list stays as it is.
    public void load() {
    }

    // The live list: products added to it are offered by the store.
    public List<Product> getProducts() {
        return mProducts;
    }
}
