/*
 * getContext stays null until some onCreate has run.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here): it keeps the
 * running activity as the engine's context and hands it to Cocos2dxHelper, and starts no renderer.
 */
public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		Cocos2dxHelper.init(this);
	}
}
