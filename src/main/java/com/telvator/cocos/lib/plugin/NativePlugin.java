package com.telvator.cocos.lib.plugin;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;

/**
 * A plugin whose actions the game's scripts run through the activity.
 */
public interface NativePlugin {
	/**
	 * FairwayActivity calls this in onCreate, before any action runs, and destroy in onDestroy.
	 */
	void init(Activity activity);

	void destroy();

	String executeFunction(String functionName, Object params, CallbackContext callbackContext) throws JSONException;

	void execute(String action, Object params, CallbackContext callbackContext) throws JSONException;

	// Returns false when the result belongs to a request the plugin did not send.
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
