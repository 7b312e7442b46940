package com.callenex.icarsdk.newCapture.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.IcarImage;
import com.callenex.icarsdk.newCapture.base.camera.CameraSource;
import com.callenex.icarsdk.newCapture.base.camera.CameraSourcePreview;
import com.callenex.icarsdk.newCapture.faceDetection.liveness.IcarImageProcess_FaceLiveness;
import com.callenex.icarsdk.utils.IcarSDK_Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base capture screen that owns the camera source, preview and overlay, routes touches to the tap
 * and scale detectors, and receives picture callbacks that subclasses override. A subclass must
 * set mGraphicOverlay and mIcarImageProcess before calling onCreateCameraSource, because both are
 * read there.
 */
public class IcarCaptureActivity_Base extends AppCompatActivity implements CameraSource.PictureCallback {
    private String TAG = "IcarCaptureAct_Base";
    protected CameraSourcePreview mPreview;
    protected GraphicOverlay_Base mGraphicOverlay;
    protected CameraSource mCameraSource;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Request code checked in onRequestPermissionsResult. Results carrying any other code are
     * passed on to super.
     */
    private int RC_HANDLE_CAMERA_PERM = 2;
    protected IcarImageProcess_Base mIcarImageProcess;

    /**
     * Intent extra keys read in onCreateCameraSource. Missing int extras default to 0, AutoFocus
     * defaults to true, and UseLight and FrontCamera default to false.
     */
    public static final String UseLight = "UseLight";
    public static final String AutoFocus = "AutoFocus";
    public static final String FrontCamera = "FrontCamera";
    public static final String WidthRes = "WidthRes";
    public static final String HeightRes = "HeightRes";
    public static final String WidthResPic = "WidthResPic";
    public static final String HeightResPic = "HeightResPic";
    public static final String FPS = "FPS";
    private boolean useFrontCamera;
    private int wPicture;
    private int hPicture;
    private int widhtResolution;
    private int heightResolution;
    private int fps;
    private IcarCapture_Configuration captureConf;


    public float W;
    public float H;
    public float X;
    public float Y;

    /**
     * Creates the camera source with the requested facing, preview and picture sizes,
     * frame rate, focus mode and flash mode.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useF) {
        Context context = getApplicationContext();
        CameraSource.Builder builder = new CameraSource.Builder(context)
                .setFacing(useFrontCamera ? 1 : 0)
                .setRequestedPreviewSize(this.widhtResolution, this.heightResolution)
                .setRequestedFps(this.fps)
                .setIcarImageProcess(mIcarImageProcess)
                .setRequestedPictureSize(this.wPicture, this.hPicture);


        // The focus mode is only requested from Ice Cream Sandwich on. When autoFocus is false,
        // null is passed instead of a mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // Torch mode keeps the flash lit for the whole preview, not just at the shutter. Null is
        // passed when the light is off.
        mCameraSource = builder
                .setFlashMode(useF ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();

        // Links the overlay and camera source and routes picture results to this activity.
        mCameraSource.overlay = mGraphicOverlay;
        mCameraSource.setPictureCallback(this);
        mIcarImageProcess.setCameraSource(mCameraSource);
    }

    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Raw coordinates are absolute screen positions, not view-relative. If onTap returns
            // false, the default listener result is used.
            return onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false means the detector keeps accumulating the scale factor. No zoom is
            // applied.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // True keeps the detector tracking the gesture until onScaleEnd.
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    /**
     * Called when the time for capture is over.
     * Pop up screen to some actions.
     */
    public void onTimeOut() {

        // Only valid when mIcarImageProcess is an IcarImageProcess_FaceLiveness, because Retry
        // casts it to that type.
        final AlertDialog alertDialog = new AlertDialog.Builder(IcarCaptureActivity_Base.this).create();
        alertDialog.setTitle(getResources().getString(R.string.icar_sdk_timeout_process));
        alertDialog.setMessage(getResources().getString(R.string.icar_sdk_timeout_process_question));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.icar_sdk_btn_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                ((IcarImageProcess_FaceLiveness) mIcarImageProcess).ResetTimeOutAux();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.icar_sdk_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                // No setResult call here, so the caller gets whatever result was set before, or
                // RESULT_CANCELED if none was.
                IcarCaptureActivity_Base.this.finish();
            }
        });

        alertDialog.show();
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Cam permission not granted.Req permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is needed, the permission is requested at once. Otherwise an
        // indefinite Snackbar is shown, and the request is sent only after OK is tapped.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        IcarCaptureActivity_Base thisActivity = IcarCaptureActivity_Base.this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        // The Snackbar is anchored to mGraphicOverlay, so the overlay must already exist.
        Snackbar.make(mGraphicOverlay, R.string.icar_skd_permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.icar_sdk_btn_ok, listener)
                .show();
    }


    /**
     * Called when picture data from the camera is received.
     * Subclasses override this to handle the picture.
     */
    @Override
    public void onPictureDidComplete(byte[] imageData) {
    }

    /**
     * Called when the picture capture was canceled.
     * Subclasses override this to handle the cancellation.
     */
    @Override
    public void onPictureDidCancel() {
    }

    /**
     * Decodes with inSampleSize = scaleNum and retries one step coarser on OutOfMemoryError. For
     * example, starting at 1 it tries 1, 2, … 6 and returns null if 6 also fails. Any other
     * exception returns null at once.
     */
    public static Bitmap loadBitmapSafety(byte[] data, int offset, int len, int scaleNum) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = scaleNum;
        try {
            return BitmapFactory.decodeByteArray(data, offset, len, opt);
        } catch (OutOfMemoryError outMemory) {
            if (scaleNum == 6) {
                return null;
            }
            return loadBitmapSafety(data, offset, len, scaleNum + 1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called on a confirmed single tap with its raw screen coordinates.
     */
    protected boolean onTap(float rawX, float rawY) {
        // By default every confirmed tap is consumed.
        return true;
    }

    public void captureTestMode() {

        // Test mode: the result comes from drawables bundled in the configuration instead of the
        // camera, and the activity always finishes. The "ServerConfig" extra must be present.
        IcarCapture_Configuration conf = (IcarCapture_Configuration) getIntent().getSerializableExtra("ServerConfig");

        // Result code used when the test capture fails: 107 by default, 102 when an exception was thrown
        int defResult = 107;
        boolean captureProcessOK = true;

        // A simulated user cancel returns RESULT_CANCELED with no image.
        if (conf.captureTestMode.canceledByUser) {
            setResult(Activity.RESULT_CANCELED, getIntent());
            this.finish();
            return;
        }

        if (conf.m_eCaptureProcess == IcarCapture_Configuration.IcarCaptureProcess.CAPTURE_IMAGE) {

            try {
                Bitmap bitmap;
                Bitmap resized;
                ByteArrayOutputStream bos;
                byte[] bitmapdata;
                Resources res = this.getResources();

                switch (conf.typeCaptureImage) {
                    case IMAGE_BACK:

                        // -1 means no back resource is configured, which ends with result 107.
                        if (conf.captureTestMode.resource_back != -1) {

                            bitmap = BitmapFactory.decodeResource(res, conf.captureTestMode.resource_back);

                            bos = new ByteArrayOutputStream();
                            // The drawable is re-encoded as JPEG at quality 98 so resizeByteArray
                            // receives encoded bytes. The source bitmap is recycled once the
                            // resized copy exists.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 98, bos);
                            bitmapdata = bos.toByteArray();

                            resized = IcarSDK_Utils.resizeByteArray(bitmapdata, conf);
                            bitmap.recycle();

                            if (resized != null) {
                                // points must hold at least 8 ints, as x,y pairs for four corners.
                                // For example, {0,0, 100,0, 100,60, 0,60} gives (0,0) (100,0)
                                // (100,60) (0,60). With points, the image is stored with those
                                // corners and a last flag of false. Without points, corners are
                                // null and the last flag is true.
                                if (conf.captureTestMode.enableTestMode && conf.captureTestMode.points != null) {

                                    Point points[] = new Point[4];
                                    points[0] = new Point(conf.captureTestMode.points[0], conf.captureTestMode.points[1]);
                                    points[1] = new Point(conf.captureTestMode.points[2], conf.captureTestMode.points[3]);
                                    points[2] = new Point(conf.captureTestMode.points[4], conf.captureTestMode.points[5]);
                                    points[3] = new Point(conf.captureTestMode.points[6], conf.captureTestMode.points[7]);

                                    IcarImage.setImage(getBaseContext(), resized, conf.typeCaptureImage, points, false, false);
                                } else {
                                    IcarImage.setImage(getBaseContext(), resized, conf.typeCaptureImage, null, false, true);
                                }

                            } else {
                                captureProcessOK = false;
                            }

                        } else {
                            captureProcessOK = false;
                        }

                        break;

                    case IMAGE_FRONT:

                        if (conf.captureTestMode.resource_front != -1) {

                            bitmap = BitmapFactory.decodeResource(res, conf.captureTestMode.resource_front);

                            bos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 98, bos);
                            bitmapdata = bos.toByteArray();

                            resized = IcarSDK_Utils.resizeByteArray(bitmapdata, conf);
                            bitmap.recycle();

                            if (resized != null) {
                                if (conf.captureTestMode.enableTestMode && conf.captureTestMode.points != null) {

                                    Point points[] = new Point[4];
                                    points[0] = new Point(conf.captureTestMode.points[0], conf.captureTestMode.points[1]);
                                    points[1] = new Point(conf.captureTestMode.points[2], conf.captureTestMode.points[3]);
                                    points[2] = new Point(conf.captureTestMode.points[4], conf.captureTestMode.points[5]);
                                    points[3] = new Point(conf.captureTestMode.points[6], conf.captureTestMode.points[7]);

                                    IcarImage.setImage(getBaseContext(), resized, conf.typeCaptureImage, points, false, false);
                                } else {
                                    IcarImage.setImage(getBaseContext(), resized, conf.typeCaptureImage, null, false, true);
                                }
                            } else {
                                captureProcessOK = false;
                            }

                        } else {
                            captureProcessOK = false;
                        }
                        break;

                    case IMAGE_FACE:

                        // Face images are always stored without corner points.
                        if (conf.captureTestMode.resource_face != -1) {

                            bitmap = BitmapFactory.decodeResource(res, conf.captureTestMode.resource_face);

                            bos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 98, bos);
                            bitmapdata = bos.toByteArray();

                            resized = IcarSDK_Utils.resizeByteArray(bitmapdata, conf);
                            bitmap.recycle();

                            if (resized != null) {

                                IcarImage.setImage(getBaseContext(), resized, conf.typeCaptureImage, null, false, true);
                            } else {
                                captureProcessOK = false;
                            }

                        } else {
                            captureProcessOK = false;
                        }
                        break;
                    default:
                        captureProcessOK = false;
                        break;
                }
            } catch (IOException e) {
                captureProcessOK = false;
                defResult = 102;
            } catch (Exception e) {
                captureProcessOK = false;
                defResult = 102;
            }
        }
        // MRZ on image
        else if (conf.m_eCaptureProcess == IcarCapture_Configuration.IcarCaptureProcess.CAPTURE_MRZ) {

            // The parsed MRZ from the configuration is passed back under "IcarParsedMRZ". Without
            // it, the result is 107.
            if (conf.m_eCaptureProcess == IcarCapture_Configuration.IcarCaptureProcess.CAPTURE_MRZ && conf.captureTestMode.parsedMRZ != null) {
                getIntent().putExtra("IcarParsedMRZ", conf.captureTestMode.parsedMRZ);
            } else {
                captureProcessOK = false;
            }
        } else {
            captureProcessOK = false;
        }

        // The launching intent itself is returned as result data, so extras put on it above reach
        // the caller.
        if (captureProcessOK) {
            setResult(Activity.RESULT_OK, getIntent());
            this.finish();
        } else {
            setResult(defResult, getIntent());
            this.finish();

        }
    }

    @Override
    public void onBackPressed() {
        // captureConf is set in onCreate. showCancelDialog chooses between a confirmation dialog
        // and an immediate cancel.
        if (this.captureConf.showCancelDialog) {
            final AlertDialog alertDialog = new AlertDialog.Builder(IcarCaptureActivity_Base.this).create();
            alertDialog.setTitle(getResources().getString(R.string.icar_sdk_cancel_process));
            alertDialog.setMessage(getResources().getString(R.string.icar_sdk_cancel_process_question));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.icar_sdk_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Continue only dismisses the dialog, and capture carries on.
                    alertDialog.cancel();
                }
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.icar_sdk_cancel_process), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.cancel();
                    Intent returnIntent = getIntent();
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    IcarCaptureActivity_Base.this.finish();
                }
            });
            alertDialog.show();
        }
        else {
            setResult(Activity.RESULT_CANCELED, getIntent());
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The configuration extra must be present, since it is used without a null check.
        IcarCapture_Configuration serverConf = (IcarCapture_Configuration) getIntent().getSerializableExtra("ServerConfig");
        this.captureConf = serverConf;

        if (serverConf.captureTestMode.enableTestMode) {
            // timeToCapture is in seconds; postDelayed takes whole milliseconds.
            long timer = (long) (serverConf.captureTestMode.timeToCapture * 1000);

            // Created on the UI thread in onCreate, so the runnable also runs on the main
            // thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // forceCapturePicture takes a real camera picture after the delay, so
                    // mCameraSource must exist by then. Otherwise the result is built from the
                    // test resources.
                    if (serverConf.captureTestMode.forceCapturePicture) {
                        mCameraSource.takePicture();
                    } else {
                        captureTestMode();
                    }
                }
            }, timer);
        }
    }

    /**
     * Reads the camera settings from the intent, creates the camera source (or requests
     * the camera permission) and sets up the gesture detectors and the overlay's preview.
     */
    public void onCreateCameraSource() {
        // Call after setContentView with a layout that contains topLayout and preview.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.topLayout);
        layout.setBackgroundColor(Color.BLACK);

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        // These fields must be set before createCameraSource reads them.
        useFrontCamera = getIntent().getBooleanExtra(FrontCamera, false);
        widhtResolution = getIntent().getIntExtra(WidthRes, 0);
        heightResolution = getIntent().getIntExtra(HeightRes, 0);

        wPicture = getIntent().getIntExtra(WidthResPic, 0);
        hPicture = getIntent().getIntExtra(HeightResPic, 0);
        fps = getIntent().getIntExtra(FPS, 0);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(getIntent().getBooleanExtra(AutoFocus, true), getIntent().getBooleanExtra(UseLight, false));
        } else {
            requestCameraPermission();
        }

        gestureDetector = new GestureDetector(this, new CaptureGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        mGraphicOverlay.sourcePreview = mPreview;
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link ActivityCompat#requestPermissions(Activity, String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(Activity, String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults means the request was interrupted, and it is treated as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");

            createCameraSource(getIntent().getBooleanExtra(AutoFocus, true), getIntent().getBooleanExtra(UseLight, false));
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // After a denial, OK closes the activity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.icar_skd_no_camera_permission)
                .setPositiveButton(R.string.icar_sdk_btn_ok, listener)
                .show();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Immersive flags are reapplied on every resume.
        hideStatusBar();

        // Does nothing while mCameraSource is still null, for example while the permission request
        // is pending.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // mPreview is null if onCreateCameraSource never ran.
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    /**
     * Releases the camera preview and the graphic overlay.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }

        if (mGraphicOverlay != null) {
            mGraphicOverlay.Release();
            // Cleared after release so the overlay is not used again.
            mGraphicOverlay = null;
        }

    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        if (mCameraSource != null) {
            try {
                // If starting fails, the source is released and nulled, so later resumes skip it.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Passes touch events to the scale and tap gesture detectors.
     */
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors always see every event. Calling them separately avoids the short-circuit
        // that would starve tap detection during a scale gesture.
        boolean b = scaleGestureDetector.onTouchEvent(e);
        boolean c = gestureDetector.onTouchEvent(e);
        return b || c || super.onTouchEvent(e);
    }

    /**
     * Hide status bar on activities
     */
    protected void hideStatusBar() {

        if (Build.VERSION.SDK_INT >= 19) {
            // Immersive sticky full screen, re-applied whenever the system bars come back.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            final View decorView = getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Reapplies the flags whenever the fullscreen bit clears, for example
                            // after the user swipes the bars into view.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            }
                        }
                    });
        } else if (Build.VERSION.SDK_INT > 10) {
            // Hide the status bar.
            findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onStop(){
        super.onStop();
    }
}
