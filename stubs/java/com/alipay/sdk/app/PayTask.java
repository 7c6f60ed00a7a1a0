/*
 * payV2 ignores the order and loading flag, returning only the preset resultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's SDK (a billing service, not rebuilt here): no payment is made and every
 * order answers unpaid (resultStatus 4000), unless a test's own call to setResultStatus sets
 * another answer.
 */
public class PayTask {
	private static String sResultStatus = "4000";

	public PayTask(Activity activity) {
	}

	public static void setResultStatus(String resultStatus) {
		sResultStatus = resultStatus;
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		if (sResultStatus != null) {
			result.put("resultStatus", sResultStatus);
		}
		return result;
	}
}
