// Stand-in for OpenCV's Android loader: initDebug loads the OpenCV Java natives that JavaCPP's OpenCV
// package ships for this machine, and says whether it did.
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
