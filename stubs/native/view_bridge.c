/*
 * Stand-in for the native video engine's view contexts: a thin JNI bridge that hands each native
 * method of YVideoViewExt and YVideoViewMultiVideo to the Java class enginestub.ViewContexts
 * (stubs/java), which does the engine's work. Built from source by the Maven build.
 */
#include <jni.h>

#define VIEWS "enginestub/ViewContexts"

static jmethodID views_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, VIEWS);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* Calls ViewContexts.name(sig) and returns its result as the given JNI type. */
#define CALL(Type, name, sig, ...)                                   \
    jclass cls;                                                      \
    jmethodID m = views_method(env, &cls, name, sig);                \
    if (m == NULL) return 0;                                         \
    return (*env)->CallStatic##Type##Method(env, cls, m, __VA_ARGS__)

#define CALL_VOID(name, sig, ...)                                    \
    jclass cls;                                                      \
    jmethodID m = views_method(env, &cls, name, sig);                \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, __VA_ARGS__)

/* The natives both views declare alike; VIEW is the JNI name prefix of the view's class. */
#define COMMON_NATIVES(VIEW)                                                                      \
JNIEXPORT void JNICALL VIEW##_ReleaseView(JNIEnv *env, jobject self, jlong ctx)                  \
{                                                                                                 \
    CALL_VOID("releaseView", "(J)V", ctx);                                                        \
}                                                                                                 \
JNIEXPORT void JNICALL VIEW##_ChangeSurface(JNIEnv *env, jobject self, jlong ctx, jobject surface) \
{                                                                                                 \
    CALL_VOID("changeSurface", "(JLjava/lang/Object;)V", ctx, surface);                           \
}                                                                                                 \
JNIEXPORT void JNICALL VIEW##_SetSurfaceState(JNIEnv *env, jobject self, jlong ctx, jint state)  \
{                                                                                                 \
    CALL_VOID("setSurfaceState", "(JI)V", ctx, state);                                            \
}                                                                                                 \
JNIEXPORT jboolean JNICALL VIEW##_SetScaleMode(JNIEnv *env, jobject self, jlong ctx, jint mode)  \
{                                                                                                 \
    CALL(Boolean, "setScaleMode", "(JI)Z", ctx, mode);                                            \
}                                                                                                 \
JNIEXPORT jboolean JNICALL VIEW##_SetRotageAngle(JNIEnv *env, jobject self, jlong ctx, jint angle) \
{                                                                                                 \
    CALL(Boolean, "setRotageAngle", "(JI)Z", ctx, angle);                                         \
}                                                                                                 \
JNIEXPORT jboolean JNICALL VIEW##_SetClearColor(                                                  \
    JNIEnv *env, jobject self, jlong ctx, jbyte red, jbyte green, jbyte blue)                     \
{                                                                                                 \
    CALL(Boolean, "setClearColor", "(JBBB)Z", ctx, red, green, blue);                             \
}                                                                                                 \
JNIEXPORT jboolean JNICALL VIEW##_IsLinkToVideoStream(                                            \
    JNIEnv *env, jobject self, jlong ctx, jlong group, jlong stream)                              \
{                                                                                                 \
    CALL(Boolean, "isLinkToVideoStream", "(JJJ)Z", ctx, group, stream);                           \
}                                                                                                 \
JNIEXPORT jint JNICALL VIEW##_LinkToVideoStream(                                                  \
    JNIEnv *env, jobject self, jlong ctx, jlong group, jlong stream)                              \
{                                                                                                 \
    CALL(Int, "linkToVideoStream", "(JJJ)I", ctx, group, stream);                                 \
}                                                                                                 \
JNIEXPORT jint JNICALL VIEW##_UnlinkFromVideoStream(                                              \
    JNIEnv *env, jobject self, jlong ctx, jlong group, jlong stream)                              \
{                                                                                                 \
    CALL(Int, "unlinkFromVideoStream", "(JJJ)I", ctx, group, stream);                             \
}

/* ---- com.yy.videoplayer.videoview.YVideoViewExt: one context, index 0 ---- */

JNIEXPORT jlong JNICALL Java_com_yy_videoplayer_videoview_YVideoViewExt_CreateView(
    JNIEnv *env, jobject self, jint width, jint height, jboolean canvas)
{
    CALL(Long, "createView", "(Ljava/lang/Object;III)J", self, 0, width, height);
}

/* The view gives left, top, right, bottom; the context keeps x, y, width, height. */
JNIEXPORT void JNICALL Java_com_yy_videoplayer_videoview_YVideoViewExt_ChangeFrame(
    JNIEnv *env, jobject self, jlong ctx, jint left, jint top, jint right, jint bottom)
{
    CALL_VOID("changeFrame", "(JIIII)V", ctx, left, top, right - left, bottom - top);
}

COMMON_NATIVES(Java_com_yy_videoplayer_videoview_YVideoViewExt)

/* ---- com.yy.videoplayer.videoview.YVideoViewMultiVideo: one context a slot ---- */

JNIEXPORT jlong JNICALL Java_com_yy_videoplayer_videoview_YVideoViewMultiVideo_CreateView(
    JNIEnv *env, jobject self, jint width, jint height, jint index, jboolean canvas)
{
    CALL(Long, "createView", "(Ljava/lang/Object;III)J", self, index, width, height);
}

JNIEXPORT void JNICALL Java_com_yy_videoplayer_videoview_YVideoViewMultiVideo_ChangeFrame(
    JNIEnv *env, jobject self, jlong ctx, jint x, jint y, jint width, jint height)
{
    CALL_VOID("changeFrame", "(JIIII)V", ctx, x, y, width, height);
}

COMMON_NATIVES(Java_com_yy_videoplayer_videoview_YVideoViewMultiVideo)
