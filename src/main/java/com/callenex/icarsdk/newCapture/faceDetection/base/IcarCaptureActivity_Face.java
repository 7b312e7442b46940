/*
 * Hosts the face capture. It reads the configuration from the "ServerConfig" extra, styles the
 * screen from it, and wires the overlay to an IcarImageProcess_Face that watches preview frames. A
 * picture is taken either by the processor when the countdown runs out or by the manual buttons,
 * and both paths first set the processor's mbExit. onPictureDidComplete passes the bytes to a
 * one-shot background task that crops and stores the image. The activity then finishes with
 * RESULT_OK, with 101 when memory runs out, or with 102 when storing fails.
 */
package com.callenex.icarsdk.newCapture.faceDetection.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.IcarImage;
import com.callenex.icarsdk.newCapture.base.IcarCaptureActivity_Base;
import com.callenex.icarsdk.newCapture.help.IcarCaptureActivity_HelpFace;
import com.callenex.icarsdk.utils.IcarSDK_Utils;

import java.io.IOException;

public class IcarCaptureActivity_Face extends IcarCaptureActivity_Base{
	public final String PATH_SAVE_IMAGE="IcarCapture_FinalImageBase64.txt";
	
	public IcarCapture_Configuration config;
	
	byte[] mData=null;
	
	ProgressDialog mProgressDialog=null;
	
	ProcessingCapture mProcessingCapture=null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icar_activity_capture_face);
                     
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        
        if (actionBar!=null){
        	actionBar.hide();
	    }
        
        //Configuración
        config = (IcarCapture_Configuration)getIntent().getSerializableExtra("ServerConfig");

        //GraphicOverlay
		mGraphicOverlay = (GraphicOverlay_Face) findViewById(R.id.graphicOverlay);
		// The caller must supply the configuration under "ServerConfig"; this and every setup step
		// below read fields from it.
		mGraphicOverlay.setConfiguration(config);
		
        //IcarImageProcess
        mIcarImageProcess=new IcarImageProcess_Face((GraphicOverlay_Face) mGraphicOverlay,this);
        
        //Set some configuration
        ((IcarImageProcess_Face)mIcarImageProcess).enableVibrator = config.enableVibrationFaceDetection;
        
        //Toolbar
		LinearLayout toolbarButtons=(LinearLayout)findViewById(R.id.linear_layout_botonera);
    	toolbarButtons.setBackgroundColor(config.customized_FaceDetection.color_Toolbar);
    	toolbarButtons.setAlpha(config.customized_FaceDetection.alpha_Toolbar);
        
    	//Header
    	LinearLayout topLayout=(LinearLayout)findViewById(R.id.linear_layout_top);
    	topLayout.setBackgroundColor(config.customized_FaceDetection.color_Header);
    	topLayout.setAlpha(config.customized_FaceDetection.alpha_Header);

    	//Captura
        Button buttonManual=(Button)findViewById(R.id.BtnManualCapture); 
        buttonManual.setTextColor(Color.WHITE);
        buttonManual.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manualCapturePressed();
			}
		});
        ImageButton imageButtonManual=(ImageButton)findViewById(R.id.imageBtnManualCapture); 
        imageButtonManual.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manualCapturePressed();
			}
		});
        // INVISIBLE hides the manual buttons but keeps their layout space.
        if (config.faceWithManualButton){
        	buttonManual.setVisibility(Button.VISIBLE);
        	imageButtonManual.setVisibility(Button.VISIBLE);
        }else{
        	buttonManual.setVisibility(Button.INVISIBLE); 
        	imageButtonManual.setVisibility(Button.INVISIBLE);
        }
        
        //Processing ProgressBar
        mProgressDialog= new ProgressDialog(this);
        // An AsyncTask runs only once; a second execute throws, so onPictureDidComplete runs it
        // only while it is pending.
        mProcessingCapture=new ProcessingCapture();
        // The task is a static class, so it reaches the activity only through this field, which is
        // set before it can run.
        mProcessingCapture.icarCapture=this;
        
        //Button help
        ImageButton buttonHelp=(ImageButton)findViewById(R.id.button_open_help);

        buttonHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(IcarCaptureActivity_Face.this,IcarCaptureActivity_HelpFace.class);
				intent.putExtra("ServerConfig",config);
		        startActivity(intent);
			}
		});
        
        if (!config.customized_FaceDetection.show_HelpButton){
        	buttonHelp.setVisibility(ImageButton.INVISIBLE);
        }
        
        //Cancel Button
        Button buttonCancel=(Button)findViewById(R.id.BtnCancel);
        buttonCancel.setTextColor(Color.WHITE);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CancelProcessed();
			}
		});
        ImageButton imageButtonCancel=(ImageButton)findViewById(R.id.imageBtnCancel);

        imageButtonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CancelProcessed();
			}
		});
        
        //Create Camera Source
     	super.onCreateCameraSource();
        
        //Set Camera Source
		mIcarImageProcess.setCameraSource(mCameraSource);
        
    }

	@Override
	protected boolean onTap(float rawX, float rawY) {
		super.onTap(rawX, rawY);
		return true;
	}
	@Override
	public void onPictureDidCancel() {
		
	}

	@Override
	public void onPictureDidComplete(byte[] data) {
		// Only the first delivered picture is processed; once the task has started or finished,
		// later callbacks are ignored.
		if (mProcessingCapture.getStatus() != AsyncTask.Status.PENDING) {
			return;
		}
		// A failed capture clears mbExit, so processFrame resumes and another capture can be
		// started.
		if (data == null) {
			((IcarImageProcess_Face)mIcarImageProcess).mbExit=false;
			return;
		}
		// mData must be set before execute, because doInBackground reads it through
		// processDataOnStorage.
		startDialog();
		mData=data;
		mProcessingCapture.execute();
	}
	
	/**
	 * Leaves through the base back-press handling, without the success extras set in stopDialog.
	 */
	void CancelProcessed(){
		super.onBackPressed();
	}

	/**
	 * mbExit is shared with IcarImageProcess_Face. Whichever path sets it first takes the
	 * picture, and frame processing stops.
	 */
	void manualCapturePressed(){
		
		if (!((IcarImageProcess_Face)mIcarImageProcess).mbExit){
			((IcarImageProcess_Face)mIcarImageProcess).mbExit=true;
			mCameraSource.takePicture();
		}
	}
	
	/**
	 * doInBackground runs the crop and save off the UI thread. The error paths finish the activity
	 * from inside processDataOnStorage, so onPostExecute acts only on success, by calling
	 * stopDialog.
	 */
	static class ProcessingCapture extends AsyncTask<Void, Void, Boolean> {
		public IcarCaptureActivity_Face icarCapture;
		
		public ProcessingCapture() {
			
		}
		
		@Override
		protected void onPreExecute() {}
		
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			return icarCapture.processDataOnStorage();
		}
		
		@Override
		protected void onCancelled() 
		{
			return;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if (result)  
				icarCapture.stopDialog();
		}
		
		protected void onDestroy()
		{
			
		}
	}
	
	
	/**
	 * Crops a centered square share of the captured frame and stores it with IcarImage. The share
	 * is percentTemplate*0.8: with 0.8 that is 0.64 of each side, starting at 0.5-0.32 = 0.18.
	 * Returns false only after it has already finished the activity with an error result.
	 */
	boolean processDataOnStorage() {  
		Bitmap bitmap=null;
	    try{
	    	//Calculate Crop
	    	float x_percent=0.5f-(((GraphicOverlay_Face)mGraphicOverlay).percentTemplate*0.8f*0.5f);
	    	float y_percent=0.5f-(((GraphicOverlay_Face)mGraphicOverlay).percentTemplate*0.8f*0.5f);
	    	float w_percent=((GraphicOverlay_Face)mGraphicOverlay).percentTemplate*0.8f;
	    	float h_percent=((GraphicOverlay_Face)mGraphicOverlay).percentTemplate*0.8f;
	    	
	    	//Resize picture on x_percent, y_percent, w_percent & h_percent
	    	bitmap=IcarSDK_Utils.resizeByteArray_SelfieMode(mData,config,x_percent,y_percent,w_percent,h_percent);    
	    	// Drops this reference to the raw bytes once the bitmap has been built.
	    	mData=null;
	    }catch(OutOfMemoryError o){
	    	Log.e("Exception", "OutOfMemoryError -->resizeBitmap");
	    	stopDialogWithOutOfMemoryError();
			return false;
		}
	    mData=null;
	 	
		try{
			// The bitmap is stored with the capture type from the configuration; any exception
			// here, not only IOException, ends with result 102.
			IcarImage.setImage(getBaseContext(), bitmap, config.typeCaptureImage);
			return true;
		}catch (IOException e) {
			Log.e("Exception", "IO ERROR -->saveBitmapOnFile");
			stopDialogWithIOError();
			return false;
		}catch (Exception e) {
			Log.e("Exception", "Exception-->saveBitmapOnFile");
			stopDialogWithIOError();
			return false;
		}
	}  
	
	public void startDialog() {
		// The guard keeps a second call from re-showing the dialog, and the user cannot dismiss it
		// while saving runs.
		if (!mProgressDialog.isShowing()){
			mProgressDialog.setMessage(getString(R.string.icar_sdk_saving_photo_capture));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}
	
	public void stopDialog() {
		if (mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		// The result reuses the starting intent; the image extra carries the PATH_SAVE_IMAGE file
		// name, not image data, and the resolution extra is -1.
		Intent intent = getIntent();
		intent.putExtra("CapturedImage_Base64",PATH_SAVE_IMAGE);
    	intent.putExtra("CapturedImage_ImageResolution",-1);
		setResult(RESULT_OK,intent);
		finish();
	}

	public void stopDialogWithIOError() {
		if (mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		
		Intent intent = getIntent();
		// 102 is the result for a failure while storing the image.
		setResult(102,intent);
		finish();
	}
	
	public void stopDialogWithOutOfMemoryError() {
		if (mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		
		Intent intent = getIntent();
		// 101 is the result when resizing the capture runs out of memory.
		setResult(101,intent);
		finish();
	}
}
