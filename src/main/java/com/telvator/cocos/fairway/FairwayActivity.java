/*
 * Hosts the game and gives one avatar plugin the activity's lifecycle: init in onCreate, destroy
 * in onDestroy. Push registration starts in onCreate through GCMIntentService. The service is told
 * whether the game is in front, set running on resume and cleared on pause. Actions from the
 * game's scripts go through execute, and activity results come back through onActivityResult; both
 * reach the same plugin instance.
 */
package com.telvator.cocos.fairway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvator.cocos.fairway.plugin.AvatarFactoryPlugin;
import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;

import org.json.JSONException;

/**
 * The game's activity; the game's view itself belongs to the engine.
 */
public class FairwayActivity extends Activity {
	private NativePlugin mAvatarPlugin = new AvatarFactoryPlugin();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAvatarPlugin.init(this);
		GCMIntentService.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.setRunning(true);
	}

	@Override
	protected void onPause() {
		GCMIntentService.setRunning(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mAvatarPlugin.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result that the plugin reports as not its own falls through to the default
		// handling.
		if (!mAvatarPlugin.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Called by the game's scripts to run a plugin action.
	public void execute(String action, Object params, CallbackContext callbackContext) throws JSONException {
		mAvatarPlugin.execute(action, params, callbackContext);
	}
}
