/*
 * Draws the document-capture frame over the camera preview. Four translucent bands cover
 * everything outside a centred working rectangle, sized from the CaptureDoc width and height
 * percentages, and an optional template bitmap is stretched into that same rectangle. The activity
 * turns the bands off by clearing paintRectangle and removes the template by setting it to null;
 * both changes show on the next invalidate. setConfiguration must run before the first draw,
 * because onDraw reads captureConfig and the template is decoded there.
 */
package com.callenex.icarsdk.newCapture.captureDoc.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.base.GraphicOverlay_Base;

/**
 * Overlay for the document capture: darkens the area around the working rectangle and can
 * draw a template bitmap inside it.
 */
public class GraphicOverlay_CaptureDoc extends GraphicOverlay_Base {

    /**
     * When false, onDraw skips the darkening bands. The activity clears it on capture, on tap or
     * when its timer fires.
     */
    public boolean paintRectangle = true;

    //==============================================================================================
    // Variables
    //==============================================================================================

    private Paint mRectPaint = null;
    /**
     * Template image stretched into the working rectangle; when null, nothing is drawn.
     */
    public Bitmap template = null;

    //==============================================================================================
    // Constructors
    //==============================================================================================

    public GraphicOverlay_CaptureDoc(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRectPaint = new Paint();
    }

    //==============================================================================================
    // Drawing
    //==============================================================================================

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // These are the fractions of the canvas left outside the box on each side. Horizontally
        // only 35% of the unused width goes to each side, so with width_percent 0.8 the box spans
        // 7% to 93%, which is 86% of the width. Vertically, height_percent 0.6 gives a margin of
        // 0.2 on each side.
        float marginH = ((1 - captureConfig.customized_CaptureDoc.width_percent) * 0.35f);
        float marginV = ((1 - captureConfig.customized_CaptureDoc.height_percent) * 0.5f);

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // With height 1000 and marginV 0.2 the bands are top 0–200, left and right 200–800 and
        // bottom 800–1000. Together they tile the area around the box without overlapping.
        if (paintRectangle) {
            //Dibujamos 4 rectángulos al rededor del rectangulo que marca el espacio de trabajo
            mRectPaint.setColor(captureConfig.customized_CaptureDoc.color_BackgroundLayout);
            int alpha = (int) (captureConfig.customized_AutoFoto.alpha_BackgroundLayout * 255);
            mRectPaint.setAlpha(alpha);

            //TOP
            float bottom = (int) (height * marginV);
            canvas.drawRect(0, 0f, width, bottom, mRectPaint);

            //Horizontal
            float top = (int) (height * marginV);
            bottom = (int) (height * (1 - marginV));

            //Left
            float right = (int) (width * marginH);
            canvas.drawRect(0, top, right, bottom, mRectPaint);

            //Right
            float left = (int) (width * (1 - marginH));
            canvas.drawRect(left, top, (float) width, bottom, mRectPaint);

            //Bottom
            top = (int) (height * (1 - marginV));
            canvas.drawRect(0f, top, width, (float) height, mRectPaint);
        }

        if (template != null) {
            Rect rect = new Rect((int) (width * marginH), (int) (height * marginV),
                    (int) (width * (1 - marginH)), (int) (height * (1 - marginV)));
            // The template uses the same paint, so once the bands have set its alpha the template
            // is translucent too. A null source rect scales the whole bitmap into rect.
            canvas.drawBitmap(template, null, rect, mRectPaint);
        }

        super.onDrawExit(canvas);
    }

    @Override
    public void setConfiguration(IcarCapture_Configuration captureConfig) {

        super.setConfiguration(captureConfig);

        // A value of -1 means no template. The check reads this.captureConfig, so it has to come
        // after the super call.
        if (this.captureConfig.customized_CaptureDoc.resource_Template != -1) {
            //Obtenemos el drawable y lo convertimos a bitmap
            template = BitmapFactory.decodeResource(getResources(), this.captureConfig.customized_CaptureDoc.resource_Template);
        }
    }
}
