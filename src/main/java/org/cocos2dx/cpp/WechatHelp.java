/*
 * Connects the game to the WeChat OpenSDK for login, payment from server-built prepay JSON,
 * sharing web pages and screenshots, and opening WeChat or a given URL. The constructor stores the
 * instance in m_Instance, and the static entry points delegate to it. An instance must therefore
 * exist and setContext must run first; regToWx must run before any call except doPay, which
 * registers lazily. Login and share results go through the static jniCallback, while pay failures
 * go through AppActivity.m_jniCallback. Sharing also needs an openid set through setWxOpenId.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.teldenix.game.CommUtils;
import com.teldenix.game.Util;
import com.teldenix.game.jniCallback;

import java.nio.ByteBuffer;

import res.game.Resource;

public class WechatHelp {
	private static final String TAG_PAY = "WechatPay";
	private static final int THUMB_SIZE = 150;
	/**
	 * Holds the last constructed instance; every static entry point dereferences it, so calling
	 * one before construction throws NullPointerException.
	 */
	private static WechatHelp m_Instance;	
	private static final String WX_Tag = "WechatLogin";
	private static final String WX_REQ_STATE="get_wechat_code";
	private AppActivity m_AppContext;
	private IWXAPI m_WxAPI = null;
	private String strUrlOauth="https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
	private String strRefreshUrl="https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s";
	private String strUserInfoUrl="https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s";
	private String strPayUrl = "http://www.game-vendor.example/Pay/wx_app/WxAppPay.aspx";

	private String m_strToken="";
	private String m_strOpenid="";
	private String m_stRefreshToken="";
	
	/**
	 * Static so the static callback methods can reach it; it is set in setContext.
	 */
	private static jniCallback m_jniCallback=null;
	
	/**
	 * Becomes true only after registerApp returns without throwing; doPay uses it to register on
	 * first use.
	 */
	private boolean bRegWechat=false;
	
	public WechatHelp() {
		m_Instance=this;

	}
	
	public static WechatHelp getInstance() {
		return m_Instance;
	}
	
	public void setContext(AppActivity context,jniCallback Callback) {
		m_AppContext = context;
		m_jniCallback=Callback;		
	}
	public void regToWx() {
		try {
			m_WxAPI = WXAPIFactory.createWXAPI(m_AppContext, null);
			m_WxAPI.registerApp(m_AppContext.getString(Resource.GetWXAppID()));
			bRegWechat=true;
		}catch(Exception e) {
			Log.i(WX_Tag, e.getMessage());
		}
	}
	
	public static void openQQService(String strUrl) {
		// An empty URL is ignored, but a null one throws here.
		if (strUrl.isEmpty())
			return;
		m_Instance.doOpenQQService(strUrl);
	}
	
	public static void reqWeChatLogin() {
		try {
			// isWXAppInstalled shows a tip and returns false when WeChat is missing, so no auth
			// request is sent.
			if (m_Instance.isWXAppInstalled()) {
				Log.i(WX_Tag, "reqWeChatLogin()  !!!!");
				m_Instance.sendAuthRequest();
			}			
		}catch(Exception e) {
			Log.i(WX_Tag, e.getMessage());
		}
	}
	
	public static void setWxOpenId(String strOpenId) {
		m_Instance.setOpenId(strOpenId);
	}
	
	public static void wechatLoinSucc(String strCode) {
		try {
			// Any exception, including one from a null callback, is only logged.
			m_jniCallback.wechatLoginCallBack(strCode);
		}catch(Exception e) {
			Log.i(WX_Tag, e.getMessage());
		}

	}
	
	public static void wechatLoinFail(String errString) {
		try {
			m_jniCallback.wechatLoginFailCallBack(errString);
		}catch(Exception e) {
			Log.i(WX_Tag, e.getMessage());
		}

	}
	
	public static void shareCallback(boolean bSucc) {
		try {
			m_jniCallback.shareCallback(bSucc);
		}catch(Exception e) {
			Log.i(WX_Tag, e.getMessage());
		}
	}
	private void sendAuthRequest() {
		try {
			reqAuth();
		}catch(Exception e) {
			Log.i(WX_Tag, e.getMessage());
		}

	}
	
	private void reqAuth() {
		try {
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// The state value is returned in the auth response, where it can be checked against
			// this constant.
			req.state = WX_REQ_STATE;
			m_WxAPI.sendReq(req);
			Log.i(WX_Tag, "wxapi.sendReq()!!!!");
		}catch(Exception e) {
			Log.i(WX_Tag, e.getMessage());
		}

	}
	
	public static void reqPay(String strPrepayment) {
		m_Instance.doPay(strPrepayment);
	}
	/**
	 * Registration happens first if needed, and the call stops silently when the installed WeChat
	 * is too old to pay.
	 */
	private void doPay(String strPrepayment) {
		if (!bRegWechat) {
			regToWx();
		}
		if (!isSupportPay()){
			return;
		}
		try {
			if(!strPrepayment.isEmpty()) {
						Log.i(TAG_PAY, strPrepayment);
						JSONObject json = JSONObject.parseObject(strPrepayment);
						// Only a "code" of 0 builds a PayReq. For example, {"code":1,"msg":"x"}
						// sends the failure callback with text ending in "x", and exceptions also
						// report failure with their message.
						if(null != json && json.containsKey("code") && json.getIntValue("code")==0) {
								PayReq req = new PayReq();
								req.appId=json.getString("appid");
								req.partnerId=json.getString("partnerid");
								req.prepayId=json.getString("prepayid");
								req.nonceStr=json.getString("noncestr");
								req.timeStamp=json.getString("timestamp");
								req.packageValue=json.getString("package");
								req.sign=json.getString("sign");
								req.extData			= "app data"; 
								m_WxAPI.sendReq(req);
						
						} else {
							Log.i(TAG_PAY, "返回错误"+json.getString("msg"));
							AppActivity.m_jniCallback.wechatPayFailCallBack("返回错误:"+json.getString("msg"));
						}
					
			}else {
				Log.i(TAG_PAY, "服务器请求错误");
				AppActivity.m_jniCallback.wechatPayFailCallBack("服务器请求错误");
			}
		}catch(Exception e) {
			Log.i(TAG_PAY, "异常："+e.getMessage());
			AppActivity.m_jniCallback.wechatPayFailCallBack("异常："+e.getMessage());
		}
		
	}
	
	public static void shareWebPage(String strTitle,String strDescription,
			String strUrl,int nScene) {
		m_Instance.doShareWebPage(strTitle, strDescription, strUrl, nScene);
	}
	
	public static void shareScreenshot(byte[] data,int width,int height,int nScene) {
		m_Instance.doshareScreenshot(data, width, height, nScene);
	}
	
	public static void openWXApp() {
		m_Instance.doOpenWXApp();
	}
	
	public void doOpenWXApp() {		
		m_WxAPI.openWXApp();
	}
	
	private void doshareScreenshot(byte[] data,int width,int height,int nScene) {
		if (m_strOpenid.isEmpty()) {
			showTip("只有微信登录用户，才能使用微信分享功能！");
			return;
		}
		// The buffer must hold width*height*4 bytes in ARGB_8888 order. For example, 100x50 needs
		// 20000 bytes; a shorter buffer makes copyPixelsFromBuffer throw.
		Bitmap bmp=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data));
		WXImageObject imgObj=new WXImageObject(bmp);
		WXMediaMessage msg=new WXMediaMessage();
		msg.mediaObject=imgObj;
		// The thumbnail is scaled to 150x150 whatever the aspect ratio, and it is made before
		// recycle frees the source pixels.
		Bitmap thumbBmp=Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		bmp.recycle();
		msg.thumbData=Util.bmpToByteArray(thumbBmp, true);
		SendMessageToWX.Req req=new SendMessageToWX.Req();
		req.transaction=buildTransaction("img");
		req.message=msg;
		// A scene of 0 sends to a chat session; any other value posts to the timeline.
		req.scene=nScene==0? 
				SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
		req.openId=m_strOpenid;
		m_WxAPI.sendReq(req);
	}
	
	private void doShareWebPage(String strTitle,String strDescription,
			String strUrl,int nScene) {
	if (m_strOpenid.isEmpty()) {
			showTip("只有微信登录用户，才能使用微信分享功能！");
			return;
		}
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = strUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title=strTitle;
		msg.description=strDescription;
		Bitmap thumb=BitmapFactory.decodeResource(m_AppContext.getResources(), 
				Resource.GetLogo144x144());
		msg.thumbData=Util.bmpToByteArray(thumb, true);		
		SendMessageToWX.Req req=new SendMessageToWX.Req();
		req.transaction=buildTransaction("webpage");
		req.message=msg;
		req.scene=nScene==0? 
				SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
		req.openId=m_strOpenid;
		m_WxAPI.sendReq(req);
	}
	
	private boolean isWXAppInstalled() {
		boolean bInstalled=false;
		try {
		if (!m_WxAPI.isWXAppInstalled()) {
			showTip("您还没有安装微信，请先安装微信客户端");
		} else {
			bInstalled=true;
		}
		
		}catch(Exception e) {
			Log.i(WX_Tag, e.getMessage());
		}
	
		return bInstalled;
	}
	
	private boolean isSupportPay() {
		boolean result=false;
		// Payment is allowed only when the API level WeChat reports is at least
		// PAY_SUPPORTED_SDK_INT.
		int  apiVersion= m_WxAPI.getWXAppSupportAPI();
		if(apiVersion < Build.PAY_SUPPORTED_SDK_INT) { 
			showTip("您的微信版本太低不能支付，请升级微信后再试!");
		} else {
			result = true;
		}
		
		return result;
	}
	
	private void showTip(String strMsg){
        // Posted to the UI thread because the Toast must be created there, while showTip may be
        // called from other threads.
        m_AppContext.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(m_AppContext, strMsg,Toast.LENGTH_SHORT);
    			toast.show();
            }
        });
	}
	
	private String buildTransaction(final String type) {
		// The id is the type followed by the current millisecond count, so two requests of the
		// same type in the same millisecond share an id.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * Clears the stored "date" and "RefreshToken" entries through CommUtils.
	 */
	public void resetLoginData(){
		CommUtils.saveData("date", "");
		CommUtils.saveData("RefreshToken", "");
	}
	private void setOpenId(String strOpenId) {
		m_strOpenid=strOpenId;
	}
	/**
	 * If the view intent cannot be started, for example because no activity handles the URI, the
	 * failure is swallowed.
	 */
	public void doOpenQQService(String strUrl) {
        try 	{  
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));  
            m_AppContext.startActivity(intent);  

        } catch (Exception e) {  
        }  
    }
}
