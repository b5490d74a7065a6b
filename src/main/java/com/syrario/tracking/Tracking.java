/*
 * Stores the install referrer from intents that ReferrerReceiver forwards, and exposes it to Unity
 * code through static getters alongside the device ID and Wi-Fi MAC, which are looked up through
 * the current Unity activity.
 */
package com.syrario.tracking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Tracking extends IntentService
{
	//tag for Logcat
	static final String TAG="ExampleTracking";
	/**
	 * Volatile because the IntentService worker thread writes it while callers read it from other
	 * threads; it stays "Unknown" until a referrer arrives.
	 */
	private static volatile String referrer="Unknown";


	public Tracking()
	{
		super(TAG);
		Log.v(TAG,"Tracking()");
	}

	public Tracking(String name)
	{
		super(name);
		Log.v(TAG,"Tracking("+name+")");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.v(TAG,"onHandleIntent: "+intent);
		// Intents without the extra leave the earlier value untouched.
		if (intent.hasExtra("referrer"))
		{
			referrer=intent.getStringExtra("referrer");
		}
	}


	public static String GetReferrer()
	{
		return referrer;
	}

	public static String GetIMEI()
	{
		String imei=null;
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		    imei = telephonyManager.getDeviceId();
		} catch (Exception ignored) {}
		return imei;
	}

	public static String GetMACAddress()
	{
		String mac=null;
		try
		{
			WifiManager wifiMan = (WifiManager)UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo wifiInf = wifiMan.getConnectionInfo();
		    mac=wifiInf.getMacAddress();
		} catch (Exception ignored) {}
		return mac;
	}
}
