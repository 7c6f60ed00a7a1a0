/*
 * Runs the crash-report paths against a local HttpServer that parses each url-encoded form into
 * posts. Dumps are written under AppHelp.getDumpPath with mounted storage and a set device id.
 * Then autoSendLog or sendLogAndCash runs, and the posts, files, dialog and process kill are
 * checked. Uploads finish in the background, so tests poll with sleeps and looper idles.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

/**
 * Crash reports reach the crash server: the test JVM resolves its name to this machine (see the
 * hosts file in the test resources), where this test's own server takes the posts.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private AppActivity app;
	private HttpServer server;
	/**
	 * Synchronized because the server's handler thread adds while the test thread reads.
	 */
	private final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	@Before
	public void start() throws Exception {
		app = Robolectric.setupActivity(AppActivity.class);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("86ABC");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/upload_crash/upload_crash.aspx", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				// The limit of 2 keeps any '=' inside a value; a pair with no '=' is stored as
				// null, and values are URL-decoded as UTF-8.
				form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : null);
			}
			posts.add(form);
			// A length of -1 sends no body, so the app's request completes with a bare 200.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static byte[] decode(Map<String, String> post, String field) {
		return Base64.decode(post.get(field), Base64.DEFAULT);
	}

	@Test
	public void autoSendLogUploadsEachLargeDumpAndDropsSmallOnes() throws Exception {
		File dumps = new File(AppHelp.getDumpPath());
		dumps.mkdirs();
		byte[] dump = new byte[20000];
		// A fixed seed keeps the 20000-byte dump the same on every run.
		new Random(7).nextBytes(dump);
		File large = new File(dumps, "large.dmp");
		File small = new File(dumps, "small.dmp");
		File other = new File(dumps, "notes.txt");
		Files.write(large.toPath(), dump);
		Files.write(small.toPath(), new byte[100]);
		// notes.txt is as large as the dump but lacks the .dmp name, so it must be left alone.
		Files.write(other.toPath(), dump);

		AppHelp.autoSendLog();
		// Both dumps vanish once handled, the large one after upload and the small one dropped;
		// the wait lasts up to ten seconds.
		for (int i = 0; i < 1000 && (large.exists() || small.exists()); i++) {
			Thread.sleep(10);
		}
		assertFalse(large.exists() || small.exists());
		assertTrue(other.exists());
		assertEquals(1, posts.size());
		assertEquals("86ABC", posts.get(0).get("b_note"));
		// b_info is a Base64 zip whose single entry has the file's bare name, which is how
		// ZipFolder names a lone file.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(decode(posts.get(0), "b_info")));
		assertEquals("large.dmp", zip.getNextEntry().getName());
		assertArrayEquals(dump, zip.readAllBytes());
	}

	@Test
	public void autoSendLogKeepsTheAppRunningWhenStorageIsReadOnly() throws Exception {
		File dump = new File(AppHelp.getDumpPath(), "large.dmp");
		dump.getParentFile().mkdirs();
		Files.write(dump.toPath(), new byte[20000]);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// The paused executor lets the test run the background work first and the main-thread
		// follow-up after it.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);

		AppHelp.autoSendLog();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// Read-only storage must not kill the process, remove the dump or send anything.
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(dump.exists());
		assertEquals(0, posts.size());
	}

	@Test
	public void sendLogAndCashUploadsTheGzippedLogBehindADialog() throws Exception {
		// A phone that withholds its device id still sends the log, without the id.
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		new UncaughtExceptionHandler().sendLogAndCash("java.lang.IllegalStateException: boom", 0, app);
		// The progress dialog is up as soon as the call returns, before any upload finishes.
		assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		// The dialog closing marks the end of the upload; idling the main looper lets the close
		// run.
		for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After sending, the process is killed, which Robolectric records instead of dying.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(1, posts.size());
		assertEquals("java", posts.get(0).get("memo"));
		// With the device id withheld, the post's name field reads as null.
		assertEquals(null, posts.get(0).get("name"));
		assertEquals("1", posts.get(0).get("version"));
		// data is Base64 over a gzip of the UTF-8 log text.
		String log = new String(new GZIPInputStream(new ByteArrayInputStream(decode(posts.get(0), "data"))).readAllBytes(),
				StandardCharsets.UTF_8);
		assertTrue(log.contains("java.lang.IllegalStateException: boom"));
	}
}
