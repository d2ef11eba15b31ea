/* Stand-in for the Unity engine's native library gamesdk (the engine is not rebuilt here): built
 * into libgamesdk.so so that System.loadLibrary("gamesdk") loads it. It only names its JNI version. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
