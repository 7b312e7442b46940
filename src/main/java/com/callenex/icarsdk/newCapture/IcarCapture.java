/*
 * Checks the license key and the serialized capture configuration from its launch intent, then
 * either answers at once with a result code or starts one of the capture activities and relays
 * what that activity returns. onCreate does the routing. In camera-off test mode it builds the
 * result from bundled resources without touching the camera. Otherwise it picks a camera, a
 * preview/picture size pair and a frame rate, and hands them to the child activity as intent
 * extras. onActivityResult copies the child's result code and data to this activity's caller and
 * finishes, and reports how free memory changed since onCreate.
 */
package com.callenex.icarsdk.newCapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.Tracker;
import com.callenex.icarsdk.IcarSDK_Settings;
import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration.IcarCaptureImage;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration.IcarCaptureProcess;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration.TypeTestMode;
import com.callenex.icarsdk.newCapture.base.camera.CameraSource;
import com.callenex.icarsdk.newCapture.base.camera.Size;
import com.callenex.icarsdk.newCapture.captureDoc.autofoto.IcarCaptureActivity_CaptureDocAF;
import com.callenex.icarsdk.newCapture.captureDoc.base.IcarCaptureActivity_CaptureDoc;
import com.callenex.icarsdk.newCapture.faceDetection.base.IcarCaptureActivity_Face;
import com.callenex.icarsdk.newCapture.faceDetection.liveness.IcarCaptureActivity_FaceLiveness;
import com.callenex.icarsdk.newCapture.mrz.IcarCaptureActivity_Mrz;
import com.callenex.icarsdk.newCapture.mrz.IcarParsedMRZ;
import com.callenex.icarsdk.newCapture.noCredits.IcarCaptureActivity_NoCredits;
import com.callenex.icarsdk.newCapture.pdf417.IcarParsedPDF417;
import com.callenex.icarsdk.newCapture.test.IcarCaptureActivity_Test;
import com.callenex.icarsdk.payment.IcarSDK_Manager;
import com.callenex.icarsdk.utils.IcarSDK_Utils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.List;

public class IcarCapture extends Activity {

	/**
	 * Request codes for the child activities started from onCreate. onActivityResult does not
	 * check them and forwards every result the same way. The no-credits screens reuse the code of
	 * the process that led to them.
	 */
	public static final int REQ_CODE_CAPTURE_IMAGE = 150;
	public static final int REQ_CODE_CAPTURE_PDF417 = 151;
	public static final int REQ_CODE_CAPTURE_MRZ = 152;
	public static final int REQ_CODE_CAPTURE_TEST = 153;

	/**
	 * Result codes handed back to the caller through setResult. They start at 100, clear of the
	 * platform's RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int ERROR_INVALID_LICENSE_KEY = 100;	
	public static final int OUT_OF_MEMORY_ERROR = 101;
	public static final int IO_EXCEPTION = 102;
	public static final int CAPTURE_PROCESS_ALREADY_RUNNING = 103;
	public static final int CAMERA_NOT_AVAILABLE = 104;	
	public static final int PROCESS_NOT_AVAILABLE = 105;
	public static final int MRZ_PROCESS_FAIL_INIT = 106;
	public static final int TEST_MODE_WITHOUT_RESOURCES = 107;
	public static final int INVALID_CONFIG = 108;
	public static final int INVALID_PROCESS_AND_IMAGE_TYPE = 109;
	

	/**
	 * Parsed MRZ read from the launch intent in the MRZ branch and passed on to the MRZ activity.
	 */
	private IcarParsedMRZ parsedMRZ;
	private IcarParsedPDF417 parsedPDF417;
	/**
	 * Capture settings read from the "ServerConfig" extra in onCreate; null leads to
	 * INVALID_CONFIG.
	 */
	private IcarCapture_Configuration config;

	/**
	 * Free memory measured in onCreate before any child starts; onActivityResult subtracts it from
	 * a fresh reading to report the difference.
	 */
	long availableMem;

	/**
	 * Analytics tracker built in onCreate before any branch runs, so every sendGA call in the
	 * branches and in onActivityResult has it.
	 */
	private Tracker mTracker;

	/**
	 * Heuristic on build properties. A true result makes isCameraAvailable report no camera, so on
	 * a matching device the branches that call it end with CAMERA_NOT_AVAILABLE.
	 */
	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT);
	}
	
	/**
	 * Returns the preview size of the pair whose picture has the given aspect ratio, whose preview
	 * covers at least 307,200 pixels (640×480) and whose picture covers at least 2 × 1024 × 1024 =
	 * 2,097,152 pixels, picking the largest picture among those; null when no pair qualifies. For
	 * example a 1920×1080 picture (2,073,600 pixels) fails the picture test while 2048×1536
	 * (3,145,728) passes.
	 */
	public Size getBestRes(boolean front, float aspectRatio){
		
		List<CameraSource.SizePair> arResolutions = CameraSource.getCameraResolution(front);
		
		int bestIndex = -1;
		float bestPictureArea = 0.0f;
		float previewArea;
		float pictureArea;
		boolean condPictureRatio;
		boolean condPreviewBigEnough;
		boolean condPictureBigEnough;
		
		for (int x=0;x<arResolutions.size();x++) {
			
		previewArea = (float) (arResolutions.get(x).previewSize().getWidth())*((float)arResolutions.get(x).previewSize().getHeight());		
		pictureArea = (float) (arResolutions.get(x).pictureSize().getWidth())*((float)arResolutions.get(x).pictureSize().getHeight());
		
		// The ratio must match the argument exactly as a float, so the caller has to pass a value
		// computed with the same float division.
		condPictureRatio = ((float)arResolutions.get(x).pictureSize().getWidth()/(float)arResolutions.get(x).pictureSize().getHeight())==aspectRatio;
		condPreviewBigEnough = previewArea>=307200.0f;
		condPictureBigEnough = (pictureArea/1024.0f)/1024.0f>=2.0f;
		
			if(condPictureRatio && condPreviewBigEnough && condPictureBigEnough){
				
				// Using >= lets a later pair with an equal picture area replace the earlier one.
				if(pictureArea>=bestPictureArea){
					
					bestIndex = x;
					bestPictureArea = pictureArea;				
					
				}			
			}			
		}
		
		if(bestIndex!=-1){
			return arResolutions.get(bestIndex).previewSize();
		}
		else{
		
			return null;
		
		}
		
	}
	
	 // Picks the landscape size with the screen's aspect ratio whose picture is closest above 2,000,000 pixels
	 @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	 public CameraSource.SizePair getMaxResPicture(boolean front){
		 
		List<CameraSource.SizePair> arResolutions = CameraSource.getCameraResolution(front);

			int bestIndex = 0;

			// Stays 1 below JELLY_BEAN_MR1, where the per-size ratio test below is also bypassed.
			double deviatedRatio = 1;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
				// A portrait reading gives a ratio below 1 (1080×1920 gives 0.5625), which matches
				// neither allowed ratio and falls back to 16:9. Only a landscape 16:9 or 4:3
				// screen keeps its own ratio.
				deviatedRatio = (float) metrics.widthPixels
						/ (float) metrics.heightPixels;
				if (deviatedRatio != 16f / 9f
						&& deviatedRatio != 4f / 3f) {
					deviatedRatio = 16f / 9f;
				}
			}

			// bestDiff is the smallest positive excess over 2,000,000 pixels seen so far, and pop
			// is the preview area of that pair, used to break ties.
			int bestDiff = Integer.MAX_VALUE;
			int pop = 0;
			double deviatedRatioCurrent;
			for (int x = 0; x < arResolutions.size(); x++) {

				int pictureArea = (arResolutions.get(x).pictureSize()
						.getWidth() * arResolutions.get(x).pictureSize()
						.getHeight());

				// Positive only when the picture exceeds 2,000,000 pixels: 1920×1080 gives 73,600
				// and qualifies, 1600×1200 gives −80,000 and is skipped.
				int diff = pictureArea - 2000000;
				
				int previewArea = (arResolutions.get(x).previewSize().getWidth() * arResolutions
						.get(x).previewSize().getHeight());
				
				boolean widthHeightSame = arResolutions.get(x).pictureSize()
						.getWidth() == arResolutions.get(x).pictureSize()
						.getHeight();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					deviatedRatioCurrent = ((float) arResolutions.get(x).pictureSize()
							.getWidth() / (float) arResolutions.get(x).pictureSize()
							.getHeight());
				} else {
					// Without real metrics the ratio check is made to pass for every size.
					deviatedRatioCurrent = deviatedRatio;
				}

				// Only landscape pictures (width greater than height) are considered; square and
				// portrait sizes are skipped.
				if (!widthHeightSame) {
					if (arResolutions.get(x).pictureSize().getWidth() > arResolutions
							.get(x).pictureSize().getHeight()) {
						if (deviatedRatio == deviatedRatioCurrent) {
							// An equal excess with a larger preview also wins, so of two pairs
							// with the same picture size the one with the bigger preview is kept.
							if ((diff > 0 && diff < bestDiff)
									|| (diff > 0 && diff == bestDiff && previewArea > pop)) {
								bestIndex = x;
								bestDiff = diff;
								pop = previewArea;
							}
						}
					}
				}
			}
			Log.v("SizePicture",
					"Picture Size 1: " + arResolutions.get(bestIndex).pictureSize());
			Log.v("SizePicture",
					"Preview Size 1: " + arResolutions.get(bestIndex).previewSize());

			// If no pair passes, bestIndex is still 0 and the first listed pair is returned.
			return arResolutions.get(bestIndex);
		 
	 }
	
	/**
	 * Returns the pair with the largest preview area, ignoring picture size and aspect ratio. The
	 * strict > keeps the first of equal areas. Used for the face, MRZ and test captures.
	 */
	public CameraSource.SizePair getMaxResPreview(boolean front){
		
		List<CameraSource.SizePair> arResolutions = CameraSource.getCameraResolution(front);
		
		int bestIndex = -1;
		int pop = 0;
		
		for(int x=0;x<arResolutions.size();x++){
			
			int previewArea = (arResolutions.get(x).previewSize().getWidth()*arResolutions.get(x).previewSize().getHeight());
			
			if(previewArea>pop){
				bestIndex = x;
				pop = previewArea;				
			}
		}
		
		return arResolutions.get(bestIndex);
	}
	
	
	/**
	 * Reports whether a front camera (faceDetection true) or a back camera exists; always false on
	 * a device isEmulator matches.
	 */
	public boolean isCameraAvailable(boolean faceDetection){
		
		if(isEmulator()){
			return false;
		}
		
		int cameraCount = Camera.getNumberOfCameras();
		
		// Camera ids are visited from the highest down to 0. The loop returns at the first one
		// facing the wanted way, and the method returns false after all are checked or when there
		// are none.
		while(cameraCount>0){
			
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			
			Camera.getCameraInfo(--cameraCount, cameraInfo);
			
			if(faceDetection){
				
				if(cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){				
					return true;				
				}				
			}
			else{
				
				if(cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_BACK){				
					return true;				
				}
				
			}	
			
		}	
		
		return false;
		
	}

	/**
	 * Reached when any child started from onCreate ends, whatever its request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		
		// Compares current free memory with the reading from onCreate; a negative diff means less
		// memory is free than when capture began.
		long currentAvailableMem = IcarSDK_Utils.getAvailableMemory(getBaseContext());
		long diff = currentAvailableMem-availableMem;
		
		IcarSDK_Utils.sendGA(mTracker, "CAPTURE_RESULT", "ActivityResult", "MEMORY_ACTIVITY_RESULT", currentAvailableMem);
		IcarSDK_Utils.sendGA(mTracker, "CAPTURE_RESULT_DIFF", "ActivityResultDiff", "MEMORY_ACTIVITY_RESULT_DIFF", diff);
	
		// The child's result code and data become this activity's result unchanged, so the caller
		// receives RESULT_OK, RESULT_CANCELED or a child-specific code directly.
		setResult(resultCode, data);
		finish();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		// Must come before setContentView, as the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		/************* Start GET THE RESOLUTION OF SCREEN **************/

		int deviceWidth;
		int deviceHeight;

		// The screen size found here is only logged; getMaxResPicture reads the real metrics again
		// for its own ratio.
		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getRealMetrics(displayMetrics);
			deviceWidth = displayMetrics.widthPixels;
			deviceHeight = displayMetrics.heightPixels;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// Between ICE_CREAM_SANDWICH and JELLY_BEAN_MR1 the raw size is read through
				// reflection; any failure falls back to getWidth/getHeight.
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				deviceWidth = (Integer) mGetRawW.invoke(display);
				deviceHeight = (Integer) mGetRawH.invoke(display);
			} catch (Exception ex) {
				deviceWidth = display.getWidth();
				deviceHeight = display.getHeight();
				Log.e("Display Info",
						"Couldn't use reflection to get the real display metrics.");
			}
		} else {
			deviceWidth = display.getWidth();
			deviceHeight = display.getHeight();
		}
		Log.v("WIDTH_KAKA2", "value: " + deviceWidth);
		Log.v("HEIGHT_KAKA2", "value: " + deviceHeight);

	// Get shared GA tracker here.
    	mTracker = IcarSDK_Utils.initGA(getBaseContext(), "UA-XXXXXXXX-X", true, false);
    	
    	// Baseline for the memory difference sent from onActivityResult, and the value reported
    	// with each capture-start event.
    	availableMem = IcarSDK_Utils.getAvailableMemory(getBaseContext());
    	
		setContentView(R.layout.icar_activity_capture_basic);

		Intent intent = getIntent();
		
		
		// Null when the extra is missing, which the checks below turn into INVALID_CONFIG.
		config = (IcarCapture_Configuration) intent.getSerializableExtra("ServerConfig");
		
		
		// Checks run in order: license first, then configuration, then the pairing of process and
		// image type. The first failure sets its code and control drops to the finish() at the
		// end.
		if(IcarSDK_Manager.getInstance().isValidIcarLicenseKey(IcarSDK_Settings.getInstance().getIcarLicenseKey(), getBaseContext())!=IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.VALID_LICENSE){
			setResult(ERROR_INVALID_LICENSE_KEY, getIntent());
		}
		else if(config==null){
			setResult(INVALID_CONFIG, getIntent());
		}
		else if(config.m_eCaptureProcess==IcarCaptureProcess.CAPTURE_IMAGE && config.typeCaptureImage!=IcarCaptureImage.IMAGE_FACE && config.typeCaptureImage!=IcarCaptureImage.IMAGE_BACK && config.typeCaptureImage!=IcarCaptureImage.IMAGE_FRONT){
			setResult(INVALID_PROCESS_AND_IMAGE_TYPE, getIntent());
		}
		else{
			
			// Camera-off test mode: results are built from bundled resources and no capture
			// activity starts.
			if(config.captureTestMode.enableTestMode && config.captureTestMode.typeTestMode==TypeTestMode.CAMERA_OFF){
				
				if(config.captureTestMode.canceledByUser){
					
					setResult(RESULT_CANCELED, getIntent());
					
				}
				else{
				
				// Any exception in the resource handling is reported as IO_EXCEPTION, and the
				// method then reaches the final finish().
				try{
					
					boolean imageSetCorrectly = false;
					
					// Each case sets imageSetCorrectly only when its resource id is not −1 and
					// resizeByteArray returns a non-null bitmap; otherwise the result is
					// TEST_MODE_WITHOUT_RESOURCES.
					switch (config.typeCaptureImage) {
			        case IMAGE_BACK:			        				        	
			        	
			        	if(config.captureTestMode.resource_back!=-1){
			        		
				        	Bitmap source = BitmapFactory.decodeResource(getResources(), config.captureTestMode.resource_back);
				        	
				        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
				        	
				        	// The decoded resource is encoded as JPEG at quality 98 so that
				        	// resizeByteArray can work on encoded bytes with the configured
				        	// settings.
				        	source.compress(Bitmap.CompressFormat.JPEG, 98, stream);
				        	
				        	Bitmap image = IcarSDK_Utils.resizeByteArray(stream.toByteArray(),config);
				        	
				        	// Once its bytes are taken, the source bitmap is no longer needed and
				        	// is recycled.
				        	source.recycle();
				        	
				        	if(image!=null){
				        		
				        	
				        	if(config.captureTestMode.enableTestMode && config.captureTestMode.points!=null){
				        		// points holds eight ints read as four (x, y) corners: [0,1],
				        		// [2,3], [4,5], [6,7]. An array shorter than eight throws and ends
				        		// as IO_EXCEPTION.
				        		Point[] points = new Point[]{new Point(config.captureTestMode.points[0],config.captureTestMode.points[1]),new Point(config.captureTestMode.points[2],config.captureTestMode.points[3]),new Point(config.captureTestMode.points[4],config.captureTestMode.points[5]),new Point(config.captureTestMode.points[6],config.captureTestMode.points[7])};        	
				        		
					        		// With corners supplied, setImage gets the last flag false;
					        		// without them (the else branch) it gets true.
					        		IcarImage.setImage(getBaseContext(), image, config.typeCaptureImage,  points, false, false);
					        			        		
				        	}
				        	else{
				        		
				        		IcarImage.setImage(getBaseContext(), image, config.typeCaptureImage,  null, false, true);
				        	
				        	}
				        	
				        	imageSetCorrectly = true;					        			        	
			        	
				        	}
				        	
			        	}


			            break;
			        
			        case IMAGE_FRONT:
			        	
			        	if(config.captureTestMode.resource_front!=-1){
			        		
				        	Bitmap source = BitmapFactory.decodeResource(getResources(), config.captureTestMode.resource_front);
				        	
				        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
				        	
				        	source.compress(Bitmap.CompressFormat.JPEG, 98, stream);
				        	
				        	Bitmap image = IcarSDK_Utils.resizeByteArray(stream.toByteArray(),config);
				        	
				        	source.recycle();				        	

				        	if(image!=null){
				        	
				        		if(config.captureTestMode.enableTestMode && config.captureTestMode.points!=null){
				        		Point[] points = new Point[]{new Point(config.captureTestMode.points[0],config.captureTestMode.points[1]),new Point(config.captureTestMode.points[2],config.captureTestMode.points[3]),new Point(config.captureTestMode.points[4],config.captureTestMode.points[5]),new Point(config.captureTestMode.points[6],config.captureTestMode.points[7])};        	
				        		
				        			IcarImage.setImage(getBaseContext(), image, config.typeCaptureImage,  points, false, false);
				        			
				        	}
				        	else{
				        		
				        		IcarImage.setImage(getBaseContext(), image, config.typeCaptureImage,  null, false, true);
				        	
				        	}				        	

				        	imageSetCorrectly = true;
				        	
				        	}
				        	
			        	}

			            break;
			            
			        case IMAGE_FACE:
			        	
			        	if(config.captureTestMode.resource_face!=-1){
			        		
				        	Bitmap source = BitmapFactory.decodeResource(getResources(), config.captureTestMode.resource_face);
				        	
				        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
				        	
				        	source.compress(Bitmap.CompressFormat.JPEG, 98, stream);
				        	
				        	Bitmap image = IcarSDK_Utils.resizeByteArray(stream.toByteArray(),config); 
				        	
				        	source.recycle();
				        	if(image!=null){
				        	
				        	// Face images never take corner points, even when the test
				        	// configuration has them.
				        	IcarImage.setImage(getBaseContext(), image, config.typeCaptureImage,  null, false, true);
				        	
				        	imageSetCorrectly = true;		
				        	
				        	}
				        	
				        	
			        	}

			            break;
			            
			        case NONE:
			        	
			        	// With no image type, only an MRZ process can succeed. The test's parsed
			        	// MRZ is put on this activity's own intent, which setResult then returns
			        	// to the caller.
			        	if(config.m_eCaptureProcess==IcarCaptureProcess.CAPTURE_MRZ){
			        	
			        		if(config.captureTestMode.parsedMRZ!=null){
			        			getIntent().putExtra("IcarParsedMRZ", config.captureTestMode.parsedMRZ);
			        			imageSetCorrectly = true;
			        		}
			        		
			        	}
			            break;
					}

                    // Each outcome calls finish() and returns, so the final finish() is not called
                    // a second time.
                    if (imageSetCorrectly) {
                        setResult(RESULT_OK, getIntent());
                        finish();
                        return;
                    } else {
                        setResult(TEST_MODE_WITHOUT_RESOURCES, getIntent());
                        finish();
                        return;
                    }
					
				}catch(Exception ex){
					setResult(IO_EXCEPTION, getIntent());
				}
				
				}
				
			}
			else{

			// Live capture. A branch that starts a child returns so this activity stays open for
			// the child's result; error branches finish directly, and the default reaches the
			// final finish().
			switch (config.m_eCaptureProcess) {
	        case CAPTURE_TEST:
	        	
	        	IcarSDK_Utils.sendGA(mTracker, "CAPTURE", "CAPTURE_TEST", "MEMORY_CAPTURE", availableMem);
	        	
	            Intent testCaptureAct = new Intent(this, IcarCaptureActivity_Test.class);
	            
	            testCaptureAct.putExtra("ServerConfig", config);
	            
	            // The test capture uses the back camera's largest preview size.
	            CameraSource.SizePair testCaptureDocumentSize = getMaxResPreview(false);

	    		List<int[]> testCaptureDocumentListFPS = CameraSource.getCameraFPS(false);
	    		// FPS starts from the lower bound of the first range divided by 1000, then rises
	    		// to the largest upper bound. Ranges [15000,30000] and [7000,24000] give 15, then
	    		// max(15, 30, 24) = 30.
	    		int testFPS = testCaptureDocumentListFPS.get(0)[0] / 1000;

	    		for (int x = 0; x < testCaptureDocumentListFPS.size(); x++) {
	    			testFPS = Math.max(testFPS,
	    					testCaptureDocumentListFPS.get(x)[1] / 1000);
	    		}

	    		testCaptureAct.putExtra("AutoFocus", true);
	    		testCaptureAct.putExtra("FrontCamera", false);
	    		testCaptureAct.putExtra("UseLight", false);
	    		testCaptureAct.putExtra("WidthRes", testCaptureDocumentSize
	    				.previewSize().getWidth());
	    		testCaptureAct.putExtra("HeightRes", testCaptureDocumentSize
	    				.previewSize().getHeight());
	    		testCaptureAct.putExtra("WidthResPic", testCaptureDocumentSize
	    				.pictureSize().getWidth());
	    		testCaptureAct.putExtra("HeightResPic",
	    				testCaptureDocumentSize.pictureSize().getHeight());
	    		testCaptureAct.putExtra("FPS", testFPS);
	    		
	    		startActivityForResult(testCaptureAct, REQ_CODE_CAPTURE_TEST);
	            
	            return;
	        
	        case CAPTURE_IMAGE:
	        	
	        	CameraSource.SizePair captureDocumentSize;
	        	
	        	if(config.typeCaptureImage==IcarCaptureImage.IMAGE_FACE){
	        		
	        		IcarSDK_Utils.sendGA(mTracker, "CAPTURE", "CAPTURE_IMAGE_FACE", "MEMORY_CAPTURE", availableMem);
	        		
	        		// The stored face image is cleared before the camera check, so a missing front
	        		// camera also leaves no previous face image.
	        		IcarImage.removeImage(getBaseContext(), config.typeCaptureImage);
	    			
	    			if(isCameraAvailable(true)){
	    				
	    				// Face capture takes the front camera's largest preview rather than the
	    				// 2,000,000-pixel picture search used for documents.
	    				captureDocumentSize = getMaxResPreview(true);
	    				
	    				List<int[]> captureDocumentListFPS = CameraSource.getCameraFPS(true);
		    			int FPS = captureDocumentListFPS.get(0)[0]/1000;
		    			
		    			for(int x=0;x<captureDocumentListFPS.size();x++){
		    				FPS = Math.max(FPS, captureDocumentListFPS.get(x)[1]/1000);
		    			}
		    			
		    			Intent captureDocument;
		    			
		    			// faceWithLiveness selects the liveness face activity; both activities
		    			// receive the same extras.
		    			if(config.faceWithLiveness){
	                    	captureDocument = new Intent(this, IcarCaptureActivity_FaceLiveness.class);
	                    }
	    				else{
	    					captureDocument = new Intent(this, IcarCaptureActivity_Face.class);
	    				}
		    			
		    			captureDocument.putExtra("ServerConfig", config);
		    			captureDocument.putExtra("AutoFocus", true);
		    			captureDocument.putExtra("FrontCamera", true);
		    			captureDocument.putExtra("UseLight", false);
		    			captureDocument.putExtra("WidthRes",captureDocumentSize.previewSize().getWidth());
		    			captureDocument.putExtra("HeightRes",captureDocumentSize.previewSize().getHeight());
		    			captureDocument.putExtra("WidthResPic",captureDocumentSize.pictureSize().getWidth());
		    			captureDocument.putExtra("HeightResPic",captureDocumentSize.pictureSize().getHeight());
		    			captureDocument.putExtra("FPS",FPS);
		    			
		    			startActivityForResult(captureDocument, REQ_CODE_CAPTURE_IMAGE);
		    			
	    			}
	    			else{
	    				setResult(CAMERA_NOT_AVAILABLE, getIntent());
	            		finish();
	    			}
	    		}
	    		else{
	    			
	    			// Clears the stored image for this side before the camera check, as for the
	    			// face.
	    			IcarImage.removeImage(getBaseContext(), config.typeCaptureImage);
	    		
	    			if(config.typeCaptureImage==IcarCaptureImage.IMAGE_BACK){
	    				IcarSDK_Utils.sendGA(mTracker, "CAPTURE", "CAPTURE_IMAGE_BACK", "MEMORY_CAPTURE", availableMem);
	    			}
	    			else{
	    				IcarSDK_Utils.sendGA(mTracker, "CAPTURE", "CAPTURE_IMAGE_FRONT", "MEMORY_CAPTURE", availableMem);
	    			}
	    			
	    	    	if(isCameraAvailable(false))
	    	    	{	 	
	                    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
	                    
	                    // getMaxResPicture queries the camera and the display. A RuntimeException
	                    // there ends the request as CAMERA_NOT_AVAILABLE instead of escaping
	                    // onCreate.
	                    try{
	                    	captureDocumentSize = getMaxResPicture(false);
	                    }catch(RuntimeException ex){
	   	 					setResult(CAMERA_NOT_AVAILABLE, getIntent());
	   	 					finish();
	   	 					return;
	                    }
	                    
	                    Intent captureDocument;
	    	    		
	    	    		List<int[]> captureDocumentListFPS = CameraSource.getCameraFPS(false);
	    				
	    				int FPS = captureDocumentListFPS.get(0)[0]/1000;
	    				for(int x=0;x<captureDocumentListFPS.size();x++){
	    					FPS = Math.max(FPS, captureDocumentListFPS.get(x)[1]/1000);
	    				}
	    				
	    				// captureDocWithAutoFoto selects the auto-photo document activity; both
	    				// activities get the size chosen by getMaxResPicture.
	    				if(config.captureDocWithAutoFoto){
	    					captureDocument = new Intent(this, IcarCaptureActivity_CaptureDocAF.class);
	    				}
	    				else{
	    					captureDocument = new Intent(this, IcarCaptureActivity_CaptureDoc.class);
	    				}
	        			
	        			captureDocument.putExtra("ServerConfig", config);        			
	        			captureDocument.putExtra("AutoFocus", true);
	        			captureDocument.putExtra("FrontCamera", false);
	        			captureDocument.putExtra("UseLight", false);
	        			captureDocument.putExtra("WidthRes",captureDocumentSize.previewSize().getWidth());
	        			captureDocument.putExtra("HeightRes",captureDocumentSize.previewSize().getHeight());
	        			captureDocument.putExtra("WidthResPic",captureDocumentSize.pictureSize().getWidth());
	        			captureDocument.putExtra("HeightResPic",captureDocumentSize.pictureSize().getHeight());
	        			captureDocument.putExtra("FPS",FPS);
	        			
	        			startActivityForResult(captureDocument, REQ_CODE_CAPTURE_IMAGE);
	        			
	    	    	}
	    	    	else
	    	    	{
	    	    		setResult(CAMERA_NOT_AVAILABLE, getIntent());
	            		finish();
	    	    	}
	    			
	    		}
	        	
	            // Returning skips the final finish(), so the started child's result can come back
	            // through onActivityResult.
	            return;
	        	
	        case CAPTURE_MRZ:
	        	
	        	IcarSDK_Utils.sendGA(mTracker, "CAPTURE", "CAPTURE_MRZ", "MEMORY_CAPTURE", availableMem);
	        	
	        	
	        	// A count of zero sends the user to the no-credits screen with the MRZ request
	        	// code, and its result is forwarded like any other.
	        	int freeCredits = IcarSDK_Manager.getInstance().getProcessCounterWithConf(config, getBaseContext());
	        	
	        	if(freeCredits==0){
	        		
	        		Intent i = new Intent(this, IcarCaptureActivity_NoCredits.class);
	            	startActivityForResult(i, REQ_CODE_CAPTURE_MRZ); 
        		
	        	}
	        	else{
	        	
	    			if(isCameraAvailable(false))
	    	    	{
	    	    	
	    				// Any parsed MRZ given by the caller is passed on unchanged to the MRZ
	    				// activity.
	    				parsedMRZ = (IcarParsedMRZ) intent.getSerializableExtra("IcarParsedMRZ");
	    	    		
	    	    		Intent captureMrz = new Intent(this, IcarCaptureActivity_Mrz.class);
	        			captureMrz.putExtra("ServerConfig", config);
	        			captureMrz.putExtra("IcarParsedMRZ", parsedMRZ);
	    	    		
	    	    		CameraSource.SizePair captureMrzSize = getMaxResPreview(false);
	    	    		
	    				List<int[]> captureMrzListFPS = CameraSource.getCameraFPS(false);
	    				int FPS = captureMrzListFPS.get(0)[0]/1000;

	    				for(int x=0;x<captureMrzListFPS.size();x++){
	    					FPS = Math.max(FPS, captureMrzListFPS.get(x)[1]/1000);
	    				}
	        			
	        			captureMrz.putExtra("AutoFocus", true);
	        			captureMrz.putExtra("FrontCamera", false);
	        			captureMrz.putExtra("UseLight", false);
	        			captureMrz.putExtra("WidthRes",captureMrzSize.previewSize().getWidth());
	        			captureMrz.putExtra("HeightRes",captureMrzSize.previewSize().getHeight());
	        			captureMrz.putExtra("WidthResPic",captureMrzSize.pictureSize().getWidth());
	        			captureMrz.putExtra("HeightResPic",captureMrzSize.pictureSize().getHeight());
	        			captureMrz.putExtra("FPS",FPS);
	        			
	        			startActivityForResult(captureMrz, REQ_CODE_CAPTURE_MRZ);
	    	    		
	    	    	}
	    	    	else
	    	    	{
	    	    		setResult(CAMERA_NOT_AVAILABLE, getIntent());
	            		finish();
	    	    	}
	        		
	        	}	    		
	            return;

	        case CAPTURE_PDF417: 
	        	
	        	IcarSDK_Utils.sendGA(mTracker, "CAPTURE", "CAPTURE_PDF417", "MEMORY_CAPTURE", availableMem);
	        	
	        	// Only the zero-credit case starts an activity; with credits left, the process
	        	// answers PROCESS_NOT_AVAILABLE.
	        	int freeCreditsPDF417 = IcarSDK_Manager.getInstance().getProcessCounterWithConf(config, getBaseContext());
	        	
	        	if(freeCreditsPDF417==0){
	        		
	        		Intent i = new Intent(this, IcarCaptureActivity_NoCredits.class);
	            	startActivityForResult(i, REQ_CODE_CAPTURE_PDF417);
	                        			
	        	}
	        	else{ 
	        		
	        		// PDF417 capture is not available
	        		setResult(PROCESS_NOT_AVAILABLE, getIntent());
            		finish();
	        	
	        	}
	           
	            return;

	        default:
	            // Unhandled process types break out of the switch and reach the final finish().
	            setResult(PROCESS_NOT_AVAILABLE, getIntent());
	            break;
			}
			}
			
		}

		// Reached after a result was set without starting a child: license failure, missing
		// config, invalid pairing, a test cancelled by the user, an exception in test mode, or the
		// default case.
		finish();

	}
	
}
