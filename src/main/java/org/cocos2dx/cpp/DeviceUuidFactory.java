/*
 * Gives device ids from three sources: the telephony device id, the Android id, and a uuid kept in
 * preferences. getDeviceUuid is the one AppActivity hands the game; once it is stored, it stays
 * fixed even if the other two change.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * The ids that the device report and the game use. getDeviceID and getAndroidID give null when the
 * phone has no such id or withholds it.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_uuid";

	public static String getDeviceID(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Made once, from the Android id where there is one, and kept in the app's preferences so that
	 * every later call gives the same id.
	 */
	public static String getDeviceUuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String uuid = prefs.getString(PREFS_DEVICE_ID, null);
		if (uuid == null) {
			String androidId = getAndroidID(context);
			// nameUUIDFromBytes gives a type-3 uuid, so the same Android id yields the same uuid
			// even after the preferences are cleared; with no Android id, a random uuid is stored.
			uuid = (androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes()) : UUID.randomUUID()).toString();
			prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
		}
		return uuid;
	}
}
