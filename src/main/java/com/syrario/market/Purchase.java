package com.syrario.market;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase, from the purchase data JSON that Google Play returns. */
public class Purchase {
	private final JSONObject mData;

	public Purchase(String purchaseData) throws JSONException {
		mData = new JSONObject(purchaseData);
	}

	public String getSku() {
		// optString gives an empty string when the field is missing, so such a purchase is still
		// stored in Inventory under that key.
		return mData.optString("productId");
	}

	public String getToken() {
		return mData.optString("purchaseToken");
	}

	/** The purchase data, for Unity. */
	public JSONObject toJson() {
		// This is the held object itself, so changes made to it show in this Purchase.
		return mData;
	}
}
