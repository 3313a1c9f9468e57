/*
 * Drives the app under Robolectric from the "steps" system property and prints the texts of views
 * 1 to 9 after startup and after each step. A step sets a field, clicks a view, scrolls, or sends
 * a key. After each step, run() feeds frames to the renderer by hand, because no GL thread exists
 * here.
 */
package com.jallerel.robo;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*!
 * RoboCtrl をこのマシンの Robolectric の上で起動し、手順どおりに操作して画面を表示する
 *   mvn -q test -Dtest=RoboCtrlStart -Dsteps="1=stubs/kamedata;2;5;6;6"
 * 手順(; 区切り): "1=パス" "3=パス" 欄の設定, "2" "4" "5" "6" ボタン, "D" "Q" "MENU" などキー, "scroll" スクロール
 * 各手順の後、GL スレッドの代わりにレンダラを約 100ms (60fps) 動かす
 */
@RunWith(RobolectricTestRunner.class)
public class RoboCtrlStart {

	// ネイティブの stderr と順がそろうよう、直接 fd 2 に書く
	private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.err), true,
			StandardCharsets.UTF_8);

	/**
	 * Kept across steps so the surface is created only once. It stays null until data init puts a
	 * GLSurfaceView in the layout.
	 */
	private GLSurfaceView.Renderer renderer;

	@Test
	public void start() throws InterruptedException {
		Activity activity = RoboCtrlTest.start();
		show(activity, "start");
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.isEmpty()) continue;
			// Splits on the first '=' only, so "1=stubs/kamedata" gives id 1 and the text
			// "stubs/kamedata", even if the text holds another '='.
			String[] kv = step.split("=", 2);
			if (kv.length > 1) {
				((TextView) activity.findViewById(Integer.parseInt(kv[0]))).setText(kv[1]);
			} else if (step.matches("[0-9]")) {
				activity.findViewById(Integer.parseInt(step)).performClick();
			} else if (step.equals("scroll")) {
				RoboCtrlTest.scroll(activity);
			} else {
				// The step becomes a key constant name, e.g. "D" gives "KEYCODE_D" and "MENU"
				// gives "KEYCODE_MENU".
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + step);
				out.println("key " + step + (activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)) ? " consumed" : ""));
			}
			run(activity);
			show(activity, step);
		}
	}

	// GL スレッドの代わり: 初めはサーフェスを作り、約 100ms の間フレームを描く
	private void run(Activity activity) throws InterruptedException {
		// Six passes of 1000 / 60 = 16 ms each, integer division, make 96 ms, the roughly 100 ms
		// the header speaks of.
		for (int i = 0; i < 6; i++) {
			// The renderer only exists after data init, so it is looked up on each pass until
			// found. From then on, only frames are drawn.
			if (renderer == null && (renderer = RoboCtrlTest.renderer(activity)) != null) {
				renderer.onSurfaceCreated(RoboCtrlTest.GL, null);
				renderer.onSurfaceChanged(RoboCtrlTest.GL, 64, 470);
			}
			if (renderer != null) renderer.onDrawFrame(RoboCtrlTest.GL);
			Thread.sleep(1000 / 60);
			// Advances the main looper by the same 16 ms so that messages posted by the activity,
			// such as delayed update() calls, get to run.
			RoboCtrlTest.idle(1000 / 60);
		}
	}

	// 画面の表示 (id 1 から 9)
	static void show(Activity activity, String step) {
		out.println("==== " + step);
		for (int id = 1; id <= 9; id++) {
			out.println("[" + id + "] " + RoboCtrlTest.text(activity, id));
		}
	}
}
