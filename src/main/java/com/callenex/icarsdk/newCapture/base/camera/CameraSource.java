package com.callenex.icarsdk.newCapture.base.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.callenex.icarsdk.newCapture.base.GraphicOverlay_Base;
import com.callenex.icarsdk.newCapture.base.IcarImageProcess_Base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera source on android.hardware.Camera: shows the preview, hands each preview frame (NV21) to
 * the image process on a thread of its own, and takes JPEG pictures for the picture callback.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";

    /** Preview and picture sizes differ in aspect by less than this to make a pair. */
    private static final float ASPECT_RATIO_TOLERANCE = 0.01f;

    /** Autofocus runs before a picture while fewer attempts than this have been made. */
    private static final int MAX_AUTOFOCUS_TRIES = 3;

    /**
     * Result of takePicture: the JPEG bytes, or a cancel when no picture could be taken.
     */
    public interface PictureCallback {
        void onPictureDidComplete(byte[] imageData);

        void onPictureDidCancel();
    }

    /**
     * Settings of a camera source: facing (0 back, 1 front), preview and picture sizes, frame
     * rate in frames per second, focus and flash modes (null leaves the camera's own).
     */
    public static class Builder {
        private final CameraSource source = new CameraSource();

        public Builder(Context context) {
            source.context = context;
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedPreviewWidth = width;
            source.requestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(int fps) {
            source.requestedFps = fps;
            return this;
        }

        public Builder setIcarImageProcess(IcarImageProcess_Base icarImageProcess) {
            source.icarImageProcess = icarImageProcess;
            return this;
        }

        public Builder setRequestedPictureSize(int width, int height) {
            source.requestedPictureWidth = width;
            source.requestedPictureHeight = height;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            source.focusMode = focusMode;
            return this;
        }

        public Builder setFlashMode(String flashMode) {
            source.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    /** The overlay drawn over this source's preview. */
    public GraphicOverlay_Base overlay;
    /** Frame rate range in use, in frames per second. */
    public int fps_min;
    public int fps_max;
    /** Autofocus attempts made before pictures since the last reset. */
    public int nTryAutofocus = 0;

    private Context context;
    private int facing;
    private int requestedPreviewWidth;
    private int requestedPreviewHeight;
    private int requestedPictureWidth;
    private int requestedPictureHeight;
    private int requestedFps;
    private String focusMode;
    private String flashMode;
    private IcarImageProcess_Base icarImageProcess;
    private PictureCallback pictureCallback;

    private final Object cameraLock = new Object();
    private Camera camera;
    private int cameraId;
    private Size previewSize;
    private Size pictureSize;
    private int rotation;
    private FrameProcessor frameProcessor;
    private Thread processingThread;

    private CameraSource() {
    }

    public void setPictureCallback(PictureCallback callback) {
        this.pictureCallback = callback;
    }

    /** Preview size in use, null before start. */
    public Size getPreviewSize() {
        return previewSize;
    }

    /** Picture size in use, null before start. */
    public Size getPictureSize() {
        return pictureSize;
    }

    /** 0 back, 1 front. */
    public int getCameraFacing() {
        return facing;
    }

    /** Frame rotation handed to the image process: 0..3 quarter turns. */
    public int getRotation() {
        return rotation;
    }

    /**
     * Opens the camera, sets it up and starts the preview on the holder's surface and the frame
     * processing. Does nothing when it is running already.
     *
     * @throws IOException when there is no camera of that facing or the preview can't start
     */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return;
            }
            camera = createCamera();
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                camera.release();
                camera = null;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            frameProcessor = new FrameProcessor();
            processingThread = new Thread(frameProcessor, "IcarFrameProcessor");
            processingThread.start();
        }
    }

    /**
     * Stops the preview and the frame processing and frees the camera; start opens it again.
     */
    public void stop() {
        FrameProcessor processor;
        Thread thread;
        synchronized (cameraLock) {
            processor = frameProcessor;
            thread = processingThread;
            frameProcessor = null;
            processingThread = null;
            if (processor != null) {
                processor.finish();
            }
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear the preview display", e);
                }
                camera.release();
                camera = null;
            }
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops the source for good. */
    public void release() {
        stop();
    }

    /** Sets the flash mode ("torch", "off", ...) on the running camera when it supports it. */
    public boolean setFlashMode(String mode) {
        synchronized (cameraLock) {
            flashMode = mode;
            if (camera == null || mode == null) {
                return false;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> supported = parameters.getSupportedFlashModes();
            if (supported == null || !supported.contains(mode)) {
                return false;
            }
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return true;
        }
    }

    /**
     * Turns the shutter sound on or off: only where the camera allows it to be turned off, unless
     * force is set.
     */
    public void canChangeShutterSound(boolean enabled, boolean force) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.canDisableShutterSound || force) {
                camera.enableShutterSound(enabled);
            }
        }
    }

    /**
     * Takes a JPEG picture at the picture size and hands it to the picture callback; the preview
     * goes on afterwards. In auto or macro focus the camera focuses first. Without a running
     * camera the callback is told the picture was canceled.
     */
    public void takePicture() {
        synchronized (cameraLock) {
            if (camera == null) {
                if (pictureCallback != null) {
                    pictureCallback.onPictureDidCancel();
                }
                return;
            }
            String mode = camera.getParameters().getFocusMode();
            if ((Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode))
                    && nTryAutofocus < MAX_AUTOFOCUS_TRIES) {
                nTryAutofocus++;
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera focused) {
                        shoot();
                    }
                });
            } else {
                shoot();
            }
        }
    }

    private void shoot() {
        synchronized (cameraLock) {
            if (camera == null) {
                if (pictureCallback != null) {
                    pictureCallback.onPictureDidCancel();
                }
                return;
            }
            try {
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera taken) {
                        synchronized (cameraLock) {
                            if (camera != null) {
                                camera.startPreview();
                            }
                        }
                        if (pictureCallback != null) {
                            pictureCallback.onPictureDidComplete(data);
                        }
                    }
                });
            } catch (RuntimeException e) {
                Log.e(TAG, "takePicture failed", e);
                if (pictureCallback != null) {
                    pictureCallback.onPictureDidCancel();
                }
            }
        }
    }

    /** Opens the camera of the facing and applies sizes, frame rate, modes and orientation. */
    private Camera createCamera() throws IOException {
        cameraId = findCameraId(facing == 1);
        if (cameraId < 0) {
            throw new IOException("No camera facing " + facing);
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        Camera opened = Camera.open(cameraId);
        try {
        Camera.Parameters parameters = opened.getParameters();

        Camera.Size preview = closest(parameters.getSupportedPreviewSizes(), requestedPreviewWidth, requestedPreviewHeight);
        Camera.Size picture = closest(parameters.getSupportedPictureSizes(), requestedPictureWidth, requestedPictureHeight);
        previewSize = new Size(preview.width, preview.height);
        pictureSize = new Size(picture.width, picture.height);
        parameters.setPreviewSize(preview.width, preview.height);
        parameters.setPictureSize(picture.width, picture.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        int[] range = null;
        for (int[] r : parameters.getSupportedPreviewFpsRange()) {
            if (range == null || Math.abs(r[1] - requestedFps * 1000) < Math.abs(range[1] - requestedFps * 1000)) {
                range = r;
            }
        }
        if (range != null) {
            parameters.setPreviewFpsRange(range[0], range[1]);
            fps_min = range[0] / 1000;
            fps_max = range[1] / 1000;
        }
        if (focusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }

        // Frames come in the sensor's orientation: the rotation that makes them upright on this
        // display goes to the image process, the display is turned to match.
        int degrees = 0;
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotation = angle / 90;
        opened.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
        opened.setParameters(parameters);

        int bufferSize = preview.width * preview.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        opened.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                FrameProcessor processor = frameProcessor;
                if (processor != null) {
                    processor.setNextFrame(data);
                }
            }
        });
        for (int i = 0; i < 4; i++) {
            opened.addCallbackBuffer(new byte[bufferSize]);
        }
        } catch (RuntimeException e) {
            opened.release();
            throw e;
        }
        return opened;
    }

    /** The size nearest to width x height (the first one when none is asked for). */
    private static Camera.Size closest(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Hands the latest preview frame to the image process; frames that come while one is being
     * processed replace each other, and their buffers go back to the camera.
     */
    private class FrameProcessor implements Runnable {
        private final Object lock = new Object();
        private boolean active = true;
        private byte[] pending;

        void setNextFrame(byte[] data) {
            synchronized (lock) {
                if (pending != null) {
                    giveBack(pending);
                }
                pending = data;
                lock.notifyAll();
            }
        }

        void finish() {
            synchronized (lock) {
                active = false;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (lock) {
                    while (active && pending == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }
                    data = pending;
                    pending = null;
                }
                try {
                    if (icarImageProcess != null) {
                        icarImageProcess.processFrame(data, previewSize.getWidth(), previewSize.getHeight(), rotation);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Frame processing failed", e);
                } finally {
                    giveBack(data);
                }
            }
        }

        private void giveBack(byte[] data) {
            synchronized (cameraLock) {
                if (camera != null) {
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }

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

    /** The id of the first camera facing the given way, or -1 when there is none. */
    private static int findCameraId(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the first camera facing the given way, or returns null when there is none or it can't
     * be opened.
     */
    private static Camera openCamera(boolean front) {
        int id = findCameraId(front);
        try {
            return id < 0 ? null : Camera.open(id);
        } catch (RuntimeException e) {
            return null;
        }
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

    /**
     * The preview frame rate ranges {min, max} of the front or back camera, in frames per second
     * times 1000. Empty when there is no such camera.
     */
    public static List<int[]> getCameraFPS(boolean front) {
        Camera camera = openCamera(front);
        if (camera == null) {
            return new ArrayList<int[]>();
        }
        try {
            return camera.getParameters().getSupportedPreviewFpsRange();
        } finally {
            camera.release();
        }
    }
}
