// Stand-in for OpenCV's Android Utils: Bitmap <-> Mat through the Bitmap's pixels, the Mat in RGBA order
// (8-bit, 4 channels), as OpenCV's own converter does.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** Fills mat with the bitmap's pixels as CV_8UC4 RGBA. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            rgba[4 * i] = (byte) (p >> 16);
            rgba[4 * i + 1] = (byte) (p >> 8);
            rgba[4 * i + 2] = (byte) p;
            rgba[4 * i + 3] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes an 8-bit mat of the bitmap's size into the bitmap: 1 channel is grey, 3 are RGB, 4 are RGBA.
     * @throws IllegalArgumentException when the sizes or the type do not fit
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (mat.cols() != w || mat.rows() != h || mat.depth() != CvType.CV_8U) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit a " + w + "x" + h + " bitmap");
        }
        Mat rgba = new Mat();
        switch (mat.channels()) {
            case 1: Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA); break;
            case 3: Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA); break;
            case 4: mat.copyTo(rgba); break;
            default: throw new IllegalArgumentException("Mat " + mat + " has " + mat.channels() + " channels");
        }
        byte[] bytes = new byte[w * h * 4];
        rgba.get(0, 0, bytes);
        rgba.release();
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (bytes[4 * i + 3] & 0xff) << 24 | (bytes[4 * i] & 0xff) << 16
                    | (bytes[4 * i + 1] & 0xff) << 8 | (bytes[4 * i + 2] & 0xff);
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
