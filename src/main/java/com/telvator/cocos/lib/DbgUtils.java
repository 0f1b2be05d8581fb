/*
 * Writes debug messages and exceptions, with their stack traces, to the Android log under one tag.
 */
package com.telvator.cocos.lib;

import android.util.Log;

public class DbgUtils {
	private static final String TAG = "DbgUtils";

	public static void logf(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}

	public static void loge(Exception ex) {
		Log.e(TAG, ex.toString(), ex);
	}
}
