/*
 * Drives Market through Host against PlayStoreStandIn and reads its answers from the messages
 * Unity's StoreManagerGoogle object receives, newest first. openStore makes a new RSA key pair and
 * gives Market its public half, so only purchases paid with keys.getPrivate() pass verification.
 */
package com.syrario.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.android.vending.billing.PlayStoreStandIn;
import com.syrario.Host;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** Market's statics outlive a test: the case before any inventory sorts first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MarketTest {
	static PlayStoreStandIn store;
	static KeyPair keys;

	static void openStore() throws Exception {
		Host.startGame();
		store = Host.installStore();
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Base64 flag 0 is DEFAULT, whose line breaks Base64.decode in IabHelper accepts.
		Market.Init(Base64.encodeToString(keys.getPublic().getEncoded(), 0), new String[] { "gems" }, new String[] { "gems", "noads" }, true);
		// Lets setup and the first inventory answer arrive.
		Host.idle();
	}

	/** The JSON of the message back messages before Unity's last, checked to be method. */
	static JSONObject received(int back, String method) throws Exception {
		// A back of 0 is the newest message, and a back of 1 is the one before it.
		String[] message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1 - back);
		assertEquals("StoreManagerGoogle." + method, message[0] + "." + message[1]);
		return new JSONObject(message[2]);
	}

	static String firstPurchase(JSONObject inventory) throws Exception {
		return inventory.getJSONArray("purchases").getJSONObject(0).getString("productId");
	}

	@Test
	public void billingSetupInventoryRefreshAndDispose() throws Exception {
		Host.startGame();
		// With no store installed, the billing check fails and Purchase refuses at once.
		Market.Init("key", new String[0], new String[0], false);
		assertFalse(received(0, "ExternalOnBillingSupported").getBoolean("supported"));
		assertFalse(Market.Purchase("noads"));
		Host.idle();

		openStore();
		assertTrue(received(1, "ExternalOnBillingSupported").getBoolean("supported"));
		JSONObject inventory = received(0, "ExternalOnInventoryResponse");
		assertEquals("[]", inventory.getJSONArray("purchases").toString());
		assertEquals(2, inventory.getJSONArray("products").length());
		// The first product is gems, since the store lists products in the order list was called.
		assertEquals("$0.99", inventory.getJSONArray("products").getJSONObject(0).getString("price"));

		// Paying through the store directly makes noads owned without a purchase screen.
		store.pay("noads", keys.getPrivate());
		Market.GetInventory();
		Host.idle();
		assertEquals("noads", firstPurchase(received(0, "ExternalOnInventoryResponse")));
		Market.Dispose();
		// Only one unbind, because the first Init found no service and never bound.
		assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
	}

	@Test
	public void buyNonConsumableThenAlreadyOwnedAndConsumableIsConsumedBeforeSuccess() throws Exception {
		openStore();
		assertTrue(Host.buy(store, "noads", keys));
		assertEquals("noads", received(0, "ExternalOnPurchaseSuccess").getJSONObject("purchase").getString("productId"));
		assertEquals("noads", firstPurchase(received(1, "ExternalOnInventoryResponse")));
		// Purchase still starts, but the store answers that the item is already owned, which
		// reaches Unity as a failure.
		assertTrue(Market.Purchase("noads"));
		assertEquals("Already owned", received(0, "ExternalOnPurchaseFailed").getString("error"));

		assertTrue(Host.buy(store, "gems", keys));
		assertEquals("gems", received(0, "ExternalOnPurchaseSuccess").getJSONObject("purchase").getString("productId"));
		// gems was consumed before the success message, so the inventory before it holds only the
		// earlier noads.
		assertEquals(1, received(1, "ExternalOnInventoryResponse").getJSONArray("purchases").length());
	}

	@Test
	public void buyCancelledOrSignedWithAnotherKeyFails() throws Exception {
		openStore();
		assertTrue(Host.buy(store, "gems", null));
		assertEquals("User canceled.", received(0, "ExternalOnPurchaseFailed").getString("error"));
		// A key pair other than the one given to Init signs this payment, so verification fails.
		assertTrue(Host.buy(store, "noads", KeyPairGenerator.getInstance("RSA").generateKeyPair()));
		assertEquals("Signature verification failed.", received(0, "ExternalOnPurchaseFailed").getString("error"));
	}
}
