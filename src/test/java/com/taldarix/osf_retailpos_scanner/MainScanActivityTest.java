/*
 * Robolectric tests that drive MainScanActivity only through its screen. They launch it from the
 * manifest's launcher intent and answer the licence dialog. They fill in the setup dialog's URL
 * and direct-sending box, feed fake barcode-scanner results back, and read the list rows. Sends go
 * to a local HttpServer that records each query. Rows read "+ count :code" while pending and "#
 * count :code" once a send failed. The static item list is cleared before each test and the server
 * latch is released after each.
 */
package com.taldarix.osf_retailpos_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScanActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearList() {
		// LISTITEMS is static, so it outlives each activity and each test; without this, rows from
		// one test would show up in the next.
		MainScanActivity.LISTITEMS.clear();
	}

	/**
	 * Holds the controller of the latest start() so that a test can recreate that activity
	 * mid-send.
	 */
	private ActivityController<MainScanActivity> controller;

	// Starts the activity the way the launcher does: through the manifest's MAIN/LAUNCHER entry.
	private MainScanActivity start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainScanActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the licence dialog is
		// already showing when this returns.
		controller = Robolectric.buildActivity(MainScanActivity.class, launch).setup();
		return controller.get();
	}

	private MainScanActivity startAccepted() {
		MainScanActivity activity = start();
		// The licence flag persists for the rest of the test, so later start() calls in the same
		// test show no licence dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return activity;
	}

	private void idle() {
		// Runs the tasks posted to the main looper, so the effects of dialog clicks and finished
		// sends are visible before asserting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setup(MainScanActivity activity, String url, boolean direct) {
		activity.findViewById(R.id.bSetup).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The helper relies on the setup dialog's view being a LinearLayout with the URL field at
		// index 0 and the checkbox at index 1; reordering that layout breaks every test that calls
		// it.
		LinearLayout inputlay = (LinearLayout) shadowOf(dialog).getView();
		((EditText) inputlay.getChildAt(0)).setText(url);
		((CheckBox) inputlay.getChildAt(1)).setChecked(direct);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void scan(MainScanActivity activity, String code) {
		activity.findViewById(R.id.badd).performClick();
		// Pressing add must start an activity for result with the SCAN action; the helper then
		// returns RESULT_OK with a SCAN_RESULT extra, as the scanner app would.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", asked.getAction());
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	private List<String> rows(MainScanActivity activity) {
		ListView lv = activity.findViewById(R.id.lvitems);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) rows.add(lv.getAdapter().getItem(i).toString());
		return rows;
	}

	/**
	 * Waits up to ten seconds for the activity's runner task to finish its background work, then
	 * idles so the result handler posted to the main thread runs.
	 */
	private void awaitSend(MainScanActivity activity) throws Exception {
		((AsyncTask<?, ?, ?>) activity.runner).get(10, TimeUnit.SECONDS);
		idle();
	}

	@Test
	public void eulaIsShownUntilAccepted() {
		start();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		assertTrue(shadowOf(eula).getMessage().toString().endsWith(app.getString(R.string.eula)));
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(eula.isShowing());
		start();
		// Only the first launch's licence dialog is among the shown dialogs, so the second launch
		// opened none.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void decliningEulaFinishes() {
		MainScanActivity activity = start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setupKeepsUrlAndEnablesScanAndSend() {
		MainScanActivity activity = startAccepted();
		assertFalse(activity.findViewById(R.id.badd).isEnabled());
		setup(activity, "http://pos.example", false);
		assertTrue(activity.findViewById(R.id.badd).isEnabled());
		assertTrue(activity.findViewById(R.id.bsend).isEnabled());
		scan(activity, "ABC");
		// Running setup again keeps the scanned row; only the URL and flag change.
		setup(activity, "http://pos.example", true);
		assertEquals(Arrays.asList("+ 1       :ABC"), rows(activity));

		// A fresh activity reads the saved URL and direct flag, and enables scanning on its own.
		MainScanActivity again = start();
		assertEquals("http://pos.example", again.url);
		assertTrue(again.directsending);
		assertTrue(again.findViewById(R.id.badd).isEnabled());

		setup(again, "", false);
		assertFalse(again.findViewById(R.id.badd).isEnabled());
		assertFalse(again.findViewById(R.id.bsend).isEnabled());
	}

	@Test
	public void scanAddsRowsAndCountsRepeats() {
		MainScanActivity activity = startAccepted();
		setup(activity, "http://pos.example", false);
		scan(activity, "ABC");
		scan(activity, "ABC");
		// An empty scan result adds no row, and two scans of ABC merge into one row with count 2.
		scan(activity, new String(""));
		assertEquals(Arrays.asList("+ 2       :ABC"), rows(activity));

		// With activity checks on, starting an intent that no installed app resolves fails, so
		// pressing add now shows the download prompt.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.badd).performClick();
		assertEquals("Download scanner?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void deleteTakesOneFromThePickedRow() {
		MainScanActivity activity = startAccepted();
		setup(activity, "http://pos.example", false);
		scan(activity, "1234");
		scan(activity, "1234");
		scan(activity, "ABC");
		// Nothing is picked yet, so delete leaves both rows as they were.
		activity.findViewById(R.id.bdelete).performClick();
		assertEquals(Arrays.asList("+ 2       :1234", "+ 1       :ABC"), rows(activity));

		ListView lv = activity.findViewById(R.id.lvitems);
		// Picking position 1 selects ABC; delete then takes its count from 1 to 0 and the row
		// goes. Picking 1234 afterwards takes 2 to 1.
		lv.performItemClick(null, 1, 1);
		assertTrue(activity.findViewById(R.id.bdelete).isEnabled());
		activity.findViewById(R.id.bdelete).performClick();
		assertEquals(Arrays.asList("+ 2       :1234"), rows(activity));
		lv.performItemClick(null, 0, 0);
		activity.findViewById(R.id.bdelete).performClick();
		assertEquals(Arrays.asList("+ 1       :1234"), rows(activity));
	}

	/**
	 * Synchronized because the server's handler threads append while the test thread reads.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private HttpServer server;

	/**
	 * Single-use latch: once counted down, every later HOLD request is answered at once.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	// Lets a held send finish, so that a failed test doesn't keep the next ones waiting.
	@After
	public void releaseServer() {
		release.countDown();
	}

	// A few lines of POS server, set up as the app's URL: records each query, refuses the id BAD
	// and answers HOLD only once released.
	private MainScanActivity startWithServer(boolean direct) throws Exception {
		// Port 0 lets the system choose a free port, read back below for the app's URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			received.add(query);
			try {
				// A HOLD request blocks here until released; an interrupt just falls through to
				// the reply.
				if (query.contains("id=HOLD")) release.await();
			} catch (InterruptedException e) {
			}
			// A length of -1 sends no body; the status alone tells the app whether the row was
			// accepted.
			exchange.sendResponseHeaders(query.contains("id=BAD") ? 500 : 200, -1);
			exchange.close();
		});
		server.start();
		MainScanActivity activity = startAccepted();
		setup(activity, "http://127.0.0.1:" + server.getAddress().getPort(), direct);
		return activity;
	}

	@Test
	public void sendRemovesAcceptedRowsAndMarksFailedOnes() throws Exception {
		MainScanActivity activity = startWithServer(false);
		scan(activity, "1234");
		scan(activity, "1234");
		scan(activity, "A B");
		activity.findViewById(R.id.bsend).performClick();
		awaitSend(activity);
		// The last row is sent first, the space is encoded as %20, and both 1234 scans go as one
		// request with qty=2.
		assertEquals(Arrays.asList("id=A%20B&qty=1", "id=1234&qty=2"), received);
		assertEquals(Collections.emptyList(), rows(activity));

		scan(activity, "BAD");
		activity.findViewById(R.id.bsend).performClick();
		awaitSend(activity);
		assertEquals("id=BAD&qty=1", received.get(2));
		// A refused row stays in the list, marked with # and keeping its count.
		assertEquals(Arrays.asList("# 1       :BAD"), rows(activity));

		// With the server stopped, the failed connection also marks the new row with #.
		server.stop(0);
		scan(activity, "C");
		activity.findViewById(R.id.bsend).performClick();
		awaitSend(activity);
		assertEquals(Arrays.asList("# 1       :BAD", "# 1       :C"), rows(activity));
	}

	// Rows go from the end, so A is accepted while the server holds HOLD.
	@Test
	public void screenStaysSoundWhileSending() throws Exception {
		MainScanActivity activity = startWithServer(false);
		scan(activity, "HOLD");
		scan(activity, "A");
		activity.findViewById(R.id.bsend).performClick();
		// The latest dialog right after pressing send is the send's progress dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		while (!received.contains("id=HOLD&qty=1")) Thread.sleep(10);
		ListView lv = activity.findViewById(R.id.lvitems);
		// While the send is in flight, the count the ListView shows still agrees with its adapter.
		assertEquals(lv.getCount(), lv.getAdapter().getCount());

		// Recreating while the send is blocked must not leave the old progress dialog showing.
		controller.recreate();
		assertFalse(progress.isShowing());
		release.countDown();
		// The runner of the original activity still completes, and because LISTITEMS is static,
		// both accepted rows are gone from the shared list.
		awaitSend(activity);
		server.stop(0);
		assertTrue(MainScanActivity.LISTITEMS.isEmpty());
	}

	@Test
	public void directSendingSendsEachScan() throws Exception {
		MainScanActivity activity = startWithServer(true);
		scan(activity, "X");
		// With direct sending, the scan itself starts the send without pressing send, and the
		// accepted row is removed.
		awaitSend(activity);
		server.stop(0);
		assertTrue(received.contains("id=X&qty=1"));
		assertEquals(Collections.emptyList(), rows(activity));
	}
}
