/*
 * Measures the camera's frame rate and writes diagnostic text into the overlay's info lines on
 * each processed frame. setCameraSource must run before the first processFrame call, because that
 * call reads the preview size, picture size and FPS range from the camera source. Each frame's
 * rate goes into a ten-slot ring buffer, and the overlay shows the buffer's average once every
 * slot holds a real sample.
 */
package com.callenex.icarsdk.newCapture.base;

import com.callenex.icarsdk.newCapture.base.camera.CameraSource;
import com.callenex.icarsdk.newCapture.base.camera.Size;

/**
 * Image processing class
 */
public class IcarImageProcess_Base {

    protected CameraSource mCameraSource;
    private GraphicOverlay_Base mOverlayBase;

    private IcarCaptureActivity_Base mActivity;

    /**
     * Starts at 0, so the first frame's delta spans the whole epoch time and its rate truncates to
     * 0.
     */
    private long prevTime = 0;
    protected long deltaTime = 0;


    // Last ten frame rates; negative placeholders until the ring buffer is filled
    private long[] fps_nums = {-1,-2,-3,-4,-5,-6,-7,-8,-9,-10}; 
    private int indexNum = 0;
    private boolean fillArray = false; 
    private boolean writeOnce = false;
    

    /**
     * Constructor
     */
    public IcarImageProcess_Base(GraphicOverlay_Base overlay, IcarCaptureActivity_Base activity){
        this.mOverlayBase = overlay;
        this.mActivity = activity;
    }

    /**
     * Set camera from outside
     */
    public void setCameraSource(CameraSource cameraSource) {
        this.mCameraSource = cameraSource;
    }
    

    /**
     * Processes a camera frame. The base implementation shows the preview and picture sizes,
     * the configured FPS range and the average FPS on the overlay.
     */
    public void processFrame(byte[] data, int width, int height, int rotation) {
    	
            if(writeOnce==false) {
            	writeOnce = true; 
            	Size s = mCameraSource.getPreviewSize();
            	Size p = mCameraSource.getPictureSize(); 
            	
            	mOverlayBase.textInfo_Line_1 = "Preview Size_(w,h) = (" + String.valueOf(s.getWidth())+","+String.valueOf(s.getHeight())+")"; 
            	mOverlayBase.textInfo_Line_2 = "Image Size_(w,h) = (" + String.valueOf(p.getWidth())+","+String.valueOf(p.getHeight())+")";

            	mOverlayBase.textInfo_Line_3 = "FPS config_(min,max) = (" + String.valueOf(mCameraSource.fps_min)+","+String.valueOf(mCameraSource.fps_max)+")"; 

            } 
    	    //Calculate fps
            long currentTime = System.currentTimeMillis();
            deltaTime = currentTime - prevTime;
            // Integer division: a 40 ms gap gives 1000/40 = 25, any gap over 1000 ms gives 0, and
            // a zero gap yields 0 instead of dividing by zero.
            long fps = deltaTime!= 0 ? (long) (1000 / deltaTime) : 0;
            
            
            if(fillArray==false) {
            	// Slots 0 to 8 are written before slot 9, so once slot 9 holds a positive rate, no
            	// negative placeholder remains in the average.
            	if(fps_nums[9] >0) {
            		fillArray=true; 
            	}
            } else {
            	long sumFPS = 0; 
            	for(long i: fps_nums ) {
            		sumFPS += i; 
            	}
            	
            	// Ten samples summing to 250 give 25.
            	int FPS_GLOBAL_AVR = (int) (sumFPS/fps_nums.length);
            	mOverlayBase.textInfo_Line_4 = "FPS Average: " + String.valueOf(FPS_GLOBAL_AVR);
            }
            
                       
            fps_nums[indexNum]= (long) fps;
            indexNum = (indexNum+1)%fps_nums.length; 
                        
            prevTime = currentTime;
    }
}
