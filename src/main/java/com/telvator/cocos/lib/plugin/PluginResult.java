package com.telvator.cocos.lib.plugin;

import org.json.JSONObject;

/**
 * The answer of a plugin action: a status and a message (a JSON object as its JSON text).
 */
public class PluginResult {
	public enum Status {
		OK,
		ERROR,
		ERROR_INVALID_COMMAND
	}

	private final Status mStatus;
	private final String mMessage;

	public PluginResult(Status status, JSONObject message) {
		// The message is the object's JSON text, e.g. {"error":"Camera cancelled"}; a null object
		// throws here.
		this(status, message.toString());
	}

	public PluginResult(Status status, String message) {
		mStatus = status;
		mMessage = message;
	}

	public Status getStatus() {
		return mStatus;
	}

	public String getMessage() {
		return mMessage;
	}
}
