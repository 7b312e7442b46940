package com.callenex.icarsdk.newCapture.base.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera source on android.hardware.Camera.
 */
public class CameraSource {

    /** Preview and picture sizes differ in aspect by less than this to make a pair. */
    private static final float ASPECT_RATIO_TOLERANCE = 0.01f;

    /**
     * A preview size and the largest picture size of the same aspect ratio.
     */
    public static class SizePair {
        private final Size preview;
        private final Size picture;

        SizePair(Camera.Size preview, Camera.Size picture) {
            this.preview = new Size(preview.width, preview.height);
            this.picture = new Size(picture.width, picture.height);
        }

        public Size previewSize() {
            return preview;
        }

        public Size pictureSize() {
            return picture;
        }
    }

    /**
     * Opens the first camera facing the given way, or returns null when there is none or it can't
     * be opened.
     */
    static Camera openCamera(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                try {
                    return Camera.open(i);
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The size pairs of the front or back camera: each preview size with the largest picture size
     * of its aspect ratio. Preview sizes with no such picture size are paired with the largest
     * picture size only when no preview size has a match. Empty when there is no such camera.
     */
    public static List<SizePair> getCameraResolution(boolean front) {
        List<SizePair> pairs = new ArrayList<SizePair>();
        Camera camera = openCamera(front);
        if (camera == null) {
            return pairs;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
            Camera.Size largestPicture = null;
            for (Camera.Size picture : pictureSizes) {
                if (largestPicture == null || picture.width * picture.height > largestPicture.width * largestPicture.height) {
                    largestPicture = picture;
                }
            }
            for (Camera.Size preview : parameters.getSupportedPreviewSizes()) {
                float previewAspect = (float) preview.width / preview.height;
                Camera.Size best = null;
                for (Camera.Size picture : pictureSizes) {
                    float pictureAspect = (float) picture.width / picture.height;
                    if (Math.abs(previewAspect - pictureAspect) < ASPECT_RATIO_TOLERANCE
                            && (best == null || picture.width * picture.height > best.width * best.height)) {
                        best = picture;
                    }
                }
                if (best != null) {
                    pairs.add(new SizePair(preview, best));
                }
            }
            if (pairs.isEmpty() && largestPicture != null) {
                for (Camera.Size preview : parameters.getSupportedPreviewSizes()) {
                    pairs.add(new SizePair(preview, largestPicture));
                }
            }
        } finally {
            camera.release();
        }
        return pairs;
    }
}
