package com.jallerel.robo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoboCtrlTest {

	// ランチャーのインテントから起動する
	static Activity start() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.jallerel.robo");
		Activity activity = Robolectric.buildActivity(RoboCtrl.class, intent).setup().get();
		idle(100);
		return activity;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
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
		int[] count = {0};
		UpdateHandler handler = new UpdateHandler(() -> count[0]++);
		handler.sleep(10);
		handler.sleep(10);
		idle(20);
		assertEquals(1, count[0]);
		handler.sleep(10);
		handler.kill();
		idle(20);
		assertEquals(1, count[0]);
	}
}
