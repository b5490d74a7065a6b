/*
 * Keeps purchases and product details in insertion-ordered maps keyed by SKU. Adding the same SKU
 * again replaces the entry but keeps its first position, and both JSON getters list entries in
 * that order.
 */
package com.syrario.market;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The owned purchases and the product details that Google Play returned, by SKU. */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
	private final Map<String, JSONObject> mSkuDetails = new LinkedHashMap<String, JSONObject>();

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}

	public void erasePurchase(String sku) {
		mPurchases.remove(sku);
	}

	public List<Purchase> getAllPurchases() {
		// A new list, so changing it leaves the map untouched.
		return new ArrayList<Purchase>(mPurchases.values());
	}

	void addSkuDetails(String detailsJson) throws JSONException {
		JSONObject details = new JSONObject(detailsJson);
		// A details string without productId throws JSONException, which queryInventoryAsync turns
		// into a -1001 result.
		mSkuDetails.put(details.getString("productId"), details);
	}

	public JSONArray getJSONPurchases() {
		JSONArray purchases = new JSONArray();
		for (Purchase purchase : mPurchases.values())
			purchases.put(purchase.toJson());
		return purchases;
	}

	public JSONArray getJSONSKUInfo() {
		return new JSONArray(mSkuDetails.values());
	}
}
