/*
 * Hosts the manual document capture. It reads the capture configuration from the launching intent,
 * wires the toolbar, help and cancel buttons, attaches the document overlay and frame processor,
 * and starts timers that hide the guide. Pressing capture sets m_bProcessingImage and asks the
 * camera for a picture. The JPEG bytes arrive in onPictureDidComplete, are kept in mData and are
 * handed to the ProcessingCapture task, which resizes and stores them through IcarImage on a
 * worker thread. Each processing outcome ends in a stop method that dismisses the progress dialog,
 * sets result RESULT_OK, 101 or 102, and finishes.
 */
package com.callenex.icarsdk.newCapture.captureDoc.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.IcarImage;
import com.callenex.icarsdk.newCapture.base.IcarCaptureActivity_Base;
import com.callenex.icarsdk.newCapture.help.IcarCaptureActivity_HelpDocCaptureDoc;
import com.callenex.icarsdk.utils.IcarSDK_Utils;

import org.opencv.android.OpenCVLoader;

import java.io.IOException;

/**
 * Activity for the document capture.
 */
public class IcarCaptureActivity_CaptureDoc
        extends IcarCaptureActivity_Base {

    //==============================================================================================
    // Constantes
    //==============================================================================================

    protected static final String PATH_SAVE_IMAGE = "IcarCapture_FinalImageBase64.txt";

    //==============================================================================================
    // Variables
    //==============================================================================================

    //Variables visuales pública más importante
    public Button btnCancel;

    /**
     * Read from the "ServerConfig" intent extra in onCreate and passed to the overlay and the help
     * screen. The other methods dereference it without a null check.
     */
    public IcarCapture_Configuration config;

    /**
     * Busy flag. It is set when a picture is requested and cleared on cancel, on null data and in
     * each stop method, so capture and cancel are ignored while a picture is in progress.
     */
    boolean m_bProcessingImage = false;

    ProgressDialog mProgressDialog = null;                   // Variable referida al ProgressDialog

    ProcessingCapture mProcessingCapture = null; // Tarea asíncrona que se ejecuta una vez obtenida una fotografía.
    /**
     * Holds the JPEG only until processDataOnStorage has resized it. It is then set to null so the
     * array can be collected.
     */
    byte[] mData = null;                         // Array de bytes. En esta variable se almacena la imagen en formato jpg.

    public LinearLayout linear_layout_botonera;
    public TextView lblDocInsideBox;
    public ImageButton btnTakePicture;
    public ImageButton btnOpenHelp, btnCloseHelp;

    //==============================================================================================
    // Private Methods
    //==============================================================================================

    /**
     * Salimos del activity si no se está procesando una imagen.
     */
    void CancelPressed() {

        // Back is ignored while m_bProcessingImage is set, so the activity stays open until a stop
        // method finishes it.
        if (!m_bProcessingImage) {

            super.onBackPressed();
        }
    }

    /**
     * Returns the source rotated by angle degrees, with filtering, using the full source area. For
     * example, at 90 degrees a 400x300 bitmap comes back as 300x400.
     */
    public Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),matrix, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.icar_activity_capture_doc);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        config = (IcarCapture_Configuration) getIntent().getSerializableExtra("ServerConfig");

        mProgressDialog = new ProgressDialog(this);
        mProcessingCapture = new ProcessingCapture();
        mProcessingCapture.icarCapture = this;

        linear_layout_botonera = (LinearLayout)findViewById(R.id.linear_layout_botonera);
        linear_layout_botonera.setBackgroundColor(config.customized_CaptureDoc.color_Toolbar);
        linear_layout_botonera.setAlpha(config.customized_CaptureDoc.alpha_Toolbar);

        lblDocInsideBox = (TextView) findViewById(R.id.info_doc_inside_box);
        lblDocInsideBox.setText(config.customized_CaptureDoc.text_Center);
        lblDocInsideBox.setTextColor(Color.WHITE);
        lblDocInsideBox.setBackgroundColor(Color.argb(100, 0, 0, 0));

        btnOpenHelp = (ImageButton) findViewById(R.id.button_open_help);
        btnOpenHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(
                        IcarCaptureActivity_CaptureDoc.this,
                        IcarCaptureActivity_HelpDocCaptureDoc.class);

                // The help screen receives the same configuration object under the same key this
                // activity read it from.
                intent.putExtra("ServerConfig", config);
                IcarCaptureActivity_CaptureDoc.this.startActivity(intent);
            }
        });

        if (!config.customized_CaptureDoc.show_HelpButton) {

            btnOpenHelp.setVisibility(View.INVISIBLE);
        }

        btnTakePicture = (ImageButton) findViewById(R.id.button_manual_capture);
        btnTakePicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!m_bProcessingImage) {

                    lblDocInsideBox.setVisibility(View.INVISIBLE);
                    ((GraphicOverlay_CaptureDoc)mGraphicOverlay).paintRectangle = false;
                    mGraphicOverlay.invalidate();

                    // The flag is set before takePicture, so a second tap or a cancel that comes
                    // before the picture callback is ignored.
                    m_bProcessingImage = true;
                    mCameraSource.takePicture();
                }
            }
        });

        btnCancel = (Button) findViewById(R.id.button_cancel);
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CancelPressed();
            }
        });

        ImageButton imageBtnCancel = (ImageButton) findViewById(R.id.imageBtnCancel);
        imageBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CancelPressed();
            }
        });

        // Guardamos referencia a GraphicOverlay
        final GraphicOverlay_CaptureDoc overlayCaptureDoc = (GraphicOverlay_CaptureDoc) findViewById(R.id.graphicOverlay);
        // The overlay comes from the layout. It must be stored in mGraphicOverlay before
        // setConfiguration and before any handler below casts it back.
        mIcarImageProcess = new IcarImageProcess_CaptureDoc(overlayCaptureDoc, IcarCaptureActivity_CaptureDoc.this);
        mGraphicOverlay = overlayCaptureDoc;

        mGraphicOverlay.setConfiguration(config);

        super.onCreateCameraSource();
        // mCameraSource is handed to the frame processor only after onCreateCameraSource has run.
        mIcarImageProcess.setCameraSource(mCameraSource);

        // A value of -1 disables this timer. Otherwise it is a delay in milliseconds, after which
        // the guide text and bands disappear just as they do on capture.
        if (config.customized_CaptureDoc.time_ToDisappear_Background != -1) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    lblDocInsideBox.setVisibility(View.INVISIBLE);
                    ((GraphicOverlay_CaptureDoc)mGraphicOverlay).paintRectangle = false;
                    mGraphicOverlay.invalidate();
                }

            }, config.customized_CaptureDoc.time_ToDisappear_Background);
        }

        // This timer runs only when a template resource is configured. It sets the template to
        // null without invalidating, so the change appears on the next redraw, such as the one
        // IcarImageProcess_CaptureDoc posts every eleventh frame.
        if ((config.customized_CaptureDoc.resource_Template != -1) && (config.customized_CaptureDoc.time_ToDisappear_Template != -1)) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    overlayCaptureDoc.template = null;
                }

            }, config.customized_CaptureDoc.time_ToDisappear_Template);
        }
    }

    @Override
    public void onPictureDidCancel() {

        // In test mode with forceCapturePicture set, a cancelled capture still goes through
        // captureTestMode and does not clear the busy flag here.
        if (config.captureTestMode.enableTestMode && config.captureTestMode.forceCapturePicture) {

            captureTestMode();

        } else {

            m_bProcessingImage = false;
            Toast.makeText(getBaseContext(), "Acquistion canceled. Try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPictureDidComplete(byte[] data) {

        if (config.captureTestMode.enableTestMode && config.captureTestMode.forceCapturePicture) {

            captureTestMode();

        } else if (data != null) {

            // Guardamos imagen
            mData = data;
            // Iniciamos el Dialog
            startDialog();
            // Iniciamos tarea en segundo plano
            mProcessingCapture.execute();

        } else {

            // Null data only clears the busy flag, with no message, so the user can press capture
            // again.
            m_bProcessingImage = false;
        }
    }

    @Override
    protected boolean onTap(float rawX, float rawY) {

        super.onTap(rawX, rawY);

        // Unlike the background timer, a tap also removes the template. The method returns true
        // whether or not this setting is on.
        if (config.customized_CaptureDoc.disappear_With_Tap) {

            lblDocInsideBox.setVisibility(View.INVISIBLE);
            ((GraphicOverlay_CaptureDoc)mGraphicOverlay).paintRectangle = false;
            ((GraphicOverlay_CaptureDoc)mGraphicOverlay).template = null;
            mGraphicOverlay.invalidate();
        }

        return true;
    }

    //==============================================================================================
    // OpenCV
    //==============================================================================================

    static {

        // Runs once, when the class is loaded. A failed OpenCV load is only logged, and the
        // activity still starts.
        if (!OpenCVLoader.initDebug())
            Log.i("OpenCV_Test", "OpenCV Error!");
        else
            Log.i("OpenCV_Test", "OpenCV loaded successfully");
    }

    //==============================================================================================
    // Procesado de la imagen
    //==============================================================================================

    boolean processDataOnStorage() {

        // Runs on the AsyncTask worker thread. It returns false after an error path has already
        // finished the activity, and true once the image has been stored.
        Bitmap image = null;

        try {

            // Resizing uses limits taken from config. An OutOfMemoryError here ends the activity
            // with result code 101.
            image = IcarSDK_Utils.resizeByteArray(mData, config);
            mData = null;   // Liberamos memoria

        } catch (OutOfMemoryError error) {

            Log.e("Exception", "OutOfMemoryError -->resizeBitmap");
            stopDialogWithOutOfMemoryError();
            return false;
        }

        mData = null;

        try {

            Point points[] = new Point[] {

                    new Point(-1, -1),
                    new Point(-1, -1),
                    new Point(-1, -1),
                    new Point(-1, -1) };

            // Any failure while storing, whether IOException or another Exception, ends the
            // activity with result code 102.
            IcarImage.setImage(this.getBaseContext(), image, config.typeCaptureImage, points, true, true);

        } catch (IOException ex) {

            Log.e("Exception", "IO ERROR -->saveBitmapOnFile");
            stopDialogWithIOError();
            return false;

        } catch (Exception ex) {

            Log.e("Exception", "Exception-->saveBitmapOnFile");
            stopDialogWithIOError();
            return false;
        }

        // The bitmap is recycled only after a successful store, because the error paths return
        // before this line.
        image.recycle();
        return true;
    }

    /**
     * The class is static, so it holds no implicit activity reference. The activity is set through
     * icarCapture in onCreate, before execute is called.
     */
    static class ProcessingCapture extends AsyncTask<Void, Void, Boolean> {

        /** referencia a la activity por la cual fue invocado este asych task*/
        public IcarCaptureActivity_CaptureDoc icarCapture;

        //==========================================================================================
        // Métodos
        //==========================================================================================

        public ProcessingCapture() {

        }

        @Override
        protected void onPreExecute () {
        }

        /** Asych task*/
        @Override
        protected Boolean doInBackground(Void ... args) {

            return icarCapture.processDataOnStorage();
        }

        @Override
        protected void onPostExecute (Boolean result) {

            // A false result needs no handling here, because processDataOnStorage has already
            // called the matching error stop method.
            if (result) {

                icarCapture.stopDialog();
            }
        }

        @Override
        protected void onCancelled() {

        }

        protected void onDestroy() {


        }
    }

    /**
     * Show the ProgressDialog
     */
    public void startDialog() {

        // The guard keeps a second call from showing the dialog again. The dialog cannot be
        // cancelled by the user, so it stays up until a stop method dismisses it.
        if (!mProgressDialog.isShowing()) {

            mProgressDialog.setMessage(getString(R.string.icar_sdk_saving_photo_capture));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * Hide the ProgressDialog and finish with the captured image
     */
    public void stopDialog() {

        if (mProgressDialog.isShowing()) {

            mProgressDialog.dismiss();
        }

        // The result reuses the launching intent. The caller gets its own extras back, plus the
        // file name under CapturedImage_Base64 and -1 as the resolution.
        Intent intent = getIntent();
        intent.putExtra("CapturedImage_Base64", PATH_SAVE_IMAGE);
        intent.putExtra("CapturedImage_ImageResolution", -1);

        m_bProcessingImage = false;
        this.setResult(RESULT_OK, intent);
        finish();
    }

    public void stopDialogWithIOError() {

        if (mProgressDialog.isShowing()) {

            mProgressDialog.dismiss();
        }

        Intent intent = getIntent();

        m_bProcessingImage = false;
        // Result 102 reports a storage failure. The intent carries no image extras.
        this.setResult(102, intent);
        finish();
    }

    public void stopDialogWithOutOfMemoryError() {

        if (mProgressDialog.isShowing()) {

            mProgressDialog.dismiss();
        }

        Intent intent = getIntent();

        m_bProcessingImage = false;
        // Result 101 reports running out of memory while resizing.
        this.setResult(101, intent);
        finish();
    }
}
