/*
 * Drives CalvatixUpdateManager through its static API against an HttpServer on a free local port
 * that setUp builds for each test. /check answers with the httpCode and body the test chose and
 * records the query string. /app.apk sends the patterned apk bytes, /slow.apk stalls partway, and
 * /cut.apk breaks off. The manager's static settings and listeners are reset in setUp, so one
 * test's settings do not leak into the next. waitFor bridges the pool threads and the Robolectric
 * main looper that the dialog and listeners use.
 */
package com.calvatix.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.listener.OnPopupDialogButtonClickListener;
import com.raldezo.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Checking, the dialog, download and install through the public API, against an update server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CalvatixUpdateManagerTest {
	/**
	 * %s is filled with base, so update_url points at this server's /app.apk;
	 * checkFindsNewerVersion expects each of these values back in the parsed bean.
	 */
	private static final String NEWER = "{\"version_name\":\"2.0\",\"code\":2,\"force\":false,\"update_time\":1700000000000,"
			+ "\"file_size\":300000,\"log\":\"Faster sync\",\"update_url\":\"%s/app.apk\"}";

	/**
	 * The same size as file_size in NEWER; setUp fills it with (byte) i, a pattern that repeats
	 * every 256 bytes, so a shifted or truncated copy fails assertArrayEquals.
	 */
	private final byte[] apk = new byte[300000];
	/**
	 * Holds /slow.apk after its first 1000 bytes; tearDown counts it down, so a handler thread
	 * never waits out its full 10 seconds after a test ends.
	 */
	private final CountDownLatch releaseSlow = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	/**
	 * volatile because server handler threads read httpCode and body and write query while the
	 * test thread sets and reads them.
	 */
	private volatile int httpCode = 200;
	private volatile String body;
	private volatile String query;
	private Activity activity;
	/**
	 * Written by the check listener; check resets status to null first, so waitFor can tell a
	 * fresh result from the last one.
	 */
	private Integer status;
	private CalvatixUpdateBean checked;
	private final ArrayList<String> clicks = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps its roots from the first test, but each test has its own files dir
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port; the real port is read back into base once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a /slow.apk handler that is blocked on releaseSlow run beside other
		// requests instead of holding them up.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/check", ex -> {
			// getRawQuery gives null when the request has no query string, which
			// checkStatusFollowsAnswer relies on.
			query = ex.getRequestURI().getRawQuery();
			respond(ex, httpCode, body.getBytes("UTF-8"));
		});
		server.createContext("/app.apk", ex -> respond(ex, 200, apk));
		server.createContext("/slow.apk", ex -> {
			// It declares 10000 bytes but sends only 1000 before waiting, so the downloader
			// reports 1000/10000 = 10% and then stays there until releaseSlow is counted down.
			ex.sendResponseHeaders(200, 10000);
			OutputStream out = ex.getResponseBody();
			out.write(new byte[1000]);
			out.flush();
			try {
				releaseSlow.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			out.write(new byte[9000]);
			ex.close();
		});
		server.createContext("/cut.apk", ex -> {
			// A length of 0 means chunked with no known length; throwing after 1000 bytes drops
			// the connection, so the client's read fails partway through.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[1000]);
			ex.getResponseBody().flush();
			throw new IOException("connection dropped");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// setup() takes the activity through create, start and resume, so dialogs can be shown on
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// All these settings are static on the manager, so each test sets them again: the local
		// check URL, no automatic popup, and no SD card path.
		CalvatixUpdateManager.setUpdateUrl(base + "/check");
		CalvatixUpdateManager.setShowPopupDialogAuto(false);
		CalvatixUpdateManager.setSDCardDownloadPath(null);
		CalvatixUpdateManager.setCheckUpdateListener((s, bean) -> {
			status = s;
			checked = bean;
		});
		CalvatixUpdateManager.setOnPopupDialogButtonClickListener(new OnPopupDialogButtonClickListener() {
			@Override
			public void onConfirm(CalvatixUpdateBean updateBean) {
				clicks.add("confirm " + updateBean.getVersionName());
			}

			@Override
			public void onCanel(CalvatixUpdateBean updateBean) {
				clicks.add("cancel " + updateBean.getVersionName());
			}
		});
	}

	@After
	public void tearDown() {
		// Frees any /slow.apk handler before the server stops; stop(0) does not wait for open
		// exchanges.
		releaseSlow.countDown();
		server.stop(0);
	}

	private static void respond(HttpExchange ex, int code, byte[] data) throws IOException {
		// The exact length must be sent before the body is written, and close ends the exchange.
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	/** Waits for the pool threads' work, running what they post to the main thread. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each 10 ms sleep, so a result that is already done
		// returns at once; fail throws an AssertionError after 10 seconds. Idling the main looper
		// runs what pool threads have posted to it, including the listener calls.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Returns the status the check listener got. In these tests, 0 is a newer optional version, 1
	 * is code 1, 2 is a forced update, and 3 is a non-200 answer or a body that cannot be parsed.
	 */
	private int check(int code, String json) throws InterruptedException {
		httpCode = code;
		body = json;
		status = null;
		CalvatixUpdateManager.update(activity);
		waitFor(() -> status != null);
		return status;
	}

	/**
	 * Sets only the name, log and URL; the dialog tests show these are enough to open the dialog
	 * and download from base + apkPath.
	 */
	private CalvatixUpdateBean bean(String apkPath) {
		CalvatixUpdateBean bean = new CalvatixUpdateBean();
		bean.setVersionName("2.0");
		bean.setUpdateInfo("Faster sync");
		bean.setUpdateUrl(base + apkPath);
		return bean;
	}

	private AlertDialog showDialog(CalvatixUpdateBean bean) {
		CalvatixUpdateManager.showUpdateDialog(activity, bean);
		// getLatestDialog returns the most recently shown dialog, which showUpdateDialog has just
		// opened.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(AlertDialog dialog, int id) {
		// Id 1001 holds the title and 1002 the log, as dialogShowsTitleLogAndButtons checks.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The shown views with that text (hidden rows are passed over). */
	private static ArrayList<View> shown(AlertDialog dialog, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case, so
		// "0%" also matches "10%" or "100%".
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	private View button(AlertDialog dialog, int textRes) {
		ArrayList<View> found = shown(dialog, activity.getString(textRes));
		// Exactly one shown view must carry the text, so a button that is hidden, or shown twice,
		// fails here.
		assertEquals(1, found.size());
		return found.get(0);
	}

	@Test
	public void checkFindsNewerVersion() throws Exception {
		// The channel comes from the application's meta-data, and the check is expected to send it
		// as the query string.
		Bundle metaData = new Bundle();
		metaData.putString("CALVATIX_CHANNEL", "beta");
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;

		assertEquals(0, check(200, String.format(NEWER, base)));
		assertEquals("channel=beta", query);
		assertEquals("2.0", checked.getVersionName());
		assertEquals(2, checked.getVersionCode());
		assertFalse(checked.isForce());
		assertEquals(1700000000000L, checked.getUpdateTime());
		assertEquals(300000, checked.getFileSize());
		assertEquals("Faster sync", checked.getUpdateInfo());
		assertEquals(base + "/app.apk", checked.getUpdateUrl());
	}

	@Test
	public void checkStatusFollowsAnswer() throws Exception {
		// Without CALVATIX_CHANNEL meta-data, no query string is sent at all.
		assertEquals(1, check(200, "{\"code\":1}"));
		assertNull(query);
		assertEquals(2, check(200, "{\"code\":2,\"force\":true}"));
		// A 404 gives 3 and no bean, even though its body would parse.
		assertEquals(3, check(404, "{\"code\":2}"));
		assertNull(checked);
		assertEquals(3, check(200, "<html>not json</html>"));
		assertNull(checked);
		// a field of the wrong type keeps its default, the rest still counts
		assertEquals(0, check(200, "{\"code\":2,\"file_size\":\"big\",\"version_name\":\"2.0\"}"));
		assertEquals(0, checked.getFileSize());
		assertEquals("2.0", checked.getVersionName());
	}

	@Test
	public void updateWithoutUrlThrows() {
		// The null URL is caught at once, inside update, before any request starts.
		CalvatixUpdateManager.setUpdateUrl(null);
		try {
			CalvatixUpdateManager.update(activity);
			fail();
		} catch (NullPointerException e) {
			assertEquals("update url is null", e.getMessage());
		}
	}

	@Test
	public void newerVersionOpensDialogWhenAuto() throws Exception {
		// With the automatic popup off, even a newer version opens no dialog.
		check(200, String.format(NEWER, base));
		assertNull(ShadowDialog.getLatestDialog());

		CalvatixUpdateManager.setShowPopupDialogAuto(true);
		check(200, String.format(NEWER, base));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Faster sync", text(dialog, 1002));
	}

	@Test
	public void dialogShowsTitleLogAndButtons() {
		AlertDialog dialog = showDialog(bean("/app.apk"));
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.calvatix_update_title_content_string), text(dialog, 1001));
		assertEquals("Faster sync", text(dialog, 1002));
		button(dialog, R.string.calvatix_update_confirm_button_content_string);
		button(dialog, R.string.calvatix_update_cancel_button_content_string);
		// No progress text is shown before confirm is pressed.
		assertTrue(shown(dialog, "0%").isEmpty());
	}

	@Test
	public void confirmDownloadsAndStartsInstaller() throws Exception {
		AlertDialog dialog = showDialog(bean("/app.apk"));
		// The click calls the listener with the bean, replaces the confirm button with progress
		// text, and starts at 0%.
		button(dialog, R.string.calvatix_update_confirm_button_content_string).performClick();
		assertEquals("[confirm 2.0]", clicks.toString());
		assertTrue(shown(dialog, activity.getString(R.string.calvatix_update_confirm_button_content_string)).isEmpty());
		assertEquals(1, shown(dialog, "0%").size());

		// The install activity is started after the download ends; one more idle runs a progress
		// update posted just before it, so 100% can be seen.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		ShadowLooper.idleMainLooper();
		assertEquals(1, shown(dialog, "100%").size());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// from Android 7 the installer only reads a content Uri that it is granted
		assertEquals("content", install.getData().getScheme());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the content resolver shows that FileProvider maps the Uri back to the
		// downloaded file.
		try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals(apk, in.readAllBytes());
		}
		// With no SD card path, the file lands in filesDir and is named after the last segment of
		// the URL's path, as the failure cases also show.
		assertArrayEquals(apk, Files.readAllBytes(new File(activity.getFilesDir(), "app.apk").toPath()));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void confirmDownloadsToSdCardPathWhenWritable() throws Exception {
		// Only with storage mounted is the SD card path used for the download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = new File(Environment.getExternalStorageDirectory(), "apks");
		CalvatixUpdateManager.setSDCardDownloadPath(sd.getPath());
		AlertDialog dialog = showDialog(bean("/app.apk"));
		button(dialog, R.string.calvatix_update_confirm_button_content_string).performClick();

		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertArrayEquals(apk, Files.readAllBytes(new File(sd, "app.apk").toPath()));
	}

	/**
	 * Waits for the dialog to close, then checks that nothing was started and that no apk file is
	 * left.
	 */
	private void assertDownloadFails(CalvatixUpdateBean bean, File apkFile) throws Exception {
		AlertDialog dialog = showDialog(bean);
		button(dialog, R.string.calvatix_update_confirm_button_content_string).performClick();
		waitFor(() -> !dialog.isShowing());
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertFalse(apkFile.exists());
	}

	@Test
	public void failedDownloadClosesDialogWithoutInstall() throws Exception {
		// a 404, with an earlier download of that name still there
		File earlier = new File(activity.getFilesDir(), "missing.apk");
		// An earlier copy with the same name is put in place, so the assertion shows that a failed
		// download also removes it.
		Files.write(earlier.toPath(), apk);
		assertDownloadFails(bean("/missing.apk"), earlier);
		// the connection drops partway
		assertDownloadFails(bean("/cut.apk"), new File(activity.getFilesDir(), "cut.apk"));
		// the download folder cannot be made, a file stands in its way
		File plain = new File(activity.getFilesDir(), "plain");
		Files.write(plain.toPath(), apk);
		// plain is a regular file, so the folder plain/apks under it cannot be created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CalvatixUpdateManager.setSDCardDownloadPath(plain.getPath() + "/apks");
		assertDownloadFails(bean("/app.apk"), new File(plain, "apks/app.apk"));
	}

	@Test
	public void cancelClosesDialogAndStopsDownload() throws Exception {
		AlertDialog dialog = showDialog(bean("/app.apk"));
		// Cancel before any download closes the dialog and calls the cancel listener with the
		// bean.
		button(dialog, R.string.calvatix_update_cancel_button_content_string).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[cancel 2.0]", clicks.toString());

		// closed while downloading: the rest is not installed
		dialog = showDialog(bean("/slow.apk"));
		button(dialog, R.string.calvatix_update_confirm_button_content_string).performClick();
		AlertDialog downloading = dialog;
		// Waits until the first 1000 of the 10000 bytes have come in.
		waitFor(() -> !shown(downloading, "10%").isEmpty());
		// The dialog is cancelled while the download is stalled. The rest is then released, and
		// 500 ms gives the download thread time to finish before the last idle runs anything it
		// posted.
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		releaseSlow.countDown();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}
}
