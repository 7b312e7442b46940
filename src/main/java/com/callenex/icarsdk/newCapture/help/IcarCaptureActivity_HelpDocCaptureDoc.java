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
 * Muestra la imagen de ayuda de la captura de documento.
 */
public class IcarCaptureActivity_HelpDocCaptureDoc extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icar_capture_help_doc_capture_doc);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        Intent intent = getIntent();
        // The launcher must pass the configuration as the "ServerConfig" extra. It is used
        // unchecked, so an intent without it makes the next line throw.
        IcarCapture_Configuration mIcarCaptureConfig = (IcarCapture_Configuration) intent.getSerializableExtra("ServerConfig");

        // Picks the auto-photo help image when document capture runs with auto photo, and the
        // capture-document help image otherwise.
        if (mIcarCaptureConfig.captureDocWithAutoFoto)
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),mIcarCaptureConfig.customized_AutoFoto.resource_help));
        else
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),mIcarCaptureConfig.customized_CaptureDoc.resource_help));

        ImageButton close_Button = (ImageButton) findViewById(R.id.button_close_help);
        close_Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imageView = (ImageView) findViewById(R.id.imageView);
                    Drawable drawable = imageView.getDrawable();

                    // Recycling frees the bitmap's memory at once rather than waiting for
                    // collection. Only a BitmapDrawable has a bitmap to recycle. The view must not
                    // draw it again afterwards, which is why it is detached from the view first.
                    imageView.setImageDrawable(null);
                    if (drawable instanceof BitmapDrawable)
                        ((BitmapDrawable) drawable).getBitmap().recycle();
                    finish();
                }
            });
    }
}
