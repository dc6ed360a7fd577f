/*
 * Lists the products from IAPManager's shared inventory. ArrayAdapter creates or reuses each row
 * from inventory_list_item, and getView then fills in the title, price and description of the
 * product at that position. The list is read once, in onCreate.
 */
package com.zallalix.bugme.IAP;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.urbanairship.iap.IAPManager;
import com.urbanairship.iap.Product;
import com.zallalix.bugme2.pro.R;

/**
 * The paper store: a list of the products in the store's inventory.
 */
public class InventoryListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory_list);

		setListAdapter(new ArrayAdapter<Product>(this, R.layout.inventory_list_item, R.id.product_title,
				IAPManager.shared().getInventory().getProducts()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates or recycles the row and puts the product's toString into
				// product_title, which the next lines replace.
				View view = super.getView(position, convertView, parent);
				Product product = getItem(position);
				((TextView) view.findViewById(R.id.product_title)).setText(product.getTitle());
				((TextView) view.findViewById(R.id.product_price)).setText(product.getPrice());
				((TextView) view.findViewById(R.id.product_description)).setText(product.getDescription());
				return view;
			}
		});
	}
}
