package org.cocos2dx.cpp;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.teldenix.game.jniCallback;

/**
 * Records 16-bit mono PCM at 44100 Hz and streams each read buffer to native code. The constructor
 * registers the single instance used by the static start and stop methods.
 */
public class AudioRecorderHelp {
	private static  final String Tag = "AudioRecorder";
	private static AppActivity mAppContext = null;
	private static jniCallback m_jniCallback = null;
	private static AudioRecorderHelp m_Instance = null;
	private static int sampleRateInHz = 44100;
	private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private AudioRecord audioRecord;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	private int bufferSizeInBytes = 0;
	private volatile boolean isRecord = false;// 录音开关
	
	public AudioRecorderHelp() {
		m_Instance = this;
	}
	
	public void setContext(AppActivity context, jniCallback jniCallback) {
		mAppContext = context;
		m_jniCallback = jniCallback;
	}
	
	/**
	 * Requires a constructed instance and a prior setContext call.
	 */
	public static void startRecord() {
		m_Instance.creatAudioRecord();
		m_Instance.doStartRecord();
		
		
		Log.i(Tag, "startRecord!!!");
	}
	
	public static void stopRecord() {
		m_Instance.close();
		m_jniCallback.stopAudioRecorderCallback();
		
		Log.i(Tag, "stopRecord!!!");
	}
	
	private void creatAudioRecord() {
		try {
			// 获得缓冲区字节大小
			bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
					channelConfig, audioFormat);
			// 创建AudioRecord对象
			audioRecord = new AudioRecord(audioSource, sampleRateInHz,
					channelConfig, audioFormat, bufferSizeInBytes);
			// An unavailable microphone leaves the recorder uninitialized instead of throwing.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("microphone unavailable");
			}
			
			Log.i(Tag, "creatAudioRecord succ!!!");
		} catch (Exception e) {
			audioRecord = null;
			isRecord = false;
			m_jniCallback.stopAudioRecorderCallback();
			
			Log.i(Tag, "creatAudioRecord fail!!! msg:" + e.getMessage());
		}
	}

	/**
	 * isRecord is set before the reader thread starts, so its loop runs immediately. A recorder
	 * that could not be created has already been reported as stopped, and nothing starts.
	 */
	private void doStartRecord() {
		if (audioRecord == null)
			return;
		audioRecord.startRecording();
		// 让录制状态为true
		isRecord = true;
		m_jniCallback.startAudioRecorderCallback(bufferSizeInBytes, 1, 16);
		// 开启录音数据读取线程
		new Thread(new AudioRecordThread()).start();
		
        Log.i(Tag, "doStartRecord!!!");
	}

	/**
	 * Clearing isRecord lets the reader loop exit. A second call does nothing, because audioRecord
	 * is nulled. It waits for a read in progress, so the reader never reads a released recorder.
	 */
	private synchronized void close() {
		if (audioRecord != null) {
			Log.i(Tag, "close!!!");
			isRecord = false;// 停止读取
			audioRecord.stop();
			audioRecord.release();// 释放资源
			audioRecord = null;
		}
	}

	private void readAudioData() {
		try {
			byte[] audiodata = new byte[bufferSizeInBytes];

			// 循环读取AudioRecord数据
			while (isRecord) {
				synchronized (this) {
					if (!isRecord)
						break;
					// readsize can be smaller than the buffer, and native code should use only the
					// first readsize bytes.
					int readsize = audioRecord.read(audiodata, 0, bufferSizeInBytes);
					if (readsize >= 0) {
						m_jniCallback.audioRecorderBufferCallback(audiodata, readsize);
						Log.i(Tag, "readAudioData succ!!! msg: " + audiodata);
					} else {
						// A read error (a negative readsize) stops recording, which also notifies
						// native code through stopAudioRecorderCallback.
						stopRecord();
						Log.i(Tag, "readAudioData fail buffer over flow!!! ");
					}
				}
			} 
		} catch (Exception e) {
			Log.i(Tag, "readAudioData fail!!! msg:" + e.getMessage());
			
			isRecord = false;// 停止读取
			m_jniCallback.stopAudioRecorderCallback();
		}
	}
	
	class AudioRecordThread implements Runnable {
		@Override
		public void run() {
			readAudioData();
		}
	}
}
