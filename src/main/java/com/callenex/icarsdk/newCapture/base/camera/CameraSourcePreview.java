/*
 * Starts a camera source on this view's surface and passes its preview size and facing to the
 * overlay. A start runs only once a start request and a live surface both exist; start(),
 * surfaceCreated and every layout call startIfReady in case this is now true. The request flag is
 * cleared only after a successful start, so later layouts do not start the source again.
 */
package com.callenex.icarsdk.newCapture.base.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.callenex.icarsdk.newCapture.base.GraphicOverlay_Base;

import java.io.IOException;

/**
 * The view that shows a camera source's preview: it starts the source once its surface exists
 * and tells the overlay the preview size (turned like the display) and the camera facing. Its
 * children (the preview surface, and an overlay placed inside it) fill the whole view.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    /**
     * Set by start and cleared only after the source starts; together with mSurfaceAvailable it
     * decides whether startIfReady acts.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay_Base mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * Starts the source on this preview, now or as soon as the surface is there.
     */
    public void start(CameraSource cameraSource, GraphicOverlay_Base overlay) throws IOException {
        mCameraSource = cameraSource;
        mOverlay = overlay;
        // A null source leaves the request flag unchanged, so nothing starts.
        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            // Dropping the reference makes later stop and release calls do nothing until start is
            // given a source again.
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        // Both conditions may be met in either order: a start() made before the surface exists
        // waits for surfaceCreated or the next layout.
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            if (mOverlay != null) {
                Size size = mCameraSource.getPreviewSize();
                // For example, a 640x480 preview with rotation 1 (a quarter turn) gives the
                // overlay 480x640; with rotation 0 or 2 it gets 640x480.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                // Upright frames are portrait when turned by a quarter.
                if (mCameraSource.getRotation() % 2 == 1) {
                    mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                } else {
                    mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
                }
                mOverlay.clear();
            }
            // If the source throws, this line is skipped and the request stays pending, so the
            // next layout or surface creation tries again.
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag changes here; the source keeps whatever state it had.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is measured exactly to the view's size and placed at its top-left, so the
            // overlay covers the same area as the preview.
            child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            child.layout(0, 0, right - left, bottom - top);
        }
        try {
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }
}
