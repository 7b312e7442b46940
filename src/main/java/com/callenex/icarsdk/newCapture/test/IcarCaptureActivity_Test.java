/*
 * Hosts the test capture screen: it hides the action bar, reads an IcarCapture_Configuration from
 * the launching Intent, sends both cancel controls to one handler, and ties a GraphicOverlay_Test
 * to an IcarImageProcessTest. In onCreate the layout is set before any view lookup, and the camera
 * reference reaches the processor only after the base has built the camera source.
 */
package com.callenex.icarsdk.newCapture.test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.base.IcarCaptureActivity_Base;

public class IcarCaptureActivity_Test extends IcarCaptureActivity_Base {

    public IcarCapture_Configuration config;
    public Button btnCancel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before every findViewById below; without a layout those lookups return null
        // and the casts and listener calls fail.
        setContentView(R.layout.icar_activity_capture_test);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // - Get configuration from Intent
        Intent intent = getIntent();
        // Reads the extra stored under the key ServerConfig; if the caller did not put it, config
        // is null and that null is passed on to the overlay.
        config=(IcarCapture_Configuration) intent.getSerializableExtra("ServerConfig");

        // - Programing Graphic Bottom Buttons
        btnCancel = (Button)findViewById(R.id.button_cancel);
        btnCancel.setTextColor( Color.WHITE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                CancelPressed();
            }});

        ImageButton btnCancelImage = (ImageButton)findViewById(R.id.imageBtnCancel);
        btnCancelImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                CancelPressed();
            }});

        // - Overlay View
        GraphicOverlay_Test overlay = (GraphicOverlay_Test) findViewById(R.id.graphicOverlay);
        // - Programing IcarImageProcess Here!!
        mIcarImageProcess = new IcarImageProcessTest(overlay, this);
        // - Conect overlay to Activity
        mGraphicOverlay = overlay;
        // The overlay gets the same configuration object that came in the Intent.
        mGraphicOverlay.setConfiguration(config);
        // - Build Camera
        super.onCreateCameraSource();

        // Connect Image Process Camera reference after Camera is build by Activity
        mIcarImageProcess.setCameraSource(mCameraSource);
    }

    /**
     * Shared by the text button and the image button: it returns RESULT_CANCELED with the
     * launching Intent as result data, then closes the activity.
     */
    void CancelPressed()
    {
        setResult(Activity.RESULT_CANCELED, getIntent() );
        finish();
    }
}
