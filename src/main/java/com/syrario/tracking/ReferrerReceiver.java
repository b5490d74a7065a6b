package com.syrario.tracking;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class ReferrerReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context)
	{
		// GCMBroadcastReceiver hands received intents to this service class, not its default one.
		return Tracking.class.getName();
	}
}
