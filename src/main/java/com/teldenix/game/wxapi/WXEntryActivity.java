/*
 * Receives WeChat SDK responses to login and share requests, passes their outcome to WechatHelp,
 * and then closes itself. Both onCreate and onNewIntent hand the launching intent to the SDK,
 * which calls onReq or onResp on this activity.
 */
package com.teldenix.game.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.cpp.WechatHelp;

import res.game.Resource;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI wxapi;
	private static final String WX_Tag = "WechatLogin";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The app id comes from a string resource, and the false argument turns off the SDK's
		// signature check.
		wxapi = WXAPIFactory.createWXAPI(this, getString(Resource.GetWXAppID()), false);
		wxapi.handleIntent(getIntent(), this);
		Log.i(WX_Tag, "WXEntryActivity onCreate  !!!!");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current for the new delivery, and handleIntent is skipped if
		// wxapi was never built.
		setIntent(intent);
		if (null == wxapi ) {
			return;
		}
		wxapi.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		Log.i(WX_Tag, "WXEntryActivity onReq  !!!!");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i(WX_Tag, "WXEntryActivity onResp  !!!! errstring:" + resp.errStr + "  errcode:" + resp.errCode + "  resp.getType:" + resp.getType());
		switch (resp.getType()) {
			case ConstantsAPI.COMMAND_SENDAUTH:// 登录
			{
				// Deny, cancel and unknown codes all report a failure. ERR_OK reports the auth
				// code only when resp is a SendAuth.Resp, and otherwise reports nothing.
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					if (resp instanceof SendAuth.Resp) {// 微信返回时，认证返回
						Log.i(WX_Tag, "onResp,  ERR_OK !!!!");
						WechatHelp.wechatLoinSucc(((SendAuth.Resp) resp).code);
					}
	
					break;
	
				// 用户拒绝授权
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					WechatHelp.wechatLoinFail(resp.errStr);
					Log.i(WX_Tag,  "onResp, ERR_AUTH_DENIED  !!!!");
					break;
	
				// 用户取消
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					WechatHelp.wechatLoinFail(resp.errStr);
					Log.i(WX_Tag,  "onResp, ERR_USER_CANCEL  !!!!");
					break;
				default:
					Log.i(WX_Tag,  "onResp, default errcode: " + resp.errCode + "  !!!!");
					WechatHelp.wechatLoinFail("return default");
					break;
				}
				// Login returns here, so finish runs once and the share handling below is never
				// reached.
				finish();
				return;
			}
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:// 分享
			{
				switch (resp.errCode) {
				// Only ERR_OK counts as shared; any other code reports false.
				case BaseResp.ErrCode.ERR_OK:
					WechatHelp.shareCallback(true);
					break;
				default:
					WechatHelp.shareCallback(false);
					break;
				}
			}
			// The share case has no break, so it falls into this default and then reaches the
			// finish below. Any other response type just closes the activity.
			default:
				break;
			}
		finish();
	}
	
}
