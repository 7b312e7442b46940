/*
 * Shows the face-capture help picture, taking the configuration from the launching intent's
 * "ServerConfig" extra and choosing the liveness or the plain detection help resource. The close
 * button detaches and recycles the bitmap before finishing.
 */
package com.callenex.icarsdk.newCapture.help;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;

/**
 * Muestra la imagen de ayuda de la captura facial.
 */
public class IcarCaptureActivity_HelpFace extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icar_capture_help_face);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        Intent intent = getIntent();
        // The extra is required: if it is missing, getSerializableExtra returns null and the field
        // read on the next check throws.
        IcarCapture_Configuration mIcarCaptureConfig = (IcarCapture_Configuration) intent.getSerializableExtra("ServerConfig");

        // When faceWithLiveness is true the liveness help image is used, otherwise the detection
        // one; each is decoded at full size from resources.
        if (mIcarCaptureConfig.faceWithLiveness)
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),mIcarCaptureConfig.customized_FaceLiveness.resource_help));
        else
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),mIcarCaptureConfig.customized_FaceDetection.resource_help));

        ImageButton close_Button = (ImageButton) findViewById(R.id.button_close_help);
        close_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is looked up again by id, so the listener holds no copy of the outer
                // local.
                ImageView imageView = (ImageView) findViewById(R.id.imageView);
                Drawable drawable = imageView.getDrawable();

                // Recycling frees the bitmap's memory at once. Only a BitmapDrawable has a bitmap
                // to recycle, and it is detached from the view first so the view never draws it.
                imageView.setImageDrawable(null);
                if ( drawable instanceof BitmapDrawable)
                    ((BitmapDrawable) drawable).getBitmap().recycle();
                finish();
            }
        });
    }
}
