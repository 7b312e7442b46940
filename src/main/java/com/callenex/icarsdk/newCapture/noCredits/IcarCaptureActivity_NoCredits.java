/*
 * Shows a full-screen, title-less notice that no credits are left, with a logo and a cancel button
 * whose handler returns RESULT_CANCELED to the launching activity.
 */
package com.callenex.icarsdk.newCapture.noCredits;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.utils.IcarSDK_Utils;

public class IcarCaptureActivity_NoCredits extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window calls come before setContentView, since Android requires window features to
        // be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.icar_activity_no_credits);
        Button button = (Button) findViewById(R.id.button_cancel);
        button.setTextColor(Color.parseColor("white"));
        button.setText(getString(R.string.icar_sdk_btn_cancel));


        ImageView logoCalleNex = (ImageView) findViewById(R.id.logoCalleNex);

        Bitmap bitmap = IcarSDK_Utils.loadBitmapSafety(R.drawable.android_app_icon, this);
        // If the bitmap cannot be loaded, the ImageView keeps whatever the layout gives it.
        if (bitmap != null) {
            logoCalleNex.setImageBitmap(bitmap);
        }

        TextView mrz_inside = (TextView) findViewById(R.id.doc_inside);
        mrz_inside.setText(getString(R.string.icar_sdk_lbl_no_credits));
        mrz_inside.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    }

    /**
     * Takes a View so it can serve as a click handler; it sends back the intent this screen was
     * started with, then closes.
     */
    public void cancel(View view) {
        this.setResult(RESULT_CANCELED, this.getIntent());

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.icar_activity_no_credits, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
