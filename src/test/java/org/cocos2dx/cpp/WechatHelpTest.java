/*
 * Plays WeChat against the real open SDK. installWeChat makes a package the SDK accepts as WeChat,
 * sentToWeChat reads back what the app launched at it, and weChatAnswers sends a response back
 * through an entry activity. Each test checks the request fields and the game callback for login,
 * pay, share and app opening.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.jz550.xlddz.wxapi.WXEntryActivity;
import com.jz550.xlddz.wxapi.WXPayEntryActivity;
import com.teldenix.game.ShadowJniCallback;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** WeChat login, pay, share and app opening, with the test playing the WeChat app. */
@RunWith(RobolectricTestRunner.class)
public class WechatHelpTest {
	private AppActivity app;
	private ShadowJniCallback game;

	@Before
	public void start() {
		app = Robolectric.setupActivity(AppActivity.class);
		game = Shadow.extract(AppActivity.m_jniCallback);
	}

	private void installWeChat(int sdkLevel) throws Exception {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.signatures = new Signature[] { new Signature((String) ReflectionHelpers.getStaticField(
				Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE")) };
		wechat.applicationInfo = new ApplicationInfo();
		wechat.applicationInfo.packageName = wechat.packageName;
		wechat.applicationInfo.metaData = new Bundle();
		// This is the level the SDK checks; the tests use one level that pay refuses and one that
		// it accepts.
		wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", sdkLevel);
		wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
				"com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
		// Installing again replaces the package of the same name, which is how a test raises the
		// level.
		shadowOf(app.getPackageManager()).installPackage(wechat);
	}

	/** What the app sent WeChat since the last call: the request's extras, or null. */
	private Bundle sentToWeChat() {
		Intent intent;
		// Started activities form a queue; entries not aimed at WeChat are consumed and skipped,
		// so each call sees only what came since the last one.
		while ((intent = shadowOf(app.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && "com.tencent.mm".equals(intent.getComponent().getPackageName())) {
				return intent.getExtras();
			}
		}
		return null;
	}

	/** WeChat answers through the app's entry activity, as the real app does. */
	private Activity weChatAnswers(Class<? extends Activity> entry, BaseResp resp) {
		Bundle extras = new Bundle();
		// toBundle writes the response fields that the entry activity's handler reads back.
		resp.toBundle(extras);
		extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = entry.getName();
		// The content carries the app's WeChat app id from Resource.
		args.content = "weixin://sendresp?appid=" + app.getString(res.game.Resource.GetWXAppID());
		args.bundle = extras;
		MMessageActV2.send(app, args);
		// The intent that send started is taken, and the entry activity is built from it and run
		// through setup so its onResp fires.
		Intent answer = shadowOf(app.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(entry, answer).setup().get();
	}

	@Test
	public void loginSendsAnAuthRequestAndHandsTheGameTheAnswer() throws Exception {
		WechatHelp.reqWeChatLogin();
		assertEquals("您还没有安装微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast());
		assertNull(sentToWeChat());

		installWeChat(0x27000000);
		WechatHelp.reqWeChatLogin();
		// The sent bundle is read back into a SendAuth.Req to check scope and state.
		SendAuth.Req req = new SendAuth.Req(sentToWeChat());
		assertEquals("snsapi_userinfo", req.scope);
		assertEquals("get_wechat_code", req.state);

		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.code = "code-1";
		// isFinishing shows that the entry activity closed itself after passing the answer on.
		assertTrue(weChatAnswers(WXEntryActivity.class, resp).isFinishing());
		assertEquals("wechatLoginCallBack[code-1]", game.last());
		// The same response object is reused; only its fields change between answers.
		resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		resp.errStr = "denied";
		weChatAnswers(WXEntryActivity.class, resp);
		assertEquals("wechatLoginFailCallBack[denied]", game.last());
	}

	@Test
	public void payReportsTheServersErrorsSendsThePayReqAndHandsTheGameTheAnswer() throws Exception {
		installWeChat(0x21000000);
		// At the low level the request is refused before the JSON matters, so even a code of 0
		// sends nothing.
		WechatHelp.reqPay("{\"code\":0}");
		assertEquals("您的微信版本太低不能支付，请升级微信后再试!", ShadowToast.getTextOfLatestToast());
		assertNull(sentToWeChat());

		installWeChat(0x27000000);
		// A non-zero code reports its msg as the failure reason; an empty string reports a server
		// request error.
		WechatHelp.reqPay("{\"code\":3,\"msg\":\"no order\"}");
		assertEquals("wechatPayFailCallBack[返回错误:no order]", game.last());
		WechatHelp.reqPay("");
		assertEquals("wechatPayFailCallBack[服务器请求错误]", game.last());
		String appId = app.getString(res.game.Resource.GetWXAppID());
		// With code 0, each JSON field becomes the matching PayReq field, and package maps to
		// packageValue.
		WechatHelp.reqPay("{\"code\":0,\"appid\":\"" + appId + "\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\","
				+ "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}");
		PayReq req = new PayReq();
		req.fromBundle(sentToWeChat());
		assertEquals(appId + " p1 pp1 n1 1700000000 Sign=WXPay s1", req.appId + " " + req.partnerId + " "
				+ req.prepayId + " " + req.nonceStr + " " + req.timeStamp + " " + req.packageValue + " " + req.sign);

		PayResp resp = new PayResp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		assertTrue(weChatAnswers(WXPayEntryActivity.class, resp).isFinishing());
		assertEquals("wechatPayCallBack[]", game.last());
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		weChatAnswers(WXPayEntryActivity.class, resp);
		assertEquals("wechatPayFailCallBack[user cancel]", game.last());
		resp.errCode = BaseResp.ErrCode.ERR_COMM;
		weChatAnswers(WXPayEntryActivity.class, resp);
		assertEquals("wechatPayFailCallBack[pay fail]", game.last());
	}

	@Test
	public void onlyAWeChatUserSharesAndTheGameHearsTheResult() throws Exception {
		installWeChat(0x27000000);
		WechatHelp.shareWebPage("Room 42", "Join us", "https://example.com/room/42", 0);
		// Sharing needs a WeChat openid; without one, only a toast shows and nothing is sent.
		assertEquals("只有微信登录用户，才能使用微信分享功能！", ShadowToast.getTextOfLatestToast());
		assertNull(sentToWeChat());

		WechatHelp.setWxOpenId("openid-1");
		WechatHelp.shareWebPage("Room 42", "Join us", "https://example.com/room/42", 0);
		SendMessageToWX.Req page = new SendMessageToWX.Req(sentToWeChat());
		// A scene argument of 0 becomes WXSceneSession, and 1 becomes WXSceneTimeline at the
		// screenshot share below.
		assertEquals(SendMessageToWX.Req.WXSceneSession, page.scene);
		assertEquals("Room 42", page.message.title);
		assertTrue(page.message.thumbData.length > 0);
		// The screenshot is raw pixels sized 200 × 100 × 4 bytes; a thumb is still made from this
		// blank image.
		WechatHelp.shareScreenshot(new byte[200 * 100 * 4], 200, 100, 1);
		SendMessageToWX.Req shot = new SendMessageToWX.Req(sentToWeChat());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, shot.scene);
		assertTrue(shot.message.thumbData.length > 0);

		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		// A new Resp has errCode 0, so the share reads as success; user cancel reads as failure.
		weChatAnswers(WXEntryActivity.class, resp);
		assertEquals("shareCallback[true]", game.last());
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		weChatAnswers(WXEntryActivity.class, resp);
		assertEquals("shareCallback[false]", game.last());
	}

	@Test
	public void opensWeChatAndTheServiceLink() throws Exception {
		installWeChat(0x27000000);
		ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
		// The launcher component is resolved through the MAIN/LAUNCHER filter added above, and
		// that is the activity openWXApp starts.
		WechatHelp.openWXApp();
		assertEquals(launcher, shadowOf(app.getApplication()).getNextStartedActivity().getComponent());

		// An empty link starts nothing; a non-empty one opens as ACTION_VIEW with exactly that
		// data.
		WechatHelp.openQQService("");
		// These starts are read from the activity's shadow, so openQQService starts them from the
		// activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		WechatHelp.openQQService("mqqwpa://im/chat?uin=10001");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("mqqwpa://im/chat?uin=10001", view.getDataString());
	}
}
