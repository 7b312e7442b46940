/*
 * Extends the base frame processor so the document overlay is repainted at a throttled rate. Each
 * processFrame call runs the base processing and counts the call, and every eleventh call posts an
 * overlay invalidate to the activity's UI thread.
 */
package com.callenex.icarsdk.newCapture.captureDoc.base;

import com.callenex.icarsdk.newCapture.base.IcarImageProcess_Base;

/**
 * Frame processor for the document capture; periodically redraws the overlay.
 */
public class IcarImageProcess_CaptureDoc extends IcarImageProcess_Base {

    private GraphicOverlay_CaptureDoc mOverlay = null;
    private IcarCaptureActivity_CaptureDoc mActivity = null;

    // Contador
    private int mCounter = 0;


    //==============================================================================================
    // Inicialización
    //==============================================================================================

    IcarImageProcess_CaptureDoc(GraphicOverlay_CaptureDoc overlay, IcarCaptureActivity_CaptureDoc activity) {

        super(overlay, activity);
        mOverlay = overlay;
        mActivity = activity;
    }

    @Override
    public void processFrame(byte[] data, int cameraImageWidth, int cameraImageHeight, int angleRotationJpeg) {

        super.processFrame(data, cameraImageWidth, cameraImageHeight, angleRotationJpeg);
        // Calls 1 to 10 raise the counter to 10. The 11th call makes it 11, resets it and posts a
        // redraw, so one frame in eleven repaints the overlay.
        mCounter ++;

        if (mCounter > 10) {
            mCounter = 0;

            // The invalidate goes through runOnUiThread, so it happens on the UI thread whatever
            // thread calls processFrame.
            mActivity.runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        // Update Graphic overlay
                        mOverlay.invalidate();
                    }
                }
            );
        }
    }
}
