/*
 * Runs an Updatable's update() once on the main looper after a delay. Every message uses the same
 * code, so removing that code first keeps at most one call waiting.
 */
package com.jallerel.robo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/*!
 * 一定時間後に Updatable の update() を呼ぶハンドラ
 */
public class UpdateHandler extends Handler {

	private static final int UPDATE_MSG = 0;

	private final Updatable updatable;			// 更新対象

	public UpdateHandler(Updatable updatable) {
		// Using the main looper means update() runs on the UI thread, whichever thread schedules
		// it.
		super(Looper.getMainLooper());
		this.updatable = updatable;
	}

	@Override
	public void handleMessage(Message msg) {
		updatable.update();
	}

	// ms 後に update() を一度呼ぶ(待ち中の呼び出しは取り消す)
	public void sleep(long delayMillis) {
		removeMessages(UPDATE_MSG);
		sendMessageDelayed(obtainMessage(UPDATE_MSG), delayMillis);
	}

	// 待ち中の呼び出しを取り消す
	public void kill() {
		removeMessages(UPDATE_MSG);
	}
}
