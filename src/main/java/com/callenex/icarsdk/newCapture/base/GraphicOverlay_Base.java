package com.callenex.icarsdk.newCapture.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.callenex.icarsdk.newCapture.base.camera.CameraSourcePreview;

/**
 * A view which is overlaid on top of an associated preview (i.e., the camera preview).
 * <p>
 * Supports scaling and mirroring of coordinates relative to the camera's preview properties.  The
 * idea is that detection items are expressed in terms of a preview size, but need to be scaled up
 * to the full view size, and also mirrored in the case of the front-facing camera.
 */
public class GraphicOverlay_Base extends View {

    public CameraSourcePreview sourcePreview;

    /**
     * Guards the preview size and facing, which setCameraInfo may write while a draw is reading
     * them.
     */
    private final Object mLock = new Object();
    protected int mPreviewWidth, mPreviewHeight;
    /**
     * Starting at 1 passes coordinates through unscaled until onDrawExit has computed real
     * factors.
     */
    protected  float mWidthScaleFactor = 1.0f, mHeightScaleFactor = 1.0f;
    private int mFacing = 0;

    protected com.callenex.icarsdk.newCapture.IcarCapture_Configuration captureConfig = null;

    /**
     * Creates a new graphics overlay view.
     */
    public GraphicOverlay_Base(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(20);

        mTextPaintTestMode = new Paint();
        mTextPaintTestMode.setColor(Color.RED);
        mTextPaintTestMode.setTextSize(80);

    }

    // ==============================================================================================
    // Class methods
    // ==============================================================================================

    /**
     * Requests a redraw of the overlay.
     */
    public void clear() {
        postInvalidate();
    }

    /**
     * Draws the overlay; shows a label in the center when test mode is enabled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setConfiguration must be called before the first draw. Otherwise captureConfig is null
        // and this throws.
        if (this.captureConfig.captureTestMode.enableTestMode) {
            String test = "[TEST_MODE]";

            drawCenter(canvas, mTextPaintTestMode, test);
        }

    }

    public void Release() {

    }

    public void setConfiguration(com.callenex.icarsdk.newCapture.IcarCapture_Configuration captureConfig) {
        this.captureConfig = captureConfig;
    }

    /**
     * Sets the camera attributes for size and facing direction, which informs how to transform
     * image coordinates later.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        // postInvalidate rather than invalidate, because this may be called off the UI thread.
        postInvalidate();
    }

    /**
     * Adjusts a horizontal value of the supplied value from the preview scale to the view
     * scale.
     */
    public float scaleX(float horizontal) {
        return horizontal * mWidthScaleFactor;
    }

    /**
     * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
     */
    public float scaleY(float vertical) {
        return vertical * mHeightScaleFactor;
    }

    /**
     * Adjusts the x coordinate from the preview's coordinate system to the view coordinate system.
     */
    public float translateX(float x) {
        // 1: front-facing camera, mirrored horizontally
        if (mFacing == 1) {
            // Mirror about the view width. With a width of 1080 and a scaled x of 100, the result
            // is 980.
            return getWidth() - scaleX(x);
        } else {
            return scaleX(x);
        }
    }

    /**
     * Adjusts the y coordinate from the preview's coordinate system to the view coordinate system.
     */
    public float translateY(float y) {
        return scaleY(y);
    }

    // ==============================================================================================
    // DebugInfo
    public String textInfo_Line_1 = "";
    public String textInfo_Line_2 = "";
    public String textInfo_Line_3 = "";
    public String textInfo_Line_4 = "";
    protected Paint mTextPaint;
    protected Paint mTextPaintTestMode;

    /**
     * Draws the four debug text lines in the top left corner.
     */
    protected void onDrawDebugInfo(Canvas canvas) {

        // Baselines are 40 px apart, so the 20 px text lines do not overlap.
        canvas.drawText(this.textInfo_Line_1, 0, 40, mTextPaint);
        canvas.drawText(this.textInfo_Line_2, 0, 80, mTextPaint);
        canvas.drawText(this.textInfo_Line_3, 0, 120, mTextPaint);
        canvas.drawText(this.textInfo_Line_4, 0, 160, mTextPaint);
    }


    /**
     * Reused on every draw to avoid allocating. It first holds the clip bounds, then the text
     * bounds.
     */
    private Rect r = new Rect();

    private void drawCenter(Canvas canvas, Paint paint, String text) {
        canvas.getClipBounds(r);
        int cHeight = r.height();
        int cWidth = r.width();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), r);
        // Subtracting left and bottom offsets the glyph bounds relative to the drawing origin.
        // With a clip width of 1000, a text width of 400 and left 5, x = 500 - 200 - 5 = 295.
        float x = cWidth / 2f - r.width() / 2f - r.left;
        float y = cHeight / 2f + r.height() / 2f - r.bottom;
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Updates the preview-to-view scale factors from the canvas size.
     */
    protected void onDrawExit(Canvas canvas) {

        // The factors are updated at the end of a draw. A frame drawn right after a size change
        // still uses the previous factors.
        synchronized (mLock) {
            // Until a preview size arrives, the previous factors (initially 1) are kept. This
            // avoids dividing by zero.
            if ((mPreviewWidth != 0) && (mPreviewHeight != 0)) {
                // For example, a 1080-wide canvas over a 640-wide preview gives 1.6875.
                mWidthScaleFactor = (float) canvas.getWidth() / (float) mPreviewWidth;
                mHeightScaleFactor = (float) canvas.getHeight() / (float) mPreviewHeight;
            }

        }
    }

    /**
     * Text width grows linearly with text size, so one measurement at 48 is enough. For example,
     * 240 px wide at 48 with a desired width of 480 gives 96. Text of zero measured width makes
     * the divisor zero.
     */
    protected static float setTextSizeForWidth(Paint paint, float desiredWidth, String text) {
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Calculate the desired size as a proportion of our testTextSize.
        float desiredTextSize = testTextSize * desiredWidth / bounds.width();

        // Set the paint for that size.
        paint.setTextSize(desiredTextSize);
        return desiredTextSize;
    }
}
