/*
 * Transit reads none of the static order fields and only posts the preset status as message 0.
 */
package com.xqt.now.paysdk;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the Xqt pay SDK (a billing service, not rebuilt here): Transit makes no payment and
 * hands the given handler the answer unpaid (4000), unless a test's own call to setResultStatus
 * sets another answer.
 */
public class XqtPayForZFB {
	public static String mhtOrderNo;
	public static String consumerId;
	public static String mhtOrderName;
	public static String mhtOrderAmt;
	public static String mhtOrderDetail;
	public static String notifyUrl;
	public static String superid;
	public static String sign;
	private static String sResultStatus = "4000";

	public static void setResultStatus(String resultStatus) {
		sResultStatus = resultStatus;
	}

	public static void Transit(Context context, Handler handler) {
		handler.obtainMessage(0, sResultStatus).sendToTarget();
	}
}
