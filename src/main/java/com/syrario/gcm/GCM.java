/*
 * Connects Google Cloud Messaging to Unity. Init stores the sender ID, Register asks the GCM
 * library to register, and the library later calls the overridden callbacks on this service. Each
 * callback logs its event and sends a small JSON object to the Unity object GCMNotifications, with
 * one method per event. Incoming messages are also shown as a system notification that reopens the
 * current Unity activity. Init must run before Register, because registration reads the sender ID
 * that Init stores.
 */
package com.syrario.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.syrario.UnityBridge;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GCM extends GCMBaseIntentService {
	
	static final String TAG = "SyraRioGCM";
    /**
     * Set by Init and read by Register and getSenderIds. It stays null until Init runs.
     */
    private static String senderID = null;

    public static void Init(String id)
    {
    	senderID = id;
    }
    
    public static void Register()
    {
    	final Context context = UnityPlayer.currentActivity;
		
		try {
	        // Both checks throw when the device or the manifest cannot use GCM. The catch below
	        // only logs that, and Unity is not told.
	        GCMRegistrar.checkDevice(context);
	        GCMRegistrar.checkManifest(context);
	        
	        final String regId = GCMRegistrar.getRegistrationId(context);
	        // An empty stored ID means there is no registration yet, and the token reaches Unity
	        // later through onRegistered. An existing ID is sent straight away with the same
	        // OnRegistered shape.
	        if (regId.equals("")) {
	        	Log.v(TAG, "Registering");
	        	GCMRegistrar.register(context, senderID);
	        } else {
	        	Log.v(TAG, "Already registered");
	        	
	        	try {
	        		JSONObject data = new JSONObject();
	        		data.put("token", regId);
	        		UnityBridge.Send("GCMNotifications", "OnRegistered", data);
	        	} catch (Exception ex) { }
	        }
	    }catch (Exception e) {
	    	Log.e(TAG, "Exception: " + e.getMessage());
	    }
    }
    
	@Override
	protected String[] getSenderIds(Context context) {
		// A missing sender ID becomes an empty string rather than a null entry in the array.
		String senderId = senderID == null ? "" : senderID;
		
		return new String[] { senderId };
	}

	@Override
	protected void onError(Context context, String error) {
		Log.v(TAG, "onError: " + error);
		
		try {
    		JSONObject data = new JSONObject();
    		data.put("error", error);
    		UnityBridge.Send("GCMNotifications", "OnError", data);
    	} catch (Exception ex) { }
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.v(TAG, "onMessage: " + intent);
		
		// Posts the notification before forwarding to Unity. Either extra may be null when the
		// push has no such key.
		GCM.AddNotification(intent.getStringExtra("title"), intent.getStringExtra("message"));
		
		try {
    		JSONObject data = new JSONObject();
    		data.put("title", intent.getStringExtra("title"));
    		data.put("message", intent.getStringExtra("message"));
    		UnityBridge.Send("GCMNotifications", "OnMessage", data);
    	} catch (Exception ex) { }
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.v(TAG, "onRegistered: "+ regId);

		try {
    		JSONObject data = new JSONObject();
    		data.put("token", regId);
    		UnityBridge.Send("GCMNotifications", "OnRegistered", data);
    	} catch (Exception ex) { }
	}

	@Override
	protected void onUnregistered(Context context, String message) {
		Log.v(TAG, "onUnregistered: "+ message);

		try {
    		JSONObject data = new JSONObject();
    		data.put("message", message);
    		UnityBridge.Send("GCMNotifications", "OnUnregistered", data);
    	} catch (Exception ex) { }
	}
	
	/**
	 * Builds the notification only when a Unity activity is present. Otherwise nothing is shown
	 * and no error comes out.
	 */
	public static void AddNotification(String title, String message) {
		try {
			Context context = UnityPlayer.currentActivity;
	
			if (context != null) {
		
			    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			        .setSmallIcon(android.R.drawable.ic_dialog_alert)
			        .setContentTitle(title)
			        .setContentText(message);
			        
			    // Targets the activity's own class as a launcher MAIN intent. SINGLE_TOP with
			    // REORDER_TO_FRONT brings the existing instance forward instead of stacking a new
			    // one.
			    Intent resultIntent = new Intent(context, context.getClass());
			    resultIntent.setAction(Intent.ACTION_MAIN);
			    resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			    resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    
			    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
			    mBuilder.setContentIntent(resultPendingIntent);
	
			    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			   
			    // The fixed ID 11 means each new message replaces the previous notification
			    // instead of adding another.
			    mNotificationManager.notify(11, mBuilder.build());
			    
			}
		} catch (Exception e) { }
	}

}
