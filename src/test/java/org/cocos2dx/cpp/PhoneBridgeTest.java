/*
 * Checks the AppHelp and CommUtils calls behind the phone status on a started AppActivity whose
 * active network the test replaces with its own. Battery and wifi figures come from broadcasts to
 * the activity's receiver, and cell signal comes from the TelephonyManager shadow. Each check
 * reads the values back through AppHelp.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.teldenix.game.CommUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Device report, phone status, saved values and clipboard, through the started app's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBridgeTest {
	private AppActivity app;
	private ShadowConnectivityManager cm;

	@Before
	public void start() {
		app = Robolectric.setupActivity(AppActivity.class);
		// Robolectric's own networks have no type names, which a phone's always have.
		cm = shadowOf(app.getSystemService(ConnectivityManager.class));
		cm.clearAllNetworks();
		// The default is a connected LTE mobile network, which is reported as 4G.
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE");
		cm.addNetwork(ShadowNetwork.newInstance(1), mobile);
		cm.setActiveNetworkInfo(mobile);
	}

	private static NetworkInfo network(int type, int subtype, String typeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
				NetworkInfo.State.CONNECTED);
		// mTypeName is set by reflection because the shadow factory takes no name.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	@Test
	public void phoneStatusFollowsTheNetworkBatteryAndSignals() {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 200));
		app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50));
		// An LTE RSRP of -110 is expected to show as cell level 1, which getSignalStrength returns
		// while on mobile.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Arrays.<CellSignalStrength>asList(
						CellSignalStrengthLteBuilder.newBuilder().setRsrp(-110).build()))
				.build());
		// Idling delivers the broadcasts and the signal callback to AppActivity's receiver and
		// listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.2f, AppHelp.getBatteryCapcity(), 0.001f);

		assertEquals("4G", AppHelp.getNetworkType());
		// On mobile the cell level is returned; on wifi it is the wifi level, where RSSI -50 gives
		// 4.
		assertEquals(1f, AppHelp.getSignalStrength(), 0);
		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0, "WIFI"));
		assertEquals("WIFI", AppHelp.getNetworkType());
		assertEquals(4f, AppHelp.getSignalStrength(), 0);
		cm.setActiveNetworkInfo(null);
		assertEquals("NONE", AppHelp.getNetworkType());
	}

	@Test
	public void deviceReportLeavesOutTheIdsThatThePhoneWithholds() {
		ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
		// Without the permission, getDeviceId throws, which DeviceUuidFactory turns into null; the
		// report then omits the id keys rather than writing nulls.
		phone.setReadPhoneStatePermission(false);
		JSONObject bare = JSONObject.parseObject(AppHelp.getDeviceInfo());
		assertFalse(bare.containsKey("hd_devid") || bare.containsKey("hd_build") || bare.containsKey("hd_imei"));
		assertEquals("1", bare.getString("hd_client_ver"));
		assertEquals("android", bare.getString("hd_platform"));
		assertEquals("", AppHelp.getDeviceID());

		// A phone with no device id, such as a wifi-only tablet.
		phone.setReadPhoneStatePermission(true);
		assertFalse(JSONObject.parseObject(AppHelp.getDeviceInfo()).containsKey("hd_imei"));
		phone.setDeviceId("86ABC");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		JSONObject full = JSONObject.parseObject(AppHelp.getDeviceInfo());
		assertEquals("86ABC", full.getString("hd_devid"));
		// hd_imei is the device id in lower case, e.g. 86ABC gives 86abc, while hd_devid keeps its
		// case.
		assertEquals("86abc", full.getString("hd_imei"));
		assertEquals("a1b2", full.getString("hd_build"));
		// hd_uuid is unchanged because getDeviceUuid keeps the uuid it first stored, whatever ids
		// appear later.
		assertEquals(bare.getString("hd_uuid"), full.getString("hd_uuid"));
		assertEquals("86ABC", AppHelp.getDeviceID());
	}

	@Test
	public void savedLoginDataIsClearedAndDaysAreCounted() {
		CommUtils.saveData("date", CommUtils.getCurDate());
		CommUtils.saveData("RefreshToken", "token");
		// Cleared keys read back as empty strings, just as unsaved ones do.
		WechatHelp.getInstance().resetLoginData();
		assertEquals("", CommUtils.getData("date"));
		assertEquals("", CommUtils.getData("RefreshToken"));

		Calendar threeDaysAgo = Calendar.getInstance();
		threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
		// getDayDiff counts whole days from a yyyy-MM-dd date to today, e.g. three days ago gives
		// 3; an unparsable date gives 0.
		assertEquals(3, CommUtils.getDayDiff(new SimpleDateFormat("yyyy-MM-dd").format(threeDaysAgo.getTime())));
		assertEquals(0, CommUtils.getDayDiff("not a date"));
	}

	@Test
	public void clipboardGetsTheTextOnceTheUiThreadRuns() throws Exception {
		// Called off the main thread; the copy is posted to the main looper, so the clipboard
		// stays empty until idle runs.
		Thread game = new Thread(() -> AppHelp.setClipboard("room 42"));
		game.start();
		game.join();
		ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
		assertFalse(clipboard.hasPrimaryClip());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("room 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
