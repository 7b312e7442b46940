/*
 * Drives the face liveness capture screen on Android: it styles the layout from the configuration
 * passed in the launching intent, then wires a face-liveness image processor and graphic overlay
 * onto the camera source that the base activity creates. Accelerometer and magnetometer events are
 * turned into a device orientation and pitch, which set an upright-device flag on that processor.
 * The processor's state changes come back through setState, which shows the matching instruction.
 * When a picture completes, its bytes are kept in a field and a background task crops them around
 * the overlay's face box, stores the image and finishes the activity with a result code.
 */
package com.callenex.icarsdk.newCapture.faceDetection.liveness;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.IcarImage;
import com.callenex.icarsdk.newCapture.base.IcarCaptureActivity_Base;
import com.callenex.icarsdk.newCapture.help.IcarCaptureActivity_HelpFace;
import com.callenex.icarsdk.utils.IcarSDK_Utils;

import java.io.IOException;

/**
 * Implements SensorEventListener so the same instance receives both accelerometer and magnetometer
 * events registered in onResume.
 */
public class IcarCaptureActivity_FaceLiveness extends IcarCaptureActivity_Base implements SensorEventListener {

    /**
     * Only this name is put into the result intent by stopDialog; nothing in this class writes to
     * it.
     */
    public final String PATH_SAVE_IMAGE = "IcarCapture_FinalImageBase64.txt";


	/**
	 * Assigned only in onResume on API 19 and above, so it stays null on older devices; onPause
	 * checks for that.
	 */
	private SensorManager mSensorManager;

    /**
     * Read from the "ServerConfig" intent extra in onCreate and dereferenced throughout without a
     * null check, so the launching intent must carry it.
     */
    public IcarCapture_Configuration config;


    // INTERNAL
    LivenessState myState = LivenessState.NONE;              //State of the liveness capture process
    /**
     * Filled in onPictureDidComplete on the caller's thread and read and cleared in
     * processDataOnStorage on the background thread.
     */
    byte[] mData = null;							   //Used to store data obtained from camera
    /**
     * The stop methods dismiss it only when it is showing.
     */
    ProgressDialog mProgressDialog = null;             //Progress bar and dialog for user interaction
    /**
     * Created once in onCreate; an AsyncTask instance can be executed only once, so a second
     * completed picture on the same activity would make execute throw IllegalStateException.
     */
    ProcessingCapture mProcessingCapture = null;       //Asynchronous class of process of image to binary
    TextView lbl_warnings = null;                      //LABEL Texto que recibe los avisos y alertas de la cara
    TextView lbl_icar_sdk_info = null;                      //LABEL Texto que recibe los avisos y alertas de la cara
    /**
     * Shown, with its frame animation running, only for the TAKE_OFF_GLASSES state.
     */
    ImageView step_face = null;                        // Step face.
    AnimationDrawable myFrameAnimation = null;         //Animation of step_face
    //Orientation sensor readings
    private final float[] mAccelerometerReading = new float[3];
    /**
     * Each reading array keeps the last event of its sensor, so the rotation matrix is always
     * built from the latest accelerometer reading paired with the latest magnetometer reading,
     * whichever arrived more recently.
     */
    private final float[] mMagnetometerReading = new float[3];
    /**
     * 3x3 rotation matrix filled by getRotationMatrix; getOrientation reads it to fill azimuth,
     * pitch and roll, in that order, in mOrientationAngles.
     */
    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientationAngles = new float[3];
    /**
     * pitchBySensor below this value counts as upright; 0.3 rad is about 17 degrees either side.
     */
    public final float PITCH_ALLOWED_OFFSET = (float) (0.3);     // This is the pitch allowed offset in radians
    /**
     * -1.5 rad is about -86 degrees, close to -pi/2, the angle getOrientation reports when the
     * device stands vertical.
     */
    public final float PITCH_POS_UP = (float) (-1.5);            // This pitch position means you are in vertical
    /**
     * Stays -1 until an accelerometer reading falls into one of the four quadrants in
     * updateOrientationAngles, and keeps its last value whenever a reading matches none.
     */
    int orient = -1;



    /*  State of the liveness capture process.
     */
    public enum LivenessState {
        GO_BACK,
        COME_CLOSER,
        BLINK_EYES,
        ACCEPTED,
        FACE_INSIDE,
        STAY_STILL,
        OPEN_EYES,
        EYES_NOT_DETECTED,
        MOUTH_NOT_DETECTED,
        DONT_SMILE,
        SMILE,
        TURN_HEAD_NO_FRONTAL,
        TURN_HEAD_BOTH_SIDES,
        TURN_HEAD_OTHER_SIDE,
        MOUTH_NOT_SMILE,
        MOUTH_SMILE,
        BLURRED,
        TAKE_OFF_GLASSES,
        DEVICE_POS_UP,
        OK_HEAD,
        OK_LIVENESS,
        OK_SMILE,
        NONE
    }


    /*
      * Starts the asynchronous class to process the photo obtained and formats it according to the configuration.
      * and ends this activity if everything is ok
      *
      */
    static class ProcessingCapture extends AsyncTask<Void, Void, Boolean> 
    {
        /**
         * Must be assigned before execute; onCreate sets it right after creating the task.
         */
        public IcarCaptureActivity_FaceLiveness icarCapture;

        public ProcessingCapture() { }
        
        @Override
        protected void onPreExecute() { }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs the crop and store off the UI thread; the boolean it returns reaches
            // onPostExecute.
            return icarCapture.processDataOnStorage();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On failure processDataOnStorage has already called an error stop method that set the
            // result and finished, so only success still needs stopDialog.
            if (success) {
                icarCapture.stopDialog();
            }
        }

        @Override
        protected void onCancelled() {
        }

        protected void onDestroy() {
        }
    }


    /*
     * Handles a tap on the preview; the tap is always consumed.
     *
     */
    @Override
    protected boolean onTap(float rawX, float rawY) {
        // The tap is passed on to the base handling and then reported as consumed.
        super.onTap(rawX, rawY);

        return true;
    }


    /** This method runs when we push the CANCEL button. 
     *
     *  This function is called by a clickListener added to button_cancel in the onCreate method.
     */
    void CancelProcessed()
    {
        // Calls the base class's back handling directly, leaving the activity through the same
        // path as the back key.
        super.onBackPressed();
    }


	@Override
	protected void onResume() 
	{
	    // Get updates from the accelerometer and magnetometer at a constant rate.
	    // To make batch operations more efficient and reduce power consumption,
	    // provide support for delaying updates to the application.
	    super.onResume();
        // The registerListener overload taking a maximum report latency exists only from API 19,
        // so older devices get no sensor updates and pitchRestrictionOK is never set from here.
        if  ( Build.VERSION.SDK_INT  >= 19) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // Both sensors report to this same listener; onSensorChanged tells them apart by
            // sensor type.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }
	}
	

	@Override
	protected void onPause() 
	{
	    // Unregistering with only the listener removes it from every sensor it was registered for,
	    // so both sensors stop together.
	    super.onPause();
	    // The sensor manager is only obtained on API 19 and above
	    if (mSensorManager != null)
	        mSensorManager.unregisterListener(this);
	}



    /**
     * This methods is a callback for the accelerometer sensor.
     *
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do something here if sensor accuracy changes.
        // You must implement this callback in your code.


    }


    /**
     *    Function needed to show  rotation device.
     *
     */
        public String getRotation(Context context){
        // Maps the display rotation to a label; anything other than 0, 90 or 180 degrees, that is
        // ROTATION_270, falls to the default branch.
        final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return "portrait";
            case Surface.ROTATION_90:
                return "landscape";
            case Surface.ROTATION_180:
                return "reverse portrait";
            default:
                return "reverse landscape";
        }
    }


    /**
     *    To keep track of the Sensor Orientation
     *
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Handle the events for which we registered
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the first three values, the x, y and z axes, are copied into the fixed-size
            // reading.
            System.arraycopy(event.values, 0, mAccelerometerReading,
                    0, mAccelerometerReading.length);

        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mMagnetometerReading,
                    0, mMagnetometerReading.length);

        }
        // Orientation is recomputed after every event of either sensor, so a fresh accelerometer
        // value is combined with the last stored magnetometer value and the other way round.
        updateOrientationAngles();
    }

    /**
     *    To calculate the  Sensor Orientation
     *
     */
    public void updateOrientationAngles() {
        // Update rotation matrix, which is needed to update orientation angles.
        mSensorManager.getRotationMatrix(mRotationMatrix, null,
                mAccelerometerReading, mMagnetometerReading);

        // getRotationMatrix returns false and leaves the matrix untouched when it cannot compute
        // one, for example before any magnetometer reading, when that array is still all zeros;
        // the matrix then stays all zeros and these angles come out as 0.
        mSensorManager.getOrientation(mRotationMatrix, mOrientationAngles);

        // Gravity is about 9.8 m/s2, so a threshold of 5 marks which axis carries most of it; for
        // example x = 0.3 and y = 9.7 means the device is upright in portrait, orient 0.
        if  (Math.abs(mAccelerometerReading[0]) < 5 && Math.abs(mAccelerometerReading[0]) > -5
                && mAccelerometerReading[1] > 5){
            orient = 0;
        }
        else if  (Math.abs(mAccelerometerReading[1]) < 5&& Math.abs(mAccelerometerReading[1]) > -5
                && mAccelerometerReading[0] < -5){
            // Most of gravity lies along negative x with y small, for example x = -9.6 and y =
            // 1.0, giving orient 90.
            orient = 90;

        }
        else if (Math.abs(mAccelerometerReading[0]) < 5 && Math.abs(mAccelerometerReading[0]) > -5
                && mAccelerometerReading[1] < -5 ){
            // Most of gravity lies along negative y, giving orient 180.
            orient = 180;
        }
        else if (Math.abs(mAccelerometerReading[1]) < 5&& Math.abs(mAccelerometerReading[1]) > -5
                && mAccelerometerReading[0] > 5 ){
            // Most of gravity lies along positive x, giving orient 270; a device lying flat, with
            // x and y both near 0, matches none of the four and orient keeps its old value.
            orient = 270;
        }

        Log.v("ORIENTATION", "value: " +orient);

        // Stays 0 for orient 180, 270 and -1, so in those cases the pitch check below always
        // passes.
        float pitchBySensor = 0;
        if  (orient == 90 ) {
            // In orient 90 roll is used as the tilt; roll 1.45 gives |-1.5 + 1.45| = 0.05, which
            // is under 0.3 and so counts as upright.
            pitchBySensor = Math.abs(PITCH_POS_UP + mOrientationAngles[2]);
            Log.v("PitchValue", "value: " +mOrientationAngles[2]);
        }
        else if (orient == 0) {
            // In portrait the pitch angle is used; pitch -1.45 gives |-1.5 + 1.45| = 0.05, which
            // passes, while pitch -1.0 gives 0.5, which fails.
            pitchBySensor = Math.abs(PITCH_POS_UP - mOrientationAngles[1]);
            Log.v("PitchValue", "value: " +mOrientationAngles[1]);
        }

        // The cast relies on onCreate having stored an IcarImageProcess_FaceLiveness in
        // mIcarImageProcess.
        IcarImageProcess_FaceLiveness mImageProcess = (IcarImageProcess_FaceLiveness) mIcarImageProcess;
        if  (pitchBySensor < PITCH_ALLOWED_OFFSET)
            mImageProcess.pitchRestrictionOK = true;
        else
            mImageProcess.pitchRestrictionOK = false;

        // If everything is 0 is because we havent receive new information
        if (mOrientationAngles[0] == 0 && mOrientationAngles[1] == 0 && mOrientationAngles[2] == 0)
            mImageProcess.pitchRestrictionOK = true;

        // "mOrientationAngles" now has up-to-date information.
    }


    //
    // Initiation of the Activity. This happens only on liveness detection.
    //
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.icar_activity_capture_face_liveness);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        hideStatusBar();

        // Get configuration object sent by the caller
        this.config = (IcarCapture_Configuration) getIntent().getSerializableExtra("ServerConfig");


        // Gets references of labels and customize them
        lbl_warnings = (TextView) findViewById(R.id.lbl_warnings);
        lbl_warnings.setTextColor(Color.RED);
        lbl_warnings.setText("");

        lbl_icar_sdk_info = (TextView) findViewById(R.id.icar_sdk_info);
        lbl_icar_sdk_info.setTextColor(Color.parseColor("#3399B5"));
        // -1 means no toolbar text style is configured, and the default appearance is kept.
        if (this.config.customized_FaceLiveness.style_text_Toolbar != -1 )
            lbl_icar_sdk_info.setTextAppearance(getBaseContext(), this.config.customized_FaceLiveness.style_text_Toolbar);


        // Gets reference of step image
        step_face = (ImageView) findViewById(R.id.step_face);
        step_face.setImageBitmap(null);
        // The background must be an animation-list drawable, because the next statement casts it
        // to AnimationDrawable.
        step_face.setBackgroundResource(R.drawable.frame_animation);
        // Gets the animation of step_face
        myFrameAnimation = (AnimationDrawable) step_face.getBackground();


        GraphicOverlay_FaceLiveness graphicOverlay = (GraphicOverlay_FaceLiveness) findViewById(R.id.graphicOverlay);
        // The processor is given this activity, which lets it report states back through setState.
        IcarImageProcess_FaceLiveness imageProcess = new IcarImageProcess_FaceLiveness(graphicOverlay, this);
        // Stored in the base class fields, from which updateOrientationAngles and
        // processDataOnStorage cast them back to their face liveness types.
        this.mIcarImageProcess =  imageProcess;
        imageProcess.enableVibrator = this.config.enableVibrationFaceDetection;
        this.mGraphicOverlay = graphicOverlay;
        this.mGraphicOverlay.setConfiguration(this.config);

        LinearLayout linear_layout_info_steps = (LinearLayout) findViewById(R.id.linear_layout_info_steps);
        linear_layout_info_steps.setAlpha(0.8f);


        // Customize toolbar and header of the interface
        RelativeLayout relative_layout_botonera = (RelativeLayout) findViewById(R.id.relative_layout_botonera);
        relative_layout_botonera.setBackgroundColor(this.config.customized_FaceLiveness.color_Toolbar);
        relative_layout_botonera.setAlpha(this.config.customized_FaceLiveness.alpha_Toolbar);
        LinearLayout linear_layout_top = (LinearLayout) findViewById(R.id.linear_layout_top);
        linear_layout_top.setBackgroundColor(this.config.customized_FaceLiveness.color_Header);
        linear_layout_top.setAlpha(this.config.customized_FaceLiveness.alpha_Header);


        // SAVING IMAGE MESSAGE
        mProgressDialog = new ProgressDialog(this);

        // The single task instance, linked back to this activity so that doInBackground can reach
        // processDataOnStorage.
        mProcessingCapture = new ProcessingCapture();
        mProcessingCapture.icarCapture = this;
        
        // BUTTON CANCEL
        ImageButton button_cancel = (ImageButton) findViewById(R.id.button_cancel);        
        button_cancel.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
              CancelProcessed();
          }
          });

        // BUTTON HELP
    ImageButton button_open_help = (ImageButton) findViewById(R.id.button_open_help);
        button_open_help.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            Intent i = new Intent(IcarCaptureActivity_FaceLiveness.this, IcarCaptureActivity_HelpFace.class);
              // The help screen is given the same configuration as this capture.
              i.putExtra("ServerConfig", config);
            startActivity(i);
          }
          });
        // Visible by default and hidden only when the configuration turns the help button off.
        button_open_help.setVisibility(View.VISIBLE);

        // Show button help 
        if ( !config.customized_FaceLiveness.show_HelpButton )
            button_open_help.setVisibility(View.INVISIBLE);


        if ( !config.customized_FaceLiveness.show_logoIcar )
        {
            ImageView logoCalleNex = (ImageView) findViewById(R.id.logoCalleNex);        
            logoCalleNex.setVisibility(View.INVISIBLE);            
        }
            
        // Runs after the processor and overlay fields are set; the camera source it produces is
        // handed to the processor on the next line.
        super.onCreateCameraSource();                 // Creates the camera source
        mIcarImageProcess.setCameraSource(mCameraSource);

    }



    /*
     * method called when the capture is cancelled
     * currently times out this activity
     */
    @Override
    public void onPictureDidCancel()
    {
        // A cancelled capture ends the same way as a timeout in the base class.
        super.onTimeOut();
    }
    

    /*
     * method called when the detector obtains an image from the detector camera
     * and ends this activity if everything went ok
     */
    @Override
    public void onPictureDidComplete(byte[] data) 
    {
        // The bytes must be stored before execute, because doInBackground reads them from this
        // field rather than receiving them as a parameter.
        mData = data;
        mProcessingCapture.execute();
    }
    
    boolean processDataOnStorage()
    {
        Bitmap portrait = null;
        
        
        try
        {
            GraphicOverlay_FaceLiveness graphicOverlay = (GraphicOverlay_FaceLiveness) mGraphicOverlay;
            // The overlay's face box is given in fractions of the frame, which is why the values
            // below are clamped at 0 and checked against 1.
            float faceCentral_x = graphicOverlay.x_percent;
            float faceCentral_y = graphicOverlay.y_percent;
            float faceCentral_w = graphicOverlay.w_percent;
            float faceCentral_h = graphicOverlay.h_percent;

            // The box is moved up by half of this margin and grown by all of it, adding 0.1 above
            // and 0.1 below; for example y = 0.3 and h = 0.4 become y = 0.2 and h = 0.6.
            float error_y = 0.2f ;

            faceCentral_y -= error_y * 0.5f;
            if  ( faceCentral_y < 0 ) faceCentral_y = 0;

            faceCentral_h += error_y;
            // Only the growth is undone when the box would pass the bottom edge; for example y =
            // 0.5 and h = 0.45 become y = 0.4 and h = 0.65, which ends at 1.05, so h goes back to
            // 0.45 and the box covers 0.4 to 0.85.
            if  ( (faceCentral_y + faceCentral_h) > 1  ) faceCentral_h -= error_y;

            
            portrait = IcarSDK_Utils.resizeByteArray_SelfieMode(mData, this.config, faceCentral_x, faceCentral_y, faceCentral_w, faceCentral_h);
            mData = null;

        } catch ( OutOfMemoryError e) { 
           Log.e("Exception", "OutOfMemoryError -->resizeBitmap");
           // Out of memory while resizing finishes the activity with result code 101.
           stopDialogWithOutOfMemoryError();
           return false;
        }


        mData = null;
        
        try
        {
            // Stores the cropped portrait in the configured capture type; an IOException and any
            // other Exception both end with result code 102.
            IcarImage.setImage(getBaseContext(), portrait, this.config.typeCaptureImage);
        } catch ( IOException e) {
            Log.e("Exception", "IO ERROR -->saveBitmapOnFile");
            stopDialogWithIOError();
            return false;
        }  catch ( Exception e) {
            Log.e("Exception", "Exception-->saveBitmapOnFile");
            stopDialogWithIOError();
            return false;
        }  
                
        return true;
    }


    /*
     * method that closes all dialogs and activities
     * and sets the oncomplete result code and the
     * path to the modified file on storage
     * This method is called by the Asynchronous class ProcessingCapture, when the job is done.
     */
    public void stopDialog() 
    {
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        // The launching intent is reused as the result, so its existing extras, such as
        // ServerConfig, go back to the caller together with these two.
        Intent intent = getIntent();
        intent.putExtra("CapturedImage_Base64", PATH_SAVE_IMAGE);
        // -1 is returned as the image resolution value.
        intent.putExtra("CapturedImage_ImageResolution", -1);

        setResult(RESULT_OK, intent);
        finish();
    }
    
    
    /*
     * method that closes all dialogs and activities
     * and sets the resultCode to 102
     */
    public void stopDialogWithIOError() 
    {
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        // 102 marks a failure while storing the image.
        setResult(102, getIntent());
        finish();
    }
    
    
    /*
     * method that closes all dialogs and activities
     * and sets the resultCode to 101
     */
    public void stopDialogWithOutOfMemoryError() 
    {
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        // 101 marks running out of memory while resizing.
        setResult(101, getIntent());
        finish();
    }


    
    /*
     * method for informative state changes
     *
     */
    public void setState(LivenessState state)
    {
        // The state is recorded before the switch, so states that have no case still update
        // myState.
        myState = state;
        // Every case changes views, so this must run on the UI thread.
        switch (state) 
        {
            case FACE_INSIDE:
                // FACE_INSIDE, unlike most cases, leaves the warnings label and the info label's
                // alpha as they are.
                String tmp_str = getBaseContext().getString(R.string.icar_sdk_place_face_inside_1)  + " " + getBaseContext().getString(R.string.icar_sdk_place_face_inside_2);
                lbl_icar_sdk_info.setText(tmp_str);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                break;
            case STAY_STILL:
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                lbl_warnings.setVisibility(View.INVISIBLE);
                // The message pairs the first come-closer string with the stay-still string.
                tmp_str = getBaseContext().getString(R.string.icar_sdk_please_come_closer_1)  + " " + getBaseContext().getString(R.string.icar_sdk_face_stay_still);
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                break;
            case GO_BACK:
                tmp_str = getBaseContext().getString(R.string.icar_sdk_go_back_1)  + " " + getBaseContext().getString(R.string.icar_sdk_go_back_2);
                lbl_icar_sdk_info.setText(tmp_str);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                lbl_warnings.setVisibility(View.INVISIBLE);
                break;
            case DEVICE_POS_UP:
                tmp_str = getBaseContext().getString(R.string.icar_sdk_device_pos_up);
                lbl_icar_sdk_info.setText(tmp_str);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                lbl_warnings.setVisibility(View.INVISIBLE);
                break;
            case COME_CLOSER:
                tmp_str = getBaseContext().getString(R.string.icar_sdk_please_come_closer_1)  + " " + getBaseContext().getString(R.string.icar_sdk_please_come_closer_2);
                lbl_icar_sdk_info.setText(tmp_str);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                lbl_warnings.setVisibility(View.INVISIBLE);
                break;
            case BLINK_EYES:
                lbl_warnings.setVisibility(View.INVISIBLE);
                tmp_str = getBaseContext().getString(R.string.icar_sdk_blink_eyes_1)  + " " + getBaseContext().getString(R.string.icar_sdk_blink_eyes_2);;
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                break;
            case ACCEPTED:
                lbl_warnings.setVisibility(View.INVISIBLE);
                tmp_str = getBaseContext().getString(R.string.icar_sdk_accept_thanks_1)  + " " + getBaseContext().getString(R.string.icar_sdk_accept_thanks_2);;
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                break;
            case BLURRED:
                lbl_warnings.setVisibility(View.INVISIBLE);
                tmp_str = getBaseContext().getString(R.string.icar_sdk_face_blurred);
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                break;
            case TAKE_OFF_GLASSES:
                lbl_warnings.setVisibility(View.INVISIBLE);
                tmp_str = getBaseContext().getString(R.string.icar_sdk_take_off_glasses);
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                // TAKE_OFF_GLASSES is the only state that starts the step animation and shows its
                // image; all the other handled states stop it and hide it.
                myFrameAnimation.start();  // Start animation
                step_face.setVisibility(View.VISIBLE);
                break;
            case TURN_HEAD_NO_FRONTAL:
                lbl_warnings.setVisibility(View.INVISIBLE);
                tmp_str = getBaseContext().getString(R.string.icar_sdk_please_look_front_1)  + " " + getBaseContext().getString(R.string.icar_sdk_please_look_front_2);;
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                break;
            case TURN_HEAD_BOTH_SIDES:
                lbl_warnings.setVisibility(View.INVISIBLE);
                tmp_str = getBaseContext().getString(R.string.icar_sdk_turn_head_left_right_1)  + " " + getBaseContext().getString(R.string.icar_sdk_turn_head_left_right_2);;
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                break;
            case TURN_HEAD_OTHER_SIDE:
                lbl_warnings.setVisibility(View.INVISIBLE);
                tmp_str = getBaseContext().getString(R.string.icar_sdk_turn_head_oher_side_1)  + " " + getBaseContext().getString(R.string.icar_sdk_turn_head_oher_side_2);;
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                break;
            case MOUTH_NOT_SMILE:
                lbl_warnings.setVisibility(View.INVISIBLE);
                tmp_str = getBaseContext().getString(R.string.icar_sdk_please_be_serious_1)  + " " + getBaseContext().getString(R.string.icar_sdk_please_be_serious_2);;
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                break;
            case MOUTH_SMILE:
                lbl_warnings.setVisibility(View.INVISIBLE);
                tmp_str = getBaseContext().getString(R.string.icar_sdk_big_smile_1)  + " " + getBaseContext().getString(R.string.icar_sdk_big_smile_2);;
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                break;
            case SMILE:
                lbl_warnings.setVisibility(View.INVISIBLE);
                tmp_str = getBaseContext().getString(R.string.icar_sdk_yes);
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                break;
            case DONT_SMILE:
                lbl_warnings.setVisibility(View.INVISIBLE);
                tmp_str = getBaseContext().getString(R.string.icar_sdk_not);
                lbl_icar_sdk_info.setText(tmp_str);
                lbl_icar_sdk_info.setAlpha(1);
                myFrameAnimation.stop();  // Stop animation
                step_face.setVisibility(View.INVISIBLE);
                break;
            // OPEN_EYES, EYES_NOT_DETECTED, MOUTH_NOT_DETECTED, OK_HEAD, OK_LIVENESS, OK_SMILE and
            // NONE reach this point and leave the screen as it is.
            default:
                break;
        }
    }



}
