/*
 * Draws a test overlay on every invalidate. The base view draws first, then the number of draws so
 * far as text, then a filled rectangle in the current color, then the base exit drawing. The image
 * processor changes the rectangle color through setColor.
 */
package com.callenex.icarsdk.newCapture.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.base.GraphicOverlay_Base;

public class GraphicOverlay_Test extends GraphicOverlay_Base {

    /**
     * Incremented once per onDraw after the text is drawn, so the first draw shows Counter:0 and
     * each later draw shows one more.
     */
    public int counterFPS=0;

    private Paint mRectPaint;

    public GraphicOverlay_Test(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRectPaint = new Paint();
        mRectPaint.setColor(Color.WHITE);
        mRectPaint.setStyle(Paint.Style.FILL);
        mRectPaint.setStrokeWidth(4.0f);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Frame counter
        canvas.drawText("Counter:" + counterFPS, 50, 200, mTextPaint );
        counterFPS++;

        // Fixed box from x 10 to 100 and y 0 to 100 in view coordinates, that is 90 by 100 pixels,
        // whatever the configuration.
        RectF rect = new RectF();
        rect.left=10;
        rect.top=0;
        rect.right=100;
        rect.bottom=100;

        // mRectPaint is the overlay color rectangle
        canvas.drawRect(rect,mRectPaint);

        // Exit test
        super.onDrawExit(canvas);
    }
    // Pettition from Image Processor to change color of Overlay
    public void setColor(int r, int g, int b)
    {
        mRectPaint.setColor( Color.rgb(r,g,b)  );
        // postInvalidate queues the redraw on the UI thread, so this can be called from the frame
        // processing thread without touching the view directly.
        postInvalidate();
    }

    @Override
    public void setConfiguration(IcarCapture_Configuration currentConfiguration)
    {
        super.setConfiguration(currentConfiguration);
    }

}
