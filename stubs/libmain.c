/*
 * Stand-in for the game's native side (libmain; SDL2 and DXVK are built empty beside it), not the
 * engine: GameSurface's two natives only log through android.util.Log what they were told.
 */
#include <jni.h>

static void say(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "main"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_com_draradex_game_GameSurface_nativeSurfaceGone(JNIEnv *env, jclass c) {
    say(env, "surface gone");
}

JNIEXPORT void JNICALL Java_com_draradex_game_GameSurface_nativeSurfaceReady(JNIEnv *env, jclass c) {
    say(env, "surface ready");
}
