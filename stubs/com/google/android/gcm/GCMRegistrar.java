/* Replacement of the GCM client library's GCMRegistrar, which no registry serves. */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

public final class GCMRegistrar {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** Throws without the Google services framework, which does the push work. */
	public static void checkDevice(Context context) throws NameNotFoundException {
		// Throws NameNotFoundException itself, whereas the library wraps it in
		// UnsupportedOperationException and also checks the SDK version.
		context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
	}

	/** Needs the C2D_MESSAGE permission, and receivers guarded by SEND for both actions. */
	public static void checkManifest(Context context) throws NameNotFoundException {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		packageManager.getPermissionInfo(packageName + ".permission.C2D_MESSAGE", 0);
		for (String action : new String[] { RECEIVE, REGISTRATION }) {
			boolean guarded = false;
			for (ResolveInfo receiver : packageManager.queryBroadcastReceivers(new Intent(action).setPackage(packageName), 0))
				guarded |= "com.google.android.c2dm.permission.SEND".equals(receiver.activityInfo.permission);
			if (!guarded) throw new IllegalStateException("No receiver guarded by SEND for " + action);
		}
	}

	public static String getRegistrationId(Context context) {
		// Returns the stored id as is, whereas the library gives an empty id after the app's
		// version changes.
		return context.getSharedPreferences("gcm", 0).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences("gcm", 0).edit().putString("regId", regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}
}
