/*
 * Reads the machine-readable zone from camera preview frames with a native recognizer, using up to
 * two worker threads at once. processFrame hands each frame to an idle ThreadInfo slot, and that
 * slot's OneShotTask crops a central band, rotates it, runs ExecuteMRZ, moves the overlay line and
 * votes on the decoded text. Once CheckExit sets mrzFound, later frames only wait for every slot
 * to go idle, then vibrate if enabled and ask the activity, on its UI thread, to finish.
 */
package com.callenex.icarsdk.newCapture.mrz;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.callenex.icarsdk.newCapture.base.IcarImageProcess_Base;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class IcarImageProcessMrz extends IcarImageProcess_Base {
    private static final int MAX_NUM_THREADS= 2;
    /**
     * Height of the scanned band as a percentage of frame height; at the default 0 the crop in run
     * has zero height.
     */
    public int HEIGHT_PERCENT_MRZ = 0;
    public boolean enableVibrator = false;
    /**
     * True only when both native libraries loaded and InitMRZ returned 1.
     */
    public boolean initIsOk = false;
    private Vibrator vibrator;
    ThreadInfo[] threadInfo= new ThreadInfo[MAX_NUM_THREADS];
    boolean mrzFound = false;
    boolean processImageFinished = false;
    private GraphicOverlay_Mrz mOverlay;
    private IcarCaptureActivity_Mrz mActivity;
    private AssetManager mAssetMgr;
    private CaptureMRZ mrzInfo = new CaptureMRZ();
    String[] finalData;

    /**
     * Frame size shared by both workers; run reads these when it executes, not a per-slot copy.
     */
    int _w;
    int _h;

    public native int InitMRZ(AssetManager is, String appDir);
    public native String[] ExecuteMRZ(long dataAddr, int index);
    private static boolean loadMRZLibrary = false;
    static {
        if (OpenCVLoader.initDebug()) {
            Log.i("OpenCV_Test", "OpenCV loaded successfully");
            try {
                System.loadLibrary("mrz-native");
                loadMRZLibrary = true;
            }
            catch (UnsatisfiedLinkError e) {
                loadMRZLibrary = false;
            }
        } else {
            Log.i("OpenCV_Test", "OpenCV Error!");
            loadMRZLibrary = false;
        }
    }

    /**
     * Per-slot state: the worker thread, the frame bytes and rotation it was given, and whether it
     * is still running.
     */
    class ThreadInfo {
        Thread thread;
        int rotation = 0;
        byte[] _data = null;
        boolean threadBusy = false;

        ThreadInfo() {
            _data = null;
        }
    }

    IcarImageProcessMrz(GraphicOverlay_Mrz overlay, IcarCaptureActivity_Mrz activity) {
        super(overlay, activity);
        if (!loadMRZLibrary) {
            initIsOk = false;
            return;
        }

        mOverlay = overlay;
        mActivity = activity;

        mrzInfo.InitializeData();
        for (int i=0; i < MAX_NUM_THREADS; i++) {
            threadInfo[i] = new ThreadInfo();
        }
        mAssetMgr = activity.getResources().getAssets();
        File filesPath = activity.getApplicationContext().getFilesDir();

        // A result of exactly 1 counts as success, and only then is the vibrator fetched.
        int initMrzResult = InitMRZ(mAssetMgr, filesPath.toString());

        if (initMrzResult != 1) {
            initIsOk = false;
        }
        else {
            initIsOk = true;
            vibrator = (Vibrator) activity.getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    @Override
    public void processFrame(byte[] _data, int w, int h, int rotation){
        super.processFrame(_data, w, h, rotation);
        if (processImageFinished)
            return;

        // After a result is accepted no new work starts, and finishing waits until no slot is
        // busy.
        if (mrzFound) {
            Log.v("decodeMRZ", "Entrando en el exit decodeMRZ");
            boolean allThreadsFinished = true;
            for (int i=0; i < MAX_NUM_THREADS; i++) {
                if (threadInfo[i].threadBusy) {
                    allThreadsFinished = false;
                }
            }
            if (allThreadsFinished) {
                if (enableVibrator)
                    vibrator.vibrate(500);

                // Set before posting, so later frames return at the top and FinishImageProcess is
                // requested once.
                processImageFinished = true;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            mActivity.FinishImageProcess();
                    }
                });
            }
            return;
        }
        _w = w;
        _h = h;

        boolean findAvailable = false;
        int indexTemp = 0;
        // Takes the lowest-numbered idle slot; if both are busy the frame is dropped.
        for (int i=0; i < MAX_NUM_THREADS; i++) {
            if (!threadInfo[i].threadBusy) {
                findAvailable = true;
                indexTemp = i;
                break;
            }
        }
        if (findAvailable) {
            System.out.println("decodeMRZ->preparant el thread:"+ indexTemp);
            threadInfo[indexTemp].rotation = rotation;
            if (threadInfo[indexTemp]._data != null) {
                threadInfo[indexTemp]._data = null;
            }
            threadInfo[indexTemp]._data = _data;

            // Marked busy before the thread starts so the next frame cannot take this slot; run
            // clears it at the end.
            threadInfo[indexTemp].threadBusy = true;


            threadInfo[indexTemp].thread=null;
            threadInfo[indexTemp].thread = new Thread(new OneShotTask(indexTemp));
            threadInfo[indexTemp].thread.start();
            // Blocks the calling thread 150 ms after each dispatch, spacing out work on the two
            // slots.
            SystemClock.sleep(150);
        }
    }

    class OneShotTask implements Runnable {
        int indexThread;
        OneShotTask(int index) { this.indexThread = index; }
        long difference = 10000;

        /**
         * Stores m_mrz[4] in mrzInfo and counts stored entries equal to it. nTest is 1 when
         * checkLines and the check-digit flag m_mrz[8] both pass; otherwise it is 3, because
         * difference stays 10000 and 10000/1000 = 10 is not below 1. So a reading passing both is
         * accepted on its second match (2 > 1), one with valid check digits only needs 4 matches,
         * and any other needs 5.
         */
        public synchronized void CheckExit(String m_mrz[]) {
            // Locking the outer instance serialises both workers; the method's own synchronized
            // locks only each separate task.
            synchronized (IcarImageProcessMrz.this) {
            if (!m_mrz[4].equals(""))
            {
                mrzInfo.m_ArrayMrz[mrzInfo.m_Index_ArrayMrz] = m_mrz[4];
                mrzInfo.IncrementIndex();

                int equalMRZ = 0;
                for (String cont : mrzInfo.m_ArrayMrz) {
                    if (cont.equals(m_mrz[4])){
                        equalMRZ++;
                    }
                }

                boolean checkDigits = m_mrz[8].equals("OK");
                boolean lineTest = checkLines(m_mrz[4], m_mrz[7]);
                int nTest = (lineTest && checkDigits) ? 1 :
                        (((float) (difference / 1000)) < 1) ? 5 : 3;

                if ((checkDigits && equalMRZ > nTest) || (equalMRZ > (nTest+1))) {
                    mrzFound = true;
                    finalData = m_mrz;
                }
            }
            }

        }

        /**
         * Accepts two or three non-empty lines of equal length with no spaces, provided the
         * NATIONALITY and EXPEDITOR entries of country_2 differ or either is missing. For example
         * NATIONALITY=AAA with EXPEDITOR=AAA gives false, while AAA and BBB gives true.
         */
        public boolean checkLines(String str, String country_2) {

            List<String> lines = new ArrayList<String>(Arrays.asList(str.split("\n")));

            ArrayList<String> tmpLines = new ArrayList<String>();
            for (String line2 : lines) {
                if (!line2.equals(""))
                    tmpLines.add(line2);
            }
            lines = tmpLines;

            int rows = lines.size();

            // Check dimensions
            if (rows != 2 && rows != 3)
                return false;

            int cols = lines.get(0).length();

            for (String tmp : lines)
                if (cols != tmp.length())
                    return false;

            // No whitespaces
            for (String tmp : lines)
                if (tmp.indexOf(" ") != -1)
                    return false;

            // Validate country codes

            String[] countryRows = country_2.split("\n");
            String mrzCountry = "";
            String expeditorCountry = "";
            for (int i = 0; i < countryRows.length; i++) {
                String[] result = countryRows[i].split("=");

                if (result[0].compareTo("NATIONALITY") == 0) {
                    mrzCountry = result[1];
                }
                else if (result[0].compareTo("EXPEDITOR") == 0) {
                    expeditorCountry = result[1];
                }
            }

            return (mrzCountry.compareTo("") == 0 || expeditorCountry.compareTo("") == 0 ||
                    (mrzCountry.compareTo(expeditorCountry) != 0));
        }

        @Override
        public void run() {
            // Only the first _w*_h bytes of the frame are used, as one 8-bit grey channel.
            Mat matTemp = new Mat(_h, _w, CvType.CV_8UC1);
            matTemp.put(0, 0, threadInfo[indexThread]._data);


            // The band is centred vertically: with _h 1000 and HEIGHT_PERCENT_MRZ 30, posY is
            // 0.5*0.7*1000 = 350 and the crop covers rows 350 to 649.
            float posY = ((0.5f * (1 - HEIGHT_PERCENT_MRZ/100.0f) * _h));
            Rect rectCrop = new Rect(0, (int) posY, _w, (int) (_h * (HEIGHT_PERCENT_MRZ/100.0f)));

            Mat croppedTemp = new Mat(matTemp, rectCrop);
            matTemp.release();
            matTemp = null;

            Mat matOutput = new Mat();
            // Set when the cropped Mat itself is used as output
            Mat reusedCrop = null;

            // Rotation 1 turns the band 90 degrees clockwise, 2 turns it 180 degrees, 3 turns it
            // 90 degrees counter-clockwise, and any other value leaves it unchanged.
            if (threadInfo[indexThread].rotation == 1) {
                Mat transposeMat = croppedTemp.t();
                Core.flip(transposeMat, matOutput, 1);
                croppedTemp.release();
                transposeMat.release();
            }
            else if (threadInfo[indexThread].rotation == 2) {
                Core.flip(croppedTemp, matOutput, -1);
                croppedTemp.release();
            }
            else if (threadInfo[indexThread].rotation == 3) {
                Mat tmpMat = new Mat();
                Mat transposeMat = croppedTemp.t();
                Core.flip(transposeMat, tmpMat, -1);
                Core.flip(tmpMat, matOutput, 1);
                croppedTemp.release();
                transposeMat.release();
                tmpMat.release();
            }
            else {
                matOutput = croppedTemp;
                reusedCrop = matOutput;
            }
            Mat finalMat = matOutput;

            String[] m_mrz;
            if (finalMat == null)
                m_mrz = null;
            else {
                m_mrz = ExecuteMRZ(finalMat.getNativeObjAddr(), indexThread);
                if ( reusedCrop != null)
                    reusedCrop.release();
                finalMat.release();
            }

            if ( finalMat == null) {
                threadInfo[indexThread].threadBusy = false;
                return;
            }

            // Entries 0 to 3 move the overlay line on every read, failed ones included.
            float maxX = Float.valueOf(m_mrz[0]);
            float maxY = Float.valueOf(m_mrz[1]);
            float minX = Float.valueOf(m_mrz[2]);
            float minY = Float.valueOf(m_mrz[3]);

            mOverlay.setPosLine(maxX, maxY, minX, minY);

            // Only readings other than MRZ_FAIL take part in the vote.
            if (!m_mrz[4].equals("MRZ_FAIL"))
                CheckExit(m_mrz);

            // Cleared last, so the slot reports idle only after its vote is done.
            threadInfo[indexThread].threadBusy = false;

        }
    }
}
