/* Stand-in for the capture SDK's face_liveness-native library: no face analysis. Each detector keeps
 * the first frame it is shown (answer 6) and accepts on the next (answer 5); the face crop is the
 * whole frame. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define LIVENESS(name) Java_com_callenex_icarsdk_newCapture_faceDetection_liveness_IcarImageProcess_1FaceLiveness_##name

enum { KEEP_FRAME = 6, ACCEPTED = 5 };

typedef struct {
    int frames;
} detector;

JNIEXPORT jlong JNICALL LIVENESS(LivenessDetection_1new)(JNIEnv *env, jclass c, jstring face, jstring left, jstring right) {
    return (jlong) (intptr_t) calloc(1, sizeof(detector));
}

JNIEXPORT jint JNICALL LIVENESS(LivenessDetection)(JNIEnv *env, jclass c, jlong ptr, jlong input, jlong faceOutput) {
    detector *d = (detector *) (intptr_t) ptr;
    return d->frames++ == 0 ? KEEP_FRAME : ACCEPTED;
}

JNIEXPORT void JNICALL LIVENESS(ResetParameters)(JNIEnv *env, jclass c, jlong ptr) {
    ((detector *) (intptr_t) ptr)->frames = 0;
}

JNIEXPORT void JNICALL LIVENESS(ResetTimeout)(JNIEnv *env, jclass c, jlong ptr) {
}

JNIEXPORT jint JNICALL LIVENESS(FaceDetection)(JNIEnv *env, jclass c, jlong ptr, jlong input, jlong faceOutput) {
    jclass mat = (*env)->FindClass(env, "org/opencv/core/Mat");
    if (mat == NULL) return 0;
    jmethodID copy = (*env)->GetStaticMethodID(env, mat, "n_copyTo", "(JJ)V");
    if (copy == NULL) return 0;
    (*env)->CallStaticVoidMethod(env, mat, copy, input, faceOutput);
    return 1;
}
