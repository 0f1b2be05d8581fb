package com.telvator.cocos.lib.plugin;

/**
 * Created by the caller of a plugin action; keeps the answer the plugin sends.
 */
public class CallbackContext {
	private PluginResult mResult;

	public void sendPluginResult(PluginResult result) {
		// A later answer replaces an earlier one; only the last is kept.
		mResult = result;
	}

	public void sendPluginResult(PluginResult.Status status, String message) {
		sendPluginResult(new PluginResult(status, message));
	}

	public void error(String message) {
		sendPluginResult(PluginResult.Status.ERROR, message);
	}

	// The answer, or null until one came.
	public PluginResult getResult() {
		return mResult;
	}
}
