// Stand-in for Google's push service and its old GCM client library, which no registry serves:
// register() plays the push service and answers at once with a fresh registration id.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	// Throws when the device lacks Google's services.
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
		} catch (PackageManager.NameNotFoundException ex) {
			throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
		}
	}

	// The id stored when the service took a registration, else "".
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	// Answers as the push service would: the app's GCMIntentService gets a new registration id.
	public static void register(Context context, String... senderIds) {
		// senderIds are ignored here; the library sends them along with its request.
		Intent intent = new Intent(GCMBaseIntentService.INTENT_REGISTRATION);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}
}
