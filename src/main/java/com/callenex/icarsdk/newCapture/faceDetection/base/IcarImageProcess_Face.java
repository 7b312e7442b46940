package com.callenex.icarsdk.newCapture.faceDetection.base;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.base.IcarImageProcess_Base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Finds faces in each preview frame with an OpenCV LBP cascade. It feeds the overlay, advances its
 * countdown and takes the picture when it expires.
 */
public class IcarImageProcess_Face extends IcarImageProcess_Base{
	// Load and initialize OpenCV library 
	static {
	    // Runs once when the class loads. A failure is only logged.
	    boolean status = OpenCVLoader.initDebug();
	    String OpenCV_TAG = "OpenCV_Test";
	    if (!status){	
	        //OpenCV FAILED TO INITIALIZE
	        Log.i(OpenCV_TAG,"OpenCV Error!");
	    }
	    else{
	        Log.i(OpenCV_TAG,"OpenCV loaded successfully");
	    }
	};

	private GraphicOverlay_Face mOverlay;
	private IcarCaptureActivity_Face mActivity;
	
	/**
	 * Once true, processFrame returns right after super and no further picture is requested.
	 */
	public boolean mbExit=false;

	private static final String    TAG                 = "IcarImageProcess_Face";
	
	public boolean enableVibrator = false;
	
	/**
	 * Minimum face size is 30% of frame height, fixed from the first frame. A 480-high frame gives
	 * 144 px.
	 */
	private float                  mRelativeFaceSize   = 0.3f;
	private int                    mAbsoluteFaceSize   = 0;
	
	private Vibrator vibrator;

	private CascadeClassifier      mJavaDetector;	
	private File                   mCascadeFile;

	
	IcarImageProcess_Face(GraphicOverlay_Face mOverlay, IcarCaptureActivity_Face mActivity) {
		super(mOverlay, mActivity);
		this.mOverlay=mOverlay;
		this.mActivity = mActivity;
		this.vibrator = (Vibrator) mActivity.getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
		
        // load cascade file from application resources 
        try {
        	// CascadeClassifier loads from a file path, so the raw resource is first copied into a
        	// private app directory.
        	InputStream is = mActivity.getResources().openRawResource(R.raw.lbpcascade_frontalface);
            File cascadeDir = mActivity.getDir("cascade", Context.MODE_PRIVATE);
            mCascadeFile = new File(cascadeDir, "lbpcascade_frontalface.xml");
            FileOutputStream os = new FileOutputStream(mCascadeFile);

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            is.close();
            os.close();
            
            mJavaDetector = new CascadeClassifier(mCascadeFile.getAbsolutePath());
            if (mJavaDetector.empty()) {
                Log.e(TAG, "Failed to load cascade classifier");
                mJavaDetector = null;
            } else
                Log.i(TAG, "Loaded cascade classifier from " + mCascadeFile.getAbsolutePath());

            cascadeDir.delete();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
        }
	}
	
	@Override
	public void processFrame(byte[] data, int width, int height, int rotation){
		super.processFrame(data, width, height, rotation);
		if (mbExit) return;

		Mat colorFrame;
		
		// First check colorFrameWidth and colorFrameHeight and resize the image in case to big
		// if the width * height is bigger than 307200 we resize the image before process it // 640X480
		if(width*height>307200){
			float reducePercent=1.0f;
			
			if (width>640){
				reducePercent=640f/(float)width;
			}else if(height>480){
				reducePercent=480f/(float)height;
			}

	    	int newWidth=(int) ((float)width*reducePercent);
			int newHeight=(int) ((float)height*reducePercent);
			colorFrame = new Mat();
			Mat temporal = new Mat(height, width, CvType.CV_8UC1);
			temporal.put(0, 0, data);
			Imgproc.resize(temporal, colorFrame, new Size(newWidth, newHeight));
			temporal.release();
			width=newWidth;
			height=newHeight;

		}else{
			colorFrame = new Mat(height, width, CvType.CV_8UC1);
			colorFrame.put(0, 0, data);
		}
		
		//Rotation
		Mat origImage = new Mat();
		Mat matPreRot = null;
		if(rotation==1){
    		Mat transposed = colorFrame.t();
    		Core.flip(transposed, origImage,1);
    		colorFrame.release();
    		transposed.release();
       	}else if(rotation==2){
    		Core.flip(colorFrame, origImage,-1);
	   		colorFrame.release();
    	}else if (rotation==3){
    		Mat temp2=new Mat();
    		Mat transposed = colorFrame.t();
    		Core.flip(transposed, temp2, -1);
    		Core.flip(temp2, origImage,1);
    		colorFrame.release();
    		transposed.release();
    		temp2.release();
    	} else {
    		origImage = colorFrame;
    		matPreRot = colorFrame;
    	}
		//rotation End

		
		MatOfRect faces = new MatOfRect();
		
        if (mAbsoluteFaceSize == 0) {
        	int Height = height;
            if (Math.round(Height * mRelativeFaceSize) > 0)
                mAbsoluteFaceSize = Math.round(Height * mRelativeFaceSize);
        }

		if (mJavaDetector != null)
			mJavaDetector.detectMultiScale(origImage, faces,1.1,2,2,
                            new Size(mAbsoluteFaceSize, mAbsoluteFaceSize), new Size());

		Rect[] facesArray = faces.toArray();
		
		// Only the first face is used. x and w are divided by the image width, and y and h by its
		// height, which are the swapped sides after the transpose in rotations 1 and 3. A
		// 360-wide frame with x=90 gives 0.25.
		if(facesArray.length !=0){
			Log.v("HOLA", "Rect[0] ="+ facesArray[0]);
			float x = (float)facesArray[0].x/((float)origImage.cols());
			float y = (float)facesArray[0].y/((float)origImage.rows());
			float w = (float)facesArray[0].width/((float)origImage.cols());
			float h = (float)facesArray[0].height/((float)origImage.rows());
			Log.v("HOLA", "X="+x+" Y="+y+" W="+w+" H="+h);
			mOverlay.setFaceDetected(x, y, w, h);
		}else{
			mOverlay.setNullFaceDetected();
		}
		// if the face Rect is not inside the template we reset the counter to 0
		// if the face Rect is inside the template the counter plus 1
       
		if (matPreRot!=null) matPreRot.release();
		origImage.release();
		faces.release();
		
		// Countdown advances by the frame time in seconds. At 100 ms per frame, 2.7 s takes 27
		// frames.
		if (mOverlay.isInsideCounter>3)
			mOverlay.secondsToTakePhoto=mOverlay.secondsToTakePhoto-deltaTime/1000f;
		
		// If the counter is less than 0 we can start the taking of he picture
		if (mOverlay.secondsToTakePhoto<0){
			// Set before requesting the picture so later frames return early and takePicture is
			// called once, on the UI thread.
			mbExit=true;
			if(enableVibrator){
				vibrator.vibrate(500); 
			}

			mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	mCameraSource.takePicture();
                }
            });        
		}
		
	}

}
