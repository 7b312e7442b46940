/*
 * Draws the face-liveness guidance layer over a camera preview. onDraw centres an oval on the
 * canvas, sized by percent and aspectRatio, and draws it red or green according to drawRed. It can
 * also draw a template bitmap converted from an OpenCV Mat and one auxiliary text line. setState
 * maps each liveness state to drawRed and requests a redraw. The face and eye setters only store
 * the rectangles they are given, and the eye and null-face setters also request a redraw.
 */
package com.callenex.icarsdk.newCapture.faceDetection.liveness;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.base.GraphicOverlay_Base;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 *
 */
public class GraphicOverlay_FaceLiveness extends GraphicOverlay_Base {

    // Data to show:
    public float x_le = 0;
    /**
     * Left-eye box, written by setLeftEyeDetected; width and height start at 15 until the first
     * detection.
     */
    public float y_le = 0;
    public float w_le = 15;
    public float h_le = 15;

    public float x_ri = 0;
    public float y_ri = 0;
    public float w_ri = 15;
    public float h_ri = 15;

    /**
     * The eye setters raise the drawLeftEye and drawRightEye flags, and setNullFaceDetected clears
     * drawDetectedFace.
     */
    public boolean drawDetectedFace = false;
    public boolean drawLeftEye  = false;
    public boolean drawRightEye  = false;

    public boolean leftEyeDetected = false;
    public boolean rightEyeDetected = false;

    public boolean liveness_accepted = false;

    /**
     * An empty string means no auxiliary line is drawn.
     */
    String textInfo_auxLine = "";

    /**
     * Holds the bitmap built by setImageTemplate, which recycles the previous one; onDraw draws it
     * at the fixed position (100, 500) when it is set.
     */
    Bitmap bmp_template = null;

    // Parameters
    public float percent = 0.7f;
    /**
     * Oval width is canvas width × percent, and height is that width × aspectRatio; on a 1080-wide
     * canvas that gives 756 × 945.
     */
    public float aspectRatio = 1.25f;

    /**
     * true draws the oval red, false draws it green; setState chooses the value per state.
     */
    public boolean drawRed = true;

    public float time = 0;

    // Detected face data
    public float x_percent = 0;
    /**
     * Stored exactly as passed by setFaceDetected, which neither raises drawDetectedFace nor
     * triggers a redraw.
     */
    public float y_percent = 0;
    public float w_percent = 0;
    public float h_percent = 0;

    private Paint mRectPaint;

    /**
     * Both lists start empty in the constructor.
     */
    private List<double[]> leftEyeCircles;
    private List<double[]> rightEyeCircles;

    public Paint mInfoTxtPaint;

    // ----------------------------------------------------
    // Liveness information:
    // ----------------------------------------------------
    IcarCaptureActivity_FaceLiveness.LivenessState myState = IcarCaptureActivity_FaceLiveness.LivenessState.NONE;

    @Override
    public void Release(){
    }


    /**
     * Sets up the shared rectangle paint with a stroke width of 4 and the italic info-text paint
     * before the first draw.
     */
    public GraphicOverlay_FaceLiveness(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRectPaint = new Paint();
        mRectPaint.setColor(Color.WHITE);
        mRectPaint.setStyle(Paint.Style.FILL);
        mRectPaint.setStrokeWidth(4.0f);

        leftEyeCircles = new ArrayList<double[]>();
        rightEyeCircles = new ArrayList<double[]>();

        mInfoTxtPaint = new Paint();
        mInfoTxtPaint.setColor(Color.WHITE);
        mInfoTxtPaint.setTextSize(20);
        mInfoTxtPaint.setTypeface(Typeface.create("Arial", Typeface.ITALIC));

    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Every shape is laid out relative to the current canvas size, so the oval rescales with
        // the view.
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        RectF border = new RectF(0, 0, w, h);

        // Background paint:
        mRectPaint.setStyle(Paint.Style.FILL);
        mRectPaint.setColor(Color.WHITE);
        mRectPaint.setAlpha(75);


        // Example: on a 1080×1920 canvas, wTxt=756 and hTxt=945, so li=162, ti=487, ri=918 and
        // bi=1432, since the int casts truncate 487.5 and 1432.5.
        int wTxt = (int)((w * percent));
        int hTxt = (int)((w * percent)*aspectRatio);

        int li = (int)(0.5f*w - 0.5f*wTxt);
        int ti = (int)(0.5f*h - 0.5f*hTxt);
        int ri = (int)(0.5f*w + 0.5f*wTxt);
        int bi = (int)(0.5f*h + 0.5f*hTxt);


        if (bmp_template != null)
        {
            Paint paint = new Paint(100);
            canvas.drawBitmap(
                    bmp_template, 100, 500,paint
            );
        }

        // Dibujar oval:
        // ------------------------------------------------------------
        if (drawRed)
        {
            mRectPaint.setColor(Color.RED);
        } else {
            mRectPaint.setColor(Color.GREEN);
        }
        mRectPaint.setAlpha(255);
        // Stroke style makes drawOval paint only the outline, reusing the 4-pixel width set in the
        // constructor.
        mRectPaint.setStyle(Paint.Style.STROKE);

        border.left     = (float) (li);
        border.bottom   = (float) (bi);
        border.right    = (float) (ri);
        border.top      = (float) (ti);

        canvas.drawOval(border, mRectPaint);
        // ------------------------------------------------------------

        // Dibujar texto:
        float rel_size = 0.6f;
        // The text size is chosen so the place-face string fits in 60% of the oval width (453 px
        // in the example), and that size also positions the auxiliary line.
        float textSize = setTextSizeForWidth(mInfoTxtPaint, (int)(rel_size * (ri - li)), getContext().getString(R.string.icar_sdk_place_face_inside_2));
        mInfoTxtPaint.setTextAlign(Paint.Align.CENTER);

        if (textInfo_auxLine.length()>0)
        {
            // The line is centred horizontally, with its baseline 50 pixels plus four text heights
            // below the oval's top edge.
            canvas.drawText(textInfo_auxLine, (int) (0.5f*w), (int) ti + 50 + 4 * textSize, mInfoTxtPaint);
        }

        // Hands off to the base class's closing drawing step after this overlay's own shapes.
        super.onDrawExit(canvas);

    }



    @Override
    public void setConfiguration(IcarCapture_Configuration config){
        super.setConfiguration(config);
    }


    /**
     * Only records the face box; the overlay changes on screen only when something else
     * invalidates the view.
     */
    public void setFaceDetected(float x, float y, float w, float h)
    {
        x_percent = x;
        y_percent = y;
        w_percent = w;
        h_percent = h;
    }

    /**
     * Clears the face flag and schedules a redraw without touching the stored coordinates.
     */
    public void setNullFaceDetected()
    {
        drawDetectedFace = false;
        postInvalidate();
    }

    /**
     * Stores the box, marks the left eye for drawing and schedules a redraw.
     */
    public void setLeftEyeDetected(float x, float y, float w, float h)
    {
        drawLeftEye = true;
        x_le = x;
        y_le = y;
        w_le = w;
        h_le = h;
        postInvalidate();
    }

    /**
     * Stores the box, marks the right eye for drawing and schedules a redraw.
     */
    public void setRightEyeDetected(float x, float y, float w, float h)
    {
        drawRightEye = true;
        x_ri = x;
        y_ri = y;
        w_ri = w;
        h_ri = h;
        postInvalidate();
    }

    /**
     * NONE and the OK_* states keep the previous colour. Prompt and error states such as GO_BACK,
     * BLURRED or TAKE_OFF_GLASSES set red, while action and acceptance states such as BLINK_EYES,
     * SMILE or ACCEPTED set green.
     */
    public void setState(IcarCaptureActivity_FaceLiveness.LivenessState state)
    {
        this.myState = state;

        switch (state)
        {
            case NONE:
                break;
            case OK_HEAD:
                break;
            case OK_LIVENESS:
                break;
            case OK_SMILE:
                break;
            case BLINK_EYES:
                drawRed = false;
                break;
            case DEVICE_POS_UP:
                drawRed = true;
                break;
            case GO_BACK:
                drawRed = true;
                break;
            case COME_CLOSER:
                drawRed = true;
                break;
            case FACE_INSIDE:
                drawRed = true;
                break;
            case DONT_SMILE:
                drawRed = true;
                break;
            case SMILE:
                drawRed = false;
                break;
            case STAY_STILL:
                drawRed = false;
                break;
            case ACCEPTED:
                drawRed = false; // green
                break;
            case BLURRED:
                drawRed = true;
                break;
            case TURN_HEAD_BOTH_SIDES:
                drawRed = false;
                break;
            case TURN_HEAD_OTHER_SIDE:
                drawRed = false;
                break;
            case TURN_HEAD_NO_FRONTAL:
                drawRed = false;
                break;
            case MOUTH_NOT_SMILE:
                drawRed = false;
                break;
            case MOUTH_SMILE:
                drawRed = false;
                break;
            case TAKE_OFF_GLASSES:
                drawRed = true;
                break;
        }

        postInvalidate();
    }


    /**
     * No redraw is requested, so the new text shows on the next draw.
     */
    public void set_textAuxLine(String textAuxLine) {
        textInfo_auxLine = textAuxLine;
    }

    /**
     * The old bitmap is recycled before a new ARGB_8888 bitmap, sized cols×rows of the Mat,
     * receives its pixels via matToBitmap; no redraw is requested here.
     */
    public void setImageTemplate(Mat image) {
        if (bmp_template != null) {
            bmp_template.recycle();
            bmp_template = null;
        }

        bmp_template = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(image, bmp_template);
    }

}
