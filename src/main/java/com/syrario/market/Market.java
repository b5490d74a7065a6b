/*
 * Runs Google Play in-app billing for Unity through static methods and a short-lived proxy
 * activity, all sharing the static helper, inventory and flags. Init stores the product lists and
 * starts helper setup, and after a successful setup GetInventory queries owned purchases and
 * pushes them to the Unity object StoreManagerGoogle. Purchase starts this class as an activity:
 * its onCreate launches the purchase flow, and its onActivityResult hands the result to the helper
 * and finishes. Consumables are reported only after consumption succeeds, and ConsumeOutstanding
 * handles one owned consumable at a time, chaining through the consume listener. While the proxy
 * is open, purchases and inventory queries are refused.
 */
package com.syrario.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syrario.UnityBridge;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Market extends Activity {
	
	private static String base64EncodedLicenseKey;
	private static String[] consumableProductIDs;
	private static String[] allProductIDs;
	/**
	 * Non-null only while a proxy purchase activity is open. Purchase and GetInventory check it to
	 * refuse overlapping work.
	 */
	private static Market currentActivity;
	static final String TAG = "SyraRioMarket";
	private static IabHelper mHelper;
	/**
	 * Finished setup gates GetInventory. isQueryingInventory stops overlapping queries, and
	 * hasInventory records that at least one query has succeeded.
	 */
	private static boolean startupComplete = false;
	private static boolean isQueryingInventory = false;
	private static boolean hasInventory = false;
	/**
	 * Starts empty and is replaced wholesale by each successful query. Between queries it is
	 * edited as purchases are added or consumed.
	 */
	private static Inventory inventory = new Inventory();
	
	/**
	 * Request code passed to launchPurchaseFlow. onActivityResult receives it back and hands it to
	 * the helper.
	 */
	static final int RC_REQUEST = 10001;
	
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) {

	        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

	        if (result.isSuccess()) {
	            Log.d(TAG, "Consumption successful. Provisioning.");
	            // Removes the consumed item so the inventory sent to Unity next no longer lists
	            // it, and only then reports the purchase.
	            inventory.erasePurchase(purchase.getSku());
	            InventoryUpdated();
	            PurchaseSuccess(purchase);
	            
	            // Are there any more to consume?
	            ConsumeOutstanding();
	        }
	        else {
	            Log.d(TAG, "Error while consuming: " + result);
	            InventoryUpdated();
	            // On failure the purchase stays in the inventory and a fresh query is requested.
	            // That query is skipped while another query runs or the proxy activity is open.
	            PurchaseFailed(purchase, "Consumption error");
	            // Re-sync the inventory
	            GetInventory();
	        }
	        Log.d(TAG, "End consumption flow.");
	    }
	};
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	    {
	        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	        if (result.isFailure()) {
	            Log.d(TAG, "Error purchasing: " + result.getMessage());
	            PurchaseFailed(purchase, result.getMessage());
	            return;
	        }      
	        else {
	        	Log.d(TAG, "Purchase successful.");
	        	
	        	// Example: buying a consumable sku adds it here but skips the success report.
	        	// ConsumeOutstanding then finds it and starts consumeAsync, and the consume
	        	// listener erases it and reports success.
	        	inventory.addPurchase(purchase);
	        	
	        	// Consumables are reported once their consumption finishes
	        	if (!IsConsumable(purchase.getSku())) {
	        		InventoryUpdated();
	        		PurchaseSuccess(purchase);
	        	}
	            
	            // Are there any more to consume?
	            ConsumeOutstanding();
	        }
	    }
	};
	
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory _inventory) {
	    	
	    	Log.d(TAG, "Query inventory finished.");
	    	
	    	// Cleared before the failure check so a failed query still lets GetInventory run
	    	// again. On failure the previous inventory and hasInventory are kept.
	    	isQueryingInventory = false;
	    	
	        // Is it a failure?
	        if (result.isFailure()) {
	            Log.d(TAG, "Failed to query inventory: " + result);
	            return;
	        }

	        Log.d(TAG, "Query inventory was successful.");
	        
	        inventory = _inventory;
	        hasInventory = true;
	        InventoryUpdated();
	        
	        // Are there any more to consume?
            ConsumeOutstanding();
	    }
	};
	
	/**
	 * Must run before the other methods. It stores the lists that IsConsumable and GetInventory
	 * iterate and creates the helper that the billing calls use.
	 */
	public static void Init(String _base64EncodedLicenseKey, String[] _consumableProductIDs, String[] _allProductIDs, boolean debug) {
		base64EncodedLicenseKey = _base64EncodedLicenseKey;
		consumableProductIDs = _consumableProductIDs;
		allProductIDs = _allProductIDs;
		
		Log.d(TAG, "All SKUs:" );
		for (String sku : allProductIDs)
			Log.d(TAG, "\t" + sku);
		Log.d(TAG, "Comsumable SKUs:" );
		for (String sku : consumableProductIDs)
			Log.d(TAG, "\t" + sku);
		
		Context context = UnityPlayer.currentActivity;
		mHelper = new IabHelper(context, base64EncodedLicenseKey);
		mHelper.enableDebugLogging(debug);
		
		// Setup
		Log.d(TAG, "Starting setup." );
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(final IabResult result) {
	            	Log.d(TAG, "Setup finished." );
	    			// Marks setup as finished whatever the outcome. Unity learns whether billing
	    			// works from the supported flag sent next.
	    			startupComplete = true;
	    			
	    			try {
	    				JSONObject data = new JSONObject();
	    				data.put("supported", result.isSuccess());
	    	    		UnityBridge.Send("StoreManagerGoogle", "ExternalOnBillingSupported", data);
	    			} catch (JSONException e) { }
	    			
	    			if (!result.isSuccess()) {
	    				Log.d(TAG, "Setup FAILED." );
	    			} else {
		                // Get existing purchases
		                GetInventory();
	                }
	            }
	        });
		
	}
	
	/**
	 * Returns false when it starts nothing: either no inventory is loaded and no query is running
	 * (a query is started instead), or the proxy activity is already open. If a query is already
	 * in flight, it carries on with the purchase.
	 */
	public static boolean Purchase(final String productID) {
		
		Log.d(TAG, "Purchase: " + productID);
		
		if (!hasInventory && !isQueryingInventory) {
			Log.d(TAG, "We dont have inventory and we are not currently querying it");
			GetInventory();
			return false;
		}
		
		if (currentActivity != null) {
			Log.d(TAG, "Activity busy, can't purchase");
			return false;
		}
		
		// An owned consumable is consumed again, so success is reported once consumption finishes.
		// An owned non-consumable is reported as a failure, and both paths return true.
		if (inventory.hasPurchase(productID)) {
			Log.d(TAG,  "Already purchased.");
			if (IsConsumable(productID)) {
				Consume(productID);
			} else {
				Log.d(TAG,  "Attempt to purchase a non-consumable that is already owned");
	    		PurchaseFailed(inventory.getPurchase(productID), "Already owned");
			}
			return true;
		}
		
		Log.d(TAG, "Purchasing...");
		
		// The product ID reaches the proxy activity as the productId extra, which onCreate
		// requires.
		Intent myIntent = new Intent(UnityPlayer.currentActivity, Market.class);
		myIntent.putExtra("productId", productID);
	    UnityPlayer.currentActivity.startActivity(myIntent);      
		
        return true;
	}
	
	public static void GetInventory() {
		// Does nothing when setup is unfinished, a query is in flight or the proxy is open, and
		// callers get no signal of that.
		if (startupComplete && !isQueryingInventory && currentActivity == null) {
			// Set before posting, so calls that arrive before the runnable runs don't queue a
			// second query.
			isQueryingInventory = true;
			
			Runnable run = new Runnable() {
        	    public void run() {
        	    
        	    	ArrayList<String> additionalSKUS = new ArrayList<String>();
            		for (String id : allProductIDs) {
            			additionalSKUS.add(id);
            		}
            		
            		Log.d(TAG, "Querying inventory, get skudata: " + !hasInventory );
            		
            		try {
            			// The first argument is true only until a query succeeds, matching the
            			// log's SKU-data flag. An exception thrown here resets the flag so later
            			// calls can retry.
            			mHelper.queryInventoryAsync(hasInventory ? false : true, additionalSKUS, mGotInventoryListener);
            		} catch (Exception e) {
            			isQueryingInventory = false;
            		}
        	    }
			};

			UnityPlayer.currentActivity.runOnUiThread(run);
		}
	}
	
	public static void Dispose() {
		mHelper.dispose();
	}
	
	/**
	 * Linear scan of the consumable list from Init. An ID not in that list counts as
	 * non-consumable.
	 */
	private static boolean IsConsumable(final String productID) {
		boolean isConsumable = false;
		for (String id : consumableProductIDs) {
			if (id.equals(productID)) {
				isConsumable = true;
				break;
			}
		}
		return isConsumable;
	}
	
	private static void Consume(final String productID) {
		Log.d(TAG, "Comsume: " + productID);
		if (inventory.hasPurchase(productID)) {
			try {
				// Exceptions from starting consumption are dropped, so no listener fires and Unity
				// gets no report for that attempt.
				mHelper.consumeAsync(inventory.getPurchase(productID), mConsumeFinishedListener);
			} catch (Exception e) {
			}
		} else {
			Log.d(TAG, "Cannot comsume, we dont own it");
		}
	}
	
	private static void PurchaseFailed (final Purchase purchase, final String error) {
		try {
			JSONObject data = new JSONObject();
			data.put("error", error);
			// Without a purchase, only the error text is sent.
			if (purchase != null)
				data.put("purchase", purchase.toJson());
    		UnityBridge.Send("StoreManagerGoogle", "ExternalOnPurchaseFailed", data);
		} catch (JSONException e) { }
	}
	
	private static void PurchaseSuccess (final Purchase purchase) {
		try {
			JSONObject data = new JSONObject();
			data.put("purchase", purchase.toJson());
    		UnityBridge.Send("StoreManagerGoogle", "ExternalOnPurchaseSuccess", data);
		} catch (JSONException e) { }
	}
	
	private static void ConsumeOutstanding() {
		
		// Consumes only the first consumable found. The consume listener calls back here on
		// success, so several owned consumables are handled one after another.
		for (Purchase existingPurchase : inventory.getAllPurchases()) {
        	if (IsConsumable(existingPurchase.getSku())) {
        		Log.d(TAG, "Existing purchase found..consuming");
        		Consume(existingPurchase.getSku());
        		break;
        	}
        }
	}
	
	private static void InventoryUpdated () {
		try {
			JSONObject data = new JSONObject();
			
			// Unity receives the owned purchases and the product details together in one message.
			JSONArray allPurchases = inventory.getJSONPurchases();
			JSONArray allSKUs = inventory.getJSONSKUInfo();
			
			data.put("purchases", allPurchases);
			data.put("products", allSKUs);
    		UnityBridge.Send("StoreManagerGoogle", "ExternalOnInventoryResponse", data);
		} catch (JSONException e) { }
	}

	/**  Proxy Activty to finish purchases **/
	
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // Set first so that Purchase and GetInventory refuse work while this proxy lives, including
	  // on the early-exit paths below.
	  currentActivity = this;
	  
	  Log.d(TAG, "Proxy state");
	  
	  // Without a helper from Init, or without the productId extra, the activity ends at once and
	  // no failure is sent to Unity.
	  if (mHelper == null) { 	  
		  Log.e(TAG, "No helper");
		  EndActivity();
	  } else if (!getIntent().hasExtra("productId")) {
		  Log.e(TAG, "No product ID");
		  EndActivity();
	  } else {
		  final String productID = getIntent().getStringExtra("productId");
		  LaunchPurchaseFlow(productID);
	  }
	}
	
	public void LaunchPurchaseFlow(final String productID) {
	       mHelper.launchPurchaseFlow(this, productID, RC_REQUEST, mPurchaseFinishedListener);
	}
	
	/**
	 * Clears currentActivity after finish so that blocked calls are allowed again. It then retries
	 * an inventory query if none has succeeded yet.
	 */
	void EndActivity() {
		finish();
		currentActivity = null;
		
		if (!hasInventory && !isQueryingInventory) {
			GetInventory();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    // The helper decides whether the result belongs to its purchase flow and calls the
	    // purchase listener when it does. Other results get default handling.
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) { 
	        // not handled, so handle it ourselves (here's where you'd
	        // perform any handling of activity results not related to in-app
	        // billing...
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	        Log.d(TAG, "onActivityResult handled by IABUtil.");
	    }
	    
	    // Ends the proxy whether or not the helper handled the result.
	    EndActivity();
	}
	
}
