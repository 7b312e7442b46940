/*
 * Holds the captured front, back and face images of an identity document and hands them to the
 * IcarImage store, which is keyed by an Android Context and an IcarCaptureImage value. setImage
 * compresses a Bitmap and stores it, getBitmap and getBitmapBase64ToSend read it back, and
 * removeImage deletes it and clears its ready flag. Public ready-to-send flags are shared state:
 * getNumLoadedDocs counts them and getDeviceInfo reads them to decide whether the face image goes
 * into the device-info XML built by IdCloud_ClientSOAP. The class is Serializable, so these flags
 * and the parsed MRZ and PDF417 results can travel with it between components.
 */
package com.callenex.icarsdk.idCloudConnection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration.DocumentTypeList;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration.IcarCaptureImage;
import com.callenex.icarsdk.newCapture.IcarImage;
import com.callenex.icarsdk.newCapture.ImageQualityInfo;
import com.callenex.icarsdk.newCapture.mrz.IcarParsedMRZ;
import com.callenex.icarsdk.newCapture.pdf417.IcarParsedPDF417;
import com.callenex.icarsdk.utils.IcarSDK_Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.opencv.android.OpenCVLoader;

/**
 * Class to store and generate the images captured. Use the other functions included in this class to
 * get more information about the images.
 */

public class IdCloud_LocalImages implements Serializable {
    private static final long serialVersionUID = 1;

    /**
     * Only removeImage writes these flags in this class; they are public, so other code sets them
     * once an image is ready.
     */
    public boolean imageFrontReadyToSend = false;
    public boolean imageBackReadyToSend = false;
    public boolean imageFaceReadyToSend = false;

    public int imageResolution0 = -1;
    public int imageResolution1 = -1;

    /**
     * Both parsed results start as empty objects, so readers get a non-null value even before
     * parsing.
     */
    public IcarParsedMRZ parsedMRZ = new IcarParsedMRZ();
    public IcarParsedPDF417 parsedPDF417 = new IcarParsedPDF417();

    static{ if (!OpenCVLoader.initDebug()) Log.i("OpenCV_Test", "OpenCV Error!"); else Log.i("OpenCV_Test", "OpenCV loaded successfully"); }

    public enum SizeShow {
        ORIGINAL, MEDIUM, THUMBNAIL, NONE
    }

    /**
     * Scales the bitmap to at most config.maxImageSize megapixels, then returns it as JPEG
     * (quality 98) in unwrapped Base64. For example, 4000x3000 is about 11.44 MPixel; with
     * maxImageSize 4 the multiplier is about 0.3495, giving 1398x1048.
     */
    private String resizeBitmap(Bitmap bitmap, IcarCapture_Configuration config){
        int originalWidth = bitmap.getWidth();
        int originalHeigth = bitmap.getHeight();
        float originalImageMPixel = (originalWidth*originalHeigth)/(1024.0f*1024);

        if(originalImageMPixel>config.maxImageSize){
            //resize needed
            float multiplier = config.maxImageSize/originalImageMPixel;

            int newImageWidth = (int)(originalWidth*multiplier);
            int newImageHeight = (int)(originalHeigth*multiplier);

            bitmap = Bitmap.createScaledBitmap(bitmap, newImageWidth, newImageHeight, false);
        }

        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 98, byteArray);

        // Recycles either the scaled copy or the caller's own bitmap when no resize happened, so
        // the caller must not use the bitmap after this call.
        bitmap.recycle();

        byte [] array =  byteArray.toByteArray();

        String ret = Base64.encodeToString(array, Base64.NO_WRAP);

        try {
            byteArray.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failure while closing discards the already encoded string and returns an empty
            // string.
            return "";
        }

        return ret;
    }

    public void removeImage(Context context, IcarCaptureImage targetImg){
        IcarImage.removeImage(context, targetImg);

        // Only the three listed image kinds have a flag; any other value is removed from storage
        // with no flag change.
        switch (targetImg) {
            case IMAGE_FRONT:
                imageFrontReadyToSend = false;
                break;
            case IMAGE_BACK:
                imageBackReadyToSend = false;
                break;
            case IMAGE_FACE:
                imageFaceReadyToSend = false;
                break;
        }
    }

    /** Return the captured image as a Bitmap in the requested size. */
    public Bitmap getBitmap(Context context, IcarCaptureImage targetImg, SizeShow thumbnail) throws IOException {
        boolean original = false;
        boolean thumbnailImage = false;

        // MEDIUM and NONE both reach the store with both flags false, so they return the same
        // size.
        if(thumbnail == SizeShow.THUMBNAIL){
            thumbnailImage = true;
        }
        else if(thumbnail == SizeShow.MEDIUM){
            // medium size: neither flag is set
        }
        else if(thumbnail == SizeShow.ORIGINAL){
            original = true;
        }
        return IcarImage.getImage(context, targetImg, original, thumbnailImage);
    }

    /** Return the images captured in Base64 String. */
    public String getBitmapBase64ToSend(Context context, IcarCaptureImage targetImg){
          return IcarImage.getImageBase64(context, targetImg);
    }

    /**
     * Return the ImageQualityInfo information of the document captured, or null if it can not be obtained.
     */
    public ImageQualityInfo getImageQualityInfo(Context context, IcarCaptureImage targetImg) {
        // Any exception from the store becomes null, so callers must check for null.
        try {
            return IcarImage.getImageQualityInfo(context, targetImg);
        }
        catch (Exception e){
            return null;
        }
    }

    public String getDeviceInfo(Context context, IcarCaptureImage icarCaptureImage, IdCloud_Configuration idCloudConfig){
        String deviceInfo;

        // Four (-1,-1) corners are sent when the store reports that crop data should not go to the
        // server or when reading it fails.
        Point[] cropCoodinates = {
                new Point(-1,-1),
                new Point(-1,-1),
                new Point(-1,-1),
                new Point(-1,-1)};

        DocumentTypeList documentTypeList = DocumentTypeList.DEFAULT;

        boolean sendImgFace = true;

        try {
            // When front and back are both loaded, the device info for the front omits the face;
            // the back request can still carry it.
            if((getNumLoadedDocs()==2) && (icarCaptureImage == IcarCaptureImage.IMAGE_FRONT) ){
                sendImgFace = false;
            }

            if(imageFaceReadyToSend == false){
                sendImgFace = false;
            }

            String imageFace = "";

            if(sendImgFace){
                imageFace = getBitmapBase64ToSend(context, IcarCaptureImage.IMAGE_FACE);
                if(imageFace == null){
                    imageFace = "";
                    Toast.makeText(context, "IdCloud_ClientSOAP: Error_convertBitmapToBase64StringSafety_face", Toast.LENGTH_SHORT).show();
                }
            }

            // Failures here keep the defaults, but partially: if the crop coordinates were read
            // and getDocumentType then throws, the real corners are sent with
            // DocumentTypeList.DEFAULT.
            try {
                if (IcarImage.sendCropCoorToServer(context, icarCaptureImage)) {
                    cropCoodinates = IcarImage.getCropCoodinates(context, icarCaptureImage);
                }

                documentTypeList = IcarImage.getDocumentType(context, icarCaptureImage);
            } catch (Exception e2) {
            }

            deviceInfo = IdCloud_ClientSOAP.XMLDeviceInfo(idCloudConfig, 30, 200, 200, null,
                        imageFace, idCloudConfig.icarProperties, sendImgFace, idCloudConfig.icarPostURL,
                                                                idCloudConfig.icarPostURLReference, cropCoodinates, documentTypeList);
        }
        catch (OutOfMemoryError e) {
            deviceInfo = "";
            Toast.makeText(context, "IdCloud_ClientSOAP: OutOfMemory getBitmap_front", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            deviceInfo = "";
            Toast.makeText(context, "IdCloud_ClientSOAP: GenericException getBitmap_front", Toast.LENGTH_SHORT).show();
        }

        return deviceInfo;
    }

    /** Return true if the image was stored */
    public boolean setImage(Context context, Bitmap bitmap, IcarCaptureImage targetImg, IcarCapture_Configuration config) {
        // The bitmap is JPEG-encoded at quality 98 and passed to IcarSDK_Utils.resizeByteArray
        // with the capture config before storing; any exception returns false, and no ready flag
        // is set here.
        try {
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 98, byteArray);
            Bitmap byteArrayImage2Compress = IcarSDK_Utils.resizeByteArray(byteArray.toByteArray(), config);

            IcarImage.setImage(context, byteArrayImage2Compress, targetImg);
            return true;
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Counts only front and back, so the result is 0 to 2 and a ready face image is never counted.
     */
    public int getNumLoadedDocs(){
        int cont = 0;
        if(imageFrontReadyToSend){
            cont++;
        }
        if(imageBackReadyToSend){
            cont++;
        }
        return cont;
    }
}
