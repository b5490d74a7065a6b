/*
 * Stand-in for Google Play's billing service (not rebuilt): a store where nothing is paid. Only a
 * test's own call to pay owns an item, signed with a private key that the test generated.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> details = new LinkedHashMap<String, String>();
	/** token to { sku, purchase data, signature } */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public PlayStoreStandIn(Context context) {
		this.context = context;
	}

	public void list(String sku, String price) throws Exception {
		details.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).toString());
	}

	/** Returns the purchase screen's answer. */
	public Intent pay(String sku, PrivateKey key) throws Exception {
		String token = UUID.randomUUID().toString();
		// Purchase data holds only productId and purchaseToken; Play's data also carries fields
		// such as orderId, packageName and purchaseTime.
		String data = new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(token, new String[] { sku, data, signature });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = response(0);
		ArrayList<String> list = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (details.containsKey(sku)) list.add(details.get(sku));
		answer.putStringArrayList("DETAILS_LIST", list);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		for (String[] item : owned.values())
			if (item[0].equals(sku)) return response(7); // item already owned
		if (!details.containsKey(sku)) return response(4); // item unavailable
		Bundle answer = response(0);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * Ignores type and the continuation token and returns every owned item in one answer, whereas
	 * Play can split the list and return a continuation token.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = response(0);
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] item : owned.values()) {
			data.add(item[1]);
			signatures.add(item[2]);
		}
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) == null ? 8 : 0; // 8: item not owned
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
