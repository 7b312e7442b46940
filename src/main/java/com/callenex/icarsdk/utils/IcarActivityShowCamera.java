/*
 * Lets the user choose camera settings and then launches a capture screen with them. The settings
 * are front or back camera, autofocus, flash, a preview/picture resolution pair, an FPS range and
 * a compression percentage. changeCamera asks CameraSource what the chosen camera supports, builds
 * the dialog label arrays from that and resets both selections to the first entry. The selection
 * dialogs only move the index fields and refresh the labels. A StartCapture click packs those
 * indices and the checkbox states into extras and starts IcarCaptureActivity_Test for a result.
 * changeCamera must run, from onCreate or the permission callback, before the resolution, FPS or
 * capture buttons are used, because they read the lists it fills.
 */
package com.callenex.icarsdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.base.camera.CameraSource;
import com.callenex.icarsdk.newCapture.test.IcarCaptureActivity_Test;

import java.util.List;

import org.opencv.android.OpenCVLoader;

public class IcarActivityShowCamera extends Activity implements View.OnClickListener {
    static {
        // Runs once when the class loads, before any instance exists. initDebug returns false if
        // the OpenCV native library fails to load, but that outcome is only logged, so the
        // activity starts either way.
        if (!OpenCVLoader.initDebug()) {
            Log.i("OpenCV_Test", "OpenCV Error!");
        } else {
            Log.i("OpenCV_Test", "OpenCV loaded successfully");
        }
    }

    private static final String TAG = "BarcodeMain";

    /**
     * Request codes. onRequestPermissionsResult acts only on the camera code, and
     * RC_BARCODE_CAPTURE tags the capture launch so onActivityResult can recognise its return.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private static final int RC_HANDLE_STORAGE_PERM = 3;
    private static final int RC_BARCODE_CAPTURE = 9001;

    private ImageView imageCaptured;
    private CheckBox autoFocus;
    private CheckBox frontCamera;
    private CheckBox useFlash;
    private TextView previewSelected;
    private TextView pictureSelected;
    private TextView fpsAcquisition;
    private TextView lblCompressionRatio;
    /**
     * -1 means nothing is selected yet. changeCamera sets the resolution and FPS indices to 0, and
     * onCreate sets the compression index to 4.
     */
    private int resolutionSelectedIndex = -1;
    private int compressionSelectedIndex = -1;
    private int fpsSelectedIndex = -1;

    /**
     * Dialog labels whose positions match validPreviewSizes and validFPS one to one, so a dialog's
     * "which" indexes both the label and the data.
     */
    private CharSequence[] aValidPreviews;
    private CharSequence[] aValidFPS;
    /**
     * Fixed percentage choices. Index 4 is "90", the default chosen in onCreate.
     */
    private CharSequence[] aCcompressionRate = {"50", "60", "70", "80", "90", "100"};

    private List<CameraSource.SizePair> validPreviewSizes;
    private List<int[]> validFPS;

    /**
     * Both paths end in a requestPermissions call with RC_HANDLE_CAMERA_PERM, so the system prompt
     * appears whether or not a rationale is due. The answer arrives in onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };
        ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_CAMERA_PERM);
    }

    /**
     * Follows the same pattern as the camera request but uses RC_HANDLE_STORAGE_PERM.
     * onRequestPermissionsResult logs that code and passes it to super.
     */
    private void requestStoragePermission() {
        Log.w(TAG, "Storage permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_STORAGE_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_STORAGE_PERM);
            }
        };
        ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_STORAGE_PERM);
    }

    /**
     * Rebuilds both option lists for the camera given by front (true means the front camera). Each
     * loop appends labels in list order, which keeps the label positions aligned with the data
     * lists.
     */
    void changeCamera(boolean front)
    {
        validPreviewSizes = CameraSource.getCameraResolution(front);
        aValidPreviews = new CharSequence[validPreviewSizes.size()];

        int index = 0;
        for (CameraSource.SizePair p : validPreviewSizes)
        {
            // A pair with preview 1280x720 and picture 1920x1080 gives "Preview: (1280,720)
            // Picture: (1920,1080)".
            String selection = "Preview: ("+ p.previewSize().getWidth() + ","  + p.previewSize().getHeight() + ")"
                    + " Picture: (" + p.pictureSize().getWidth() + "," + p.pictureSize().getHeight()  + ")";
            aValidPreviews[index++] = selection;
        }

        // Selected
        resolutionSelectedIndex = 0;
        // The reset to 0 is needed because the old index could point past the end of the new
        // camera's shorter list. get(0) throws if CameraSource returns an empty list.
        CameraSource.SizePair p = validPreviewSizes.get(resolutionSelectedIndex);
        previewSelected.setText("Preview Resolution: w:" + p.previewSize().getWidth() + " h:"  + p.previewSize().getHeight());
        pictureSelected.setText("Picture Resolution: w:" + p.pictureSize().getWidth() + " h:" + p.pictureSize().getHeight());

        validFPS = CameraSource.getCameraFPS(front);
        aValidFPS = new CharSequence[validFPS.size()];
        index = 0;
        for (int[] hz : validFPS)
        {
            // Integer division by 1000 turns {15000, 30000} into "Min:15 Max:30". Fractions are
            // dropped, so 7500 shows as 7.
            String FPS5econd = "Min:" + hz[0]/1000 + " Max:" + hz[1]/1000;
            aValidFPS[index++] = FPS5econd;
        }

        // Selected
        fpsSelectedIndex = 0;
        int[] hz = validFPS.get(fpsSelectedIndex);
        // The label shows only the lower bound of the range, which is the same value later sent as
        // the FPS extra.
        fpsAcquisition.setText("FPS Acquisition: " + hz[0]/1000);
    }

    /** Callback for when the activity has finished launching.  This is where we initialize our camera reading. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must be set before any findViewById call, or every lookup below returns null.
        setContentView(R.layout.icar_activity_show_camera);

        imageCaptured = (ImageView) findViewById(R.id.ImageCaptured);
        autoFocus = (CheckBox)findViewById(R.id.AutoFocus);
        frontCamera = (CheckBox)findViewById(R.id.FrontCamera);
        useFlash = (CheckBox)findViewById(R.id.UseFlash);
        previewSelected = (TextView)findViewById(R.id.PreviewSelected);
        pictureSelected = (TextView)findViewById(R.id.PictureSelected);
        fpsAcquisition = (TextView)findViewById(R.id.FPSAcquisition);
        lblCompressionRatio = (TextView)findViewById(R.id.LblCompressionRatio);

        // Autofocus starts on, while front camera and flash start off.
        autoFocus.setChecked(true);

        // Switch between front and back camera
        frontCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick fires the checkbox has already toggled, so isChecked gives
                // the new state and the lists are rebuilt for that camera.
                boolean changeCamera = frontCamera.isChecked();
                changeCamera(changeCamera);
            }
        });

        // setChecked does not fire the OnClickListener, so this default does not trigger
        // changeCamera. The first fill happens in the permission check below.
        frontCamera.setChecked(false);
        useFlash.setChecked(false);

        // The activity's own onClick handles all six of these buttons and dispatches on the view
        // id.
        findViewById(R.id.StartCapture).setOnClickListener(this);
        findViewById(R.id.BtnChangeResolution).setOnClickListener(this);
        findViewById(R.id.ChangeFPS).setOnClickListener(this);
        findViewById(R.id.ChangeRatio).setOnClickListener(this);

        findViewById(R.id.SaveCaptureImage).setOnClickListener(this);
        findViewById(R.id.CheckCamera).setOnClickListener(this);

        compressionSelectedIndex = 4;
        // With index 4 the label reads "Compression Ratio: 90%".
        lblCompressionRatio.setText("Compression Ratio: " + aCcompressionRate[compressionSelectedIndex] + "%");

        // Hides the image and the save button until a bitmap exists.
        setImage(null);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // If permission is already granted, the lists are filled now. Otherwise they are filled
        // later in onRequestPermissionsResult once the user grants it.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            changeCamera(frontCamera.isChecked());
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any code other than the camera one, including the storage one, is logged and handed to
        // super.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array counts as a denial, the same as a refused permission.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            changeCamera(frontCamera.isChecked());
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Without camera permission the option lists are never filled, so the dialog's OK button
        // ends the activity through finish.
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A null bitmap disables and hides the save button and hides the image view. A non-null bitmap
     * shows both and displays it.
     */
    void setImage(Bitmap bitmap)
    {
        Button saveButton = (Button)findViewById(R.id.SaveCaptureImage);
        if (bitmap == null) {
            saveButton.setEnabled(false);
            saveButton.setVisibility(View.INVISIBLE);
            imageCaptured.setVisibility(View.INVISIBLE);
        }
        else{
            saveButton.setEnabled(true);
            saveButton.setVisibility(View.VISIBLE);
            imageCaptured.setVisibility(View.VISIBLE);
            imageCaptured.setImageBitmap(bitmap);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results tagged RC_BARCODE_CAPTURE return early without reaching super, while any other
        // code falls through to super.
        if (requestCode == RC_BARCODE_CAPTURE) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Each branch matches one of the six ids registered in onCreate.
        if (v.getId() == R.id.StartCapture) {
            // Launch capture activity.
            Intent intent = new Intent(this, IcarCaptureActivity_Test.class);
            // The extras carry the checkbox states and chosen settings under these keys for the
            // launched activity.
            intent.putExtra("AutoFocus", autoFocus.isChecked());
            intent.putExtra("FrontCamera", frontCamera.isChecked());
            intent.putExtra("UseLight", useFlash.isChecked());

            // This relies on changeCamera having filled validPreviewSizes and validFPS. Before
            // that, both are null and this line throws.
            CameraSource.SizePair p = validPreviewSizes.get(resolutionSelectedIndex);
            intent.putExtra("WidthRes", p.previewSize().getWidth());
            intent.putExtra("HeightRes", p.previewSize().getHeight());

            int[] hz = validFPS.get(fpsSelectedIndex);
            // Sends the lower bound in whole frames: a range of {15000, 30000} sends 15.
            intent.putExtra("FPS", hz[0]/1000);

            startActivityForResult(intent, RC_BARCODE_CAPTURE);
        }
        else if (v.getId() == R.id.BtnChangeResolution)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Resolution Camera");

            // A checked item of -1 leaves no row preselected. Tapping a row applies it at once,
            // and OK only dismisses the dialog.
            builder.setSingleChoiceItems(aValidPreviews, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resolutionSelectedIndex = which;

                    CameraSource.SizePair p = validPreviewSizes.get(resolutionSelectedIndex);
                    previewSelected.setText("Preview Resolution: w:" + p.previewSize().getWidth() + " h:"  + p.previewSize().getHeight());
                    pictureSelected.setText("Picture Resolution: w:" + p.pictureSize().getWidth() + " h:" + p.pictureSize().getHeight());
                }
            });

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });

            builder.show();
        }

        else if (v.getId() == R.id.ChangeFPS)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select FPS Acquisition Camera");

            // Works like the resolution dialog: a tap updates fpsSelectedIndex and the label
            // immediately.
            builder.setSingleChoiceItems(aValidFPS, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fpsSelectedIndex = which;

                    int[] hz = validFPS.get(fpsSelectedIndex);
                    fpsAcquisition.setText("FPS Acquisition: " + hz[0]/1000);
                }
            });

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });

            builder.show();
        }

        else if (v.getId() == R.id.ChangeRatio)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Compression Ratio");

            // Choices come from the fixed percentage array, so "which" always falls within its six
            // entries.
            builder.setSingleChoiceItems(aCcompressionRate, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    compressionSelectedIndex = which;
                    lblCompressionRatio.setText("Compression Ratio: " + aCcompressionRate[compressionSelectedIndex] + "%");
                }
            });

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });

            builder.show();
        }

        else if (v.getId() == R.id.SaveCaptureImage)
        {
            // Only the permission check runs here. A missing permission triggers
            // requestStoragePermission, whose result goes to onRequestPermissionsResult.
            int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rc != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            }
        }
    }
}
