package com.syrario;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Static entry points called from Unity; results come back asynchronously through
 * UnitySendMessage, never as return values.
 */
public class UnityBridge {

    // Forwards the message to the named Unity object; failures are ignored
    public static void Send(String objectName, String method, JSONObject message) {
        try {
            UnityPlayer.UnitySendMessage(objectName, method, message.toString());
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception e) {}
    }
}
