/*
 * Tells the GCM library to hand incoming broadcasts to the GCM intent service class.
 */
package com.syrario.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class BroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCM.class.getName();
    }
}
