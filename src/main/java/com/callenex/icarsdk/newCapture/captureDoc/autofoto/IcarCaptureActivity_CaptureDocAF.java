/*
 * Activity that shows a camera preview and captures a document photo, either automatically or from
 * a manual button, then checks the still picture again and saves it. onCreate reads the
 * configuration from the launching intent, styles the controls, and wires together the overlay,
 * the image processor and the camera source. When the camera delivers a picture,
 * onPictureDidComplete decodes it with OpenCV and checks it either as a whole document or as an
 * MRZ zone, depending on the overlay's flag. On success it stores four corner points and the
 * encoded bytes in fields and starts a ProcessingCapture background task, which resizes and saves
 * the image before finishProcess returns RESULT_OK. A failed check calls RestartProcess, which
 * resets the shared state after a delay, and save failures end the activity with result code 101
 * or 102.
 */
package com.callenex.icarsdk.newCapture.captureDoc.autofoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenex.icarsdk.IcarSDK_Settings;
import com.callenex.icarsdk.R;
import com.callenex.icarsdk.idCloudConnection.IdCloud_LocalImages;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.IcarImage;
import com.callenex.icarsdk.newCapture.base.IcarCaptureActivity_Base;
import com.callenex.icarsdk.newCapture.help.IcarCaptureActivity_HelpDocCaptureDoc;
import com.callenex.icarsdk.payment.IcarSDK_Manager;
import com.callenex.icarsdk.utils.IcarSDK_Utils;
import com.callenex.icarsdk.utils.CalleNexDialog;

import java.io.IOException;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class IcarCaptureActivity_CaptureDocAF extends IcarCaptureActivity_Base {
	/**
	 * Commons fields
	 */
	protected static final String PATH_SAVE_IMAGE = "IcarCapture_FinalImageBase64.txt";
	/**
	 * Set before a manual takePicture so repeated taps are ignored; cleared by finishProcess, by
	 * the error exits, and 1500 ms after RestartProcess.
	 */
	boolean m_bProcessingImage = false;
	public IcarCapture_Configuration config;

	CalleNexDialog mProgressDialog = null;
	/**
	 * Single AsyncTask instance; an AsyncTask runs only once, so onPictureDidComplete ignores
	 * further pictures once this has left the PENDING state.
	 */
	ProcessingCapture mProcessingCapture = null;
	/**
	 * Encoded picture bytes handed from onPictureDidComplete to processDataOnStorage on the
	 * background thread; released after resizing.
	 */
	byte[] mData = null;
	/**
	 * Four corners in picture coordinates, top-left, top-right, bottom-right, bottom-left; (-1,-1)
	 * in all four means no corners were found.
	 */
	Point[] mPointArray = null;
	/**
	 * True when the corners came from MRZ detection; passed on to IcarImage.setImage and reset
	 * after saving.
	 */
	boolean autoMRZ = false;
	private Vibrator vibrator;
	public IdCloud_LocalImages localImages = null;

	public TextView lblInfo;

	// BOTONERA
	public FrameLayout layout_botonera;

	// Capture Button
	public ImageButton btnTakePicture;

	// Help Button
	public ImageButton btnOpenHelp;
	public ImageButton btnCloseHelp;
	public ImageButton button_flashOn;

	private boolean flashOn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icar_activity_capture_doc_af);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		final Intent initialIntent = getIntent();
		// Nearly every later step dereferences config, so the launching intent must supply
		// "ServerConfig".
		config = (IcarCapture_Configuration) initialIntent.getSerializableExtra("ServerConfig");
		localImages = (IdCloud_LocalImages) initialIntent.getSerializableExtra("LocalImages");

		String licenceKey = IcarSDK_Settings.getInstance().getIcarLicenseKey();
		IcarSDK_Manager manager = IcarSDK_Manager.getInstance();
		boolean showLogo = manager.showLogo(licenceKey);

		mProgressDialog = new CalleNexDialog(this, config.customized_AutoFoto.color_BackgroundLayout, config.customized_AutoFoto.style_text_Toolbar, config.customized_AutoFoto.alpha_BackgroundLayout,showLogo);
		mProcessingCapture = new ProcessingCapture();
		mProcessingCapture.icarCapture = this;
		// Start with every corner at (-1,-1) so processDataOnStorage treats the capture as having
		// no crop coordinates until a check fills them.
		mPointArray = new Point[4];
		mPointArray[0] = new Point(-1,-1);
		mPointArray[1] = new Point(-1,-1);
		mPointArray[2] = new Point(-1,-1);
		mPointArray[3] = new Point(-1,-1);

		/**
		 *  Messages Label Configuration.
		 */
		lblInfo = (TextView) findViewById(R.id.icar_sdk_info);
		lblInfo.setText(config.customized_AutoFoto.text_Toolbar);
		// A fixed colour is applied first, then overridden by the configured text style when one
		// is given (-1 means none).
		lblInfo.setTextColor(Color.parseColor("#3399B5"));
		if(config.customized_AutoFoto.style_text_Toolbar != -1){
			lblInfo.setTextAppearance(getBaseContext(), config.customized_AutoFoto.style_text_Toolbar);
		}

		layout_botonera = (FrameLayout)findViewById(R.id.layout_botonera);
		layout_botonera.setBackgroundColor(config.customized_AutoFoto.color_Toolbar);
		layout_botonera.setAlpha(config.customized_AutoFoto.alpha_Toolbar);

		/**
		 * Flash Button Configuration.
		 */
		button_flashOn = (ImageButton) findViewById(R.id.button_flashOn);
		if(config.customized_AutoFoto.hide_FlashButton)
			button_flashOn.setVisibility(View.INVISIBLE);
		// The button starts in the off state with the matching icon; each click flips flashOn and
		// switches the camera between "torch" and "off".
		flashOn = false;
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sdk_icon_flash_off);
		button_flashOn.setImageBitmap(bitmap);
		button_flashOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flashOn = !flashOn;
				Bitmap bitmap;
				if (flashOn) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sdk_icon_flash_on);
					mCameraSource.setFlashMode("torch");
				} else {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sdk_icon_flash_off);
					mCameraSource.setFlashMode("off");
				}
				button_flashOn.setImageBitmap(bitmap);
			}
		});

		/**
		 * Help Button Configuration.
		 */
		btnOpenHelp = (ImageButton) findViewById(R.id.button_open_help);
		if(config.customized_AutoFoto.resource_btnHelp!= -1){
			Bitmap bitmapHelp = BitmapFactory.decodeResource(getResources(), config.customized_AutoFoto.resource_btnHelp);
			btnOpenHelp.setImageBitmap(bitmapHelp);
		}
		btnOpenHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The help screen receives the same configuration this activity was started with.
				Intent i = new Intent(IcarCaptureActivity_CaptureDocAF.this, IcarCaptureActivity_HelpDocCaptureDoc.class);
				i.putExtra("ServerConfig", config);
				startActivity(i);
			}
		});
		if (!config.customized_AutoFoto.show_HelpButton) {
			btnOpenHelp.setVisibility(View.INVISIBLE);
		}

		/**
		 * Hide Logo ICAR
		 */
		if(!config.customized_AutoFoto.show_logoIcar){
			ImageView imageLogoIcar = (ImageView)findViewById(R.id.logo_icar);
			imageLogoIcar.setVisibility(View.INVISIBLE);
		}

		/**
		 * Manual Capture Button Configuration.
		 */
		btnTakePicture = (ImageButton) findViewById(R.id.button_manual_capture);
		btnTakePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Manual capture only starts when no picture is already being handled; the result
				// arrives through onPictureDidComplete like an automatic one.
				if (!m_bProcessingImage) {
					m_bProcessingImage = true;
					mCameraSource.takePicture();
				}
			}
		});
		if (config.autofotoWithManualButton) {
			btnTakePicture.setVisibility(View.VISIBLE);
		} else {
			btnTakePicture.setVisibility(View.INVISIBLE);
		}

		/**
		 * Cancel Button Configuration.
		 */
		final ImageButton button = (ImageButton) findViewById(R.id.button_cancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CancelPressed();
			}
		});	
		if (config.customized_AutoFoto.resource_btnCancel != -1) {
			Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), config.customized_AutoFoto.resource_btnCancel);
			button.setImageBitmap(bitmap1);
		}

		// The layout's overlay view must be a GraphicOverlay_CaptureDocAF, because later code
		// casts mGraphicOverlay back to this type.
		final GraphicOverlay_CaptureDocAF overlayCaptureDocAF = (GraphicOverlay_CaptureDocAF) findViewById(R.id.graphicOverlay);
		mGraphicOverlay = overlayCaptureDocAF; 
		mGraphicOverlay.setConfiguration(config);

		final IcarImageProcess_CaptureDocAF imageProcess_captureDocAF = new IcarImageProcess_CaptureDocAF(overlayCaptureDocAF,IcarCaptureActivity_CaptureDocAF.this);
		mIcarImageProcess = imageProcess_captureDocAF;
		imageProcess_captureDocAF.enableVibrator = config.enableVibrationAutoFoto;
		
		// The camera source is created here, after overlay and processor are assigned, and only
		// then handed to the processor.
		super.onCreateCameraSource();
		mIcarImageProcess.setCameraSource(mCameraSource);
		vibrator = (Vibrator) getBaseContext().getSystemService(VIBRATOR_SERVICE);
		
		/**
		 * Template Image configuration.
		 */
		if(config.customized_AutoFoto.resource_Template != -1 && config.customized_AutoFoto.time_ToDisappear_Template != -1){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					overlayCaptureDocAF.template = null;
				}
			}, (long)config.customized_AutoFoto.time_ToDisappear_Template);
		}
	} 

	/**
	 * Cancel leaves through the base back handling without setting a result here.
	 */
	void CancelPressed()
	{
    	super.onBackPressed();
	}

	/**
	 * Rotates around the origin and filters the result; for example, 90 degrees on a 400x300
	 * bitmap yields a 300x400 bitmap.
	 */
	public Bitmap RotateBitmap(Bitmap source, float angle){
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	public void finishProcess(){

		// Dismisses the progress dialog, then returns RESULT_OK with the saved file name and a
		// resolution of -1.
		stopDialog();
		Intent returnIntent = getIntent();
		returnIntent.putExtra("CapturedImage_Base64",PATH_SAVE_IMAGE);
		returnIntent.putExtra("CapturedImage_ImageResolution",-1);
		m_bProcessingImage = false;
		setResult(RESULT_OK,returnIntent);
		finish();

	}

	@Override
	protected void onPause() {
		super.onPause();
		stopDialog();
	}

	@Override
	public void onPictureDidCancel() {
		// In forced test mode a cancelled picture still goes through captureTestMode; otherwise
		// capture restarts.
		if(config.captureTestMode.enableTestMode && config.captureTestMode.forceCapturePicture){
			captureTestMode();
		}else {
			RestartProcess();

		}
	}

	@Override
    public void onPictureDidComplete(byte[] data) {
		Log.d("AUTOFOTO", "onPictureDidComplete");
		// Only the first picture whose processing task has not yet started is handled; later
		// callbacks return at once.
		if (mProcessingCapture.getStatus() != AsyncTask.Status.PENDING) {
			return;
		}

		if(config.captureTestMode.enableTestMode && config.captureTestMode.forceCapturePicture){
			captureTestMode();
		}else{
			mCameraSource.canChangeShutterSound(true,false);
			byte[] data1 = data;
			
			if (data != null) {
				IcarImageProcess_CaptureDocAF mIcarImageProcess_CaptureDocAF = ((IcarImageProcess_CaptureDocAF) mIcarImageProcess);
				GraphicOverlay_CaptureDocAF overlay_CaptureDocAF = (GraphicOverlay_CaptureDocAF) mGraphicOverlay;
				// The encoded bytes are wrapped in a one-row Mat so imdecode can turn them into an
				// image for checking.
				Mat mat = new Mat(1, data1.length, CvType.CV_8UC1);
				mat.put(0, 0, data1);
				Mat picture = new Mat();
				picture = Imgcodecs.imdecode(mat, 1);
				Imgproc.cvtColor(picture,picture, 6);
				
				// The decoded picture is resized in place to the size the processor checks
				// against.
				mIcarImageProcess_CaptureDocAF.resizeImageForProcessing(picture, picture);
				
				//RECTANGLE
				Point[] rect = new Point[4];
				rect[0] = new Point(-1,-1);
				rect[1] = new Point(-1,-1);
				rect[2] = new Point(-1,-1);
				rect[3] = new Point(-1,-1);
				// The overlay's success_mrz flag selects the MRZ check; otherwise the whole
				// document is checked again on the still picture.
				if(!overlay_CaptureDocAF.success_mrz){
					overlay_CaptureDocAF.setSuccessAutofoto(false);
					Log.d("AUTOFOTO", "SECOND AUTOFOTO COMPROBATION");
					if(mIcarImageProcess_CaptureDocAF.autoFoto(picture,picture.rows(), picture.cols(), mIcarImageProcess_CaptureDocAF.docWidth, 0.65f,mIcarImageProcess_CaptureDocAF._posY)){
						Log.d("AUTOFOTO", "SECOND AUTOFOTO CORRECT");
						// Maps the target frame from preview size to picture size, so the corners
						// below are in full-picture coordinates.
						Rect docCoord = mIcarImageProcess_CaptureDocAF.autoFoto_getTargetQuadrangleOnPicture(
								mCameraSource.getPreviewSize().getWidth(),
								mCameraSource.getPreviewSize().getHeight(),
								mCameraSource.getPictureSize().getWidth(),
								mCameraSource.getPictureSize().getHeight(),
								mIcarImageProcess_CaptureDocAF.docWidth,0.65f,mIcarImageProcess_CaptureDocAF._posY);
						//AutoCapture  Points Configuration
						rect[0].x = docCoord.left;
						rect[0].y = docCoord.top;

						rect[1].x = docCoord.right;
						rect[1].y = docCoord.top;

						rect[2].x = docCoord.right;
						rect[2].y = docCoord.bottom;

						rect[3].x = docCoord.left;
						rect[3].y = docCoord.bottom;
						//Store params for execute the message and start the progress dialog.
						mPointArray = rect;
						mData = data1;
						this.autoMRZ = false;
						// The dialog is shown and the phone vibrates for 500 ms before the
						// background save starts.
						startDialog();
						if(config.enableVibrationAutoFoto)
							vibrator.vibrate(500);
						mProcessingCapture.execute();
					}else{
						Log.d("AUTOFOTO", "SECOND AUTOFOTO NOT CORRECT");
						//RETRY CAPTURE
						RestartProcess();
						// After a failed second check the autofocus try counter on the camera
						// source goes back to zero.
						mCameraSource.nTryAutofocus = 0;
					}
				}else{
					//MRZ ZONE CAPTURE
					overlay_CaptureDocAF.setSuccessMRZ(false);
					if(mIcarImageProcess_CaptureDocAF.autoFotoMRZ(picture)){

						// Scale from the processed picture back to the full picture: with a
						// picture width of 3264 and 1088 processed columns the factor is 3.0, so a
						// TL of (100,50) becomes (300,150).
						float resizePicture = (float) mCameraSource.getPictureSize().getWidth()/picture.cols();
						rect[0].x = (int) ((double)mIcarImageProcess_CaptureDocAF.TL[0] * resizePicture);
						rect[0].y = (int) ((double)mIcarImageProcess_CaptureDocAF.TL[1] * resizePicture);

						rect[1].x = (int) ((double)mIcarImageProcess_CaptureDocAF.TR[0] * resizePicture);
						rect[1].y = (int) ((double)mIcarImageProcess_CaptureDocAF.TR[1] * resizePicture);

						rect[2].x = (int) ((double)mIcarImageProcess_CaptureDocAF.BR[0] * resizePicture);
						rect[2].y = (int) ((double)mIcarImageProcess_CaptureDocAF.BR[1] * resizePicture);

						rect[3].x = (int) ((double)mIcarImageProcess_CaptureDocAF.BL[0]* resizePicture);
						rect[3].y = (int) ((double)mIcarImageProcess_CaptureDocAF.BL[1]* resizePicture);

						mPointArray = rect;
						mData = data1;
						this.autoMRZ = true;
						startDialog();
						if(config.enableVibrationAutoFoto)
							vibrator.vibrate(500);
						mProcessingCapture.execute();
					}else{
						RestartProcess();
					}
				}
			}else{
				RestartProcess();
			}
		}
	}

	/**
	 * Shows the retry message at once, then after 1500 ms clears the corners, the MRZ flag and the
	 * busy flag, reinitialises the processor and restarts the overlay with the stay-still message.
	 */
	private void RestartProcess(){

		GraphicOverlay_CaptureDocAF mGraphicOverlay_ = (GraphicOverlay_CaptureDocAF) mGraphicOverlay;
		mGraphicOverlay_.msg_processingImage =     getResources().getString(R.string.icar_sdk_retry);
		mGraphicOverlay_.notAcquaried = true;
		mGraphicOverlay_.success_autofoto = true;
		mGraphicOverlay_.stayStill = true;
		mGraphicOverlay_.postInvalidate();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				m_bProcessingImage = false;

				//AutoCapture  Points Configuration
				mPointArray[0] = new Point(-1,-1);
				mPointArray[1] = new Point(-1,-1);
				mPointArray[2] = new Point(-1,-1);
				mPointArray[3] = new Point(-1,-1);
				autoMRZ = false;

				IcarImageProcess_CaptureDocAF mIcarImageProcess_captureImage = (IcarImageProcess_CaptureDocAF) mIcarImageProcess;
				mIcarImageProcess_captureImage.InitIcarImageProcess();
				GraphicOverlay_CaptureDocAF frontOverlay_CaptureImage = (GraphicOverlay_CaptureDocAF) mGraphicOverlay;
				frontOverlay_CaptureImage.Restart();
				frontOverlay_CaptureImage.notAcquaried = false;
				frontOverlay_CaptureImage.msg_processingImage = getResources().getString(R.string.icar_sdk_stay_still);
			}
		}, 1500);
	}

	@Override
	protected boolean onTap(float rawX, float rawY) {
		super.onTap(rawX, rawY);
		return true;
	}

	/**
	 * Processing Operations.
	 * The following methods call IcarSDK_Utils utilities directly related to processing
	 */

	boolean processDataOnStorage(){

		Bitmap resizedBitmap;
		Point[] resizedCoord = {new Point(-1,-1),new Point(-1,-1),new Point(-1,-1),new Point(-1,-1)};
		//PROCESSING, OPERATIONS AND STORE DATA
		try{
			//RESIZE THE IMAGE
			resizedBitmap = IcarSDK_Utils.resizeByteArray(mData, config);
			//RESIZE CROPPING COORDINATES, UNLESS NO COORDINATES WERE FOUND
			if(!(mPointArray[0].x == -1 && mPointArray[0].y ==-1 && mPointArray[1].x == -1 && mPointArray[1].y ==-1 && mPointArray[2].x == -1 && mPointArray[2].y ==-1 && mPointArray[3].x == -1 && mPointArray[3].y ==-1)){
				resizedCoord = IcarSDK_Utils.resizeCroppingCoordinates(mData, mPointArray, config);	
			}
			mData =  null;
			mPointArray = null;
		}catch(OutOfMemoryError e){
			Log.e("Exception","OutOfMemoryError -->resizeBitmap");
			stopDialogWithOutOfMemoryError();
			return false;
		}	
		mData =  null;
		mPointArray = null;
		//SAVE THE IMAGE AND ITS COORDINATES
		try{
			// Stores the resized bitmap with its corners, the MRZ flag and the document type from
			// the configuration.
			IcarImage.setImage(getBaseContext(), resizedBitmap, config.typeCaptureImage, resizedCoord, autoMRZ,true, config.getDocumentType());
		}catch(IOException e){
			Log.e("Exception","IO ERROR --> saveBitmapOnFile");
			stopDialogWithIOError();
			return false;
		}catch(Exception e){
			Log.e("Exception","Exception --> saveBitmapOnFile");
			stopDialogWithIOError();
			return false;
		}

		// The bitmap is recycled only after it has been saved.
		resizedBitmap.recycle();
		autoMRZ = false;
		try {
			// Holds the background thread for 3000 ms, delaying onPostExecute and the return to
			// the caller; an interrupt ends the wait early and restores the interrupt flag.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	/**
	 * Static task that reaches the activity only through icarCapture, which onCreate sets before
	 * the task can run.
	 */
	static class ProcessingCapture extends AsyncTask<Void, Void, Boolean>{

		public IcarCaptureActivity_CaptureDocAF icarCapture;

		public ProcessingCapture() {
		}

		protected void onDestroy() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = icarCapture.processDataOnStorage();
			return success;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// On failure nothing is done here, because processDataOnStorage has already ended the
			// activity with an error code.
			if(success){
				icarCapture.finishProcess();
			}
		}
	}

	//Dialogs
	public void startDialog(){
		// Shows the dialog only once and, at the same time, sets the overlay's finish flag.
		if(!mProgressDialog.dialog.isShowing()){
			((GraphicOverlay_CaptureDocAF) mGraphicOverlay).finish = true;
			mProgressDialog.dialog.show();
		}
	}

	public void stopDialog(){
		// Tolerates a missing dialog or one that is not showing; after a dismiss the dialog
		// reference is set to null.
		if(mProgressDialog != null){
			if(mProgressDialog.dialog != null && mProgressDialog.dialog.isShowing()){
				mProgressDialog.dialog.dismiss();
				mProgressDialog.dialog = null;
			}
		}
	}

	public void stopDialogWithIOError(){
		stopDialog();
		Intent returnIntent = getIntent();
		m_bProcessingImage = false;
		// Result code 102 marks a failure while saving the image.
		setResult(102,returnIntent);
		finish();
	}

	public void stopDialogWithOutOfMemoryError(){
		stopDialog();
		Intent returnIntent = getIntent();
		m_bProcessingImage = false;
		// Result code 101 marks an OutOfMemoryError while resizing the picture or its coordinates.
		setResult(101,returnIntent);
		finish();
	}

}
