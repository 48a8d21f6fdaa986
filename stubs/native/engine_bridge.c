/*
 * Stand-in for the native video engine, which is not in this repository: a thin JNI bridge that
 * hands each native method of the library's classes to the Java class enginestub.VideoEngine
 * (stubs/java), which does the engine's work. Built from source by the Maven build.
 */
#include <jni.h>

#define ENGINE "enginestub/VideoEngine"
#define RFB "com/yy/videoplayer/render/YYRenderFrameBuffer"

static jmethodID engine_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, ENGINE);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* Calls VideoEngine.name(sig) and returns its result as the given JNI type. */
#define CALL(Type, name, sig, ...)                                   \
    jclass cls;                                                      \
    jmethodID m = engine_method(env, &cls, name, sig);               \
    if (m == NULL) return 0;                                         \
    return (*env)->CallStatic##Type##Method(env, cls, m, __VA_ARGS__)

#define CALL_VOID(name, sig, ...)                                    \
    jclass cls;                                                      \
    jmethodID m = engine_method(env, &cls, name, sig);               \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, __VA_ARGS__)

/* ---- com.yy.videoplayer.render.YYRenderFrameBuffer ---- */

JNIEXPORT jlong JNICALL Java_com_yy_videoplayer_render_YYRenderFrameBuffer_createRenderFrameBufferContext(
    JNIEnv *env, jobject self, jboolean gpu)
{
    CALL(Long, "createRenderFrameBufferContext", "(L" RFB ";Z)J", self, gpu);
}

JNIEXPORT jint JNICALL Java_com_yy_videoplayer_render_YYRenderFrameBuffer_getCurFramePts(
    JNIEnv *env, jobject self, jlong ctx)
{
    CALL(Int, "getCurFramePts", "(J)I", ctx);
}

JNIEXPORT jint JNICALL Java_com_yy_videoplayer_render_YYRenderFrameBuffer_linkToVideoStream(
    JNIEnv *env, jobject self, jlong ctx, jlong group, jlong stream)
{
    CALL(Int, "linkToVideoStream", "(JJJ)I", ctx, group, stream);
}

JNIEXPORT jint JNICALL Java_com_yy_videoplayer_render_YYRenderFrameBuffer_unLinkFromVideoStream(
    JNIEnv *env, jobject self, jlong ctx, jlong group, jlong stream)
{
    CALL(Int, "unLinkFromVideoStream", "(JJJ)I", ctx, group, stream);
}

JNIEXPORT jboolean JNICALL Java_com_yy_videoplayer_render_YYRenderFrameBuffer_renderFrame(
    JNIEnv *env, jobject self, jlong ctx)
{
    CALL(Boolean, "renderFrame", "(J)Z", ctx);
}

JNIEXPORT jboolean JNICALL Java_com_yy_videoplayer_render_YYRenderFrameBuffer_newFrameArrived(
    JNIEnv *env, jobject self, jlong ctx)
{
    CALL(Boolean, "newFrameArrived", "(J)Z", ctx);
}

JNIEXPORT jboolean JNICALL Java_com_yy_videoplayer_render_YYRenderFrameBuffer_setFrameRendered(
    JNIEnv *env, jobject self, jlong ctx)
{
    CALL(Boolean, "setFrameRendered", "(J)Z", ctx);
}

JNIEXPORT void JNICALL Java_com_yy_videoplayer_render_YYRenderFrameBuffer_release(
    JNIEnv *env, jobject self, jlong ctx)
{
    CALL_VOID("release", "(J)V", ctx);
}

JNIEXPORT jboolean JNICALL Java_com_yy_videoplayer_render_YYRenderFrameBuffer_GetCurrentPictureDataRGB565(
    JNIEnv *env, jobject self, jlong ctx, jobject img)
{
    CALL(Boolean, "GetCurrentPictureDataRGB565", "(JL" RFB "$RGB565ImageWithNoPadding;)Z", ctx, img);
}

/* ---- com.yy.videoplayer.decoder.YYVideoLibMgr ---- */

JNIEXPORT void JNICALL Java_com_yy_videoplayer_decoder_YYVideoLibMgr_nativeFirstFrameSeeNotify(
    JNIEnv *env, jobject self, jlong group, jlong stream, jlong cost)
{
    CALL_VOID("firstFrameSeeNotify", "(JJJ)V", group, stream, cost);
}

JNIEXPORT void JNICALL Java_com_yy_videoplayer_decoder_YYVideoLibMgr_nativeFirstFrameRenderNotify(
    JNIEnv *env, jobject self, jlong group, jlong stream, jlong now, jlong cost, jint frames)
{
    CALL_VOID("firstFrameRenderNotify", "(JJJJI)V", group, stream, now, cost, frames);
}

JNIEXPORT void JNICALL Java_com_yy_videoplayer_decoder_YYVideoLibMgr_nativeCoefficientOfVariationOfRenderInterval(
    JNIEnv *env, jobject self, jlong group, jlong stream, jlong interval, jdouble coef)
{
    CALL_VOID("coefficientOfVariationOfRenderInterval", "(JJJD)V", group, stream, interval, coef);
}

JNIEXPORT void JNICALL Java_com_yy_videoplayer_decoder_YYVideoLibMgr_nativeVideoRenderNotify(
    JNIEnv *env, jobject self, jobjectArray notifies)
{
    CALL_VOID("videoRenderNotify", "([Lcom/yy/videoplayer/render/VideoRenderNotify;)V", notifies);
}

JNIEXPORT void JNICALL Java_com_yy_videoplayer_decoder_YYVideoLibMgr_nativeDecodedFrameData(
    JNIEnv *env, jobject self, jlong stream, jint width, jint height, jbyteArray data, jint len, jlong pts)
{
    CALL_VOID("decodedFrameData", "(JII[BIJ)V", stream, width, height, data, len, pts);
}

/* ---- com.yy.videoplayer.VideoPlayer ---- */

JNIEXPORT jstring JNICALL Java_com_yy_videoplayer_VideoPlayer_nativeGetPlayerInfo(
    JNIEnv *env, jobject self, jlong stream, jint what)
{
    CALL(Object, "getPlayerInfo", "(JI)Ljava/lang/String;", stream, what);
}
