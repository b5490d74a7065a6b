/* Replacement of the GCM client library's GCMBaseIntentService, which no registry serves. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	/** Registers again with these when the push service was not available. */
	protected String[] getSenderIds(Context context) {
		throw new IllegalStateException("getSenderIds is not overridden");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String registrationId = intent.getStringExtra("registration_id"), error = intent.getStringExtra("error");
		if (GCMRegistrar.RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (!GCMRegistrar.REGISTRATION.equals(intent.getAction())) {
			return;
		} else if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (intent.hasExtra("unregistered")) {
			String oldId = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, oldId);
		} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
			// Registers again at once, whereas the GCM library schedules the retry with
			// exponential backoff.
			GCMRegistrar.register(context, getSenderIds(context));
		} else {
			onError(context, error);
		}
	}
}
