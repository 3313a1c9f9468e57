/*
 * libroboctrlf の代役 (stand-in).
 * 実機ではこのライブラリは NDK で作る GL のモデルエンジンとシリアルドライバ。
 * ここではホストの JVM 向けに cc で作り、RoboCtrl を Robolectric の上で動かす。
 * 何も描かないが、エンジンの状態は正直に持つ。RoboCtrl が呼ぶネイティブだけを書く。
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <time.h>

#define FUNC(name) Java_com_jallerel_robo_RoboCtrl_##name

// エンジンの状態
static int frameAll = 0;		// フレーム数
static int frameCur = 0;		// 現在のフレーム
static int playing = 0;			// 動作中
static int viewW = 0;			// ビューのサイズ
static int viewH = 0;
static float waitMs = 0.0f;		// 最後の2フレーム間の時間(ms)
static double lastDraw = 0.0;	// 最後に描いた時刻(ms), 0 は未描画
static int errorCode = 0;		// 最後のエラー(errno)

// 今の時刻(ms)
static double nowMs(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000.0 + ts.tv_nsec / 1000000.0;
}

// GL初期化
JNIEXPORT void JNICALL FUNC(initGlwc)(JNIEnv *env, jobject obj)
{
	frameAll = 0;
	frameCur = 0;
	playing = 0;
	waitMs = 0.0f;
	lastDraw = 0.0;
}

// データ切替: path/motion.txt の一行が一フレーム
JNIEXPORT void JNICALL FUNC(startGlwc)(JNIEnv *env, jobject obj, jstring path)
{
	const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
	char name[4096];
	snprintf(name, sizeof(name), "%s/motion.txt", dir);
	(*env)->ReleaseStringUTFChars(env, path, dir);

	frameAll = 0;
	frameCur = 0;
	FILE *fp = fopen(name, "r");
	if( fp == NULL ) {
		errorCode = errno;
		return;
	}
	int c, last = '\n';
	while( (c = fgetc(fp)) != EOF ) {
		if( c == '\n' ) frameAll++;
		last = c;
	}
	if( last != '\n' ) frameAll++;	// 改行のない最後の行
	fclose(fp);
}

// サーフェス変更
JNIEXPORT void JNICALL FUNC(surfaceGlwc)(JNIEnv *env, jobject obj, jint width, jint height)
{
	viewW = width;
	viewH = height;
}

// フレーム制御: 前のフレームからの時間を測り、動作中はフレームを進める
JNIEXPORT void JNICALL FUNC(drawGlwc)(JNIEnv *env, jobject obj)
{
	double now = nowMs();
	if( lastDraw > 0.0 ) waitMs = (float)(now - lastDraw);
	lastDraw = now;
	if( playing && frameAll > 0 ) frameCur = (frameCur + 1) % frameAll;
}

// 動作設定
JNIEXPORT void JNICALL FUNC(pauseSetGlwc)(JNIEnv *env, jobject obj, jboolean isSet)
{
	playing = isSet;
}

// アニメ設定
JNIEXPORT void JNICALL FUNC(setFrameGlwc)(JNIEnv *env, jobject obj, jboolean stop, jfloat delta, jint num)
{
	if( stop ) playing = 0;
	frameCur = num;
}

// レート取得
JNIEXPORT jfloat JNICALL FUNC(getWaitGlwc)(JNIEnv *env, jobject obj)
{
	return waitMs;
}

// フレーム取得
JNIEXPORT jint JNICALL FUNC(getFrameGlwc)(JNIEnv *env, jobject obj, jboolean isCur)
{
	return isCur ? frameCur : frameAll;
}

// GL解放
JNIEXPORT void JNICALL FUNC(releaseGlwc)(JNIEnv *env, jobject obj)
{
	frameAll = 0;
	frameCur = 0;
	playing = 0;
}

// エラーコード
JNIEXPORT jint JNICALL FUNC(getErrorCode)(JNIEnv *env, jobject obj)
{
	return errorCode;
}
