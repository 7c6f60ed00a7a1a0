/*
 * Starts the game's Java side: onCreate builds the one jniCallback that every helper shares and
 * wires each helper to it. It then watches battery, wifi and cell signal, writing them into static
 * fields that other code reads. Links that start the app go to the game from both onCreate and
 * onNewIntent. The receiver and phone listener registered in onCreate are removed in onDestroy, so
 * those two places must stay paired.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.teldenix.game.CommUtils;
import com.teldenix.game.jniCallback;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: sets the static bridge going, keeps the phone's battery and signal
 * figures current, and hands the game what only Java knows.
 */
public class AppActivity extends Cocos2dxActivity {
	/**
	 * Static so that the WeChat entry activities and the helpers can reach the game without
	 * holding this activity; it is null until the first onCreate.
	 */
	public static jniCallback m_jniCallback = null;
	// Battery level as a fraction of its scale; both signal figures are levels from 0 to 4.
	public static float fBatteryCapcity = 0;
	public static float mSignalStrength = 0;
	public static float mWifiSignalStrength = 0;

	private TelephonyManager mTelephonyManager;
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			mSignalStrength = signalStrength.getLevel();
		}
	};
	private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// Level over scale, e.g. 40 of 200 gives 0.2; a missing scale falls back to 100.
				fBatteryCapcity = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
						/ (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			} else {
				// The else branch serves RSSI_CHANGED, the only other action in the filter; a
				// missing RSSI falls back to -127, which gives the lowest level.
				mWifiSignalStrength = WifiManager.calculateSignalLevel(
						intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -127), 5);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The callback must exist before the helpers below take it and before the device id, crash
		// path and link are handed over.
		m_jniCallback = new jniCallback();
		CommUtils.init(this);
		AppHelp.setContext(this, m_jniCallback);
		WechatHelp wechatHelp = new WechatHelp();
		wechatHelp.setContext(this, m_jniCallback);
		wechatHelp.regToWx();
		new AudioRecorderHelp().setContext(this, m_jniCallback);

		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		registerReceiver(mStatusReceiver, filter);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		// These calls set the order the game sees: device id, then crash dump path, then the
		// launch link if the intent carries one.
		m_jniCallback.setDeviceid(DeviceUuidFactory.getDeviceUuid(this));
		m_jniCallback.initCrash(AppHelp.getDumpPath());
		handleSchemeUri(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current for any later reader.
		setIntent(intent);
		handleSchemeUri(intent);
	}

	@Override
	protected void onDestroy() {
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(mStatusReceiver);
		super.onDestroy();
	}

	private void handleSchemeUri(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			m_jniCallback.setSchemeUri(uri.toString());
		}
	}
}
