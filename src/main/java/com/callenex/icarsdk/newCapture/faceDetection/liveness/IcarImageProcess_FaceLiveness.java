/*
 * Runs a native face-liveness check on camera frames and turns its result codes into on-screen
 * guidance and a final captured image. The constructor copies three classifier resources to
 * private files and builds a native handle from their paths. Each processFrame call downscales and
 * rotates the frame, passes it to LivenessDetection with that handle, and switches on the returned
 * code to update both the activity (on the UI thread) and the overlay. A code 6 stores the raw
 * frame, and a later code 5 turns that stored frame into a PNG handed to onPictureDidComplete,
 * after which later frames are ignored.
 */
package com.callenex.icarsdk.newCapture.faceDetection.liveness;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.util.Log;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.base.IcarImageProcess_Base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.Utils;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class IcarImageProcess_FaceLiveness extends IcarImageProcess_Base {
    private static final String TAG = "IcarImageProcess_Face";

    private IcarCaptureActivity_FaceLiveness mActivity;
    private GraphicOverlay_FaceLiveness mOverlay;
    /**
     * Full copy of the raw camera frame taken on the most recent code 6; code 5 builds the final
     * image from it, not from the current frame.
     */
    private byte[] keepImage;
    /**
     * PNG bytes produced on code 5 and passed to onPictureDidComplete from the UI thread.
     */
    private byte[] finalImage;
    private Vibrator vibrator;

    public boolean enableVibrator = false;
    /**
     * When false, each frame only shows DEVICE_POS_UP and resets the native parameters; no
     * liveness analysis runs.
     */
    public boolean pitchRestrictionOK = true;

    /**
     * Handle returned by LivenessDetection_new and passed to every native call. It stays null if
     * the constructor's IOException path is taken; processFrame then analyses no frame.
     */
    private Long faceLiv;


    IcarImageProcess_FaceLiveness(GraphicOverlay_FaceLiveness overlay, IcarCaptureActivity_FaceLiveness activity) {
        super(overlay, activity);
        mOverlay = overlay;
        mActivity = activity;
        vibrator = (Vibrator) activity.getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The native constructor takes file paths, so each raw resource is first copied to a file
        // in the private "cascade" directory with a 4096-byte read/write loop.
        try {

            // load cascade files from application resources
            InputStream is = activity.getResources().openRawResource(R.raw.haarcascade_frontalface_alt);
            InputStream ise = activity.getResources().openRawResource(R.raw.lr2_celeb);
            InputStream isl = activity.getResources().openRawResource(R.raw.lr1_celeb);
            File cascadeDir = activity.getDir("cascade", Context.MODE_PRIVATE);
            File cascadeFile = new File(cascadeDir, "face.xml");
            File cascadeFilee = new File(cascadeDir, "eye.xml");
            File cascadeFilel = new File(cascadeDir, "leftRight.xml");
            FileOutputStream os = new FileOutputStream(cascadeFile);

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            is.close();
            os.close();
            FileOutputStream ose = new FileOutputStream(cascadeFilee);
            byte[] bufferE = new byte[4096];
            int bytesReadE;
            while ((bytesReadE = ise.read(bufferE)) != -1) {
                ose.write(bufferE, 0, bytesReadE);
            }
            ise.close();
            ose.close();
            FileOutputStream osl = new FileOutputStream(cascadeFilel);
            byte[] bufferL = new byte[4096];
            int bytesReadL;
            while ((bytesReadL = isl.read(bufferL)) != -1) {
                osl.write(bufferL, 0, bytesReadL);
            }
            isl.close();
            osl.close();


            // Arguments are face.xml, eye.xml and leftRight.xml in that order, matching
            // classifier, classifier_left and classifier_right.
            faceLiv = LivenessDetection_new(cascadeFile.getAbsolutePath(), cascadeFilee.getAbsolutePath(), cascadeFilel.getAbsolutePath());
            cascadeDir.delete();

        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(TAG, "Failed to load cascade. Exception thrown: " + ex);
        }

    }

    static {
        // The native library is loaded only after OpenCV initialises; if initDebug fails, any call
        // to the native methods below fails with UnsatisfiedLinkError.
        if (!OpenCVLoader.initDebug()) {
            Log.i("OpenCV_Test", "OpenCV Error!");
        } else {
            System.loadLibrary("face_liveness-native");
            Log.i("JNIObject", "OpenCV loaded successfully");
        }
    }

    /**
     * Converts the colour order of mat in place, so the caller's Mat is changed, then copies it
     * into a new ARGB_8888 bitmap of the same size.
     */
    public Bitmap matToBitmap(Mat mat) {
        Imgproc.cvtColor(mat, mat, 4);
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

    /**
     * Needs a handle from the constructor: with faceLiv null, unboxing it for the native call
     * throws NullPointerException.
     */
    public void ResetTimeOutAux () {
        ResetTimeout(faceLiv);
    }

    @Override
    public void processFrame(final byte[] data, final int w, final int h, int rotation) {
        super.processFrame(data, w, h, rotation);

        // deltaTime comes from the base class; dividing by 1000 turns 1500 into 1.5 for the
        // overlay.
        mOverlay.time = deltaTime/1000.0f;

        // Once a frame reaches code 5 this flag is set, so every later frame stops here.
        if (mOverlay.liveness_accepted) return;
        if (faceLiv == null) return;

        // Private copy of the frame, so keepImage stays independent of later changes to the
        // caller's array.
        byte[] data_clone = data.clone();

        if(!pitchRestrictionOK) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.setState(IcarCaptureActivity_FaceLiveness.LivenessState.DEVICE_POS_UP);
                }
            });

            mOverlay.setState(IcarCaptureActivity_FaceLiveness.LivenessState.DEVICE_POS_UP);
            // Clears the native detector's progress, so the liveness sequence restarts once the
            // device position is acceptable again.
            ResetParameters(faceLiv);

            return;
        }

        long start_time = System.currentTimeMillis();

        // Holds the first w*h bytes of data as an h×w single-channel image; only this part is
        // analysed.
        Mat yuv = new Mat(h, w, org.opencv.core.CvType.CV_8UC1);
        yuv.put(0, 0, data);
        Mat mat_rot0 = new Mat();

        /* Downscale frames larger than 640x480 */

        if (w*h > 640*480) {

            // Scales by width when it exceeds 640, else by height: 1280x720 gives res 0.5 and
            // 640x360, 800x600 gives 0.8 and 640x480.
            float res = 1;
            if (w > 640) {
                res = ((float) 640)/((float) w);
            } else if (h > 480) {
                res = ((float) 480)/((float) h);
            }

            Mat resized = new Mat();
            Imgproc.resize(yuv, resized, new Size((int) (res*w), (int) (res*h)));
            mat_rot0 = resized;
        } else {
            mat_rot0 = yuv.clone();
        }

        /* Rotate according to the given orientation */

        Mat mat_rot90 = new Mat();

        // Rotation 1 is transpose then horizontal flip (90° clockwise), 2 flips both axes (180°),
        // and 3 is transpose then flips over both axes and then horizontally, which nets a
        // vertical flip (90° counter-clockwise).
        switch (rotation) {
            case 0:
                break;
            case 1: {
                Mat transposed = mat_rot0.t();
                Core.flip(transposed,mat_rot90,1);
                mat_rot0.release();
                transposed.release();
                mat_rot0 = mat_rot90;
                break;
            }
            case 2 :
                Core.flip(mat_rot0,mat_rot90,-1);
                mat_rot0.release();
                mat_rot0 = mat_rot90;
                break;
            case 3: {
                Mat mat_final = new Mat();
                Mat transposed = mat_rot0.t();
                Core.flip(transposed,mat_final,-1);
                Core.flip(mat_final,mat_rot90,1);
                mat_rot0.release();
                transposed.release();
                mat_final.release();
                mat_rot0 = mat_rot90;
            }
        }

        long mid_time = System.currentTimeMillis();

        Log.d("new_Liveness", "CvMat conversion: " + (mid_time - start_time) + "ms");
        Log.d("new_Liveness", "Global time: " + mid_time);
        Mat faceOutput = new Mat();
        // The returned code selects the branch below; codes not listed fall to default, which
        // updates only the overlay, not the activity.
        int canSend = LivenessDetection(faceLiv, mat_rot0.getNativeObjAddr(), faceOutput.getNativeObjAddr());

        Log.d("new_Liveness", "new_Liveness: " + (System.currentTimeMillis() - mid_time) + "ms");

        switch(canSend){

            // Codes 10 and 11 hand control back to the activity without changing the guidance
            // state.
            case 10: {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.CancelProcessed();
                    }
                });
                break;
            }

            case 11: {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.onPictureDidCancel();
                    }
                });
                break;
            }

            // Codes 0 and 3 both show FACE_INSIDE and clear the overlay's detected face.
            case 0: {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() { mActivity.setState(IcarCaptureActivity_FaceLiveness.LivenessState.FACE_INSIDE); }
                });

                mOverlay.setState(IcarCaptureActivity_FaceLiveness.LivenessState.FACE_INSIDE);
                mOverlay.setNullFaceDetected();

                break;
            }
            case 1: {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.setState(IcarCaptureActivity_FaceLiveness.LivenessState.GO_BACK);
                    }
                });

                mOverlay.setState(IcarCaptureActivity_FaceLiveness.LivenessState.GO_BACK);
                break;
            }

            case 2 : {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.setState(IcarCaptureActivity_FaceLiveness.LivenessState.COME_CLOSER);
                    }
                });

                mOverlay.setState(IcarCaptureActivity_FaceLiveness.LivenessState.COME_CLOSER);
                break;
            }

            case 3 : {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.setState(IcarCaptureActivity_FaceLiveness.LivenessState.FACE_INSIDE);
                    }
                });

                mOverlay.setState(IcarCaptureActivity_FaceLiveness.LivenessState.FACE_INSIDE);
                mOverlay.setNullFaceDetected();
                break;
            }

            case 4 : {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.setState(IcarCaptureActivity_FaceLiveness.LivenessState.BLINK_EYES);
                    }
                });

                mOverlay.setState(IcarCaptureActivity_FaceLiveness.LivenessState.BLINK_EYES);
                break;
            }

            case 9: {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.setState(IcarCaptureActivity_FaceLiveness.LivenessState.TAKE_OFF_GLASSES);
                    }
                });

                mOverlay.setState(IcarCaptureActivity_FaceLiveness.LivenessState.TAKE_OFF_GLASSES);
                break;
            }

            case 8: {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.setState(IcarCaptureActivity_FaceLiveness.LivenessState.BLURRED);
                    }
                });

                mOverlay.setState(IcarCaptureActivity_FaceLiveness.LivenessState.BLURRED);
                break;
            }

            case 7 : {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mActivity.setState(IcarCaptureActivity_FaceLiveness.LivenessState.STAY_STILL);
                    }

                });

                mOverlay.setState(IcarCaptureActivity_FaceLiveness.LivenessState.STAY_STILL);
                break;
            }

            // Stores the unscaled, unrotated frame for use when code 5 arrives; no guidance state
            // changes here.
            case 6 : {

                keepImage = data_clone.clone();
                break;

            }

            case 5: {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() { mActivity.setState(IcarCaptureActivity_FaceLiveness.LivenessState.ACCEPTED); }
                });


                mOverlay.setState(IcarCaptureActivity_FaceLiveness.LivenessState.ACCEPTED);
                // Set on the processing thread so the early return at the top blocks further
                // frames even before the UI runnable below runs.
                mOverlay.liveness_accepted = true;

                if (enableVibrator) {
                    vibrator.vibrate(500);
                }

                // The matrix has h*1.5 rows, so it reads past the first h rows of the stored frame
                // that the analysis used, and is then converted to a colour image.
                Mat out_rot90 = new Mat((int) (h * 1.5), w, org.opencv.core.CvType.CV_8UC1);
                out_rot90.put(0, 0, keepImage);
                Mat input = new Mat();
                Imgproc.cvtColor(out_rot90, input, 90, 4);

                // Applies the same rotations as the analysis frame, here in place on input.
                switch (rotation) {
                    case 0:
                        break;
                    case 1:
                        input = input.t();
                        Core.flip(input,input,1);
                        break;
                    case 2 :
                        Core.flip(input,input,-1);
                        break;
                    case 3:
                        Mat mat_final = new Mat();
                        Mat mat_90 = input.t();
                        Core.flip(mat_90,mat_final,-1);
                        Core.flip(mat_final,input,1);
                        mat_final.release();
                        mat_90.release();
                }

                Mat faceDetection = new Mat();
                // The native face detection writes its result into faceDetection, which becomes
                // the PNG stored in finalImage.
                FaceDetection(faceLiv, input.getNativeObjAddr(), faceDetection.getNativeObjAddr());

                Bitmap bitmap = matToBitmap(faceDetection);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                finalImage = baos.toByteArray();

                break;
            }

            default:
                mOverlay.setState(IcarCaptureActivity_FaceLiveness.LivenessState.FACE_INSIDE);
                mOverlay.setNullFaceDetected();
                break;
        }

        // Only the analysis matrices are released here; the Mats created in the code 5 branch are
        // not released in this method.
        mat_rot0.release();
        yuv.release();
        faceOutput.release();

        // Posted after finalImage is set, so the UI runnable sees the PNG; clearing faceLiv there
        // also makes later frames return at the null check.
        if(canSend == 5) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    faceLiv = null;
                    mActivity.onPictureDidComplete(finalImage);
                }
            });

        }

    }

    /**
     * Each ptr argument is the handle from LivenessDetection_new; input and faceOutput are native
     * addresses of OpenCV Mats.
     */
    public static native int LivenessDetection(long ptr, long input, long faceOutput);
    public static native void ResetParameters(long ptr);
    public static native int FaceDetection(long ptr, long input, long faceOutput);
    public static native void ResetTimeout(long ptr);
    /**
     * Returns the handle stored in faceLiv and passed as ptr to the other native methods.
     */
    public static native long LivenessDetection_new(String classifier, String classifier_left  , String classifier_right);

}
