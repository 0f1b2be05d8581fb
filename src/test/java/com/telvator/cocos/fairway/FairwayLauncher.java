package com.telvator.cocos.fairway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.PluginResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the real FairwayActivity and plays the host's parts: the device, the home screen, the
 * push service, the game's script and the camera app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FairwayLauncher {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a device with Google's services
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);

		// the home screen launches the game
		ActivityController<FairwayActivity> controller = Robolectric.buildActivity(FairwayActivity.class).setup();
		FairwayActivity activity = controller.get();

		// the push service answers the registration
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		System.out.println("Device id: " + GCMIntentService.getDevIDBlocking());

		// a message is pushed while the game is in the background
		controller.pause();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("ticker", "Your turn").putExtra("title", "Fairway").putExtra("message", "Your opponent has played.");
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 2);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service handles intents on its own thread; wait up to 40 × 50 ms = 2 s.
		for (int i = 0; i < 40 && shadowOf(nm).size() == 0; ++i) {
			Thread.sleep(50);
		}
		// Throws if no notification came within the wait.
		Notification notif = shadowOf(nm).getAllNotifications().get(0);
		System.out.println("Notification: " + notif.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " / " + notif.extras.getCharSequence(Notification.EXTRA_TEXT));

		// back in the game, the script asks for an avatar from the camera
		controller.resume();
		CallbackContext callback = new CallbackContext();
		activity.execute("takePicture", new JSONArray("[50, 1, 84, 56]"), callback);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The camera sends the picture in the result intent itself, under "data".
		Intent photo = new Intent().putExtra("bitmap-data", true)
				.putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		// The result goes through onActivityResult to the plugin, which answers the callback.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, photo);

		PluginResult result = callback.getResult();
		System.out.println("Avatar: " + result.getStatus());
		// imageData holds the JPEG as Base64 text.
		byte[] jpeg = Base64.decode(new JSONObject(result.getMessage()).getString("imageData"), Base64.DEFAULT);
		Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The avatar comes out at the size asked for, 84x56.
		System.out.println("Avatar picture: " + avatar.getWidth() + "x" + avatar.getHeight() + " JPEG");
	}
}
