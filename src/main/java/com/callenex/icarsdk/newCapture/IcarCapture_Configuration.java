package com.callenex.icarsdk.newCapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Base64;
import android.util.Log;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.base.camera.CameraSource;
import com.callenex.icarsdk.newCapture.mrz.IcarParsedMRZ;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Process image configuration class
 */
public class IcarCapture_Configuration implements Serializable{

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    //#region Enums
    public enum CHECK_CAMERA {
        HIGH_SUPPORTED, 	// No limitations (features and image quality)
        POOR_SUPPORTED, 	// Some features are not supported and image is poor
        NOT_AVAILABLE,		// Camera is not loaded
        NOT_SUPPORTED, 		// Camera doesn't support any feature
        UNKNOWN_ERROR 		// Other error
    }

    public enum TypeTestMode {
        CAMERA_ON, 		// In order to return a non null parsedMRZ and points from MRZ and PDF417 the camera must be on
        CAMERA_OFF,
        NONE
    }

    public enum IcarCaptureImage {
        IMAGE_FRONT,
        IMAGE_BACK,
        IMAGE_FACE,
        NONE
    }

    public enum IcarCaptureProcess {
        CAPTURE_IMAGE,
        CAPTURE_MRZ,
        CAPTURE_PDF417,
        CAPTURE_TEST,
        NONE
    }

    /**
     * Type of document
     */
    public enum DocumentTypeList {
        /**
         * Default document aspect ratio
         */
        DEFAULT,
        /**
         * ID-1 document aspect ratio
         */
        ID1,
        /**
         * ID-2 document aspect ratio
         */
        ID2,
        /**
         * ID-3 document aspect ratio
         */
        ID3,
        /**
         * Brazilian RG document aspect ratio
         */
        RG,
        /**
         * Brazilian CNH document aspect ratio
         */
        CNH;

        /**
         * Matches exact, case-sensitive constant names only. Any other string returns null, and a
         * null value throws NullPointerException from the string switch.
         */
        public static DocumentTypeList fromString(String value) {
            switch (value) {
                case "DEFAULT":
                    return DocumentTypeList.DEFAULT;
                case "ID1":
                    return DocumentTypeList.ID1;
                case "ID2":
                    return DocumentTypeList.ID2;
                case "ID3":
                    return DocumentTypeList.ID3;
                case "RG":
                    return DocumentTypeList.RG;
                case "CNH":
                    return DocumentTypeList.CNH;
            }

            return null;
        }
    }
    //#endregion

    //#region Class attributes

    private String listNotSupportedCameraFeatures = "";	// List of features not supported by the current camera
    /**
     * setDocumentType accepts null, and getDocumentAspectRatio then falls back to the default
     * ratio.
     */
    private DocumentTypeList documentType = DocumentTypeList.DEFAULT; // Id type

    //#endregion

    //#region Public attributes

    // Capture process and type of image to capture
    public IcarCaptureProcess m_eCaptureProcess = IcarCaptureProcess.NONE;
    public IcarCaptureImage typeCaptureImage = IcarCaptureImage.NONE;

    //Maximum image resolution. Float number defining Megapixels
    public float maxImageSize = 2.0f;

    //How many time the image would pause when MRZ structure is reconized before the process end.
    //Set -1 not to be used.
    public int mrzNumHelpView = -1;

    //The image would pause this time (seconds) when MRZ structure is recognized before the process end.
    //To use mrzNumHelpView, this has to be higher than 0.
    public float mrzTimerHelpView = 5;

    //Custom reference image for FACE ONLY camera window
    public String customImage = null;

    // Allow cut image off
    public boolean enableCutImage = false;

    // Allow rotate image
    public boolean rotateImage = false;

    // PDF417 license key
    public String pdf417LicenseKey = null;

    // Use Face Anti-Spoofing
    public boolean faceWithLiveness = true;

    // Manual button to capture face
    public boolean faceWithManualButton = false;

    // Manual button to capture ID Card
    public boolean autofotoWithManualButton = false;

    // Capture ID with autofoto tech
    public boolean captureDocWithAutoFoto = true;

    // Enable vibration when identify a valid MRZ
    public boolean enableVibrationMRZ = true;

    // Enable vibration when automatically capture the document
    public boolean enableVibrationAutoFoto = true;

    // Enable vibration when automatically capture face
    public boolean enableVibrationFaceDetection = true;

    // Show dialog cancel
    public boolean showCancelDialog = true;

    public Customized_AutoFoto customized_AutoFoto = new Customized_AutoFoto();
    public Customized_CaptureDoc customized_CaptureDoc = new Customized_CaptureDoc();
    public Customized_MRZ customized_MRZ = new Customized_MRZ();
    public Customized_FaceDetection customized_FaceDetection = new Customized_FaceDetection();
    public Customized_FaceLiveness customized_FaceLiveness = new Customized_FaceLiveness();
    public Capture_Test_Mode captureTestMode = new Capture_Test_Mode();

    //#endregion

    // #region Private aspect ratio

    private float aspectRatioDefault = 1.45f;
    private float aspectRatioID1 = 1.585f;
    private float aspectRatioID2 = 1.419f;
    private float aspectRatioID3 = 1.42f;
    private float aspectRatioRG = 1.5f;
    private float aspectRatioCNH = 1.41f;

    //#endregion

    // #region Public classes

    public class Customized_AutoFoto implements Serializable{
        private static final long serialVersionUID = 8799656123674716638L;

        public int text_Toolbar = R.string.icar_sdk_placeIdWithinTheBox;
        /**
         * As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white.
         */
        public int color_BackgroundLayout = -1;          // Default alpha is 0xFF ( no alpha )
        public float alpha_BackgroundLayout = 0.5f;      // 50%     ( alpha )
        public int color_Toolbar = Color.parseColor("#FFFFFF");              // Default alpha is 0xFF ( no alpha )
        public float alpha_Toolbar = 0.8f;               // 80%
        public boolean show_HelpButton = true;
        public boolean show_logoIcar = true;
        public int color_DetectedFrames = Color.GREEN;              // Default alpha is 0xFF ( no alpha )
        public int color_NotDetectedFrames = Color.RED;              // Default alpha is 0xFF ( no alpha )
        public int resource_Template = -1;
        public int resource_btnCancel = -1;
        public int time_ToDisappear_Template = -1;
        public int resource_help = R.drawable.help_capture_doc;
        public int resource_btnHelp = R.drawable.icon_help;
        public boolean hide_FlashButton = true;
        public int style_text_Toolbar = -1;

        Customized_AutoFoto() {}
    }

    public class Customized_CaptureDoc implements Serializable{
        private static final long serialVersionUID = 1239656123674716638L;

        public int text_Center = R.string.icar_sdk_placeDocInsideBox;
        public int color_BackgroundLayout = Color.rgb(20, 20, 20);          // Default alpha is 0xFF ( no alpha )
        public float alpha_BackgroundLayout = 0.39f;      // 39%     ( alpha )
        public int color_Toolbar = Color.parseColor("#0F0F0F");              // Default alpha is 0xFF ( no alpha )
        public float alpha_Toolbar = 0.8f;               // 80%
        public boolean show_HelpButton = true;
        public boolean show_logoIcar = true;
        public int resource_Template = -1;
        public int time_ToDisappear_Template = -1;
        public int time_ToDisappear_Background = -1;
        public float width_percent = 0.6f;
        public float height_percent = 0.64f;
        public boolean disappear_With_Tap = true;
        public int resource_help = R.drawable.help_capture_doc;

        Customized_CaptureDoc() {}
    }

    public class Customized_MRZ implements Serializable{
        private static final long serialVersionUID = 4569656123674716638L;

        public int color_BackgroundLayout = Color.rgb(100, 100, 100);          // Default alpha is 0xFF ( no alpha )
        public float alpha_BackgroundLayout = 0.78f;    // 78%  ( alpha )
        public int color_Toolbar = Color.parseColor("#0F0F0F");              // Default alpha is 0xFF ( no alpha )
        public float alpha_Toolbar = 0.8f;             // 80%

        Customized_MRZ() {}
    }

    public class Customized_FaceDetection implements Serializable{
        private static final long serialVersionUID = 1119656123674716638L;

        public int color_Header = Color.parseColor("#0F0F0F");          // Default alpha is 0xFF ( no alpha )
        public float alpha_Header = 0.78f;     // 78%
        public int color_Toolbar = Color.parseColor("#0F0F0F");          // Default alpha is 0xFF ( no alpha )
        public float alpha_Toolbar = 0.98f;     // 98%
        public boolean show_HelpButton = true;
        public int resource_help = R.drawable.help_capture_face;

        Customized_FaceDetection() {}
    }

    public class Customized_FaceLiveness implements Serializable{
        private static final long serialVersionUID = 4569656555674716638L;

        public int color_Header = Color.parseColor("#FFFFFF");      // Default alpha is 0xFF ( no alpha )
        public float alpha_Header = 1.0f;        // 100%
        public int color_Toolbar = Color.parseColor("#FFFFFF");     // Default alpha is 0xFF ( no alpha )
        public float alpha_Toolbar = 1.0f;       // 100%
        public boolean show_HelpButton = true;
        public boolean show_logoIcar = true;
        public int resource_help = R.drawable.help_capture_face;
        public int style_text_Toolbar = -1;

        Customized_FaceLiveness() {}
    }

    public class Capture_Test_Mode implements Serializable{
        private static final long serialVersionUID = 4569656555679916638L;

        public boolean enableTestMode = false;          // eanble/disable Capture Test Mode                 	( DEFAULT: false )
        public boolean canceledByUser = false;          // return true if user canceled image capture       	( DEFAULT: false )
        public TypeTestMode typeTestMode = TypeTestMode.CAMERA_OFF;         // type of Capture Test Mode ( CAMERA_OFF or CAMER_ON ) ( DEFAULT:  TypeTestMode.CAMERA_OFF    )
        public int resource_back = -1;
        public int resource_front = -1;
        public int resource_face = -1;
        public float timeToCapture = 0f;				// Delay to capture ( secs )
        public IcarParsedMRZ parsedMRZ = null;          // returns data captured from the ParsedMRZ         ( DEFAULT: null  )
        public int[] points = null;                     // returns data captured from the PDF417 ( points ) ( DEFAULT: null  )
        public boolean forceCapturePicture = false;		// force to the frame is equivalent to the final resolution ( Only available for TypeTestMode.CAMERA_ON )

        Capture_Test_Mode() {}
    }

    //#endregion

    //#region Public methods

    // Check camera
    public CHECK_CAMERA checkCamera() {
        // This method appends to listNotSupportedCameraFeatures instead of resetting it, so
        // repeated direct calls accumulate entries; getListNotSupportedCameraFeatures clears the
        // list first. Camera 0 is released on every path that obtained it.
        Camera camera = null;
        boolean fContinuousPicture;
        // 1 - Check if camera exists
        // 2 - Check focus modes
        // 	   FOCUS_MODE_CONTINUOUS_PICTURE
        //     FOCUS_MODE_AUTO
        //     FOCUS_MODE_MACRO
        try {
            camera = Camera.open(0);

            // No camera object was obtained, so there is nothing to release here. The list is
            // overwritten rather than appended.
            if (camera == null) {
                listNotSupportedCameraFeatures = "CAM_NOT_AVAILABLE";
                return CHECK_CAMERA.NOT_AVAILABLE;
            }

            List<String> sFocusMode = camera.getParameters().getSupportedFocusModes();
            fContinuousPicture = sFocusMode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            boolean fAuto = sFocusMode.contains(Camera.Parameters.FOCUS_MODE_AUTO);
            boolean fMacro = sFocusMode.contains(Camera.Parameters.FOCUS_MODE_MACRO);
            boolean fOK = fAuto || fContinuousPicture || fMacro;

            if (!fOK) {
                releaseCamera(camera);
                listNotSupportedCameraFeatures += "  FOCUS_MODE_CONTINUOUS_PICTURE  FOCUS_MODE_AUTO  FOCUS_MODE_MACRO";

                // Called only to append the resolution entry to the list. Its result is discarded
                // and the outcome stays NOT_SUPPORTED.
                checkResPicture();
                return CHECK_CAMERA.NOT_SUPPORTED;
            }
        } catch (Exception e) {
            // camera is still null if open itself threw, and releaseCamera skips null. The list is
            // replaced, which drops anything appended earlier.
            releaseCamera(camera);
            listNotSupportedCameraFeatures = "CAM_NOT_AVAILABLE";
            return CHECK_CAMERA.UNKNOWN_ERROR;
        }

        // Released before checkResPicture runs, so this method no longer holds camera 0 during the
        // resolution check.
        releaseCamera(camera);

        if (fContinuousPicture) {
            CHECK_CAMERA check_resolution = checkResPicture();

            // Same as returning check_resolution directly: HIGH, POOR and NOT_SUPPORTED pass
            // through unchanged.
            if (check_resolution != CHECK_CAMERA.HIGH_SUPPORTED) {
                return check_resolution;
            }

            return CHECK_CAMERA.HIGH_SUPPORTED;
        } else {
            // Without continuous-picture focus the best result is POOR_SUPPORTED. A HIGH
            // resolution is downgraded, and only NOT_SUPPORTED is kept.
            listNotSupportedCameraFeatures += " FOCUS_MODE_CONTINUOUS_PICTURE";

            CHECK_CAMERA check_resolution = checkResPicture();
            if (check_resolution == CHECK_CAMERA.NOT_SUPPORTED) {
                return CHECK_CAMERA.NOT_SUPPORTED;
            }

            return CHECK_CAMERA.POOR_SUPPORTED;
        }
    }

    // Get custom face image
    public Bitmap getCustomImage() {
        Bitmap bitmap = null;

        try {
            // Any exception is logged and gives null. Undecodable bytes also give null, because
            // decodeByteArray returns null for them.
            byte[] b = Base64.decode(this.customImage, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) {
            android.util.Log.v("IcarCapture_Conf", "Error: getCustomImage");
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    public float getDocumentAspectRatio() {
        if (documentType == DocumentTypeList.DEFAULT) return aspectRatioDefault;
        if (documentType == DocumentTypeList.ID1) return aspectRatioID1;
        if (documentType == DocumentTypeList.ID2) return aspectRatioID2;
        if (documentType == DocumentTypeList.ID3) return aspectRatioID3;
        if (documentType == DocumentTypeList.RG) return aspectRatioRG;
        if (documentType == DocumentTypeList.CNH) return aspectRatioCNH;
        // Reached only when documentType is null.
        return aspectRatioDefault;
    }

    public DocumentTypeList getDocumentType() {
        return documentType;
    }

    public String getListNotSupportedCameraFeatures() {
        // Reset first so the result reflects only this check, not earlier calls.
        listNotSupportedCameraFeatures = "";
        checkCamera();
        return listNotSupportedCameraFeatures;
    }

    // Set custom face image
    public void setCustomImage(Bitmap bitmap) {
        String strBase64 = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // bitmap must be non-null. JPEG at quality 95 is lossy, so getCustomImage returns a
        // re-encoded copy, not the original pixels. NO_WRAP keeps the Base64 string on a single
        // line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
        byte[] b = baos.toByteArray();
        strBase64 = android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
            this.customImage = "";
        }
        this.customImage = strBase64;
    }

    /**
     * Set Document Type
     *
     * @param type Document Type
     */
    public void setDocumentType(DocumentTypeList type){
        documentType = type;
    }

    //#endregion

    //#region Private methods
    private void releaseCamera(Camera camera) {
        if (camera != null) {
            camera.release();
        }
    }

    private CHECK_CAMERA checkResPicture() {
        // Requires at least one size pair; with an empty list indexSize stays -1 and the lookup
        // below throws.
        List<CameraSource.SizePair> sizePairs = CameraSource.getCameraResolution(false);

        // Look for higher resolution
        int maxPictureArea = 0;
        int maxPreviewArea = 0;
        int indexSize = -1;
        int index = 0;

        for (CameraSource.SizePair pair : sizePairs) {
            int pictureWidth = pair.pictureSize().getWidth();
            int pictureHeight = pair.pictureSize().getHeight();
            int pictureArea = (pictureWidth * pictureHeight);

            int previewWidth = pair.previewSize().getWidth();
            int previewHeight = pair.previewSize().getHeight();
            int previewArea = (previewWidth * previewHeight);

            // Keeps the largest picture area. Among equal picture areas the larger preview wins,
            // and on a full tie the earlier pair is kept.
            if ((pictureArea > maxPictureArea) || ((pictureArea == maxPictureArea) && (previewArea > maxPreviewArea))) {
                indexSize = index;
                maxPictureArea = pictureArea;
                maxPreviewArea = previewArea;
            }

            index++;
        }

        // Calculate IDPi using MRZ line
        float IDPi_MRZ_Line = sizePairs.get(indexSize).pictureSize().getWidth() * 0.65f * 200 / 984;

        // Only the chosen pair's picture width counts, not its height. A width of 1920 gives 1920
        // * 0.65 * 200 / 984 ≈ 253.7, which is HIGH_SUPPORTED. A width of 1600 gives ≈ 211.4,
        // which is POOR_SUPPORTED and appends " CAMERA_RESOLUTION_211". HIGH needs a width of at
        // least 1893, POOR at least 1514.
        if (IDPi_MRZ_Line > 250) {
            return IcarCapture_Configuration.CHECK_CAMERA.HIGH_SUPPORTED;
        } else if (IDPi_MRZ_Line > 200) {
            // The int cast truncates rather than rounds.
            listNotSupportedCameraFeatures += " CAMERA_RESOLUTION_" + ((int) IDPi_MRZ_Line);
            return IcarCapture_Configuration.CHECK_CAMERA.POOR_SUPPORTED;
        } else {
            listNotSupportedCameraFeatures += " CAMERA_RESOLUTION_" + ((int) IDPi_MRZ_Line);
            return IcarCapture_Configuration.CHECK_CAMERA.NOT_SUPPORTED;
        }
    }
    //#endregion
}
