/*
 * Sends WeChat pay results to the game's pay callbacks; responses of any other type are only
 * logged before the activity closes.
 */
package com.teldenix.game.wxapi;

import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.cocos2dx.cpp.AppActivity;

/**
 * Receives WeChat SDK responses for pay (WXEntryActivity hands them in), forwards the result to the
 * game, then closes itself.
 */
public class WXPayEntryActivity extends WXEntryActivity{
	private static final String TAG_PAY = "WechatPay";

	@Override
	public void onResp(BaseResp resp) {
		Log.i(TAG_PAY, "WXPayEntryActivity onResp errcode:" + resp.errCode);
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				AppActivity.m_jniCallback.wechatPayCallBack();
			} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				AppActivity.m_jniCallback.wechatPayFailCallBack("user cancel");
			} else {
				AppActivity.m_jniCallback.wechatPayFailCallBack("pay fail");
			}
		}
		// finish runs on every path, so the activity never stays open after a response.
		finish();
	}
}
