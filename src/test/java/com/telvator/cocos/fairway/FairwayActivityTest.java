/*
 * Launches FairwayActivity under Robolectric and checks what its onCreate starts. With a package
 * named com.google.android.gsf installed, a REGISTRATION service intent aimed at GCMIntentService
 * is queued. Without that package, no service is started. A takePicture action starts a camera
 * request for a result.
 */
package com.telvator.cocos.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.MediaStore;

import com.telvator.cocos.lib.plugin.CallbackContext;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FairwayActivityTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void launchRegistersForPushAndRunsPluginActions() throws Exception {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// The GCMRegistrar used here looks up this package name when checking the device.
		shadowOf(mApp.getPackageManager()).installPackage(gsf);
		FairwayActivity activity = Robolectric.buildActivity(FairwayActivity.class).setup().get();

		Intent registration = shadowOf(mApp).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());

		// The second element, 1, selects the camera; AvatarFactoryPluginTest uses 0 for the
		// library chooser.
		activity.execute("takePicture", new JSONArray("[50, 1, 84, 56]"), new CallbackContext());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void launchWithoutGoogleServicesRequestsNoRegistration() {
		// No com.google.android.gsf package is installed in this test.
		Robolectric.buildActivity(FairwayActivity.class).setup();
		assertNull(shadowOf(mApp).getNextStartedService());
	}
}
