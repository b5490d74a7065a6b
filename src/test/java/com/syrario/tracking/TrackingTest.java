/*
 * Checks Tracking's install referrer and device identifiers with Robolectric shadows, sending the
 * referrer broadcast through Host.deliver.
 */
package com.syrario.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.syrario.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	@Test
	public void installReferrerIsKeptUntilAnotherArrives() throws Exception {
		// Needs no game started; before any broadcast, the referrer reads as Unknown.
		assertEquals("Unknown", Tracking.GetReferrer());
		Host.deliver(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
		// A broadcast without the referrer extra leaves the stored value as it was.
		Host.deliver(new Intent("com.android.vending.INSTALL_REFERRER"));
		assertEquals("utm_source=ads", Tracking.GetReferrer());
	}

	@Test
	public void deviceIdsAreTheDevicesOrNullWithoutPermission() {
		TelephonyManager telephony = (TelephonyManager) Host.startGame().getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(wifi.getConnectionInfo()).setMacAddress("02:1a:11:f0:4c:7d");
		assertEquals("356938035643809", Tracking.GetIMEI());
		assertEquals("02:1a:11:f0:4c:7d", Tracking.GetMACAddress());

		// With the permissions denied, both getters give null instead of a value.
		shadowOf(telephony).setReadPhoneStatePermission(false);
		shadowOf(wifi).setAccessWifiStatePermission(false);
		assertNull(Tracking.GetIMEI());
		assertNull(Tracking.GetMACAddress());
	}
}
