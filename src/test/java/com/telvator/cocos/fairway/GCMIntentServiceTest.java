/*
 * Drives GCMIntentService through the GCM library classes it builds on. Launching the activity
 * queues a registration intent carrying an id. Delivering that intent must store the id and an app
 * version of 2 under APP_VERS_KEY in the default preferences. Later init calls show when
 * registration is requested again, and pushed RECEIVE intents show when a notification is posted.
 * The service handles each intent on its own worker thread, so every check after a delivery polls
 * with waitFor.
 */
package com.telvator.cocos.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	/**
	 * Per these assertions, 2 stands for the current version, 1 for an older one and 0 for
	 * unregistered.
	 */
	private static final String APP_VERS_KEY = "com.telvator.cocosClient.KEY_APPVERS";
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	private final NotificationManager mNotificationManager =
			(NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * The GCMRegistrar used here throws from checkDevice without this package, so each test
	 * installs it first.
	 */
	@Before
	public void installGoogleServices() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(mApp.getPackageManager()).installPackage(gsf);
	}

	// The service handles its intents on its own thread.
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 20 ms, about 2 seconds, then asserts once more so a timeout
		// fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static ServiceController<GCMIntentService> deliver(Intent intent) {
		// Each call creates a fresh service and hands it the intent with start id 1. IntentService
		// queues the intent for its worker thread instead of handling it here.
		return Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void registersOnLaunchAndRegistersAgainWhenNeeded() throws Exception {
		Robolectric.buildActivity(FairwayActivity.class).setup();
		// register() put a random UUID in this intent, so the same string must come back from both
		// the service and the registrar.
		Intent registration = shadowOf(mApp).getNextStartedService();
		String id = registration.getStringExtra("registration_id");
		deliver(registration);
		// The id checks come only after this wait, because the preferences are written on the
		// service thread.
		waitFor(() -> mPrefs.getInt(APP_VERS_KEY, 0) == 2);
		assertEquals(id, GCMIntentService.getDevIDBlocking());
		assertEquals(id, GCMRegistrar.getRegistrationId(mApp));

		// current version and an id held: no request
		GCMIntentService.init(mApp);
		// getNextStartedService removes what it returns, so the launch's intent, taken earlier, is
		// not counted again here.
		assertNull(shadowOf(mApp).getNextStartedService());

		// an older stored version: a request
		mPrefs.edit().putInt(APP_VERS_KEY, 1).commit();
		GCMIntentService.init(mApp);
		assertNotNull(shadowOf(mApp).getNextStartedService());

		// unregistered: version 0 stored, and the next init requests again
		mPrefs.edit().putInt(APP_VERS_KEY, 2).commit();
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "fairway"));
		// The default of -1 keeps an absent key from passing as 0.
		waitFor(() -> mPrefs.getInt(APP_VERS_KEY, -1) == 0);
		GCMIntentService.init(mApp);
		assertNotNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void pushedMessageIsShownOnlyWhileGameIsNotInFront() throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("ticker", "Your turn").putExtra("title", "Fairway").putExtra("message", "Bob played.");
		ActivityController<FairwayActivity> game = Robolectric.buildActivity(FairwayActivity.class).setup();
		ServiceController<GCMIntentService> inFront = deliver(push);
		// While the activity is resumed, the service must finish the push and stop itself without
		// posting anything.
		waitFor(() -> shadowOf(inFront.get()).isStoppedBySelf());
		assertEquals(0, shadowOf(mNotificationManager).size());

		// After pause, the same push must post exactly one notification.
		game.pause();
		deliver(push);
		waitFor(() -> shadowOf(mNotificationManager).size() == 1);
		Notification notif = shadowOf(mNotificationManager).getAllNotifications().get(0);
		assertEquals("Fairway", notif.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Bob played.", notif.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Bob played.", notif.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("Your turn", notif.tickerText.toString());
		// The icon is resolved by the drawable name ic_launcher_fw in the app's own package.
		assertEquals(mApp.getResources().getIdentifier("ic_launcher_fw", "drawable", mApp.getPackageName()), notif.icon);
		// The notification must clear itself when tapped, and its content intent must open
		// FairwayActivity.
		assertTrue((notif.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent opened = shadowOf(notif.contentIntent).getSavedIntent();
		assertEquals(FairwayActivity.class.getName(), opened.getComponent().getClassName());
	}
}
