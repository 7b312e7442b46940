/* Stand-in for the capture SDK's utils-native library: the image-quality checks answer "acceptable"
 * (no blur, no highlights, good light, corners kept, segmentation good), the highlight and light maps
 * mark nothing (they are the image unchanged), and the licence and counter decoders decode nothing:
 * they answer "", which the SDK reads as a refused key and an empty counter. */
#include <jni.h>

/* dst = a copy of src, both OpenCV Mat addresses, through OpenCV's own Java binding. */
static void copy_mat(JNIEnv *env, jlong src, jlong dst) {
    jclass mat = (*env)->FindClass(env, "org/opencv/core/Mat");
    if (mat == NULL) return;
    jmethodID copy = (*env)->GetStaticMethodID(env, mat, "n_copyTo", "(JJ)V");
    if (copy == NULL) return;
    (*env)->CallStaticVoidMethod(env, mat, copy, src, dst);
}

#define MANAGER(name) Java_com_callenex_icarsdk_payment_IcarSDK_1Manager_##name
#define IMAGE(name) Java_com_callenex_icarsdk_newCapture_IcarImage_##name

JNIEXPORT jstring JNICALL MANAGER(decryptAES)(JNIEnv *env, jclass c, jstring code) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL MANAGER(decryptClick)(JNIEnv *env, jclass c, jstring code) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL MANAGER(encryptClick)(JNIEnv *env, jclass c, jstring code) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jdouble JNICALL IMAGE(DetectBlur)(JNIEnv *env, jclass c, jlong mat) {
    return 0.0;
}

JNIEXPORT jdouble JNICALL IMAGE(DetectBlurCrop)(JNIEnv *env, jclass c, jlong mat, jfloatArray corners) {
    return 0.0;
}

JNIEXPORT jdouble JNICALL IMAGE(DetectHighlights)(JNIEnv *env, jclass c, jlong mat) {
    return 0.0;
}

JNIEXPORT jdouble JNICALL IMAGE(DetectHighlightsCrop)(JNIEnv *env, jclass c, jlong mat, jfloatArray corners) {
    return 0.0;
}

JNIEXPORT jint JNICALL IMAGE(DetectIllumination)(JNIEnv *env, jclass c, jlong mat) {
    return 0;
}

JNIEXPORT jint JNICALL IMAGE(DetectIlluminationCrop)(JNIEnv *env, jclass c, jlong mat, jfloatArray corners, jboolean crop) {
    return 0;
}

/* The corners stay where they were given. */
JNIEXPORT jdouble JNICALL IMAGE(Segmentation)(JNIEnv *env, jclass c, jlong mat, jfloatArray corners) {
    return 0.0;
}

JNIEXPORT jdouble JNICALL IMAGE(DetectHighlightsCropDraw)(JNIEnv *env, jclass c, jlong mat, jlong fill, jfloatArray corners) {
    copy_mat(env, mat, fill);
    return 0.0;
}

JNIEXPORT jdouble JNICALL IMAGE(DetectHighlightsDraw)(JNIEnv *env, jclass c, jlong mat, jlong fill) {
    copy_mat(env, mat, fill);
    return 0.0;
}

JNIEXPORT jdouble JNICALL IMAGE(DetectIlluminationCropDraw)(JNIEnv *env, jclass c, jlong mat, jlong fill, jfloatArray corners) {
    copy_mat(env, mat, fill);
    return 0.0;
}

JNIEXPORT jdouble JNICALL IMAGE(DetectIlluminationDraw)(JNIEnv *env, jclass c, jlong mat, jlong fill) {
    copy_mat(env, mat, fill);
    return 0.0;
}

JNIEXPORT jdouble JNICALL
Java_com_callenex_icarsdk_newCapture_captureDoc_autofoto_IcarImageProcess_1CaptureDocAF_goodnessSegmentationMRZ(
        JNIEnv *env, jobject self, jlong mat, jfloatArray corners) {
    return 0.0;
}
