/*
 * Draws the MRZ capture overlay on top of the camera preview. It paints a translucent mask that
 * leaves a vertically centred window HEIGHT_PERCENT_MRZ percent of the view tall, and draws up to
 * three rotated marker rectangles inside that window. It also draws a logo at the top and a sample
 * document stretched into the window. setPosLine updates the marker fields and requests a redraw
 * through postInvalidate, so it can be called off the UI thread; onDraw reads those same public
 * fields. HEIGHT_PERCENT_MRZ has to be set before the first draw, because at 0 the window has no
 * height.
 */
package com.callenex.icarsdk.newCapture.mrz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.base.GraphicOverlay_Base;

public class GraphicOverlay_Mrz extends GraphicOverlay_Base {

    public Bitmap powered;
    public Bitmap webIcar;
    public Bitmap docSample;

    /**
     * Sets the window height as a percentage of the view height, and DrawLine and onDraw both
     * derive the window's top and bottom from it.
     */
    public int HEIGHT_PERCENT_MRZ = 0;

    private Paint mRectPaint;
    private Paint mMiddleRectPaint;

    public float viewportLineAlpha = 0.5f;
    public int viewportLineColor = 0xFF0000;
    public float degreeRotation = 0;
    public float height1 = -1;
    public float height2 = -1;
    public float height3 = -1;
    public boolean drawDocSample = true;

    public GraphicOverlay_Mrz(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMiddleRectPaint = new Paint();
        mRectPaint = new Paint();
    }

    /**
     * The height argument is a fraction of the window height measured from its top. Example: view
     * 1000 high, HEIGHT_PERCENT_MRZ 40, height 0.5 puts the centre at 300 + 400*0.5 = 700...
     * rather 300 + 200 = 500. The rectangle is 30% of the width by 5% of the height, rotated about
     * its own centre.
     */
    public void DrawLine(Canvas canvas, float height, float degreeRotation, Paint mPaint) {
        // Get screen frameRect information.
        int width = canvas.getWidth();
        int height_screen = canvas.getHeight();

        float HEIGHT_SEPARATION = 1.0f - HEIGHT_PERCENT_MRZ / 100.0f;
        float HEIGHT_MARGIN_10 = height_screen * HEIGHT_SEPARATION / 2f;
        float HEIGHT_MARGIN_20 = height_screen * HEIGHT_PERCENT_MRZ / 100.0f;

        float lineX = width * 0.5f;
        float lineY = HEIGHT_MARGIN_10 + (HEIGHT_MARGIN_20 * height);

        // The colour and alpha are set here on the passed paint, so the marker is drawn red at
        // alpha 100 whatever the paint held before.
        mPaint.setColor(Color.rgb(255, 0, 0));
        mPaint.setAlpha(100);

        // The save and restore pair keeps the rotation from carrying over to the next marker or to
        // the bitmaps drawn later.
        canvas.save();
        canvas.rotate(degreeRotation, lineX, lineY);
        float rectW = width * 0.3f / 2f;
        float rectH = height_screen * 0.05f / 2f;
        canvas.drawRect(lineX-rectW, lineY-rectH, lineX+rectW, lineY + rectH, mPaint);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Get screen frameRect information.
        int width = canvas.getWidth();
        int height_screen = canvas.getHeight();

        // Draw background color (current interface).
        mRectPaint.setColor(captureConfig.customized_MRZ.color_BackgroundLayout);
        int alpha = (int) (255 * captureConfig.customized_MRZ.alpha_BackgroundLayout);
        mRectPaint.setAlpha(alpha);

        float HEIGHT_SEPARATION = 1.0f - HEIGHT_PERCENT_MRZ / 100.0f;
        float HEIGHT_MARGIN_10 = height_screen * HEIGHT_SEPARATION / 2f;
        float HEIGHT_MARGIN_20 = height_screen * HEIGHT_PERCENT_MRZ / 100.0f;

        // The top band stops at 30% of the height. That equals the window top only when
        // HEIGHT_PERCENT_MRZ is 40, which is the value the activity sets: 1000*(1-0.4)/2 = 300.
        canvas.drawRect(0, 0, width, (int) (0.3 * height_screen), mRectPaint);

        // The side strips cover the outer 4% on each side, between the window's top and bottom.
        // With a height of 1000 and 40% these span y 300 to 700, and the bottom band covers 700 to
        // 1000.
        canvas.drawRect(0,             (int) (HEIGHT_MARGIN_10), (int) (0.04 * width), (int) (HEIGHT_MARGIN_10+HEIGHT_MARGIN_20), mRectPaint);
        canvas.drawRect((int) (0.96 * width),  (int) (HEIGHT_MARGIN_10), width, (int) (HEIGHT_MARGIN_10+HEIGHT_MARGIN_20), mRectPaint);
        canvas.drawRect(0, (int) (HEIGHT_MARGIN_10+HEIGHT_MARGIN_20), width,  height_screen, mRectPaint);

        mMiddleRectPaint.setColor(viewportLineColor);
        int alpha2 = (int) (255 * this.viewportLineAlpha);
        mMiddleRectPaint.setAlpha(alpha2);

        // A negative height hides a marker, so setPosLine(-1, -1, -1, 0) clears all three.
        if (height1>=0)
            DrawLine(canvas, height1, degreeRotation, mMiddleRectPaint);

        if (height2>=0)
            DrawLine(canvas, height2, degreeRotation, mMiddleRectPaint);

        if (height3>=0)
            DrawLine(canvas, height3, degreeRotation, mMiddleRectPaint);

        // top logo, centered
        if (powered != null) {
            float TEXT_POWERED_BY_WIDTH_PERCENT = 0.40f;
            // The logo is drawn at 40% of the view width, with its height scaled by the bitmap's
            // aspect ratio. Example: view 1000 wide, bitmap 400x100, factor 0.25, rectangle x 300
            // to 700, y 10 to 100.
            float factor = (float) powered.getHeight() / (float) powered.getWidth();
            float WIDTH_PERCENT = width * TEXT_POWERED_BY_WIDTH_PERCENT;
            int w = (int) WIDTH_PERCENT;

            int pos_x = width / 2;

            int pos_y = 10;

            RectF webRect2 = new RectF(pos_x - w / 2, pos_y, pos_x + w / 2, WIDTH_PERCENT * factor);
            // Drawing with mRectPaint applies the background alpha to the bitmap as well.
            canvas.drawBitmap(powered, null, webRect2, mRectPaint);
        }

        if ((docSample != null) && drawDocSample) {
            // The sample is stretched to fill the unmasked window, from 4% to 96% of the width.
            RectF webRect2 = new RectF((int) (0.04 * width),  (int) (HEIGHT_MARGIN_10) , (int) (0.96 * width), (int) (HEIGHT_MARGIN_10+HEIGHT_MARGIN_20));
            canvas.drawBitmap(docSample, null, webRect2, mRectPaint);
        }

        super.onDrawExit(canvas);
    }

    @Override
    public void setConfiguration(IcarCapture_Configuration config) {
        super.setConfiguration(config);
    }

    /**
     * The angle arrives in radians and is converted to degrees, because Canvas.rotate expects
     * degrees.
     */
    public void setPosLine(float height_1, float height_2, float height_3, float radianAngle) {
        this.height1 = height_1;
        this.height2 = height_2;
        this.height3 = height_3;
        this.degreeRotation = (float) Math.toDegrees(radianAngle);
        postInvalidate();
    }
}
