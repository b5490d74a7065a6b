/*
 * Checks the push side through Host.deliver, which hands a broadcast to the service its receiver
 * starts. It covers these cases: registration waits for the Google services package, a stored
 * token is reused, and errors and unregistration reach Unity's GCMNotifications object. It also
 * checks that a pushed message shows a notification that reopens the game.
 */
package com.syrario.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syrario.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {
	/**
	 * Prefix of the push service's broadcast actions.
	 */
	static final String C2DM = "com.google.android.c2dm.intent.";

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void registerNeedsGoogleServicesThenReportsTokenStoredTokenErrorAndUnregistration() throws Exception {
		Host.startGame();
		GCM.Init("1234567890");
		GCM.Register();
		// Without that package, nothing is started and Unity hears nothing.
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertNull(Host.lastMessage());

		Host.installGoogleServices();
		GCM.Register();
		assertEquals("1234567890", shadowOf(Host.app()).getNextStartedService().getStringExtra("sender"));
		Host.deliver(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "token-1"));
		assertEquals("GCMNotifications.OnRegistered {\"token\":\"token-1\"}", Host.lastMessage());
		UnityPlayer.messages.clear();
		// A stored token means no second request is sent; Unity is told the stored token again.
		GCM.Register();
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertEquals("GCMNotifications.OnRegistered {\"token\":\"token-1\"}", Host.lastMessage());

		// With neither registration_id nor unregistered present, the error extra goes to OnError.
		Host.deliver(new Intent(C2DM + "REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
		assertEquals("GCMNotifications.OnError {\"error\":\"ACCOUNT_MISSING\"}", Host.lastMessage());
		// The message carries the token that was stored before it was cleared.
		Host.deliver(new Intent(C2DM + "REGISTRATION").putExtra("unregistered", "com.syrario"));
		assertEquals("GCMNotifications.OnUnregistered {\"message\":\"token-1\"}", Host.lastMessage());
	}

	@Test
	public void pushedMessageIsNotifiedAndSentToUnity() throws Exception {
		String game = Host.startGame().getClass().getName();
		Host.deliver(new Intent(C2DM + "RECEIVE").putExtra("title", "Sale").putExtra("message", "Gems half price"));
		// Both tests look the notification up under id 11.
		Notification notification = notifications().getNotification(11);
		assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Gems half price", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(game, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("GCMNotifications.OnMessage {\"title\":\"Sale\",\"message\":\"Gems half price\"}", Host.lastMessage());
	}

	@Test
	public void addNotificationReplacesTheLastAndNeedsAnActivity() {
		Host.startGame();
		GCM.AddNotification("First", "one");
		GCM.AddNotification("Second", "two");
		// With no current activity, the third call posts nothing.
		UnityPlayer.currentActivity = null;
		GCM.AddNotification("Third", "three");
		// One notification under one id: the second replaced the first.
		assertEquals(1, notifications().size());
		assertEquals("Second", notifications().getNotification(11).extras.getString(Notification.EXTRA_TITLE));
	}
}
