/*
 * Talks to Google Play's billing service over a bound connection. startSetup binds and reports API
 * 3 in-app support. Until onServiceConnected stores mService, the other calls find it null and
 * report an error from their catch blocks. launchPurchaseFlow keeps a request code and listener,
 * which handleActivityResult uses when the activity passes the screen's result back. Purchase data
 * becomes a Purchase only if verified accepts its signature. queryInventoryAsync and consumeAsync
 * call the service on the calling thread and post only their listeners to the main looper.
 */
package com.syrario.market;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** Google Play's billing service, API 3. Purchases count only when signed for the app's key. */
public class IabHelper {
	/**
	 * Application context, so the service binding does not hold on to the activity that created
	 * the helper.
	 */
	private final Context mContext;
	private final String mPackageName;
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConnection;
	/**
	 * Set only when a buy screen is started; handleActivityResult ignores results that carry any
	 * other code.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** The app's public key from the Play console, X.509 in base64. */
	public IabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext();
		mPackageName = context.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The package is set explicitly because, since Android 5.0, bindService rejects an
		// implicit service intent.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// No service answers the intent, so 3 is reported at once without binding;
		// mServiceConnection stays null and dispose unbinds nothing.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(result(3, "Billing service unavailable on device."));
			return;
		}
		mServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(3, mPackageName, "inapp");
				} catch (Exception e) {
					response = -1001;
				}
				listener.onIabSetupFinished(result(response, "Checked billing v3 support."));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		if (mServiceConnection != null)
			mContext.unbindService(mServiceConnection);
		mServiceConnection = null;
		mService = null;
	}

	/** Play's purchase screen answers in handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		int response;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mPackageName, sku, "inapp", "");
			response = responseCode(buyIntentBundle);
			if (response == 0) {
				// Kept only when the screen is launched, so a failed launch leaves the previous
				// request code and listener in place.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			// Covers a null mService, a bundle without BUY_INTENT, and a failure to start the
			// intent sender.
			response = -1004;
		}
		listener.onIabPurchaseFinished(result(response, "Unable to buy item."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode)
			return false;
		int response = data == null ? 6 : responseCode(data.getExtras());
		Purchase purchase = null;
		IabResult result;
		if (resultCode == Activity.RESULT_OK && response == 0) {
			// Verification also fails on a missing or malformed extra, because verified catches
			// every exception.
			purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			result = purchase == null ? result(-1003, "Signature verification failed.") : result(0, "Success.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = result(-1005, "User canceled.");
		} else {
			// Neither a cancel nor a clean success: the service's code is kept but 0 becomes 6, so
			// RESULT_OK with code 7 reports 7 and RESULT_FIRST_USER with code 0 reports 6.
			result = result(response == 0 ? 6 : response, "Problem purchasing item.");
		}
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		IabResult result;
		try {
			Bundle owned = mService.getPurchases(3, mPackageName, "inapp", null);
			int response = responseCode(owned);
			if (response == 0) {
				// The two lists are paired by index, and a purchase whose signature fails is left
				// out of the inventory.
				ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < purchases.size(); i++) {
					Purchase purchase = verified(purchases.get(i), signatures.get(i));
					if (purchase != null)
						inventory.addPurchase(purchase);
				}
			}
			// Details are queried only after a successful purchases query; a null moreSkus then
			// makes the copy below throw, and that is reported as -1001.
			if (response == 0 && querySkuDetails) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle skuDetails = mService.getSkuDetails(3, mPackageName, "inapp", query);
				response = responseCode(skuDetails);
				if (response == 0)
					for (String details : skuDetails.getStringArrayList("DETAILS_LIST"))
						inventory.addSkuDetails(details);
			}
			// Carries the code of the last service call: a failed purchases query skips the
			// details query, so the purchases code is the one reported.
			result = result(response, "Queried inventory.");
		} catch (Exception e) {
			// Purchases added before the exception stay in the inventory, which is still
			// delivered.
			result = result(-1001, "Error refreshing inventory: " + e);
		}
		final IabResult inventoryResult = result;
		// Posted even when called from the main thread, so the listener runs only after this
		// method returns.
		mMainHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(inventoryResult, inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		int response;
		try {
			response = mService.consumePurchase(3, mPackageName, purchase.getToken());
		} catch (Exception e) {
			response = -1001;
		}
		final IabResult consumeResult = result(response, "Consumed " + purchase.getSku() + ".");
		mMainHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, consumeResult);
			}
		});
	}

	/** Null unless the SHA1withRSA signature verifies. */
	private Purchase verified(String purchaseData, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes("UTF-8"));
			// A signature that is not base64, a null argument, or purchase data that is not JSON
			// all throw and end as null.
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
				return new Purchase(purchaseData);
		} catch (Exception e) {
		}
		Log.w(Market.TAG, "Purchase signature verification failed: " + purchaseData);
		return null;
	}

	/** An Integer or a Long; none means success. */
	private static int responseCode(Bundle bundle) {
		// A null bundle and a missing key both give 0, so a getPurchases answer without
		// RESPONSE_CODE counts as success and its lists are read.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return code == null ? 0 : ((Number) code).intValue();
	}

	private IabResult result(int response, String message) {
		IabResult result = new IabResult(response, message);
		if (mDebugLog)
			Log.d(Market.TAG, result.toString());
		return result;
	}
}
