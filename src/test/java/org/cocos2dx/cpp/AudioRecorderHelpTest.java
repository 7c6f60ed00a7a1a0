/*
 * Runs recording against Robolectric's AudioRecord shadow while the callback shadow records calls.
 * One test checks the format report, at least one buffer and a single stop. The other makes every
 * read fail and checks that recording stops without passing the error code on as a buffer.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.teldenix.game.ShadowJniCallback;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;

/** Voice recording streams 16-bit mono PCM to the game, format first, stop last. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderHelpTest {
	@Test
	public void recordingTellsTheFormatStreamsBuffersAndStops() throws Exception {
		AppActivity app = Robolectric.setupActivity(AppActivity.class);
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowJniCallback game = Shadow.extract(AppActivity.m_jniCallback);
		// Reads come in chunks of the minimum buffer for 44100 Hz mono 16-bit, so the format
		// report carries this size, 1 channel and 16 bits, and each buffer report carries the
		// size.
		int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		int started = game.calls().size();

		AudioRecorderHelp.startRecord();
		// Waits up to about five seconds for the format call and the first buffer; reading runs on
		// its own thread, so no looper is pumped.
		for (int i = 0; i < 500 && game.calls().size() < started + 2; i++) {
			Thread.sleep(10);
		}
		AudioRecorderHelp.stopRecord();
		// The pause lets the reader thread see the stop before the calls are copied.
		Thread.sleep(100);

		// The reader still looping when the game stops it neither reads the released recorder
		// nor reports a second stop.
		List<String> calls = game.calls().subList(started, game.calls().size());
		assertEquals("startAudioRecorderCallback[" + size + ", 1, 16]", calls.get(0));
		assertEquals("audioRecorderBufferCallback[" + size + "]", calls.get(1));
		assertEquals("stopAudioRecorderCallback[]", calls.get(calls.size() - 1));
		assertEquals(1, Collections.frequency(calls, "stopAudioRecorderCallback[]"));
		// A second stop after release is only required not to throw.
		AudioRecorderHelp.stopRecord();
	}

	@Test
	public void aReadErrorStopsTheRecording() throws Exception {
		Robolectric.setupActivity(AppActivity.class);
		ShadowJniCallback game = Shadow.extract(AppActivity.m_jniCallback);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				return AudioRecord.ERROR_DEAD_OBJECT;
			}
		});
		try {
			AudioRecorderHelp.startRecord();
			for (int i = 0; i < 500 && !"stopAudioRecorderCallback[]".equals(game.last()); i++) {
				Thread.sleep(10);
			}
		} finally {
			// Clearing in finally keeps the failing source from reaching later tests even if the
			// wait throws.
			ShadowAudioRecord.clearSource();
		}
		assertEquals("stopAudioRecorderCallback[]", game.last());
		assertFalse(game.calls().contains("audioRecorderBufferCallback[" + AudioRecord.ERROR_DEAD_OBJECT + "]"));
	}
}
