/*
 * Stand-in for the Bugsnag NDK crash reporting library (libbugsnag-ndk.so), which is not held in
 * this repository. build/android.sh compiles it with gcc into target/native/libbugsnag-ndk.so at
 * build time, only so that System.loadLibrary("bugsnag-ndk") finds a library. It is not the
 * vendor's code and exports nothing else.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm;
    (void)reserved;
    return JNI_VERSION_1_6;
}
