package com.syrario.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Not GCMBroadcastReceiver: only a GCMBaseIntentService releases its wake lock.
		context.startService(new Intent(intent).setClassName(context, getIntentServiceClassName(context)));
	}

	protected String getIntentServiceClassName(Context context)
	{
		// onReceive hands received intents to this service class.
		return Tracking.class.getName();
	}
}
