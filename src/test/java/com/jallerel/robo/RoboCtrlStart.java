package com.jallerel.robo;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*!
 * RoboCtrl をこのマシンの Robolectric の上で起動し、手順どおりに操作して画面を表示する
 *   mvn test -Dtest=RoboCtrlStart -Dsteps="1=stubs/kamedata;2;5"
 * 手順(; 区切り): "1=パス" "3=パス" 欄の設定, "2" "4" "5" "6" ボタン
 */
@RunWith(RobolectricTestRunner.class)
public class RoboCtrlStart {

	@Test
	public void start() {
		Activity activity = RoboCtrlTest.start();
		show(activity, "start");
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.isEmpty()) continue;
			String[] kv = step.split("=", 2);
			int id = Integer.parseInt(kv[0].trim());
			if (kv.length > 1) {
				((TextView) activity.findViewById(id)).setText(kv[1]);
			} else {
				activity.findViewById(id).performClick();
			}
			RoboCtrlTest.idle(100);
			show(activity, step);
		}
	}

	// 画面の表示 (id 1 から 9)
	static void show(Activity activity, String step) {
		System.out.println("==== " + step);
		for (int id = 1; id <= 9; id++) {
			System.out.println("[" + id + "] " + RoboCtrlTest.text(activity, id));
		}
	}
}
