/*
 * Lets tests play the parts around the plugin under Robolectric: Unity's player with its current
 * activity and recorded messages, the device's package manager, Google Play's billing service, and
 * the push service's broadcasts. All of it is static. startGame clears Unity's messages and sets
 * the activity from which buy reads Market's started activity. installStore must come before
 * Market.Init for the bind to resolve.
 */
package com.syrario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.syrario.market.Market;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Acts for Unity, the device, Google Play and the push service under Robolectric. */
public class Host {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static Activity startGame() {
		UnityPlayer.messages.clear();
		return UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	public static void installGoogleServices() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// GCMRegistrar.checkDevice looks this package up by name.
		shadowOf(app().getPackageManager()).installPackage(gsf);
	}

	/** Play's billing service, selling gems and noads. */
	public static PlayStoreStandIn installStore() throws Exception {
		PlayStoreStandIn store = new PlayStoreStandIn(app());
		store.list("gems", "$0.99");
		store.list("noads", "$2.99");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName service = new ComponentName("com.android.vending", "Billing");
		shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
		// The filter lets IabHelper's check for a billing service find one, and the next line
		// makes bindService hand over the store itself as the binder.
		shadowOf(app().getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
		return store;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends a broadcast, then runs the service that its receiver started. */
	@SuppressWarnings("unchecked")
	public static void deliver(Intent broadcast) throws Exception {
		// Cleared so that the started service read below is the one this broadcast caused.
		shadowOf(app()).clearStartedServices();
		app().sendBroadcast(broadcast);
		idle();
		Intent started = shadowOf(app()).getNextStartedService();
		Class<?> service = Class.forName(started.getComponent().getClassName());
		// handleIntent runs onHandleIntent at once on this thread.
		Robolectric.buildIntentService((Class<IntentService>) service, started).create().handleIntent();
	}

	/** Market.Purchase(sku); Play's screen is paid with key, or left unpaid. */
	public static boolean buy(PlayStoreStandIn store, String sku, KeyPair key) throws Exception {
		boolean started = Market.Purchase(sku);
		Market proxy = Robolectric.buildActivity(Market.class, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).create().get();
		Intent screen = shadowOf(proxy).getNextStartedActivityForResult().intent;
		// A null key cancels with no data; otherwise store.pay makes the item owned and returns
		// the intent used as the screen's answer.
		shadowOf(proxy).receiveResult(screen, key == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, key == null ? null : store.pay(sku, key.getPrivate()));
		idle();
		return started;
	}

	/** As "object.method json". */
	public static String lastMessage() {
		int last = UnityPlayer.messages.size() - 1;
		// For example, the message Shop, Done, {} joins to "Shop Done {}" and becomes "Shop.Done
		// {}"; with no messages the result is null.
		return last < 0 ? null : String.join(" ", UnityPlayer.messages.get(last)).replaceFirst(" ", ".");
	}
}
