/*
 * Each @Implementation method records its name and arguments in this shadow's own list, which
 * calls and last read under the same lock.
 */
package com.teldenix.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game behind jniCallback (the C++ game is not rebuilt here): a
 * Robolectric shadow that runs in place of each native method, records the call and prints it,
 * so that a run shows what the game was handed.
 */
@Implements(jniCallback.class)
public class ShadowJniCallback {
	private final List<String> calls = new ArrayList<String>();

	private void record(String name, Object... args) {
		String call = name + Arrays.deepToString(args);
		synchronized (calls) {
			calls.add(call);
		}
		System.out.println("game <- " + call);
	}

	/** What this jniCallback handed the game so far, in order. */
	public List<String> calls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	/** The last call that this jniCallback handed the game, or null. */
	public String last() {
		synchronized (calls) {
			return calls.isEmpty() ? null : calls.get(calls.size() - 1);
		}
	}

	@Implementation
	public void wechatLoginCallBack(String strCode) { record("wechatLoginCallBack", strCode); }
	@Implementation
	public void wechatLoginFailCallBack(String strErr) { record("wechatLoginFailCallBack", strErr); }
	@Implementation
	public void wechatPayCallBack() { record("wechatPayCallBack"); }
	@Implementation
	public void wechatPayFailCallBack(String strErr) { record("wechatPayFailCallBack", strErr); }
	@Implementation
	public void shareCallback(boolean bSucc) { record("shareCallback", bSucc); }
	@Implementation
	public void onHeadImageCallback(byte[] pData) { record("onHeadImageCallback", pData.length); }
	@Implementation
	public void setSchemeUri(String strUri) { record("setSchemeUri", strUri); }
	@Implementation
	public void setDeviceid(String strDeviceid) { record("setDeviceid", strDeviceid); }
	@Implementation
	public void initCrash(String strPath) { record("initCrash", strPath); }
	@Implementation
	public void startAudioRecorderCallback(int recordBufferSize, int channel, int bits) {
		record("startAudioRecorderCallback", recordBufferSize, channel, bits);
	}
	@Implementation
	public void audioRecorderBufferCallback(byte[] buffer, int size) { record("audioRecorderBufferCallback", size); }
	@Implementation
	public void stopAudioRecorderCallback() { record("stopAudioRecorderCallback"); }
}
