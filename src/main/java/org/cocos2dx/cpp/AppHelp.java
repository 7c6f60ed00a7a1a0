/*
 * Static bridge between the native game and Android services. It builds a JSON device report,
 * reads network and signal state, sets the clipboard and finds a dump folder for crash logs. It
 * also runs two payment flows, whose results reach native code through the stored jniCallback.
 * Payment results arrive through Handlers, which turn the result status into a success, cancel or
 * failure callback.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.xqt.now.paysdk.XqtPayForZFB;
import com.teldenix.game.jniCallback;

import java.io.File;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Static bridge called from native code. setContext must run first, because most methods use
 * mAppContext and m_jniCallback.
 */
public class AppHelp {
	/**
	 * Set by setContext and null before that, so any bridge call that reads it fails until then.
	 */
	public static AppActivity mAppContext = null;
	private static jniCallback m_jniCallback = null;
	/**
	 * Created with the class. setContext gives it the activity, and autoSendLog gives it the dump
	 * folder.
	 */
	private static UncaughtExceptionHandler mUncaughtExceptionHadler = new UncaughtExceptionHandler();
    /**
     * Message code that marks an Alipay result map sent to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    
    @SuppressLint("HandlerLeak")
	private static Handler mHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
					Map<String, String> payResult = (Map<String, String>) msg.obj;
                    // A missing map, or a map without resultStatus, is reported as a generic
                    // failure.
                    if (null == payResult || !payResult.containsKey("resultStatus")) {
                    	m_jniCallback.wechatPayFailCallBack("pay fail");
                    	return;
                    }
                    String resultStatus = payResult.get("resultStatus");
                    if (null == resultStatus) {
                    	m_jniCallback.wechatPayFailCallBack("pay fail");
                    	return;
                    }
                    
                    // Only the ending of the status is tested. A status ending in 9000 reports
                    // success, one ending in 6001 reports a cancel, and anything else reports a
                    // failure.
                    if (resultStatus.endsWith("9000")) {
                    	m_jniCallback.wechatPayCallBack();
                    	break;
                    }
                    
                    if (resultStatus.endsWith("6001")) {
                    	m_jniCallback.wechatPayFailCallBack("user cancel");
                    	break;
                    }
                    m_jniCallback.wechatPayFailCallBack("pay fail");
                    break;
                }
                default:
                    break;
            }
        }
    };
    
	public static void setContext(AppActivity context, jniCallback jniCallback) {
		mAppContext = context;
		m_jniCallback = jniCallback;
		// Also hands the activity to the exception handler that autoSendLog later uses.
		mUncaughtExceptionHadler.setContext(context);
	}
	/**
	 * Builds a flat JSON object by hand. Each of the device id, Android id, IMEI and MAC is left
	 * out when it is null. The manufacturer, uuid, a zero uid, the version, an empty channel id
	 * and the platform are always written. With only the manufacturer and uuid known, the text
	 * starts {"hd_manu":"…","hd_uuid":"…",.
	 */
	public static String getDeviceInfo() {
		StringBuilder reportText = new StringBuilder();
		String id;
		reportText.append("{");

		id = DeviceUuidFactory.getDeviceID(mAppContext);
		if (id != null)
			reportText.append("\"hd_devid\":\"").append(id).append("\",");

		id = DeviceUuidFactory.getAndroidID(mAppContext);
		if (id != null)
			reportText.append("\"hd_build\":\"").append(id).append("\",");

		id = getIMEI(mAppContext);
		if (id != null)
			reportText.append("\"hd_imei\":\"").append(id).append("\",");
		reportText.append("\"hd_manu\":\"").append(Build.MANUFACTURER).append("\",");

		reportText.append("\"hd_uuid\":\"").append(DeviceUuidFactory.getDeviceUuid(mAppContext))
				.append("\",");

		String macaddr = getLocalMacAddress(mAppContext);
		if (macaddr != null) {
			reportText.append("\"hd_mac\":\"").append(macaddr).append("\",");
		}

		reportText.append("\"hd_uid\":0,");

		try {
			// Reads the versionCode of the package named by Cocos2dxHelper. If that package cannot
			// be found, the field is written as "0".
			int localver = Cocos2dxActivity.getContext().getPackageManager()
					.getPackageInfo(Cocos2dxHelper.getCocos2dxPackageName(), 0).versionCode;
			reportText.append("\"hd_client_ver\":\"").append(localver)
					.append("\",");

		} catch (PackageManager.NameNotFoundException e) {
			reportText.append("\"hd_client_ver\":\"").append("0").append("\",");
		}
		
		reportText.append("\"ad_channel_id\":\"\",");
		// hd_platform comes last because it carries the closing brace, so any field appended after
		// it would fall outside the object.
		reportText.append("\"hd_platform\":").append("\"android\"}");
		
		DisplayMetrics dm = new DisplayMetrics(); 
		mAppContext.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		String resolution = dm.widthPixels + "*" + dm.heightPixels;
		
		getNetworkAvailable(mAppContext);
		
		return reportText.toString();
	}
	
	/**
	 * Returns the type name of the first connected network, such as "WIFI". It returns the string
	 * "false" when nothing is connected or there is no connectivity service.
	 */
	private static String getNetworkAvailable(Context context) { 
		ConnectivityManager connectivity = (ConnectivityManager) context 
		.getSystemService(Context.CONNECTIVITY_SERVICE); 
		if (connectivity == null) 
			return "false"; 
		else { 
			NetworkInfo[] info = connectivity.getAllNetworkInfo(); 
			if (info != null) { 
				for ( int i = 0; i < info.length; i++) { 
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return info[i].getTypeName();
					} 
				} 
			} 
		}
		return "false"; 
	} 

	/**
	 * Returns null when the Wi-Fi service or its connection info is missing.
	 */
	public static String getLocalMacAddress(Context context) {
		String result = null;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				result = wifiInfo.getMacAddress();
			}
		}
		return result;
	}

	public static String getIMEI(Context context)
	{
		// Stays null when there is no telephony service.
		String auid = null;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			try {
				// Lowercased on success; a SecurityException or a phone with no id leaves the result null.
				auid = telephonyManager.getDeviceId();
				if (auid != null)
					auid = auid.toLowerCase();
				return auid;
			} catch (SecurityException ex) {
				ex.printStackTrace();
			}
		}
		return auid;
	}
	
	/**
	 * Turns a null id into an empty string, so native code always receives a non-null value.
	 */
	public static String getDeviceID() {
		String strDevIdString = DeviceUuidFactory.getDeviceID(mAppContext);
		if (null == strDevIdString) {
			strDevIdString = "";
		}
		return strDevIdString;
	}
	
	/**
	 * strData must be a JSON object. Its eight string fields are copied into XqtPayForZFB's static
	 * fields before Transit starts the payment, and fastjson's getString leaves a missing field as
	 * null.
	 */
	public static void alipayRoomcard(String strData) {
		try {
			JSONObject jsonObj = JSONObject.parseObject(strData);
			XqtPayForZFB.mhtOrderNo = jsonObj.getString("mhtOrderNo");
			XqtPayForZFB.consumerId = jsonObj.getString("consumerId");
			XqtPayForZFB.mhtOrderName = jsonObj.getString("mhtOrderName");
			XqtPayForZFB.mhtOrderAmt = jsonObj.getString("mhtOrderAmt");
			XqtPayForZFB.mhtOrderDetail = jsonObj.getString("mhtOrderDetail");
			XqtPayForZFB.notifyUrl = jsonObj.getString("notifyUrl");
			XqtPayForZFB.superid = jsonObj.getString("superid");
			XqtPayForZFB.sign = jsonObj.getString("sign");
			
			// This handler runs on the main looper and maps the status ending with the same 9000
			// and 6001 rule as mHandler.
			XqtPayForZFB.Transit(mAppContext, new Handler(mAppContext.getMainLooper()){
		        @Override
		        public void handleMessage(Message msg) {
		        	String resultStatus = (String) msg.obj;
                    if (resultStatus.endsWith("9000")) {
                    	m_jniCallback.wechatPayCallBack();
                    }else if( resultStatus.endsWith("6001") ){
                    	m_jniCallback.wechatPayFailCallBack("user cancel");
                    }else {
                    	m_jniCallback.wechatPayFailCallBack("pay fail");
                    }
		        }	
			});
		} 
		catch (Exception e) {
		  Log.i("ALIPAY", e.getMessage());
		  // Any exception, including unparsable JSON, is reported to native code as a payment
		  // failure carrying its message.
		  m_jniCallback.wechatPayFailCallBack(e.getMessage());
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	static String getDumpPathKitkat() {
		// getExternalFilesDirs returns one entry per storage volume with the primary one first,
		// and only that first entry is used.
		File[] path = mAppContext.getExternalFilesDirs("dump");
		if(path.length>0) {
			return path[0].getAbsolutePath();
		}
		else {
			return null;
		}
	}

	public static String getDumpPath() {
		// On KitKat and later the primary volume's dump folder is preferred. An empty list, or an
		// older release, falls back to getExternalFilesDir.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        String path = getDumpPathKitkat();
	        if(path != null) {
	        	return path;
	        }
		}
    	File path = mAppContext.getExternalFilesDir("dump");
    	return path.getAbsolutePath();
    }
	
	public static void autoSendLog() {
		// Passes the dump folder as resolved at the time of the call.
		mUncaughtExceptionHadler.autoSendLog(getDumpPath());
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	static void setClipboard11(String str) {
		ClipboardManager mClipboardManager = (ClipboardManager)mAppContext.getSystemService(Context.CLIPBOARD_SERVICE);
		mClipboardManager.setPrimaryClip(ClipData.newPlainText(null, str));
	}
	
	/**
	 * The clipboard change is posted to the UI thread, so this returns before the text is set.
	 * HONEYCOMB and later store a ClipData, while older releases use the deprecated setText.
	 */
	public static void setClipboard(final String str) {
		Runnable runnable = new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					setClipboard11(str);
				} else {
					ClipboardManager mClipboardManager = (ClipboardManager) mAppContext
							.getSystemService(Context.CLIPBOARD_SERVICE);
					mClipboardManager.setText(str);
				}
			}
		};

		mAppContext.runOnUiThread(runnable);		
	}
	
	/**
	 * payV2 blocks until the payment ends, so it runs on a new thread. Its result map goes to
	 * mHandler as an SDK_PAY_FLAG message, which turns it into a native callback.
	 */
	public static void alipayV2(final String orderInfo) {
		try {
			Runnable payRunnable = new Runnable() {
	
				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(mAppContext);
					// 调用支付接口，获取支付结果
					Map<String, String> result = alipay.payV2(orderInfo, true);
					Log.i("ALIPAY", result.toString());
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					// mHandler handles the map on its own looper rather than on this payment
					// thread.
					mHandler.sendMessage(msg);
				}
			};
	
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		} catch (Exception e) {
			  Log.i("ALIPAY", e.getMessage());
			  m_jniCallback.wechatPayFailCallBack(e.getMessage());
		}
	}
	
	public static  float  getBatteryCapcity(){
		return AppActivity.fBatteryCapcity;
	}
	
	public static String getNetworkType( ){
		// Delegates to IntenetUtil.getNetworkState with the stored activity.
		return IntenetUtil.getNetworkState(mAppContext);
	}
	public static float  getSignalStrength(){
		String strNetWorktype = IntenetUtil.getNetworkState(mAppContext);
		float fSignalstrength;
		if("WIFI" == strNetWorktype) {
			fSignalstrength = AppActivity.mWifiSignalStrength;
		} else {
			fSignalstrength = AppActivity.mSignalStrength;
		}
		return fSignalstrength;
	}
	
}
