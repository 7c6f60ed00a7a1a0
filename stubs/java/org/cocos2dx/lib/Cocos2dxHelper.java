/*
 * getCocos2dxPackageName returns null until init runs.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's helper (the engine is not rebuilt here): it only keeps the
 * package name of the activity that Cocos2dxActivity hands it.
 */
public class Cocos2dxHelper {
	private static String sPackageName;

	public static void init(Activity activity) {
		sPackageName = activity.getApplicationInfo().packageName;
	}

	public static String getCocos2dxPackageName() {
		return sPackageName;
	}
}
