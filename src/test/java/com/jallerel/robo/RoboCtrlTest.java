/*
 * Launches RoboCtrl from its launcher intent and checks its screen through views 1 to 9: the
 * folder and port fields, the button labels, fps in 7, the frame counter in 8 and the message log
 * in 9. Helpers advance the main looper with idle() by fixed times before reading texts. Rendering
 * is driven by calling the renderer directly with a do-nothing GL10. The serial tests start a
 * child process that prints a port path, which comInit() types into field 3. start(), idle(),
 * text(), renderer() and scroll() are static so that RoboCtrlStart can reuse them.
 */
package com.jallerel.robo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RoboCtrlTest {

	// 何もしない GL10 (GL スレッドの代わりにレンダラを呼ぶため)
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

	/**
	 * Static so that static start() can set it and destroy() can reach it. Each start() overwrites
	 * it without destroying the previous activity.
	 */
	static ActivityController<RoboCtrl> controller;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// ランチャーのインテントから起動する
	static Activity start() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.jallerel.robo");
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// the views exist by the time this returns.
		controller = Robolectric.buildActivity(RoboCtrl.class, intent).setup();
		// Runs messages posted during startup that fall due within 100 ms of looper time.
		idle(100);
		return controller.get();
	}

	// 破棄でモデルを解放し、開いたポートを閉じる
	@After
	public void destroy() {
		// Null when start() was never called, as in updateHandlerKeepsOneWaitingCall. Clearing it
		// lets @After skip a second teardown after dataInitExecStopAndReset has already called
		// destroy() itself.
		if (controller != null) controller.pause().stop().destroy();
		controller = null;
	}

	static void idle(long ms) {
		// Moves the looper clock forward and runs each message due in that span. That is why a 10
		// ms sleep() fires inside idle(20).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void press(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Gives messages posted by the click 100 ms of looper time before the caller reads any
		// text.
		idle(100);
	}

	// データ初期化で置かれた GLSurfaceView のレンダラ (なければ null)
	static GLSurfaceView.Renderer renderer(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Takes the content view's first child as the layout that holds the GLSurfaceView.
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			if (view instanceof GLSurfaceView) {
				// GLSurfaceView keeps its renderer in a private field, so it is read by
				// reflection.
				return ReflectionHelpers.getField(view, "mRenderer");
			}
		}
		return null;
	}

	// 指でなぞる: 下へ 100px のスクロール
	static void scroll(Activity activity) {
		// All four events share the down time t and step 50 ms apart, moving at x 100 from y 100
		// to y 200.
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 200, 0));
	}

	// データ初期化し、GL スレッドの代わりにサーフェスを作って一フレーム描く
	GLSurfaceView.Renderer dataInit(Activity activity, File dir) {
		((TextView) activity.findViewById(1)).setText(dir.getPath());
		// Button 2 runs data init on the folder just typed into field 1.
		press(activity, 2);
		GLSurfaceView.Renderer renderer = renderer(activity);
		assertNotNull(renderer);
		renderer.onSurfaceCreated(GL, null);
		// Uses a 64 by 470 surface, the same size RoboCtrlStart uses.
		renderer.onSurfaceChanged(GL, 64, 470);
		renderer.onDrawFrame(GL);
		idle(20);
		return renderer;
	}

	// ボード(の代役)が最初に出すパスを COM 欄に入れて COM初期化を押す
	static Activity comInit(Process board) throws IOException {
		// Blocks until the child prints its first line.
		String path = new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();
		Activity activity = start();
		((TextView) activity.findViewById(3)).setText(path);
		press(activity, 4);
		return activity;
	}

	@Test
	public void startShowsScreenAndUpdateLoop() {
		Activity activity = start();
		assertEquals(RoboCtrl.class.getName(), activity.getIntent().getComponent().getClassName());
		assertEquals("/sdcard/kamedata", text(activity, 1));
		assertEquals("データ初期化", text(activity, 2));
		assertEquals("/dev/ttyUSB0", text(activity, 3));
		assertEquals("COM初期化", text(activity, 4));
		assertEquals("実行", text(activity, 5));
		assertEquals("停止", text(activity, 6));
		assertEquals("0/0", text(activity, 8));
	}

	// onStart と onResume の二度呼ばれても update() の待ちは一つ、kill() で止まる
	@Test
	public void updateHandlerKeepsOneWaitingCall() {
		// A one-element array lets the lambda change the count.
		int[] count = {0};
		UpdateHandler handler = new UpdateHandler(() -> count[0]++);
		handler.sleep(10);
		// The second sleep removes the first message, so after 20 ms update() has run once, not
		// twice.
		handler.sleep(10);
		idle(20);
		assertEquals(1, count[0]);
		handler.sleep(10);
		// Cancelled before its 10 ms are up, so the count stays 1.
		handler.kill();
		idle(20);
		assertEquals(1, count[0]);
	}

	// データ初期化、実行、一時停止と再開、停止、リセット、破棄
	@Test
	public void dataInitExecStopAndReset() throws IOException {
		File dir = tmp.newFolder();
		// Five lines, so after data init the counter reads 0/5.
		Files.writeString(new File(dir, "motion.txt").toPath(), "a\nb\nc\nd\ne\n");
		Activity activity = start();
		GLSurfaceView.Renderer renderer = dataInit(activity, dir);
		assertTrue(text(activity, 9).startsWith("model data setup."));
		assertEquals("0/5", text(activity, 8));

		press(activity, 5);
		assertTrue(text(activity, 9).contains("start model."));
		renderer.onDrawFrame(GL);
		// Two drawn frames move the counter from 0 to 2.
		renderer.onDrawFrame(GL);
		idle(20);
		assertEquals("2/5", text(activity, 8));
		assertNotEquals("0.0fps", text(activity, 7));

		// 一時停止中は表示が止まり、再開で戻る
		controller.pause();
		// The counter stays at 2/5 while paused, yet reads 3/5 right after resume, so this frame
		// was counted but not shown until then.
		renderer.onDrawFrame(GL);
		idle(100);
		assertEquals("2/5", text(activity, 8));
		controller.resume();
		assertEquals("3/5", text(activity, 8));

		// The first press of 6 stops the model; a later frame leaves the counter at 3/5. The
		// second press resets it to 0/5.
		press(activity, 6);
		assertTrue(text(activity, 9).endsWith("stop model."));
		renderer.onDrawFrame(GL);
		idle(20);
		assertEquals("3/5", text(activity, 8));
		press(activity, 6);
		assertTrue(text(activity, 9).endsWith("reset action."));
		assertEquals("0/5", text(activity, 8));

		// Destroying and starting again gives 0/0, so no frames carry over to a new activity.
		destroy();
		assertEquals("0/0", text(start(), 8));
	}

	@Test
	public void execBeforeDataInitDoesNotStart() {
		Activity activity = start();
		press(activity, 5);
		assertTrue(text(activity, 9).endsWith("exec action."));
		assertFalse(text(activity, 9).contains("start model."));
	}

	@Test
	public void missingDataFolderLoadsNoFrames() {
		Activity activity = start();
		// For a folder that does not exist, dataInit still finds a renderer, because it asserts
		// one, but no frames are loaded.
		dataInit(activity, new File(tmp.getRoot(), "none"));
		assertEquals("0/0", text(activity, 8));
	}

	// RCB-4HV の代役に COM初期化、D キーの試験、もう一度押して閉じる
	@Test
	public void comInitChecksBoardAndCloses() throws IOException {
		// The child process stands in for the board; comInit reads the port path it prints first.
		Process board = new ProcessBuilder("python3", "stubs/rcb4hv.py").start();
		try {
			Activity activity = comInit(board);
			String msg = text(activity, 9);
			assertTrue(msg, msg.contains("It succeeded in the com port open.\nreset RCB-4HV.\nsend 4\nrecv 4 l:4 f:6"));
			// With the port open, D must be consumed by the activity.
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_D, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D)));
			press(activity, 4);
			assertTrue(text(activity, 9).endsWith("The com port was closed."));
		} finally {
			board.destroy();
		}
	}

	// 応答の前にボードが切れる: 受信エラーを示して待ちに戻り、もう一度押すとポートを閉じる
	@Test
	public void comInitRecvErrorEndsJob() throws IOException {
		Process board = new ProcessBuilder("python3", "-c",
				"import os,time;m,s=os.openpty();print(os.ttyname(s),flush=True);os.read(m,3);time.sleep(0.3)").start();
		try {
			Activity activity = comInit(board);
			assertTrue(text(activity, 9).endsWith("send 4\nrecv -1\nrecv error code = 5"));
			press(activity, 4);
			assertTrue(text(activity, 9).endsWith("The com port was closed."));
		} finally {
			board.destroy();
		}
	}

	@Test
	public void comInitFailsOnMissingPort() {
		Activity activity = start();
		((TextView) activity.findViewById(3)).setText("/dev/none");
		press(activity, 4);
		assertTrue(text(activity, 9).endsWith("It failed in the com port open. /dev/none\nerror code = 2"));
	}

	// ビューのキーは消費し、他のキーは Activity に渡す
	@Test
	public void viewKeysAreConsumed() {
		Activity activity = start();
		// Every key in this list must be consumed; the later B check shows that a key outside it
		// is not.
		for (int code : new int[] {KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_X,
				KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_MENU}) {
			assertTrue(KeyEvent.keyCodeToString(code),
					activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
		}
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
	}

	@Test
	public void touchScrollReachesViewControl() {
		Activity activity = start();
		scroll(activity);
		// A log entry under tag "Robo" starting with "onScroll" shows the gesture reached the
		// scroll handler.
		assertTrue(ShadowLog.getLogsForTag("Robo").stream().anyMatch(log -> log.msg.startsWith("onScroll")));
	}

	@Test
	public void dialogOkSetsResult() {
		Activity activity = start();
		RoboCtrl.showDialog(activity, "タイトル", "テキスト");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("タイトル", shadowOf(dialog).getTitle().toString());
		assertEquals("テキスト", shadowOf(dialog).getMessage().toString());
		// The result is checked after 100 ms of idle, so any message posted by the click has run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
