/*
 * Builds SOAP requests for the AnalyzeDocumentV2Ex web method, sends them with ksoap2 keep-alive
 * transports over HTTP or HTTPS, and stores the server's messages, warning and result in public
 * fields. ProcessIdCloud first stores the Android context, then builds a request from the locally
 * captured images. In test mode it reads a canned response from a raw resource. Otherwise it calls
 * the server, making a second attempt only after a generic exception. CheckIdCloud sends a request
 * with empty image data as a connection test. Each image carries a device-info XML document that
 * is built by placeholder replacement and sent as UTF-16LE bytes in Base64, and both server and
 * local failures pile up in mErrorList through addError.
 */
package com.callenex.icarsdk.idCloudConnection;

import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.IcarImage;
import com.callenex.icarsdk.payment.IcarSDK_Manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.KeepAliveHttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

class IdCloud_ClientSOAP
{

    /**
     * Set only by ProcessIdCloud. It is used for image lookups, toasts, the test-mode raw resource
     * and the dump files, so CheckIdCloud sees whatever an earlier ProcessIdCloud stored, or null.
     */
    Context myContext;
    /**
     * A code/description pair. Codes 1000 to 1004, 1013 and 1014 are produced locally in this
     * class, and every other code is copied from the server's Messages list.
     */
    public class Error
    {
        public int code;
        public String description;

        public Error()
        {
            code = 0;
            description = "";
        }
        public Error(int _code, String _description)
        {
            code = _code;
            description = _description;
        }
    }

    /**
     * Grows across calls: addError only appends, and nothing in this class clears the list, so a
     * caller reusing the client sees errors from earlier calls too.
     */
    public ArrayList<Error> mErrorList = new ArrayList<Error>();

    /**
     * Filled from the response's Warning property by AnalyzeDataDocumentV2Response_Process. It
     * stays empty when the server sends an empty element.
     */
    public String mWarning = "";

    /**
     * Filled from the response's Result property, or from the test-mode configuration when a
     * canned response is used.
     */
    public String mResult = "";

    /**
     * Holds the last response body received by ProcessIdCloud. CheckIdCloud does not update it,
     * and neither does test mode.
     */
    public SoapObject mSoapObject = null;

    /**
     * Holds the raw response text after a real ProcessIdCloud call, or the raw resource text in
     * test mode. It is reset to empty when test mode fails.
     */
    public String mXMLResponse = "";

    /**
     * Length in bytes of the request dump encoded as UTF-16BE. Each character in the Basic
     * Multilingual Plane counts two bytes, so a 1500-character request gives 3000.
     */
    public int mSizeRequest = 0;

    /**
     * Measured the same way as mSizeRequest, from the response dump stored in mXMLResponse.
     */
    public int mSizeResponse = 0;

    /**
     * Serves both as the namespace of the outer request object and as the prefix of the SOAP
     * action. The action is this string followed directly by the method name.
     */
    public static final String WS_NAMESPACE = "http://IdCloud.calleNex/WS/";
    /**
     * Appended after host and port to form the service path for both transports.
     */
    public static final String WS_POSTFIX   = "iCarSAAS.WsPublic/WsDocument.asmx";

    public static final String WS_ANALYZE_DOCUMENT_V2_EX_METHOD_NAME =  "AnalyzeDocumentV2Ex";


    // *************************************************************************************************************
    // ******************************************** XML handler methods ********************************************
    // *************************************************************************************************************

    public static String convertStreamToString(InputStream is) throws IOException {
        // Reads with the platform default charset and re-terminates every line with a newline.
        // CRLF endings therefore become LF, and a last line without a terminator gains one.
        // Closing the reader also closes the wrapped stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Writes the last request and response of an HTTPS call to two files in the app's internal
     * files directory, overwriting them each time. The dumps are filled only when the transport's
     * debug flag was set before the call. With no context stored, nothing is written, and I/O
     * failures are printed rather than thrown.
     */
    protected void DumpSoap(KeepAliveHttpsTransportSE mHttpTransport)
    {
        if (myContext == null)
            return;

        String mRequestDump = mHttpTransport.requestDump;
        try
        {
            File myfilename = new File(myContext.getFilesDir(), "requestDump.xml");
            FileOutputStream fos = new FileOutputStream(myfilename);
            fos.write(mRequestDump.getBytes());
            fos.close();

            String mResponseDump = mHttpTransport.responseDump;

            myfilename = new File(myContext.getFilesDir(), "responseDump.xml");
            fos = new FileOutputStream(myfilename);
            fos.write(mResponseDump.getBytes());
            fos.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Same dump as the HTTPS overload, for the plain HTTP transport. Overload resolution picks
     * this one by the static transport type.
     */
    private void DumpSoap(KeepAliveHttpTransportSE mHttpTransport)
    {
        if (myContext == null)
            return;

        String mRequestDump = mHttpTransport.requestDump;
        try
        {
            File myfilename = new File(myContext.getFilesDir(), "requestDump.xml");
            FileOutputStream fos = new FileOutputStream(myfilename);
            fos.write(mRequestDump.getBytes());
            fos.close();

            String mResponseDump = mHttpTransport.responseDump;

            myfilename = new File(myContext.getFilesDir(), "responseDump.xml");
            fos = new FileOutputStream(myfilename);
            fos.write(mResponseDump.getBytes());
            fos.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the device-info XML through XMLDeviceInfo with every argument passed through
     * unchanged, then encodes it so it can travel as a plain string property inside the SOAP image
     * object.
     */
    protected String EncodeDeviceInfo(IdCloud_Configuration configuration, int acquisitionDevice, int resolutionX, int resolutionY, byte[] ParsedPDF417, String faceImagesBase64, String icarProperties, boolean frontAndBack, String strPostURL, String strPostURLReference, Point[] mCoordinateCrop, IcarCapture_Configuration.DocumentTypeList documentType)
    {
        String DeviceInfo = XMLDeviceInfo(configuration, acquisitionDevice, resolutionX, resolutionY, ParsedPDF417, faceImagesBase64, icarProperties, frontAndBack, strPostURL, strPostURLReference, mCoordinateCrop, documentType);

        // The XML declares UTF-16, so it is sent as UTF-16LE bytes in Base64
        try
        {
            return Base64.encodeToString(DeviceInfo.getBytes("UTF-16LE"), Base64.NO_WRAP);
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-16LE is a charset every Java platform must support. If this path were ever
            // taken, the DeviceInfo property would be sent as an empty string.
            e.printStackTrace();
            return "";
        }
    }



    /**
     * Fills a fixed XML template by replacing bracketed tokens with values. String.replace swaps
     * every occurrence, and each token is filled exactly once somewhere below. Any token left
     * unreplaced would reach the server as literal bracket text, so a new template token needs a
     * matching replace call. The configuration and documentType must be non-null, and a non-null
     * crop array needs at least four points.
     */
    public static String XMLDeviceInfo(IdCloud_Configuration configuration, int acquisitionDevice, int resolutionX, int resolutionY, byte[] ParsedPDF417, String faceImagesBase64, String icarProperties, boolean frontAndBack, String strPostURL, String strPostURLReference, Point[] mCoordinateCrop, IcarCapture_Configuration.DocumentTypeList documentType)
    {
        // The token order in the template fixes the element order of the output. The filling order
        // does not matter, because every token is distinct.
        String acquiredImageTemplate =   "<?xml version=\"1.0\" encoding=\"UTF-16\" standalone=\"no\" ?>" +
                "<acquiredImage xmlns=\"http://callenex.com/icar_acquisition_lib/1_0_0\">" +
                "<device>[DEVICE_CODE]</device>" +
                "<resolutionX>[DEVICE_RESOLUTION_X]</resolutionX>" +
                "<resolutionY>[DEVICE_RESOLUTION_Y]</resolutionY>" +
                "<documentType>[DOCUMENT_TYPE]</documentType>" +
                "<croppingCoordinatesMode>[CROPPING_MODE]</croppingCoordinatesMode>" +
                "<croppingCoordinates><coordX0>[COORD_X0]</coordX0><coordY0>[COORD_Y0]</coordY0><coordX1>[COORD_X1]</coordX1><coordY1>[COORD_Y1]</coordY1><coordX2>[COORD_X2]</coordX2><coordY2>[COORD_Y2]</coordY2><coordX3>[COORD_X3]</coordX3><coordY3>[COORD_Y3]</coordY3></croppingCoordinates>" +
                "[POST_URL][POST_URL_REFERENCE][BARCODES]" +
                "<mobileSDKInfo>[MOBILE_SDK_INFO]</mobileSDKInfo>" +
                "[FACE_IMAGES][PHONE_CHECK][EMAIL_CHECK][ICAR_PROPERTIES]" +
                "</acquiredImage>";


        String ParsedPDF417_Base64 = "";
        // Barcode bytes are Base64-encoded without line breaks and wrapped in a pdf417 element.
        // With null bytes the string stays the empty literal, so the container below is skipped
        // and [BARCODES] becomes empty.
        if (ParsedPDF417 != null)
        {
            ParsedPDF417_Base64 = "<barcode_pdf417>" + Base64.encodeToString(ParsedPDF417, Base64.NO_WRAP) + "</barcode_pdf417>";
        }

        if (ParsedPDF417_Base64 != "")
        {
            ParsedPDF417_Base64 = "<barcodes>" + ParsedPDF417_Base64 + "</barcodes>";
        }

        // A face element appears only when frontAndBack is true and face data is non-empty. In the
        // process request with one image, frontAndBack is true, so the face goes with Image1. With
        // two images it is false for Image1 and true for Image2, so the face goes only with the
        // second image.
        if (frontAndBack)
        {
            if (faceImagesBase64 != null && faceImagesBase64.compareTo("")!=0)
            {
                faceImagesBase64 = "<faceImages><faceImage>" + faceImagesBase64 + "</faceImage></faceImages>";
            }
            else
            {
                faceImagesBase64 = "";
            }
        }
        else
        {
            faceImagesBase64 = "";
        }


        // Fills device code, resolutions, barcodes, face, properties, phone and email in one
        // chain. The phone and email elements are added only for non-null, non-empty configuration
        // values, and otherwise their tokens become empty. The empty-string prefix turns the
        // numbers, and any null value, into text.
        String DeviceInfo = acquiredImageTemplate.replace("[DEVICE_CODE]", "" + acquisitionDevice).replace("[DEVICE_RESOLUTION_X]", "" + resolutionX).replace("[DEVICE_RESOLUTION_Y]", "" + resolutionY).replace("[BARCODES]", "" + ParsedPDF417_Base64).replace("[FACE_IMAGES]", "" +faceImagesBase64 ).replace("[ICAR_PROPERTIES]", "" + icarProperties  ).replace("[PHONE_CHECK]", "" + (configuration.icarPhoneNumberToCheck != null && configuration.icarPhoneNumberToCheck.compareTo("")!=0 ? "<phonenumbertocheck>" + configuration.icarPhoneNumberToCheck + "</phonenumbertocheck>" : "")).replace("[EMAIL_CHECK]", "" + (configuration.icarEmailToCheck != null && configuration.icarEmailToCheck.compareTo("")!=0 ? "<emailtocheck>" + configuration.icarEmailToCheck + "</emailtocheck>" : ""));

        // Reports the platform, this SDK's version, and the hardware and software versions from
        // the IcarSDK_Manager singleton inside the mobileSDKInfo element.
        String mobileSDKInfoTemplate =  "<platform>ANDROID</platform>" +
                "<sdk_version>" + IdCloud_Configuration.getVersion( ) + "</sdk_version>";

        mobileSDKInfoTemplate += "<hardware_version>" + IcarSDK_Manager.getInstance().getHardwareVersion() + "</hardware_version>";
        mobileSDKInfoTemplate += "<software_version>" + IcarSDK_Manager.getInstance().getSoftwareVersion() + "</software_version>";

        DeviceInfo =  DeviceInfo.replace("[MOBILE_SDK_INFO]", "" + mobileSDKInfoTemplate);

        // Cropping mode starts at 0 and becomes 1 only when a crop array is given and all four
        // points have both coordinates different from -1. For example, points (10,20), (300,20),
        // (300,200) and (10,200) give mode 1. If any of them is (-1,-1), the mode stays 0 while -1
        // is still written into that coordinate element.
        int croppingMode = 0;
        if (mCoordinateCrop != null)
        {
            DeviceInfo =  DeviceInfo.replace("[COORD_X0]", mCoordinateCrop[0].x + "");
            DeviceInfo =  DeviceInfo.replace("[COORD_Y0]", mCoordinateCrop[0].y + "");

            DeviceInfo =  DeviceInfo.replace("[COORD_X1]", mCoordinateCrop[1].x + "");
            DeviceInfo =  DeviceInfo.replace("[COORD_Y1]", mCoordinateCrop[1].y + "");

            DeviceInfo =  DeviceInfo.replace("[COORD_X2]", mCoordinateCrop[2].x + "");
            DeviceInfo =  DeviceInfo.replace("[COORD_Y2]", mCoordinateCrop[2].y + "");

            DeviceInfo =  DeviceInfo.replace("[COORD_X3]", mCoordinateCrop[3].x + "");
            DeviceInfo =  DeviceInfo.replace("[COORD_Y3]", mCoordinateCrop[3].y + "");

            boolean v1 = (mCoordinateCrop[0].x != -1) && (mCoordinateCrop[0].y != -1);
            boolean v2 = (mCoordinateCrop[1].x != -1) && (mCoordinateCrop[1].y != -1);
            boolean v3 = (mCoordinateCrop[2].x != -1) && (mCoordinateCrop[2].y != -1);
            boolean v4 = (mCoordinateCrop[3].x != -1) && (mCoordinateCrop[3].y != -1);

            //true if ALL are valid
            if ((v1 && v2 && v3 && v4 ))
            {
                croppingMode = 1;
            }


            //RG is an exception
            if (documentType == IcarCapture_Configuration.DocumentTypeList.RG)
            {
                croppingMode = 0;
            }
        }
        else
        {
            // Without a crop array every coordinate element is left empty and the mode stays 0.
            DeviceInfo =  DeviceInfo.replace("[COORD_X0]", "");
            DeviceInfo =  DeviceInfo.replace("[COORD_Y0]", "");

            DeviceInfo =  DeviceInfo.replace("[COORD_X1]", "");
            DeviceInfo =  DeviceInfo.replace("[COORD_Y1]", "");

            DeviceInfo =  DeviceInfo.replace("[COORD_X2]", "");
            DeviceInfo =  DeviceInfo.replace("[COORD_Y2]", "");

            DeviceInfo =  DeviceInfo.replace("[COORD_X3]", "");
            DeviceInfo =  DeviceInfo.replace("[COORD_Y3]", "");

        }
        DeviceInfo =  DeviceInfo.replace("[CROPPING_MODE]", croppingMode + "");
        // An enum's toString gives its constant name by default, so DEFAULT is written when no
        // type was detected.
        DeviceInfo =  DeviceInfo.replace("[DOCUMENT_TYPE]", documentType.toString() + "");

        // Both post-URL tokens are replaced with empty strings, so the output never holds post-URL
        // elements whatever the configuration contains.
        DeviceInfo =  DeviceInfo.replace("[POST_URL]", "");

        DeviceInfo =  DeviceInfo.replace("[POST_URL_REFERENCE]", "");

        return DeviceInfo;

    }
    /**
     * Builds the full process request. The outer object carries Company, User, Pwd,
     * GetDocumentIdForMerging and DocInV2Ex, and the inner request carries Reference, Activity,
     * Image1 and, when two documents are loaded, Image2. myContext must already be set, because
     * image lookups and toasts use it, and ProcessIdCloud stores it before calling here.
     */
    protected SoapObject PrepareAnalyzeDocumentV2Request_Process(IdCloud_LocalImages mLocalImages, IdCloud_Configuration configuration)
    {

        SoapObject request = new SoapObject();

        // The reference tags the request with platform, hardware and software versions, the
        // configured timeout and the SDK version, each after a bracketed label, so the server side
        // can tell which client sent it.
        String str = "[Android]_(HW)_" + IcarSDK_Manager.getInstance().getHardwareVersion() + "_(SW)_" + IcarSDK_Manager.getInstance().getSoftwareVersion() + "_(Timeout)_" + configuration.server_Timeout + "_(SDK)_" + IdCloud_Configuration.getVersion( );

        request.addProperty("Reference", str);
        request.addProperty("Activity", "AndroidNoTemplateActivity");

        SoapObject image = new SoapObject();
        // The resolution is fixed at 200, and the same 200 is passed as both X and Y resolution in
        // the device info.
        image.addProperty("ImageResolution", "200");


        String base64_Data = "";
        //Coordinate of Cropping
        Point[] mCoordinateCrop = new Point[4];
        mCoordinateCrop[0] = new Point(-1, -1);
        mCoordinateCrop[1] = new Point(-1, -1);
        mCoordinateCrop[2] = new Point(-1, -1);
        mCoordinateCrop[3] = new Point(-1, -1);

        // DEFAULT remains when the document-type lookup is skipped or fails.
        IcarCapture_Configuration.DocumentTypeList documentType = IcarCapture_Configuration.DocumentTypeList.DEFAULT;


        // The device code comes from the configuration here, while the connection check always
        // uses 19.
        int acquisitionDevice = configuration.deviceCode;

        // Image1 is the front image when it is ready to send, and otherwise the back image.
        if (mLocalImages.imageFrontReadyToSend)
        {
            Log.v("IMAGE1_BSAE64_RES", "" + mLocalImages.imageResolution0 );

            try
            {
                // Coordinates are fetched only when the capture step asks for them to be sent,
                // while the document type is always looked up. If the coordinate lookup throws,
                // the type lookup is skipped as well and both keep their defaults, with only a
                // toast shown.
                if (IcarImage.sendCropCoorToServer(myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT))
                {
                    mCoordinateCrop = IcarImage.getCropCoodinates(myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
                }
                documentType = IcarImage.getDocumentType(myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
            }
            catch(OutOfMemoryError e)
            {
                Toast.makeText(myContext, "IdCloud_ClientSOAP: OutOfMemory getBitmap_front", Toast.LENGTH_SHORT).show();
            }
            catch(Exception e)
            {
                Toast.makeText(myContext, "IdCloud_ClientSOAP: GenericException getBitmap_front", Toast.LENGTH_SHORT).show();
            }

            try
            {
                // A failed conversion becomes null in the handlers, so the single null check below
                // covers exceptions and a null return alike. The image is then sent as an empty
                // string rather than aborting the request.
                base64_Data = mLocalImages.getBitmapBase64ToSend( myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);

            }
            catch(OutOfMemoryError e)
            {
                base64_Data = null;
                Toast.makeText(myContext, "IdCloud_ClientSOAP: OutOfMemory getBitmap_front", Toast.LENGTH_SHORT).show();
            }
            catch(Exception e)
            {
                base64_Data = null;
                Toast.makeText(myContext, "IdCloud_ClientSOAP: GenericException getBitmap_front", Toast.LENGTH_SHORT).show();
            }
            if (base64_Data==null) {
                base64_Data="";
                Toast.makeText(myContext, "IdCloud_ClientSOAP: Error_convertBitmapToBase64StringSafety_front", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {

            // Same lookups as the front branch, applied to the back image when the front is not
            // ready.
            try
            {
                if (IcarImage.sendCropCoorToServer(myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK))
                {
                    mCoordinateCrop = IcarImage.getCropCoodinates(myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK);
                }
                documentType = IcarImage.getDocumentType(myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK);
            }
            catch(OutOfMemoryError e)
            {
                Toast.makeText(myContext, "IdCloud_ClientSOAP: OutOfMemory getBitmap_back", Toast.LENGTH_SHORT).show();
            }
            catch(Exception e)
            {
                Toast.makeText(myContext, "IdCloud_ClientSOAP: GenericException getBitmap_back", Toast.LENGTH_SHORT).show();
            }


            try
            {
                base64_Data = mLocalImages.getBitmapBase64ToSend( myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK);

            }
            catch(OutOfMemoryError e)
            {
                base64_Data = null;
                Toast.makeText(myContext, "IdCloud_ClientSOAP: OutOfMemory getBitmap_front", Toast.LENGTH_SHORT).show();
            }
            catch(Exception e)
            {
                base64_Data = null;
                Toast.makeText(myContext, "IdCloud_ClientSOAP: GenericException getBitmap_front", Toast.LENGTH_SHORT).show();
            }

            if (base64_Data==null) {
                base64_Data="";
                Toast.makeText(myContext, "IdCloud_ClientSOAP: Error_convertBitmapToBase64StringSafety_back", Toast.LENGTH_SHORT).show();
            }
        }



        image.addProperty("Image", base64_Data);
        image.addProperty("Filetype", "jpg");

        {
            // The face image is fetched separately for each image object, because each carries its
            // own device info. A failure yields empty face data, so no face element is written.
            String faceImagesBase64 = "";


            try
            {
                faceImagesBase64 = mLocalImages.getBitmapBase64ToSend( myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE);
            }
            catch(OutOfMemoryError e)
            {
                faceImagesBase64 = null;
                Toast.makeText(myContext, "IdCloud_ClientSOAP: OutOfMemory getBitmap_front", Toast.LENGTH_SHORT).show();
            }
            catch(Exception e)
            {
                faceImagesBase64 = null;
                Toast.makeText(myContext, "IdCloud_ClientSOAP: GenericException getBitmap_front", Toast.LENGTH_SHORT).show();
            }


            if (faceImagesBase64 == null) {
                faceImagesBase64 = "";
                Toast.makeText(myContext, "IdCloud_ClientSOAP: Error_convertBitmapToBase64StringSafety_face", Toast.LENGTH_SHORT).show();
            }

            // Two loaded documents give false here, and the face is then left out of Image1 and
            // attached to Image2 instead. One loaded document gives true, so Image1 carries the
            // face.
            boolean frontAndBack = mLocalImages.getNumLoadedDocs( ) != 2;
            image.addProperty("DeviceInfo", "" + EncodeDeviceInfo(configuration, acquisitionDevice, 200, 200, mLocalImages.parsedPDF417.allNSData, faceImagesBase64,  configuration.icarProperties, frontAndBack, configuration.icarPostURL, configuration.icarPostURLReference, mCoordinateCrop, documentType));
        }

        request.addProperty("Image1", image);


        //back if needed
        if (mLocalImages.getNumLoadedDocs( ) == 2)
        {
            // Crop and document type are reset, so values found for Image1 are not sent again for
            // Image2 when the back lookups are skipped or fail.
            mCoordinateCrop[0] = new Point(-1, -1);
            mCoordinateCrop[1] = new Point(-1, -1);
            mCoordinateCrop[2] = new Point(-1, -1);
            mCoordinateCrop[3] = new Point(-1, -1);

            documentType = IcarCapture_Configuration.DocumentTypeList.DEFAULT;

            SoapObject image2 = new SoapObject();
            image2.addProperty("ImageResolution", "200");

            try
            {
                if (IcarImage.sendCropCoorToServer(myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK))
                {
                    mCoordinateCrop = IcarImage.getCropCoodinates(myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK);
                }
                documentType = IcarImage.getDocumentType(myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK);
            }
            catch(OutOfMemoryError e)
            {
                Toast.makeText(myContext, "IdCloud_ClientSOAP: OutOfMemory getBitmap_back", Toast.LENGTH_SHORT).show();
            }
            catch(Exception e)
            {
                Toast.makeText(myContext, "IdCloud_ClientSOAP: GenericException getBitmap_back", Toast.LENGTH_SHORT).show();
            }

            try
            {
                base64_Data = mLocalImages.getBitmapBase64ToSend( myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK );
            }
            catch(OutOfMemoryError e)
            {
                base64_Data = null;
                Toast.makeText(myContext, "IdCloud_ClientSOAP: OutOfMemory getBitmap_front", Toast.LENGTH_SHORT).show();
            }
            catch(Exception e)
            {
                base64_Data = null;
                Toast.makeText(myContext, "IdCloud_ClientSOAP: GenericException getBitmap_front", Toast.LENGTH_SHORT).show();
            }
            if (base64_Data == null) {
                base64_Data = "";
                Toast.makeText(myContext, "IdCloud_ClientSOAP: Error_convertBitmapToBase64StringSafety_back", Toast.LENGTH_SHORT).show();

            }
            image2.addProperty("Image", base64_Data);
            image2.addProperty("Filetype", "jpg");

            {
                String faceImagesBase64 = "";


                try
                {
                    faceImagesBase64 = mLocalImages.getBitmapBase64ToSend( myContext, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE);
                }
                catch(OutOfMemoryError e)
                {
                    faceImagesBase64 = null;
                    Toast.makeText(myContext, "IdCloud_ClientSOAP: OutOfMemory getBitmap_front", Toast.LENGTH_SHORT).show();
                }
                catch(Exception e)
                {
                    faceImagesBase64 = null;
                    Toast.makeText(myContext, "IdCloud_ClientSOAP: GenericException getBitmap_front", Toast.LENGTH_SHORT).show();
                }


                if (faceImagesBase64 == null) {
                    faceImagesBase64 = "";
                    Toast.makeText(myContext, "IdCloud_ClientSOAP: Error_convertBitmapToBase64StringSafety_face", Toast.LENGTH_SHORT).show();
                }


                // frontAndBack is passed as true, so the face element, when face data exists, is
                // included with this second image.
                image2.addProperty("DeviceInfo", "" + EncodeDeviceInfo(configuration, acquisitionDevice, 200, 200, mLocalImages.parsedPDF417.allNSData, faceImagesBase64,  configuration.icarProperties, true, configuration.icarPostURL, configuration.icarPostURLReference, mCoordinateCrop, documentType));
            }

            request.addProperty("Image2", image2);
        }

        // Wraps the inner request in an object named after the web method in the service
        // namespace. The credentials from the configuration travel as plain properties of this
        // outer object.
        SoapObject requestMask = new SoapObject(WS_NAMESPACE, WS_ANALYZE_DOCUMENT_V2_EX_METHOD_NAME);
        requestMask.addProperty("Company", configuration.company);
        requestMask.addProperty("User", configuration.user);
        requestMask.addProperty("Pwd", configuration.password);
        requestMask.addProperty("GetDocumentIdForMerging", "true");
        requestMask.addProperty("DocInV2Ex", request);

        return requestMask;
    }

    /**
     * Builds a minimal request for the connection test. It uses a fixed reference,
     * DocumentIdToMerge 2, device code 19, no barcode, face, properties or crop, and whatever
     * image data the caller passes; CheckIdCloud passes an empty string.
     */
    protected SoapObject PrepareAnalyzeDocumentV2Request_Check(String base64_Data, IdCloud_Configuration configuration)
    {

        SoapObject request = new SoapObject();
        request.addProperty("Reference", "AndroidNoTemplate");
        request.addProperty("Activity", "AndroidNoTemplateActivity");
        request.addProperty("DocumentIdToMerge", Integer.valueOf(2));

        SoapObject image = new SoapObject();
        image.addProperty("ImageResolution", Integer.toString( 200 ) );
        image.addProperty("Image", base64_Data);
        image.addProperty("Filetype", "jpg");

        //Coordinate of Cropping
        Point[] mCoordinateCrop = null;

        IcarCapture_Configuration.DocumentTypeList documentType = IcarCapture_Configuration.DocumentTypeList.DEFAULT;

        // With a null crop array the coordinates are empty and the mode is 0. Null face data with
        // frontAndBack false gives no face element. The configuration still decides whether phone
        // and email elements appear.
        image.addProperty("DeviceInfo", ""+EncodeDeviceInfo(configuration, 19, 200, 200,null,null, "",false, "", "", mCoordinateCrop, documentType));

        request.addProperty("Image1", image);

        SoapObject requestMask = new SoapObject(WS_NAMESPACE, WS_ANALYZE_DOCUMENT_V2_EX_METHOD_NAME);
        requestMask.addProperty("Company", configuration.company);
        requestMask.addProperty("User", configuration.user);
        requestMask.addProperty("Pwd", configuration.password);
        requestMask.addProperty("GetDocumentIdForMerging", "true");
        requestMask.addProperty("DocInV2Ex", request);

        return requestMask;
    }


    /**
     * Copies every entry of the response's Messages list into mErrorList. A missing Code counts as
     * 0, and any message counts as an error. The method returns true whenever parsing finishes. A
     * non-numeric Code throws NumberFormatException, which the caller handles as a generic error
     * and retries.
     */
    protected boolean AnalyzeDataDocumentV2Response_Check(SoapObject mSoapObject)
    {
        SoapObject messagesList = (SoapObject)mSoapObject.getProperty("Messages");
        for (int i=0; i<messagesList.getPropertyCount(); i++)
        {
            SoapObject mSoapInfo = (SoapObject)messagesList.getProperty(i);
            String description = mSoapInfo.getPropertySafelyAsString("Description");
            int code = Integer.parseInt(mSoapInfo.getPropertySafelyAsString("Code", "0"));
            addError(code, description);
        }

        return true;
    }


    /**
     * Records the messages the same way as the check parser, then reads Warning and Result with
     * empty-string defaults. The caller returns this method's value directly as ProcessIdCloud's
     * result.
     */
    protected boolean AnalyzeDataDocumentV2Response_Process(SoapObject mSoapObject)
    {
        SoapObject messagesList = (SoapObject)mSoapObject.getProperty("Messages");
        for (int i=0; i<messagesList.getPropertyCount(); i++)
        {
            SoapObject mSoapInfo = (SoapObject)messagesList.getProperty(i);
            String description = mSoapInfo.getPropertySafelyAsString("Description");
            int code = Integer.parseInt(mSoapInfo.getPropertySafelyAsString("Code", "0"));
            addError(code, description);
        }

        mWarning = mSoapObject.getPropertySafelyAsString("Warning", "");
        Log.v("ADV2Response_Process", mWarning);
        // ksoap2 renders an empty complex element as the text anyType{}, so that text is treated
        // as no warning.
        if (mWarning.equals("anyType{}"))
            mWarning = "";

        mResult = mSoapObject.getPropertySafelyAsString("Result", "");

        return true;
    }

    // ***************************************************************************************************************************
    // ******************************************** Connection Test with IdCloud server **********************************************
    // ***************************************************************************************************************************
    public boolean CheckIdCloud(IdCloud_Configuration configuration)
    {

        String SOAP_ACTION = WS_NAMESPACE + WS_ANALYZE_DOCUMENT_V2_EX_METHOD_NAME;
        String base64_ImageData = "";

        SoapObject request = PrepareAnalyzeDocumentV2Request_Check( base64_ImageData, configuration);


        // Uses a SOAP 1.1 envelope with .NET-style serialization, no type attributes or id
        // adornments, and implicit types, matching the asmx service the path points to.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.setAddAdornments(false);
        envelope.dotNet = true;
        envelope.enc = "UTF-8";
        envelope.implicitTypes = true;

        int requestAdditional = 2;
        while(requestAdditional>0)
        {

            try
            {
                URL theURL = new URL(configuration.server_URL);
                // A non-numeric port throws NumberFormatException, which falls to the generic
                // handler and is retried.
                int mPort = Integer.parseInt(configuration.server_Port) ;

                if(theURL.getProtocol().equals("http")) {

                    // For HTTP the endpoint is the whole server URL followed by a colon, the port,
                    // a slash and WS_POSTFIX, so the configured URL must hold no port or path of
                    // its own. The HTTPS branch takes only the host and drops any path.
                    KeepAliveHttpTransportSE mHttpTransport = new KeepAliveHttpTransportSE(configuration.server_URL + ":" +  mPort + "/" + WS_POSTFIX, configuration.server_Timeout);
                    mHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    // Debug must be set before the call so the transport keeps the request and
                    // response text that DumpSoap writes.
                    mHttpTransport.debug = true;
                    mHttpTransport.call(SOAP_ACTION, envelope);
                    if(mHttpTransport.debug) DumpSoap(mHttpTransport);

                }
                else if (theURL.getProtocol().equals("https"))
                {
                    KeepAliveHttpsTransportSE mHttpTransport = new KeepAliveHttpsTransportSE(theURL.getHost(), mPort, "/" + WS_POSTFIX, configuration.server_Timeout);

                    mHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

                    //DEBUG Purposes
                    mHttpTransport.debug = true;

                    mHttpTransport.call(SOAP_ACTION, envelope);
                    if(mHttpTransport.debug) DumpSoap(mHttpTransport);
                }

                // The body is cast to SoapObject. A primitive response would throw
                // ClassCastException, which is handled as a generic error and retried.
                SoapObject result = (SoapObject) envelope.getResponse();
                Log.v("Result_XML", mXMLResponse);

                //Call Parse XML method
                if (!AnalyzeDataDocumentV2Response_Check( result ))
                {
                    return false;
                }
                return true;
            }
            catch (MalformedURLException e)
            {
                Log.e("MALFORMED URL EXCEPTION", e.toString());
                addError(1001, "Malformed url exception:" + e.toString());
                return false;
            }
            catch (SocketTimeoutException e)
            {
                Log.e("SOCKET TIMEOUT", e.toString());
                addError(1000, "Timeout error:" + e.toString());
                return false;
            }
            catch (IOException e)
            {
                Log.e("IO EXCEPTION", e.toString());
                // Any other I/O failure is reported with code 1002.
                addError(1002, "Timeout error");
                return false;
            }
            catch (XmlPullParserException e)
            {
                Log.e("XML PULL EXCEPTION", e.toString());
                addError(1003, "XML Pull Exception error:" + e.toString());
                return false;
            }
            catch (Exception e)
            {
                // Unlike the specific handlers, this one does not return: after recording the
                // error the loop makes one more attempt.
                Log.v("ERROR", "ERRROR");
                addError(1004, "Server General error: " +  e.toString());

            }
            requestAdditional--;
        }

        return false;
    }


    // *************************************************************************************************************
    // ******************************************** Process Id Cloud methods ********************************************
    // *************************************************************************************************************
    public boolean ProcessIdCloud(IdCloud_Configuration configuration, IdCloud_LocalImages mLocalImages, Context _myContext)
    {
        // The context is stored before the request is built, because building the request reads
        // images and shows toasts through it.
        myContext = _myContext;

        String SOAP_ACTION = WS_NAMESPACE + WS_ANALYZE_DOCUMENT_V2_EX_METHOD_NAME;

        SoapObject request = PrepareAnalyzeDocumentV2Request_Process(mLocalImages, configuration);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        envelope.enc = "UTF-8";
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);

        // Test mode never touches the network. A responseFromIdCloud of -1 gives error 1013, and
        // withSuccess false gives error 1014. Otherwise the raw resource becomes mXMLResponse and
        // the configured result becomes mResult, and true is returned. A resource that fails to
        // load also gives 1013.
        if (configuration.connectionTestMode.enableTestMode) {
            if (configuration.connectionTestMode.responseFromIdCloud != -1) {
                if (!configuration.connectionTestMode.withSuccess) {

                    Log.e("Enabled Test Mode", "connectionTestMode.withSuccess = YES");
                    addError(1014, "TestMode On, withSuccess = NO");
                } else {
                    try {
                        InputStream mXML_InputStream = myContext.getResources().openRawResource(configuration.connectionTestMode.responseFromIdCloud);
                        mXMLResponse = convertStreamToString(mXML_InputStream);
                        mXML_InputStream.close();
                        mResult = configuration.connectionTestMode.mResult;

                        return true;
                    } catch (Exception e) {
                        Log.e("XML PULL EXCEPTION", e.toString());
                    }

                    addError(1013, "TestMode On, but without resource!");
                }
            } else {
                Log.e("Enabled Test Mode", "connectionTestMode.responseFromIdCloud = -1");
                addError(1013, "TestMode On, but without resource!");
            }

            // Every failing test-mode path clears the response text before returning false.
            mXMLResponse = "";

            return false;
        }
        else
        {
            // Up to two attempts; as in CheckIdCloud, only exceptions outside the four specific
            // types lead to the second one.
            int requestAdditional = 2;
            while (requestAdditional > 0) {
                try {
                    URL theURL = new URL(configuration.server_URL);
                    int mPort = Integer.parseInt(configuration.server_Port);


                    if (theURL.getProtocol().equals("http")) {

                        KeepAliveHttpTransportSE mHttpTransport = new KeepAliveHttpTransportSE(configuration.server_URL + ":" + mPort + "/" + WS_POSTFIX, configuration.server_Timeout);
                        mHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                        mHttpTransport.debug = true;
                        mHttpTransport.call(SOAP_ACTION, envelope);
                        // Sizes are taken from the dumps after the call returns, which needs debug
                        // set on the transport. A call that throws leaves the previous sizes in
                        // place.
                        mSizeRequest = mHttpTransport.requestDump.getBytes("UTF-16BE").length;
                        mXMLResponse = mHttpTransport.responseDump;
                        mSizeResponse = mXMLResponse.getBytes("UTF-16BE").length;
                    } else if (theURL.getProtocol().equals("https")) {
                        KeepAliveHttpsTransportSE mHttpTransport = new KeepAliveHttpsTransportSE(theURL.getHost(), mPort, "/" + WS_POSTFIX, configuration.server_Timeout);

                        mHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

                        //DEBUG Purposes
                        mHttpTransport.debug = true;

                        mHttpTransport.call(SOAP_ACTION, envelope);
                        mSizeRequest = mHttpTransport.requestDump.getBytes("UTF-16BE").length;
                        mXMLResponse = mHttpTransport.responseDump;
                        mSizeResponse = mXMLResponse.getBytes("UTF-16BE").length;

                    }

                    // The body is stored before parsing, so mSoapObject holds this response even
                    // when the parser then throws.
                    SoapObject result = (SoapObject) envelope.getResponse();
                    mSoapObject = result;
                    //call parseXML
                    return AnalyzeDataDocumentV2Response_Process(result);
                } catch (MalformedURLException e) {
                    Log.e("MALFORMED URL EXCEPTION", e.toString());
                    addError(1001, "Malformed Url Exception: " + e.toString());
                    return false;
                } catch (SocketTimeoutException e) {
                    Log.e("SOCKET TIMEOUT", e.toString());
                    addError(1000, "SocketTimetOut: " + e.toString());
                    return false;
                } catch (IOException e) {
                    Log.e("IO EXCEPTION", e.toString());
                    addError(1002, "Timeout error");
                    return false;
                } catch (XmlPullParserException e) {
                    Log.e("XML PULL EXCEPTION", e.toString());
                    addError(1003, "XML Pull Exception:  " + e.toString());
                    return false;
                } catch (Exception e) {
                    Log.v("ERROR", "ERRROR");
                    addError(1004, "Server General error: " + e.toString());

                }
                requestAdditional--;
            }
        }

        return false;
    }

    /**
     * No connection or file is held across calls here, so there is nothing to release, and the
     * method returns true.
     */
    public boolean shutdown()
    {
        return true;
    }


    /**
     * Appends without checking for duplicates, so the same server message can be stored more than
     * once across calls.
     */
    public void addError(int code, String description)
    {
        Error mError = new Error(code, description);
        mErrorList.add(mError );
    }

}
