/*
 * Stand-in for Unity's player, the host engine (not rebuilt): keeps each message { object, method,
 * text } sent to Unity in order, for the Unity side (the example, a test) to read, and logs it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String[]> messages = new ArrayList<String[]>();

	/**
	 * Unlike Unity, which invokes the named GameObject's method, this stub only records and logs
	 * the message.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(new String[] { gameObject, method, message });
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
