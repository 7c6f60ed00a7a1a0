/*
 * Starts AppActivity with a link in its intent, then checks the bridge's first calls, a second
 * link through onNewIntent, and that CommUtils saves and reads values once onCreate has run.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.teldenix.game.CommUtils;
import com.teldenix.game.ShadowJniCallback;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** The start: the launcher activity sets the bridge going and hands the game what Java knows. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	@Test
	public void startHandsTheGameItsIdsAndTheLaunchUri() {
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("xlddz://room?id=42"));
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
		Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get());
		System.out.println("AppActivity " + stage);
		// RESUMED shows that setup drove the full start, so all of onCreate's calls have been
		// made.
		assertEquals(Stage.RESUMED, stage);

		ShadowJniCallback game = Shadow.extract(AppActivity.m_jniCallback);
		List<String> calls = game.calls();
		// Indexes 0 to 2 pin the order of onCreate's calls; getDeviceUuid returns the stored uuid,
		// so calling it again gives the same value.
		assertEquals("setDeviceid[" + DeviceUuidFactory.getDeviceUuid(controller.get()) + "]", calls.get(0));
		assertEquals("initCrash[" + AppHelp.getDumpPath() + "]", calls.get(1));
		assertEquals("setSchemeUri[xlddz://room?id=42]", calls.get(2));

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("xlddz://room?id=43")));
		assertEquals("setSchemeUri[xlddz://room?id=43]", game.calls().get(3));

		CommUtils.saveData("nickname", "player1");
		assertEquals("player1", CommUtils.getData("nickname"));
		// A key that was never saved reads as an empty string, not null.
		assertEquals("", CommUtils.getData("never-saved"));
	}
}
