package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.teldenix.game.ShadowJniCallback;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** Voice recording streams 16-bit mono PCM to the game, format first, stop last. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderHelpTest {
	@Test
	public void recordingTellsTheFormatStreamsBuffersAndStops() throws Exception {
		AppActivity app = Robolectric.setupActivity(AppActivity.class);
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowJniCallback game = Shadow.extract(AppActivity.m_jniCallback);
		int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		int started = game.calls().size();

		AudioRecorderHelp.startRecord();
		for (int i = 0; i < 500 && game.calls().size() < started + 2; i++) {
			Thread.sleep(10);
		}
		AudioRecorderHelp.stopRecord();
		AudioRecorderHelp.stopRecord();

		List<String> calls = game.calls().subList(started, game.calls().size());
		assertEquals("startAudioRecorderCallback[" + size + ", 1, 16]", calls.get(0));
		assertEquals("audioRecorderBufferCallback[" + size + "]", calls.get(1));
		assertEquals("stopAudioRecorderCallback[]", calls.get(calls.size() - 1));
	}
}
