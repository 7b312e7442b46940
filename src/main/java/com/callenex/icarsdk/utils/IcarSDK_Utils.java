/*
 * Static helpers that move captured images between encoded bytes, OpenCV Mats, Bitmaps and Base64
 * text, shrink them to a megapixel cap, and scale crop points by the same factor. The scaling
 * helpers each recompute the factor from the encoded bytes and config, so points from
 * resizeCroppingCoordinates line up with the image from resizeByteArray. Mat helpers release the
 * Mat they are given and return a new one, so callers must keep only the returned Mat. Further
 * helpers cover memory-guarded decoding, root checks, device identifiers, file and log output, and
 * analytics calls that do nothing while IcarSDK_Settings has analytics disabled.
 */
package com.callenex.icarsdk.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.callenex.icarsdk.IcarSDK_Settings;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.IcarImage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class IcarSDK_Utils {
    
    public static final int QUALITY_COMPRESION = 98;
    
    /**
     * Build.TAGS containing test-keys means the system image was signed with test keys rather than
     * release keys.
     */
    private static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }
    
    private static boolean checkRootMethod2() {
        String[] paths = {
                "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
    
    /**
     * Any line printed by which counts as an su binary on the path; any failure, including a
     * missing which binary, counts as not rooted, and the process is destroyed in every case.
     */
    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }
    
    /**
     * quality is the JPEG quality, 0 to 100. NO_WRAP yields one line with no newline characters,
     * so the text can be embedded directly in a request body.
     */
    public static String convertBitmapToBase64String(Bitmap bmp, int quality)
    {
        ByteArrayOutputStream bYtE = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, bYtE);
        byte[] byteArray = bYtE.toByteArray();
        String imageFile = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        try {
            bYtE.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile;
    }
    
    /**
     * Returns "" for a null image. On OutOfMemoryError it retries with quality lowered by 10, and
     * returns null once the next step would be 70 or lower. Starting from 90 it tries 80, then returns
     * null.
     */
    public static String convertBitmapToBase64StringSafety(Bitmap img, int quality)
    {
        if (img == null) return "";
    	String b64File;
        try
        {
        	b64File = convertBitmapToBase64String(img, quality);
        } catch (OutOfMemoryError e)
        {
        	if (quality - 10 > 70)
        		b64File = convertBitmapToBase64StringSafety(img, quality - 10);
        	else
        		b64File = null;
        }
        return b64File;
    }
    
    /**
     * The Mat's size comes from the encoded data itself, so the result has whatever dimensions the
     * bytes decode to.
     */
    protected static Mat convertByteToMat(byte[] data, int width, int height)
    {
        	// Wrapping the compressed bytes in a 1×N single-channel Mat is the form imdecode
        	// expects for an in-memory buffer.
        	Mat mat = new Mat(1, data.length, CvType.CV_8UC1);
            mat.put(0, 0, data);
            Mat uncompressedFrame = new Mat();
            uncompressedFrame = Imgcodecs.imdecode(mat, Imgcodecs.IMREAD_COLOR);
            // reorder the decoded channels into a 4-channel image
            Imgproc.cvtColor(uncompressedFrame, uncompressedFrame, 4, 4);
            // Returning a clone gives the caller a Mat with its own buffer.
            return uncompressedFrame.clone();    	
    }

    /**
     * Each vertex is scaled by its ratio and truncated, and width and height are differences of
     * the truncated ends; with ratio 2, x1 = 10 and x4 = 60 the crop starts at x 20 and is 100
     * wide.
     */
    public static Mat cutMat(Mat originalImage, float ratioWidth, float ratioHeight, float vertex_x1, float vertex_y1, float vertex_x4, float vertex_y4)
    {
    	Rect rect = new Rect((int)(vertex_x1*ratioWidth), (int)(vertex_y1*ratioHeight), (int)(vertex_x4*ratioWidth) - (int)(vertex_x1*ratioWidth), (int)(vertex_y4*ratioHeight) - (int)(vertex_y1*ratioHeight));
        // The crop is a view sharing the original's pixel buffer; releasing the original header
        // only drops its reference, so the crop stays valid.
        Mat imageCropped = new Mat(originalImage, rect);
        originalImage.release();
        return imageCropped;
    }

    public static Bitmap drawPointsInImage(Context con, IcarCapture_Configuration.IcarCaptureImage image) throws IOException, ClassNotFoundException {
        return IcarImage.drawPointsInImage(con, image);
    }

    /**
     * availMem is in bytes and the integer division truncates; 1,572,864,000 bytes gives 1500.
     */
    public static long getAvailableMemory(Context act) {//returns MB
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem / (1024 * 1024);
    }

    public static Bitmap getHighlightsImage(Context con, IcarCapture_Configuration.IcarCaptureImage image)  throws   IOException, ClassNotFoundException
    {
        return IcarImage.getHighlightsImage(con, image);
    }

    /**
     * The Android ID is used whenever there is no telephony service or the device id comes back
     * null or empty, so the result depends on which source answered.
     */
    public static String getIMEI_or_AndroidID(Context context)
    {
        TelephonyManager my_telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String cyphertxt = null;
        if (my_telephony != null)
            cyphertxt = my_telephony.getDeviceId();
        if (cyphertxt == null || cyphertxt.length() == 0)
        {
            cyphertxt = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return cyphertxt;
    }

    public static Bitmap getIlluminationImage(Context con, IcarCapture_Configuration.IcarCaptureImage image)  throws   IOException, ClassNotFoundException
    {
        return IcarImage.getIlluminationImage(con, image);
    }

    /**
     * Only the wlan0 interface is examined. It returns "" when that interface reports no hardware
     * address, and the fixed string at the end when there is no wlan0 or any exception occurs.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, and negative bytes
                    // print as their unsigned value, so {0x0A, -1} gives "0A:FF:" before the
                    // trailing colon is removed.
                    res1.append(String.format("%02X:", b));
                }
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }
    
    /**
     * Returns null while analytics is disabled, so any caller that keeps the tracker must allow
     * for null.
     */
    public static Tracker initGA(Context con, int GA_Property, boolean LoadUncaughtException, boolean VerboseLog)
    {
        if (!IcarSDK_Settings.getInstance().isGoogleAnalyticsEnabled())
            return null;

        Tracker newTracker = GoogleAnalytics.getInstance(con).newTracker(GA_Property);
        newTracker.a(LoadUncaughtException);
        newTracker.b(VerboseLog);
        newTracker.a("2.5.0");
        return newTracker;
    }

    /**
     * Same as the overload above except that the tracker is created from a key string rather than
     * a resource id.
     */
    public static Tracker initGA(Context con, String GA_Key, boolean LoadUncaughtException, boolean VerboseLog){
        if (!IcarSDK_Settings.getInstance().isGoogleAnalyticsEnabled())
            return null;

        GoogleAnalytics gAnalytics = GoogleAnalytics.getInstance(con);
        Tracker newTracker = gAnalytics.newTracker(GA_Key);
        newTracker.a(LoadUncaughtException);
        newTracker.b(VerboseLog);
        newTracker.a("2.5.0");
        return newTracker;
    }
    
    /**
     * The checks short-circuit in order, so the external process is only spawned when the build
     * tags and the file probes find nothing.
     */
    public static boolean isDeviceRooted() {
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }
    
    
    /**
     * On OutOfMemoryError it retries with inSampleSize one higher, giving at most nine attempts (1
     * to 9) before returning null; any other exception returns null at once. BitmapFactory rounds
     * non-power-of-two sample sizes down, so 2 and 3 decode at the same half-size.
     */
    private static Bitmap loadBitmapSafety(int res, int inSampleSize, Context con){
        Bitmap bitMap;  
        BitmapFactory.Options mInSampleSizeOp = new BitmapFactory.Options();
        mInSampleSizeOp.inSampleSize = inSampleSize;
        
        try{
	        bitMap = BitmapFactory.decodeResource(con.getResources(), res, mInSampleSizeOp);
	    }catch(OutOfMemoryError e)
	    {
	    	if (inSampleSize == 9)
	    		bitMap = null;
	    	else
	    		bitMap = loadBitmapSafety(res, inSampleSize+1, con);    		
	    }catch(Exception e)
	    {
	    	bitMap = null;
	    }
    	return bitMap;
    }
    
    public static Bitmap loadBitmapSafety(int res, Context con){   	
    	return loadBitmapSafety(res, 1, con);    	
    }
    
    /**
     * The byte array must hold an encoded image; offset and length select the slice to decode, and
     * the same one-to-nine retry ladder applies.
     */
    public static Bitmap loadBitmapSafety(byte[] res, int offset, int length)    
    {
    	return loadBitmapSafety(res, offset, length, 1);
    }
    
    private static Bitmap loadBitmapSafety(byte[] res, int offset, int length, int inSampleSize){
        Bitmap bitMap;
        BitmapFactory.Options mInSampleSizeOp = new BitmapFactory.Options();
        mInSampleSizeOp.inSampleSize = inSampleSize;
        
        try{
	        bitMap = BitmapFactory.decodeByteArray(res, offset, length, mInSampleSizeOp);
	    }catch(OutOfMemoryError e) 
	    {
	    	if (inSampleSize == 9)
	    		bitMap = null;
	    	else
	    		bitMap = loadBitmapSafety(res, offset, length, inSampleSize+1);    		
	    }catch(Exception e)
	    {
	    	bitMap = null;
	    }
    	return bitMap;
    }

    /**
     * The colour conversion writes back into frame, so the caller's Mat is changed as well as
     * converted. The Bitmap is created with the Mat's own size because Utils.matToBitmap requires
     * both sizes to match.
     */
    public static Bitmap matToBitmap(Mat frame)
    {
        Imgproc.cvtColor(frame, frame, 4);

        Bitmap bmp = Bitmap.createBitmap(frame.cols(), frame.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(frame, bmp);
        return bmp;
    }
    
    /**
     * Messages are split at 4000 characters because logcat truncates longer entries. A
     * 9000-character message gives chunkCount 2 and logs [0,4000), [4000,8000) and [8000,9000).
     */
    public static void printLog(String message) {
    	int maxLogSize = 4000;
        if (message.length() > maxLogSize) {
        	
        	Log.v("LONG_MESSAGE", "sb.length = " + message.length());
       	 	int chunkCount = message.length() / maxLogSize;     // integer division
       	 	for (int i = 0; i <= chunkCount; i++) {
       	 		int max = maxLogSize * (i+1);
       	 		if (max >= message.length()) {
       	 			Log.v("LONG_MESSAGE:", "chunk " + i + " of " + chunkCount +":"+ message.substring(maxLogSize * i));
       	 		} else {
       	 			Log.v("LONG_MESSAGE:", "chunk " + i + " of " + chunkCount +":"+ message.substring(maxLogSize * i, max));
       	 		}
       	 	}
       	} else {
       		Log.v("LONG_MESSAGE:", message.toString());
       	}
    }
    
    /**
     * Reads from the app's private files directory. Lines are joined without separators, and a
     * missing or unreadable file is logged and yields "".
     */
    public static String readFromFile(String sName, Context ctx) {

        String ret = "";

        try {
            InputStream inputStream = ctx.openFileInput(sName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                try {
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }
                } finally {
                    inputStream.close();
                }
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * The first decode reads only the bounds, so the dimensions are known without allocating
     * pixels. A megapixel here is 1,048,576 pixels, and a maxImageSize of -1 means no cap.
     */
    public static Bitmap resizeByteArray(byte[] dataItem, IcarCapture_Configuration config)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(dataItem, 0, dataItem.length, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        Mat mat_Image_Resize_to_Slicing = convertByteToMat(dataItem, imageWidth, imageHeight);
        float imagePixels = imageWidth * imageHeight;
        float imageMegaPixels = imagePixels/1048576f;

        float scaleFactor = 1;
        if ((imageMegaPixels > config.maxImageSize) && (config.maxImageSize != -1.0f))
        {
            // The square root scales both sides so that the area lands on the cap. For 4000×3000
            // (about 11.44 MP) and a cap of 2, the factor is about 0.418, giving 1672×1254.
            scaleFactor = (float)Math.sqrt(config.maxImageSize / imageMegaPixels);
            int finalWidth = (int)(imageWidth * scaleFactor);
            int finalHeight = (int)(imageHeight * scaleFactor);
            mat_Image_Resize_to_Slicing = resizeMat(finalWidth, finalHeight, mat_Image_Resize_to_Slicing);

            imageWidth = finalWidth;
            imageHeight = finalHeight;
        }

        // The Bitmap must use the final size so that it matches the resized Mat for
        // Utils.matToBitmap.
        Bitmap temp_selfie_image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat_Image_Resize_to_Slicing, temp_selfie_image);
        mat_Image_Resize_to_Slicing.release();

        return temp_selfie_image;
    }

    /**
     * Performs the same decode and megapixel cap as resizeByteArray, then turns a landscape result
     * into portrait.
     */
    public static Bitmap resizeByteArray_SelfieMode(byte[] dataItem, IcarCapture_Configuration config, float ratioWidth, float ratioHeight, float vertex_x1_OriginalMatImage, float vertex_y1_OriginalMatImage)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(dataItem, 0, dataItem.length, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        Mat mat_Image_Resize_to_Slicing = convertByteToMat(dataItem, imageWidth, imageHeight);
        float imagePixels = imageWidth * imageHeight;
        float imageMegaPixels = imagePixels/1048576f;

        float scaleFactor = 1;
        if ((imageMegaPixels > config.maxImageSize) && (config.maxImageSize != -1.0f))
        {
            scaleFactor = (float)Math.sqrt(config.maxImageSize / imageMegaPixels);
            int finalWidth = (int)(imageWidth * scaleFactor);
            int finalHeight = (int)(imageHeight * scaleFactor);
            mat_Image_Resize_to_Slicing = resizeMat(finalWidth, finalHeight, mat_Image_Resize_to_Slicing);

            imageWidth = finalWidth;
            imageHeight = finalHeight;
        }

        // After rotation, width and height swap; a 1672×1254 result becomes a 1254×1672 Bitmap.
        // Square images are left as they are.
        if (imageWidth > imageHeight){//Landscape
            mat_Image_Resize_to_Slicing = rotateMat(mat_Image_Resize_to_Slicing);
            int toSwap = imageWidth;
            imageWidth = imageHeight;
            imageHeight = toSwap;
        }

        Bitmap temp_selfie_image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat_Image_Resize_to_Slicing, temp_selfie_image);
        mat_Image_Resize_to_Slicing.release();

        return temp_selfie_image;
    }

    /**
     * Needs at least four points. The returned points are always new objects, so the caller's
     * array is never changed, and without a cap they are plain copies.
     */
    public static Point[] resizeCroppingCoordinates(byte[] dataItem, Point[] pointsOfOriginalImage, IcarCapture_Configuration config)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(dataItem, 0, dataItem.length, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        float imagePixels = imageWidth * imageHeight;
        float imageMegaPixels = imagePixels/1048576f;

        float scaleFactor = 1;
        Point[] pointsResized = new Point[4];
        pointsResized[0] = new Point ( pointsOfOriginalImage[0].x, pointsOfOriginalImage[0].y );
        pointsResized[1] = new Point ( pointsOfOriginalImage[1].x, pointsOfOriginalImage[1].y );
        pointsResized[2] = new Point ( pointsOfOriginalImage[2].x, pointsOfOriginalImage[2].y );
        pointsResized[3] = new Point ( pointsOfOriginalImage[3].x, pointsOfOriginalImage[3].y );

        if ((imageMegaPixels > config.maxImageSize) && (config.maxImageSize != -1.0f))
        {
            // This uses the same factor as resizeByteArray for the same bytes and config, and each
            // coordinate is rounded to the nearest pixel; with a factor of 0.418, (1000, 2000)
            // becomes (418, 836).
            scaleFactor = (float)Math.sqrt(config.maxImageSize / imageMegaPixels);

            pointsResized[0].x = Math.round(pointsOfOriginalImage[0].x * scaleFactor);
            pointsResized[0].y = Math.round(pointsOfOriginalImage[0].y * scaleFactor);
            pointsResized[1].x = Math.round(pointsOfOriginalImage[1].x * scaleFactor);
            pointsResized[1].y = Math.round(pointsOfOriginalImage[1].y * scaleFactor);
            pointsResized[2].x = Math.round(pointsOfOriginalImage[2].x * scaleFactor);
            pointsResized[2].y = Math.round(pointsOfOriginalImage[2].y * scaleFactor);
            pointsResized[3].x = Math.round(pointsOfOriginalImage[3].x * scaleFactor);
            pointsResized[3].y = Math.round(pointsOfOriginalImage[3].y * scaleFactor);
        }

        return pointsResized;
    }

    /**
     * The input Mat is released after resizing, so only the returned Mat may be used afterwards.
     */
    public static Mat resizeMat(float finalWidth, float finalHeight, Mat dataBytes_Mat)
    {
        Mat mat_resized = new Mat();
        Size sizeNewMat = new Size((float)finalWidth, (float)finalHeight);
        Imgproc.resize(dataBytes_Mat, mat_resized, sizeNewMat);
        dataBytes_Mat.release();

        return mat_resized;
    }

    /**
     * The transpose, a flip on both axes, then a horizontal flip amount to a transpose plus a
     * vertical flip, which rotates the image 90° counterclockwise. Both intermediates and the
     * input are released.
     */
    public static Mat rotateMat(Mat dataBytes_Mat)
    {
        Mat mat_rotated = new Mat();
        Mat mat_rotate = new Mat();
        Mat mat_rotate_aux = dataBytes_Mat.t();
        Core.flip(mat_rotate_aux, mat_rotate, -1);
        Core.flip(mat_rotate, mat_rotated, 1);
        mat_rotate_aux.release();
        mat_rotate.release();
        dataBytes_Mat.release();

        return mat_rotated;
    }

    /**
     * Despite the name, this writes a PNG to the public DCIM/CalleNex_Images folder.
     * mode_to_save 1 gives the prefix icarImg01_, anything else icarImg00_. The timestamp has
     * one-second resolution, so two saves with the same mode in one second share a name and the
     * later overwrites the earlier. Errors are only printed.
     */
    @SuppressLint("SimpleDateFormat")
    public static void saveToInternalStorage(Bitmap image, int mode_to_save)
    {		
		// The mode is compared only with 1, so every other value, including 0 and negatives, picks
		// the icarImg00_ prefix.
		String title = ((mode_to_save == 1) ? "icarImg01_" : "icarImg00_") + (new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss")).format(new Date()) + ".png";
		
		File sdCardDirectory  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	    File file = new File(sdCardDirectory, "CalleNex_Images");
	    // mkdirs also returns false when the folder already exists, so its result is ignored; a
	    // folder that truly cannot be made surfaces later as a FileNotFoundException from the
	    // stream.
	    file.mkdirs();
	    File image_temp = new File(file, title);
	    	    
	    try {
	        OutputStream fOut = new FileOutputStream(image_temp);
	        try {
	            image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	            fOut.flush();
	        } finally {
	            // Closing in finally releases the file handle even when compress or flush throws.
	            fOut.close();
	        }
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }	    
    }
    
    /**
     * Returns before touching the tracker while analytics is disabled, so the null tracker that
     * initGA gives in that state is never dereferenced here.
     */
    public static void sendGA(Tracker mGa, String category, String action, String label, long value)
    {
        if (!IcarSDK_Settings.getInstance().isGoogleAnalyticsEnabled())
            return;

        HitBuilders.EventBuilder utilities = new HitBuilders.EventBuilder();
        utilities.a(category);
        utilities.b(action);
        utilities.c(label);
        utilities.a(value);

        mGa.a(utilities.a());
    }
}
