package es.norrevia.hotelvip.capture;

import android.content.Context;

import com.callenex.icarsdk.idCloudConnection.IdCloud_LocalImages;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.ImageQualityInfo;

/**
 * Holds the check-in's captured images for the whole process, so they outlive a re-created
 * CheckinActivity, and judges each new capture by the quality info the SDK stored with it.
 */
public class CaptureManager {

    private static CaptureManager instance;

    public IdCloud_LocalImages localImages = new IdCloud_LocalImages();

    public static synchronized CaptureManager getInstance() {
        if (instance == null) {
            instance = new CaptureManager();
        }
        return instance;
    }

    /**
     * True keeps the capture just stored for this type. False rejects it: its quality info is
     * missing or at a severe level (too small, too blurred, too many highlights, very bright or
     * very dark).
     */
    public boolean captureImage(Context context, IcarCapture_Configuration.IcarCaptureImage type) {
        ImageQualityInfo info = localImages.getImageQualityInfo(context, type);
        return info != null && !info.HasTooLowQuality();
    }
}
