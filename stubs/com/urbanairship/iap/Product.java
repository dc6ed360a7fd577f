// Stand-in for the in-app billing library's product: one item of the store, holding its id and
// the text the store list shows.
package com.urbanairship.iap;

public class Product {

    private final String mIdentifier;
    private final String mTitle;
    private final String mPrice;
    private final String mDescription;

    public Product(String identifier, String title, String price, String description) {
        mIdentifier = identifier;
        mTitle = title;
        mPrice = price;
        mDescription = description;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }
}
