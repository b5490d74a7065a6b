/* Replacement of the GCM client library's GCMBroadcastReceiver, which no registry serves: hands each broadcast to a service. */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	public final void onReceive(Context context, Intent intent) {
		// The library also holds a wake lock.
		context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
