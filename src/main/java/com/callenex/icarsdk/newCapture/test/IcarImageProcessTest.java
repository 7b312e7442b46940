/*
 * Test frame processor: each frame is copied into an OpenCV matrix, averaged, handed by address to
 * a native routine, then freed, and the mean drives the overlay color. The static block loads
 * OpenCV and then, only if that succeeds, the test-native library behind ExecuteTest, so
 * ExecuteTest works only after both loads succeed.
 */
package com.callenex.icarsdk.newCapture.test;

import android.graphics.Color;
import android.util.Log;

import com.callenex.icarsdk.newCapture.base.IcarImageProcess_Base;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class IcarImageProcessTest extends IcarImageProcess_Base {

    private GraphicOverlay_Test mOverlay;
    private IcarCaptureActivity_Test mActivity;

    /*****************
     * TEST Load OpenCV & JNI
     *****************************/
    static {
        boolean status=OpenCVLoader.initDebug();
        if(!status)
            Log.i("OpenCV_Test", "OpenCV Error!");
        else
        {
            Log.i("OpenCV_Test", "OpenCV loaded successfully");
            System.loadLibrary("test-native");
        }
    }


    /**
     * Implemented in the test-native library; it receives the address of a native Mat, which stays
     * valid only until release is called on that Mat.
     */
    public native float[] ExecuteTest(long matAddr);


    IcarImageProcessTest(GraphicOverlay_Test overlay, IcarCaptureActivity_Test activity) {
        super(overlay, activity);
        mOverlay = overlay;
        mActivity = activity;
    }

    @Override
    public void processFrame(byte[] data,int width,int height,int rotation)
    {
        super.processFrame(data, width, height, rotation);

        double r = 0.0;
        double g = 0.0;
        double b = 0.0;

        // Rows are height and columns width, one unsigned byte per pixel; put fills the matrix
        // starting at the first byte of data.
        Mat cameraMat = new Mat(height, width, CvType.CV_8UC1);
        cameraMat.put(0,0,data);
        Scalar colors = Core.mean(cameraMat);
        r=colors.val[0];
        g=colors.val[1];
        b=colors.val[2];
        double gain=1.0;
        ExecuteTest(cameraMat.getNativeObjAddr());


        cameraMat.release();


        // Change Overlay Color
        int R=(int)(r*gain);
        int G=(int)(g*gain);
        int B=(int)(b*gain);


        Color.rgb(R,G,B);
        Log.v("Color: ", "r:" + R + " g:" + G + " b:" + B );
        mOverlay.setColor(R,R,R);
    }

}
