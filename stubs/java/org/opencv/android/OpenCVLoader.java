// Stand-in for OpenCV's Android loader: initDebug loads the OpenCV Java library from java.library.path and
// says whether it did.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
