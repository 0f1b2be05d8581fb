// Stand-in for Google's push service and its old GCM client library, which no registry serves:
// dispatches the registration and message intents to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	/**
	 * This stub ignores the sender ids, whereas the GCM library's GCMBaseIntentService keeps them
	 * for its own registration handling.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (INTENT_REGISTRATION.equals(intent.getAction())) {
			String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra("error");
			if (regId != null) {
				storeRegistrationId(regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra("unregistered") != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				storeRegistrationId("");
				onUnregistered(context, oldId);
			} else if (error != null) {
				onError(context, error);
			}
		} else if (INTENT_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	private void storeRegistrationId(String regId) {
		getSharedPreferences(GCMRegistrar.PREFERENCES, MODE_PRIVATE).edit()
				.putString(GCMRegistrar.PROPERTY_REG_ID, regId).commit();
	}
}
