/*
 * Runs the MRZ camera screen. onCreate reads the configuration and any earlier parsed MRZ from the
 * intent, builds the overlay and an IcarImageProcessMrz, and animates a "searching" label once a
 * second on a UI-thread Handler. When FinishImageProcess runs, it copies the processor's finalData
 * into icarParsedMRZ, registers the capture counter, and schedules the exit two seconds later;
 * that exit returns RESULT_OK with the result in the launching intent. If processor setup fails,
 * the activity returns result code 106 carrying the incoming MRZ unchanged. onResume and onPause
 * start and stop the animation, and mMrzDetected keeps it stopped after a detection.
 */
package com.callenex.icarsdk.newCapture.mrz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.base.IcarCaptureActivity_Base;
import com.callenex.icarsdk.payment.IcarPayment_Manager;
import com.callenex.icarsdk.payment.IcarSDK_Manager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IcarCaptureActivity_Mrz extends IcarCaptureActivity_Base {
    public IcarCapture_Configuration config;
    public IcarCapture_Configuration mIcarCaptureConfig = null;
    public IcarParsedMRZ icarParsedMRZ = null;
    private LinearLayout linear_layout_botonera;

    public final String PREFS_NAME = "Icar_SDK_MyPrefsFile_MRZ";

    /**
     * Cycles through 0 to 3 to pick how many dots the label shows.
     */
    int m_ConvertingCounter = 0;
    TextView m_Searching = null;
    private Handler mHandler;
    private int mInterval = 1000; // 1 second
    private boolean mMrzDetected = false;
    /**
     * Because this field is static, one scheduler thread is shared by every instance of this
     * activity and outlives any single one.
     */
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Each run advances the counter and re-posts itself, so it repeats until removeCallbacks.
     * Example: counter 2 becomes 3, and the label reads the searching text followed by "...]".
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            String msg = "[" + getResources().getString(R.string.icar_sdk_searching_mrz);

            m_ConvertingCounter = (m_ConvertingCounter + 1) % 4;

            if (m_ConvertingCounter == 0)
                msg += "   ]";
            else if (m_ConvertingCounter == 1)
                msg += ".  ]";
            else if (m_ConvertingCounter == 2)
                msg += ".. ]";
            else if (m_ConvertingCounter == 3)
                msg += "...]";

            m_Searching .setText(msg);
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    void startRepeatingTask() {
        // The first tick runs immediately on the calling thread, and later ticks arrive through
        // mHandler.
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        // This only drops pending posts. onResume calls it before starting so that two chains
        // never run at once and double the tick rate.
        mHandler.removeCallbacks(mStatusChecker);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icar_activity_capture_mrz);

        // Create a handler to access the UI thread
        mHandler = new Handler();

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        m_Searching = (TextView) findViewById(R.id.icar_sdk_searching);
        m_Searching.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        m_Searching.setTextColor(Color.WHITE);

        // Button cancel aspect.
        Button button = (Button) findViewById(R.id.button_cancel);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelProcessed();
            }
        });

        ImageButton imageButton = (ImageButton) findViewById(R.id.imageBtnCancel);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelProcessed();
            }
        });

        final Intent intent = getIntent();
        // This configuration is required, because it is dereferenced just below with no null
        // check.
        mIcarCaptureConfig = (IcarCapture_Configuration) intent.getSerializableExtra("ServerConfig");
        // icarParsedMRZ may be null, and FinishImageProcess creates one in that case.
        icarParsedMRZ = (IcarParsedMRZ) intent.getSerializableExtra("IcarParsedMRZ");

        linear_layout_botonera = (LinearLayout) findViewById(R.id.linear_layout_botonera);
        linear_layout_botonera.setBackgroundColor(mIcarCaptureConfig.customized_MRZ.color_Toolbar);
        linear_layout_botonera.setAlpha(mIcarCaptureConfig.customized_MRZ.alpha_Toolbar);

        GraphicOverlay_Mrz graphicOverlay = (GraphicOverlay_Mrz) findViewById(R.id.graphicOverlay);
        mGraphicOverlay = graphicOverlay;
        graphicOverlay.setConfiguration(mIcarCaptureConfig);

        IcarImageProcessMrz imageProcess = new IcarImageProcessMrz(graphicOverlay, this);

        // On failure the activity returns before any camera setup, so mIcarImageProcess and the
        // camera source stay unset.
        if (!imageProcess.initIsOk) {
            intent.putExtra("IcarParsedMRZ", icarParsedMRZ);
            setResult(106, intent);
            finish();
            return;
        }

        mIcarImageProcess = imageProcess;
        imageProcess.enableVibrator = mIcarCaptureConfig.enableVibrationMRZ;

        // The overlay and the processor get the same value, so both work with the same window
        // height; the overlay's hard-coded top band assumes 40.
        graphicOverlay.HEIGHT_PERCENT_MRZ = 40;
        imageProcess.HEIGHT_PERCENT_MRZ = 40;
        // The base class creates mCameraSource here, and it must exist before the next line hands
        // it to the processor.
        super.onCreateCameraSource();
        mIcarImageProcess.setCameraSource(mCameraSource);


        graphicOverlay.powered = BitmapFactory.decodeResource(getResources(), R.drawable.sdk_icar_is_now_mitek_horizontal);
        graphicOverlay.webIcar = BitmapFactory.decodeResource(getResources(), R.drawable.web);
        graphicOverlay.docSample = BitmapFactory.decodeResource(getResources(), R.drawable.android_mrz_sample);
        mPreview.getWidth();
        m_Searching.setText(R.string.icar_sdk_searching_mrz);

        startRepeatingTask();


        // -1 shows the sample always; otherwise a stored countdown limits how often it is shown
        boolean showDocSample = false;

        // With -1 the sample always shows. A positive value is a countdown kept in preferences,
        // and 0 or any other negative value never shows it. Example: config 3 stores "2" on the
        // first run and shows it, then 2 and 1 each show and decrement, and at 0 it stays hidden.
        // The result is three showings in total. Once a count is stored, the config value is only
        // checked for being positive, and a stored value that fails to parse counts as 0.
        if (mIcarCaptureConfig.mrzNumHelpView == -1)
            showDocSample = true;
        else {
            if (mIcarCaptureConfig.mrzNumHelpView > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
                String mrzNumHelpView = prefs.getString("mrzNumHelpView", "");
                if (mrzNumHelpView.equals("")) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("mrzNumHelpView", (mIcarCaptureConfig.mrzNumHelpView-1) + "");
                    editor.commit();

                    showDocSample = true;
                } else {
                    int num = 0;
                    try {
                        num = Integer.parseInt(mrzNumHelpView.toString());
                    } catch (NumberFormatException e) {
                        System.out.println("Could not parse " + e);
                        num = 0;
                    }

                    if (num>0) {
                        showDocSample = true;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("mrzNumHelpView", (num-1) + "");
                        editor.commit();
                    }
                }
            }
        }

        // The sample is hidden after mrzTimerHelpView seconds, so 2.5 gives 2500 ms. The handler
        // is created on the UI thread, so invalidate runs there.
        if (showDocSample)
            new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        GraphicOverlay_Mrz graphicOverlay = (GraphicOverlay_Mrz) mGraphicOverlay;
                        if (graphicOverlay != null) {
                            graphicOverlay.drawDocSample = false;
                            graphicOverlay.invalidate();
                        }
                    }
                }, (int) (mIcarCaptureConfig.mrzTimerHelpView * 1000));
        else {
            if (graphicOverlay != null) {
                graphicOverlay.drawDocSample = false;
            }
        }
    }

    @Override
    protected boolean onTap(float rawX, float rawY) {
        super.onTap(rawX, rawY);
        GraphicOverlay_Mrz graphicOverlay = (GraphicOverlay_Mrz) mGraphicOverlay;
        graphicOverlay.drawDocSample = false;
        graphicOverlay.invalidate();
       return true;
    }

    /**
     * This calls the base class back handling directly rather than through this class.
     */
    void CancelProcessed() {
        super.onBackPressed();
    }

    public void FinishImageProcess() {
        IcarImageProcessMrz mrzImageProcess = (IcarImageProcessMrz)mIcarImageProcess;

        // Entries 4 to 8 are logged, but only 4 to 7 are copied into the result.
        for (int i=4; i<9; i++)
            Log.v("_data[]", mrzImageProcess.finalData[i]);

        // An MRZ passed in through the intent is reused as the result object.
        if (icarParsedMRZ == null) icarParsedMRZ = new IcarParsedMRZ();
        icarParsedMRZ.ResetInfo();
        icarParsedMRZ.mrzLines = mrzImageProcess.finalData[4];
        icarParsedMRZ.globalIntegrity =  mrzImageProcess.finalData[5];
        icarParsedMRZ.fieldsIntegrity =  mrzImageProcess.finalData[6];
        icarParsedMRZ.fields =  mrzImageProcess.finalData[7];

        //register payment
        IcarSDK_Manager.getInstance().executeProcessCounter(IcarPayment_Manager.ICAR_CaptureProcess.CAPTURE_MRZ, getBaseContext());

        m_Searching.setTextColor(Color.GREEN);
        m_Searching.setText(R.string.icar_sdk_detected_mrz);
        // This flag keeps onResume from restarting the searching animation after a detection.
        mMrzDetected = true;
        stopRepeatingTask();

        Runnable task1 = new Runnable() {
            @Override
            public void run() {
                SaveLocalImagesAndExit();
            }
        };

        // after 2 second start task
        worker.schedule(task1, 2, TimeUnit.SECONDS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GraphicOverlay_Mrz graphicOverlay = (GraphicOverlay_Mrz) mGraphicOverlay;
        // Negative heights hide all markers, and the rotation is reset to 0.
        graphicOverlay.setPosLine(-1, -1, -1, 0);
        stopRepeatingTask();
        if (!mMrzDetected)
            startRepeatingTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRepeatingTask();
    }

    void SaveLocalImagesAndExit() {
        Intent intent = getIntent();
        // The launching intent is reused as the result, so its other extras, such as
        // "ServerConfig", go back to the caller as well.
        intent.putExtra("IcarParsedMRZ", icarParsedMRZ);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPictureDidComplete(byte[] data) {}

    @Override
    public void onPictureDidCancel() {}
}
