/*
 * libroboctrlf の代役 (stand-in).
 * 実機ではこのライブラリは NDK で作る GL のモデルエンジンとシリアルドライバ。
 * ここではホストの JVM 向けに cc で作り、RoboCtrl を Robolectric の上で動かす。
 * 何も描かないが、エンジンの状態は正直に持つ。RoboCtrl が呼ぶネイティブだけを書く。
 */
#include <jni.h>
#include <time.h>

#define FUNC(name) Java_com_jallerel_robo_RoboCtrl_##name

// エンジンの状態
static int frameAll = 0;		// フレーム数
static int frameCur = 0;		// 現在のフレーム
static float waitMs = 0.0f;		// 最後の2フレーム間の時間(ms)

JNIEXPORT jint JNICALL FUNC(getFrameGlwc)(JNIEnv *env, jobject obj, jboolean isCur)
{
	return isCur ? frameCur : frameAll;
}

JNIEXPORT jfloat JNICALL FUNC(getWaitGlwc)(JNIEnv *env, jobject obj)
{
	return waitMs;
}

JNIEXPORT void JNICALL FUNC(releaseGlwc)(JNIEnv *env, jobject obj)
{
	frameAll = 0;
	frameCur = 0;
}
