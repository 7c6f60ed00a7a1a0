/*
 * Drives AppHelp's two Alipay entry points against SDK classes whose result status the test sets,
 * and reads the game's side through the recording shadow of jniCallback. Results arrive
 * asynchronously, so answer() polls while pumping the main looper. The @After reset to 4000 keeps
 * a status from leaking into the next test.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.teldenix.game.ShadowJniCallback;
import com.xqt.now.paysdk.XqtPayForZFB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** Alipay's two pay paths end in the game's pay callbacks. */
@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
	private ShadowJniCallback game;

	@Before
	public void start() {
		Robolectric.setupActivity(AppActivity.class);
		// The shadow belongs to the callback that this test's onCreate just made, so each test
		// sees only its own calls.
		game = Shadow.extract(AppActivity.m_jniCallback);
	}

	@After
	public void unpaid() {
		PayTask.setResultStatus("4000");
		XqtPayForZFB.setResultStatus("4000");
	}

	/** Runs the main thread until the pay result has reached the game. */
	private String answer() throws InterruptedException {
		int before = game.calls().size();
		// Waits for one new call, up to 500 rounds of 10 ms (about five seconds); on timeout it
		// returns the older last call, and the assertion fails on that.
		for (int i = 0; i < 500 && game.calls().size() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return game.last();
	}

	@Test
	public void alipayV2ResultStatusDecidesTheCallback() throws Exception {
		AppHelp.alipayV2("order=1");
		// Statuses map as traced here: 9000 is success, 6001 is user cancel, and anything else,
		// including null, is pay fail.
		assertEquals("wechatPayFailCallBack[pay fail]", answer());
		PayTask.setResultStatus("9000");
		AppHelp.alipayV2("order=1");
		assertEquals("wechatPayCallBack[]", answer());
		PayTask.setResultStatus("6001");
		AppHelp.alipayV2("order=1");
		assertEquals("wechatPayFailCallBack[user cancel]", answer());
		PayTask.setResultStatus(null);
		AppHelp.alipayV2("order=1");
		assertEquals("wechatPayFailCallBack[pay fail]", answer());
	}

	@Test
	public void roomcardCopiesTheOrderIntoXqtAndReportsTransitsAnswer() throws Exception {
		AppHelp.alipayRoomcard("{not json");
		// Bad JSON fails before any pay starts, so last() is read at once with no wait; the reason
		// text is left open.
		assertTrue(game.last().startsWith("wechatPayFailCallBack["));

		String order = "{\"mhtOrderNo\":\"o1\",\"consumerId\":\"c1\",\"mhtOrderName\":\"cards\",\"mhtOrderAmt\":\"600\","
				+ "\"mhtOrderDetail\":\"d1\",\"notifyUrl\":\"https://example.com/n\",\"superid\":\"s1\",\"sign\":\"g1\"}";
		AppHelp.alipayRoomcard(order);
		// The failing run still proves that each order field was copied into XqtPayForZFB's static
		// fields.
		assertEquals("wechatPayFailCallBack[pay fail]", answer());
		assertEquals("o1 c1 cards 600 d1 https://example.com/n s1 g1", XqtPayForZFB.mhtOrderNo + " "
				+ XqtPayForZFB.consumerId + " " + XqtPayForZFB.mhtOrderName + " " + XqtPayForZFB.mhtOrderAmt + " "
				+ XqtPayForZFB.mhtOrderDetail + " " + XqtPayForZFB.notifyUrl + " " + XqtPayForZFB.superid + " "
				+ XqtPayForZFB.sign);
		XqtPayForZFB.setResultStatus("9000");
		AppHelp.alipayRoomcard(order);
		assertEquals("wechatPayCallBack[]", answer());
		XqtPayForZFB.setResultStatus("6001");
		AppHelp.alipayRoomcard(order);
		assertEquals("wechatPayFailCallBack[user cancel]", answer());
	}
}
