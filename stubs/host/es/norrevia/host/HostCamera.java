// Stands in for the device camera: Robolectric's Camera shadow that fills the app's preview buffers with frames and answers takePicture with a JPEG, as a camera does.
package es.norrevia.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;

/**
 * The camera of the host. The run gives it the scene: {@link #setPicture} the JPEG a picture gives,
 * {@link #feedFrame} one preview frame (NV21), copied into a buffer the app handed back, then passed
 * to its preview callback. Focus and picture results come on the main looper, as on a device.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    private static byte[] picture = new byte[0];
    private static HostCamera previewing;

    @RealObject
    private Camera camera;
    private Camera.PreviewCallback callback;
    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();

    /** The JPEG every later picture gives. */
    public static void setPicture(byte[] jpeg) {
        picture = jpeg;
    }

    /** Hands one frame to the previewing camera; false when none previews or no buffer is free. */
    public static boolean feedFrame(byte[] frame) {
        HostCamera host = previewing;
        byte[] buffer;
        synchronized (HostCamera.class) {
            if (host == null || host.callback == null || host.buffers.isEmpty()) {
                return false;
            }
            buffer = host.buffers.poll();
        }
        System.arraycopy(frame, 0, buffer, 0, Math.min(frame.length, buffer.length));
        host.callback.onPreviewFrame(buffer, host.camera);
        return true;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this) {
            previewing = null;
        }
    }

    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        synchronized (HostCamera.class) {
            callback = cb;
            buffers.clear();
        }
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        synchronized (HostCamera.class) {
            buffers.add(buffer);
        }
    }

    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        new Handler(Looper.getMainLooper()).post(() -> cb.onAutoFocus(true, camera));
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        stopPreview();
        final byte[] data = picture.clone();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, camera);
            }
        });
    }
}
