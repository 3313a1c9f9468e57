/*
 * libroboctrlf の代役 (stand-in).
 * 実機ではこのライブラリは NDK で作る GL のモデルエンジンとシリアルドライバ。
 * ここではホストの JVM 向けに cc で作り、RoboCtrl を Robolectric の上で動かす。
 * 何も描かないが、エンジンの状態は正直に持つ。RoboCtrl が呼ぶネイティブだけを書く。
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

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

// ビューの状態
static float yHeight = 0.0f;	// 高さ
static float posZ = 0.0f;		// Z座標
static float rotateY = 0.0f;	// Y回転
static float ctrlX = 0.0f;		// ジェスチャーの x, y
static float ctrlY = 0.0f;

// シリアルの状態
static int portFd = -1;			// 開いているポート, -1 は閉
static int comMode = 0;			// COM制御中

// 今の時刻(ms)
static double nowMs(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000.0 + ts.tv_nsec / 1000000.0;
}

// 何も描かないので、変わったビューを表示する
static void printView(const char *what)
{
	fprintf(stderr, "%s: height %.1f, z %.1f, y rotate %.1f, control %.1f,%.1f\n",
			what, yHeight, posZ, rotateY, ctrlX, ctrlY);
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

// 高さ設定
JNIEXPORT void JNICALL FUNC(setYHeightGlwc)(JNIEnv *env, jobject obj, jfloat h)
{
	yHeight += h;
	printView("setYHeightGlwc");
}

// Z座標移動
JNIEXPORT void JNICALL FUNC(moveZGlwc)(JNIEnv *env, jobject obj, jfloat distance)
{
	posZ += distance;
	printView("moveZGlwc");
}

// 回転設定
JNIEXPORT void JNICALL FUNC(setYRotateGlwc)(JNIEnv *env, jobject obj, jfloat angle)
{
	rotateY += angle;
	printView("setYRotateGlwc");
}

// 回転リセット
JNIEXPORT void JNICALL FUNC(resetRotateGlwc)(JNIEnv *env, jobject obj)
{
	rotateY = 0.0f;
	printView("resetRotateGlwc");
}

// ジェスチャー
JNIEXPORT void JNICALL FUNC(setContorlGlwc)(JNIEnv *env, jobject obj, jfloat distanceX, jfloat distanceY)
{
	ctrlX += distanceX;
	ctrlY += distanceY;
	printView("setContorlGlwc");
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

// COMポート初期化: 読み書き、raw、115200bps、8ビット、偶数パリティ、受信タイムアウト約1秒
JNIEXPORT jboolean JNICALL FUNC(SerialOpenPort)(JNIEnv *env, jobject obj, jstring portName, jboolean sw)
{
	const char *name = (*env)->GetStringUTFChars(env, portName, NULL);
	int fd = open(name, O_RDWR | O_NOCTTY);
	(*env)->ReleaseStringUTFChars(env, portName, name);
	struct termios tio;
	if( fd < 0 || tcgetattr(fd, &tio) != 0 ) {
		errorCode = errno;
		if( fd >= 0 ) close(fd);
		return JNI_FALSE;
	}
	cfmakeraw(&tio);
	cfsetispeed(&tio, B115200);
	cfsetospeed(&tio, B115200);
	tio.c_cflag |= CS8 | PARENB | CLOCAL | CREAD;
	tio.c_cflag &= ~PARODD;
	tio.c_cc[VMIN] = 0;
	tio.c_cc[VTIME] = 10;
	if( tcsetattr(fd, TCSANOW, &tio) != 0 ) {
		errorCode = errno;
		close(fd);
		return JNI_FALSE;
	}
	portFd = fd;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FUNC(SerialClosePort)(JNIEnv *env, jobject obj)
{
	if( portFd >= 0 ) close(portFd);
	portFd = -1;
	comMode = 0;
}

// len バイト送る (配列より長ければ ArrayIndexOutOfBoundsException)
JNIEXPORT jboolean JNICALL FUNC(SerialSendPort)(JNIEnv *env, jobject obj, jbyteArray sendBuf, jint len)
{
	jbyte buf[len];
	(*env)->GetByteArrayRegion(env, sendBuf, 0, len, buf);
	if( (*env)->ExceptionCheck(env) ) return JNI_FALSE;
	int done = 0;
	while( done < len ) {
		ssize_t n = write(portFd, buf + done, len - done);
		if( n < 0 ) {
			errorCode = errno;
			return JNI_FALSE;
		}
		done += n;
	}
	return JNI_TRUE;
}

// タイムアウトまでに最大 len バイト受ける、受けた数 (エラーは -1)
JNIEXPORT jint JNICALL FUNC(SerialRecvPort)(JNIEnv *env, jobject obj, jbyteArray recvBuf, jint len)
{
	jbyte buf[len];
	int done = 0;
	while( done < len ) {
		ssize_t n = read(portFd, buf + done, len - done);
		if( n < 0 ) {
			errorCode = errno;
			return -1;
		}
		if( n == 0 ) break;		// タイムアウト
		done += n;
	}
	(*env)->SetByteArrayRegion(env, recvBuf, 0, done, buf);
	return done;
}

// 制御リセット: エラーを消し、ポートが開いているかを返す
JNIEXPORT jboolean JNICALL FUNC(resetCtrl)(JNIEnv *env, jobject obj)
{
	errorCode = 0;
	return portFd >= 0;
}

// COM制御 ON/OFF (代役はサーボのデータを送らない)
JNIEXPORT void JNICALL FUNC(serialMode)(JNIEnv *env, jobject obj, jboolean sw)
{
	comMode = sw;
}

// siアクセス: ポート、COM制御、最後のエラーを表示する
JNIEXPORT void JNICALL FUNC(serialTest)(JNIEnv *env, jobject obj)
{
	fprintf(stderr, "serialTest: port %s, COM control %s, error code = %d\n",
			portFd >= 0 ? "open" : "closed", comMode ? "on" : "off", errorCode);
}
