/*
 * Runs GCM, then Market, then Tracking as a game would, printing the Unity messages each group
 * produced and clearing them before the next group. It asserts nothing, so it fails only on an
 * exception.
 */
package com.syrario;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.android.vending.billing.PlayStoreStandIn;
import com.syrario.gcm.GCM;
import com.syrario.market.Market;
import com.syrario.tracking.Tracking;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin as a Unity game uses it; prints what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	static void print(Object step) {
		System.out.println("== " + step);
		for (String[] message : UnityPlayer.messages)
			System.out.println("Unity " + message[0] + "." + message[1] + " " + message[2]);
		UnityPlayer.messages.clear();
	}

	@Test
	public void run() throws Exception {
		Host.startGame();
		// Installed before Register, so the registration request is actually started.
		Host.installGoogleServices();
		GCM.Init("1234567890");
		GCM.Register();
		print("GCM.Register asked the push service: " + shadowOf(Host.app()).getNextStartedService());
		Host.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91b-token"));
		Host.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Daily bonus").putExtra("message", "Gems wait"));
		GCM.AddNotification("Come back", "Your castle misses you");
		print("the push service's answer and a pushed message; GCM.AddNotification");

		PlayStoreStandIn store = Host.installStore();
		// No purchase is paid in this run, so the key passed here never reaches signature
		// verification.
		Market.Init("the game's base64 key from the Play console", new String[] { "gems" }, new String[] { "gems", "noads" }, false);
		// Lets setup finish and the first inventory answer arrive.
		Host.idle();
		// A null key leaves the screen unpaid, so Purchase still returns true but Unity receives a
		// failure.
		boolean started = Host.buy(store, "noads", null);
		Market.GetInventory();
		Host.idle();
		Market.Dispose();
		print("Market.Init; Market.Purchase(noads) returned " + started + ", the user left Play's screen unpaid; GetInventory; Dispose");

		// The referrer broadcast takes the same receiver-then-service path as the push broadcasts.
		Host.deliver(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
		// The shadow values are set before the Tracking getters read them.
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		shadowOf(((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("02:1a:11:f0:4c:7d");
		print("Tracking.GetReferrer() " + Tracking.GetReferrer() + ", GetIMEI() " + Tracking.GetIMEI() + ", GetMACAddress() " + Tracking.GetMACAddress());
	}
}
