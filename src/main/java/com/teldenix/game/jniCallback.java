/*
 * Declares the native entry points through which Java code hands results back to the native game
 * layer. These cover login and payment outcomes, share results, head-image bytes, launch data and
 * audio recording events. AppHelp.setContext receives an instance and calls these methods on it.
 */
package com.teldenix.game;

public class jniCallback {
	public native void wechatLoginCallBack(String strCode);
	public native void wechatLoginFailCallBack(String strErr);
	
	public native void wechatPayCallBack();
	public native void wechatPayFailCallBack(String strErr);
	
	public native void shareCallback(boolean bSucc);
	public native void onHeadImageCallback(byte[] pData);
	
	public native void setSchemeUri(String strUri);
	public native void setDeviceid(String strDeviceid);
	public native void initCrash(String strPath);
	
	// 开始录音回调  
    public native void startAudioRecorderCallback(int recordBufferSize,int channel,int bits);    
    // 录音数据回调
    public native void audioRecorderBufferCallback(byte[] buffer,int size);  
    // 结束录音回调
    public native void stopAudioRecorderCallback();
}
