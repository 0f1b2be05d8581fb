/*
 * Handles the GCM push lifecycle for the app. Registration callbacks store the id in the static
 * sRegID under the class lock and record the app version code in the default SharedPreferences.
 * init uses that stored version to decide whether to register again. Incoming messages become
 * system notifications unless setRunning(true) was called. getDevIDBlocking lets other threads
 * wait a short time for the id.
 */
package com.telvator.cocos.fairway;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telvator.cocos.lib.DbgUtils;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * SharedPreferences key holding the app version code at the time of the last registration; 0
	 * means nothing is recorded or the device was unregistered.
	 */
	private static final String sAppVersKey = "com.telvator.cocosClient.KEY_APPVERS";
	/**
	 * Filled lazily by curAppVersion; it stays null if the package lookup fails, so the next call
	 * tries again.
	 */
	private static Integer sAppVers = null;
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Written by the GCM callbacks and read by getDevIDBlocking on other threads, so every access
	 * locks GCMIntentService.class.
	 */
	private static String sRegID = null;
	/**
	 * While true, postNotification posts nothing, so messages that arrive then are not shown.
	 */
	static private boolean sIsRunning = false;
	
	public GCMIntentService() {
		super(SENDER_ID);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		synchronized (GCMIntentService.class) {
			sRegID = registrationId;
		}
		// Records the current version, so needReregGCMID stays false until the app's version code
		// rises.
		putGCMID(context, registrationId);
	}

	/**
	 * Method called on device un registered
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		synchronized (GCMIntentService.class) {
			sRegID = null;
		}
		// An empty id makes putGCMID store version 0, which forces a new registration on the next
		// init.
		putGCMID(context, "");
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		postNotification(context, intent);
	}

	/**
	 * Method called on Error
	 * */
	@Override
	protected void onError(Context context, String errorId) {
		DbgUtils.logf("GCMIntentService.onError(%s)", errorId);
	}
	
	public static void init(Context context) {
		try {
			GCMRegistrar.checkDevice(context);
			// Example: a stored version of 3 with an installed version of 4 triggers registration.
			// Exceptions from checkDevice on devices without GCM support are caught and only
			// logged.
			if (needReregGCMID(context) || GCMRegistrar.getRegistrationId(context).equals(""))
				GCMRegistrar.register(context, SENDER_ID);
		} catch (Exception ex) {
			DbgUtils.logf("Device can't do GCM; am I on an emulator?");
		}
	}

	public static void setRunning(boolean running) {
		GCMIntentService.sIsRunning = running;
	}

	private void postNotification(Context context, Intent recvd) {
		if (sIsRunning == false) {
			Log.d("GCMIntntSvc", "pNtf");
			
			// Get data payload
			String ticker = recvd.getStringExtra("ticker");
			String title = recvd.getStringExtra("title");
			String message = recvd.getStringExtra("message");
			
			// Build an Intent to launch Fairway
			Intent intent = new Intent(context, FairwayActivity.class);
			PendingIntent pi = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
			
			// Get small and large icon bitmaps
			Resources resources = context.getResources();
			// The icon is looked up by name at runtime; getIdentifier returns 0 when the drawable
			// is absent.
			int notificationIconId = resources.getIdentifier("ic_launcher_fw", "drawable", context.getPackageName());
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), notificationIconId);
			
			// Post the notification
			Notification notif = new NotificationCompat.Builder(this)
									.setSmallIcon(notificationIconId)
									.setLargeIcon(bitmap)
									.setContentTitle(title)
									.setContentText(message)
									.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
									.setTicker(ticker)
									.setContentIntent(pi)
									.setWhen(System.currentTimeMillis())
									.build();
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			notif.defaults |= Notification.DEFAULT_SOUND;
			notif.defaults |= Notification.DEFAULT_VIBRATE;
			NotificationManager nm =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Random rnd = new Random();
			// A random offset of 0 to 999999 makes successive notifications unlikely to share an
			// id, so a new one usually doesn't replace an earlier one.
			int id = 502024248 + rnd.nextInt(1000000);
			nm.notify(id, notif);
		}
	}

	/**
	 * Polls up to 40 times with 50 ms pauses, about two seconds in total. It returns null if no id
	 * arrived by then or if the thread was interrupted.
	 */
	public static String getDevIDBlocking() {
		String s = null;
		int count = 0;

		while (count < 40) {
			synchronized (GCMIntentService.class) {
				s = sRegID;
			}
			if (s != null) {
				break;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				break;
			}
			++count;
		}
		return s;
	}

	private static void putGCMID(Context context, String devID) {
		int version = 0;
		// Only a non-empty id records the real version code; unregistration writes 0.
		if ("".equals(devID) == false) {
			version = curAppVersion(context);
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(sAppVersKey, version);
		edit.commit();
	}

	private static boolean needReregGCMID(Context context) {
		boolean rereg = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int idVers = sp.getInt(sAppVersKey, 0);
		// 0 is both the default for a missing key and the value written on unregistration; either
		// case means registering again.
		if (idVers == 0) {
			rereg = true;
		}
		else {
			int currentVers = curAppVersion(context);
			if (idVers < currentVers) {
				rereg = true;
			}
		}
		return rereg;
	}

	private static int curAppVersion(Context context) {
		int ret = 0;
		if (sAppVers == null) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				sAppVers = packageInfo.versionCode;
			} catch (Exception ex) {						
				DbgUtils.loge(ex);
			}
		}
		// A failed lookup leaves sAppVers null, so this returns 0.
		if (sAppVers != null) {
			ret = sAppVers;
		}
		return ret;
	}
}
