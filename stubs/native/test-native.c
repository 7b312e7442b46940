/* Stand-in for the capture SDK's test-native library: the frame test measures nothing. */
#include <jni.h>

JNIEXPORT jfloatArray JNICALL Java_com_callenex_icarsdk_newCapture_test_IcarImageProcessTest_ExecuteTest(
        JNIEnv *env, jobject self, jlong mat) {
    return (*env)->NewFloatArray(env, 0);
}
