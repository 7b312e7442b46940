package com.callenex.icarsdk.newCapture.captureDoc.autofoto;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.Log;

import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.base.IcarImageProcess_Base;
import com.callenex.icarsdk.newCapture.base.camera.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

/**
 * Holds reusable OpenCV buffers and thresholds across frames; InitIcarImageProcess must run before
 * the first frame because it allocates those buffers and reads the document settings from the
 * activity's config.
 */
public class IcarImageProcess_CaptureDocAF extends IcarImageProcess_Base  {

    /**
     * Receives the guide rectangle, the colour of each guide side, the found document corners, the
     * low-light flag and the resize factors, and is redrawn through postInvalidate after each
     * change.
     */
    private GraphicOverlay_CaptureDocAF mOverlay;

    private IcarCaptureActivity_CaptureDocAF mActivity;

    /**
     * Orientation code from the camera: 1 makes processFrame transpose and then mirror
     * horizontally, which turns the image 90 degrees clockwise; 2 flips both axes, a 180 degree
     * turn; other values leave the frame as it is.
     */
    private int imageOrientation = 1;

    /**
     * Base bin count for the orientation histograms: buildWeightedHistogram uses numBins*4 = 200
     * bins over 360 degrees, so numBins bins cover 90 degrees and numBins*2 bins cover 180
     * degrees, the period that autoFoto folds the peak position by.
     */
    private int numBins = 50;
    /**
     * Slot 0 receives the inner and slot 1 the outer strip boundary that autoFoto computes, in the
     * coordinates of its 480-pixel resized image.
     */
    private android.graphics.Rect[] rectangles = null;
    /**
     * Guide rectangle in preview pixels; autoFoto_getTargetQuadrangleOnPreview overwrites it on
     * every call, and processFrame copies its corners into TL, TR, BR, BL when the edge test
     * succeeds.
     */
    private android.graphics.Rect rectangleGuia = null;
    /**
     * Largest allowed distance, in histogram bins, between a strip's peak bin and the ideal edge
     * orientation; since the deviation is a whole number, values 0 and 1 pass.
     */
    private float anglThrs = 2;
    /**
     * Gradient magnitude a pixel must exceed to be counted at all; buildWeightedHistogram turns
     * magnitudes into 0 or 1 with this threshold.
     */
    private float magThrs = 40;
    /**
     * A strip's peak bin must hold more than this many counted pixels before its edge is accepted.
     */
    private float absMagThrs = 20;
    /**
     * Latch set once a capture has been triggered; while true processFrame returns right after the
     * base call, and only InitIcarImageProcess sets it back to false.
     */
    private boolean success = false;
    /**
     * Result of the last findQuad call made by autoFotoMRZ; reset to false at the start of each
     * autoFotoMRZ call.
     */
    private boolean out;

    /**
     * Smallest gray-level spread (max minus min) a frame needs to be analysed; set to 50 by
     * InitIcarImageProcess.
     */
    private int thrContrast;

    public boolean enableVibrator;

    /**
     * Vertical centre of the guide as a fraction of the image height, used for both the preview
     * guide and the strips in autoFoto.
     */
    public float _posY = 0.5f;
    /**
     * Guide width as a fraction of the image width.
     */
    public static final float _width = 0.65f;

    /**
     * Width-to-height ratio of the guide; the value here is replaced from the configuration by
     * InitIcarImageProcess.
     */
    public float docWidth = 1.45f;

    static {
        // initDebug loads the OpenCV native code; the second check repeats it and only then loads
        // utils-native, so that library is never loaded when OpenCV failed to initialise.
        if (!OpenCVLoader.initDebug())
            Log.i("OpenCV_Test", "OpenCV Error!");
        else
            Log.i("OpenCV_Test", "OpenCV loaded successfully");
        if (!OpenCVLoader.initDebug()) {
            Log.i("OpenCV_Test", "utils-native Error!");
        } else {
            Log.i("OpenCV_Test", "utils-native loaded successfully");
            System.loadLibrary("utils-native");
        }
    }

    /**
     * Document corners as {x, y}. findQuad fills them in processed-image pixels for the text path,
     * while processFrame sets them from rectangleGuia, in preview pixels, for the edge path.
     */
    double [] TL;
    double [] TR;
    double [] BL;
    double [] BR;

    double [] interiorTL;
    double [] interiorBR;
    double [] exteriorTL;
    double [] exteriorBR;

    private Vibrator vibrator;

    /**
     * findQuad needs the top and bottom edges longer than 45% of the image width.
     */
    private float minDocWidth = (float)0.45;
    /**
     * findQuad needs the left and right edges longer than 50% of the image height.
     */
    private float minDocHeight = (float)0.5;

    /**
     * Cut-off for the native segmentation score: autoFotoMRZ accepts only scores strictly below
     * 0.40.
     */
    private float th_prob_bad_seg = (float)0.40;

    /**
     * DEFAULT and ID3 need three of the four guide edges in autoFoto and use a 2% strip margin;
     * every other type needs all four edges and a 1.5% margin.
     */
    private IcarCapture_Configuration.DocumentTypeList documentType = IcarCapture_Configuration.DocumentTypeList.DEFAULT;

    /**
     * Working Mats shared by autoFotoMRZ across frames; OpenCV resizes an output Mat when the
     * input size changes, so they can be reused for any frame size.
     */
    private Mat dog = null;
    private Mat blurred = null;
    private Mat bina = null;
    private Mat bina2 = null;
    private Mat binacopy = null;
    private Mat hierarchy = null;
    private Mat mask = null;
    private Mat chars = null;
    /**
     * Points at the caller's frame during autoFotoMRZ rather than holding a copy, so findQuad and
     * the native scorer read the same pixels.
     */
    private Mat gray = null;
    /**
     * On the single-channel clone it is drawn on, only the first component counts, so contours are
     * drawn with value 255.
     */
    private final Scalar RED = new Scalar(255, 0, 0);

    private final int bordervalue = 5;

    IcarImageProcess_CaptureDocAF(GraphicOverlay_CaptureDocAF overlay, IcarCaptureActivity_CaptureDocAF activity)
    {
        // mActivity must be assigned before InitIcarImageProcess runs, because that method reads
        // mActivity.config.
        super(overlay, activity);
        mOverlay = overlay;
        mActivity = activity;

        InitIcarImageProcess();

        vibrator = (Vibrator) activity.getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Returns its argument itself, so the caller's Mat and the result are the same object and
     * releasing one releases both.
     */
    private Mat cropFromApproximateDocumentQuadrangle(Mat image)
    {
        Mat matCropped = image;
        return matCropped;
    }

    /**
     * Stretches the gray range to 0..255 in place as |p*255/(max-min) - min*255/(max-min)|; it
     * expects max greater than min. Example: min 40, max 200 gives scale 1.594, so 40 maps to 0,
     * 200 to 255 and 120 to 128.
     */
    private Mat maxcon(Mat image)
    {
        Core.MinMaxLocResult minMaxResult  = Core.minMaxLoc(image);
        double minPixel = minMaxResult.minVal;
        double maxPixel = minMaxResult.maxVal;
        Core.convertScaleAbs(image, image, 255/(maxPixel - minPixel), -minPixel*255/(maxPixel - minPixel));
        return image;
    }

    /**
     * Builds the homogeneous column (x, y, 1) as 32-bit floats, so that cross and dot products in
     * recoverAR act as line and incidence tests between image points.
     */
    static Mat point2DToMat3x1f(Point point)
    {
        Mat mat = new Mat(3, 1, CvType.CV_32FC1);
        mat.put(0, 0, new double [] { point.x });
        mat.put(1, 0, new double [] { point.y });
        mat.put(2, 0, new double [] { 1 });
        return mat;
    }

    // Estimates the aspect ratio of the imaged quadrilateral, recovering the focal length from its vanishing points
    private double recoverAR(double width, double height, Point c1, Point c2, Point c3, Point c4)
    {
        // Fallback result: length of the c3-c4 side over the c3-c1 side in the image. With
        // findQuad's order c1=TL, c2=TR, c3=BL, c4=BR this is bottom width over left height; a 300
        // by 200 pixel quad gives 1.5.
        double ratio = sqrt(pow(c3.x - c4.x, 2) + pow(c3.y - c4.y, 2)) /
                sqrt(pow(c3.x - c1.x, 2) + pow(c3.y - c1.y, 2));

        // k2, k3, q2, q3 are BL, BR, TL, TR in homogeneous form.
        Mat k2 = point2DToMat3x1f(c3);
        Mat k3 = point2DToMat3x1f(c4);

        Mat q2 = point2DToMat3x1f(c1);
        Mat q3 = point2DToMat3x1f(c2);
        // s and s2 are ratios of triple products (determinants of three homogeneous points);
        // scaling k3 by s and q2 by s2 and subtracting k2 gives n2 and n3, the two vanishing
        // directions of the quad's sides.
        double s = k2.cross(q3).dot(q2) / k3.cross(q3).dot(q2);
        double s2 = k2.cross(q3).dot(k3) / q2.cross(q3).dot(k3);
        Mat n2 = scaleUpdateMat(k3, s);
        Core.subtract(n2, k2, n2);
        Mat n3 = scaleUpdateMat(q2, s2);
        Core.subtract(n3, k2, n3);

        // The third component of n2 is s-1 and that of n3 is s2-1, so s or s2 equal to 1 means a
        // vanishing point at infinity; ww would be zero below, and the pixel-length ratio is kept
        // instead.
        if (s != 1 && s2 != 1) {
            // The principal point is taken as the image centre, e.g. (240, 320) for a 480 by 640
            // image, and pixels are treated as square with one focal length.
            double u0 = width / 2.;
            double v0 = height / 2.;

            double n2x = n2.get(0, 0)[0];
            double n2y = n2.get(1, 0)[0];
            double n2w = n2.get(2, 0)[0];
            double n3x = n3.get(0, 0)[0];
            double n3y = n3.get(1, 0)[0];
            double n3w = n3.get(2, 0)[0];
            double ww = n2w * n3w;
            // Squared focal length from the condition that the two vanishing directions are
            // orthogonal once expressed relative to the centre; a result of zero or below has no
            // real focal length, so the fallback ratio is kept.
            double f1f2temp = -1 / ww * (n2x * n3x - (n2x * n3w + n3x * n2w) * u0 + pow(u0, 2) * ww
                    + (n2y * n3y - (n2y * n3w + n2w * n3y) * v0 + ww * pow(v0, 2)));
            if(f1f2temp >0) {
                double focal = sqrt(f1f2temp);

                // Camera matrix K with focal length focal on the diagonal and the principal point
                // in the last column.
                Mat mK2temp = new Mat(3, 3, CvType.CV_32FC1);
                mK2temp.put(0, 0, new double[] { focal });
                mK2temp.put(0, 1, new double[] { 0 });
                mK2temp.put(0, 2, new double[] { u0 });
                mK2temp.put(1, 0, new double[] { 0 });
                mK2temp.put(1, 1, new double[] { focal });
                mK2temp.put(1, 2, new double[] { v0 });
                mK2temp.put(2, 0, new double[] { 0 });
                mK2temp.put(2, 1, new double[] { 0 });
                mK2temp.put(2, 2, new double[] { 1 });
                Mat mK2t = mK2temp.t();
                Mat mK2invt = mK2t.inv();
                Mat mK2inv = mK2temp.inv();
                Mat n2t = n2.t();
                Mat n3t = n3.t();

                Mat mM1temp = Mat.zeros(1, 3, CvType.CV_32FC1);
                Mat mM2temp = Mat.zeros(1, 1, CvType.CV_32FC1);
                Mat mM1temp2= new Mat();
                Mat mM2temp2= new Mat();

                Mat mf1 = new Mat();

                // f1 = n2^T K^-T K^-1 n2, built by three gemm calls; beta is 0, so the zero
                // matrices only fill gemm's required third operand.
                Core.gemm(n2t, mK2invt, 1, mM1temp, 0, mM1temp2, -8);
                Core.gemm(mM1temp2, mK2inv, 1, mM1temp, 0, mM2temp2, -8);
                Core.gemm(mM2temp2, n2, 1, mM2temp, 0, mf1, -8);

                double f1 = mf1.get(0,0)[0];

                Mat mM3temp2= new Mat();
                Mat mM4temp2= new Mat();
                Mat mf2 = new Mat();

                // Same product for n3, giving the squared length of the other side direction.
                Core.gemm(n3t, mK2invt, 1, mM1temp, 0, mM3temp2, -8);
                Core.gemm(mM3temp2, mK2inv, 1, mM1temp, 0, mM4temp2, -8);
                Core.gemm(mM4temp2, n3, 1, mM2temp, 0, mf2, -8);

                // Real width over real height of the rectangle; findQuad divides the template
                // width by it to get a corrected height.
                ratio = sqrt(f1 / mf2.get(0,0)[0]);

                mM1temp.release();
                mM2temp.release();
                n2t.release();
                n3t.release();
                mK2t.release();
                mK2invt.release();
                mK2inv.release();
                mM1temp2.release();
                mM2temp2.release();
                mf1.release();
                mM3temp2.release();
                mM4temp2.release();
                mf2.release();
            }
            k2.release();
            k3.release();
            q2.release();
            q3.release();
            n2.release();
            n3.release();
        }

        return ratio;
    }

    /**
     * Returns a new Mat equal to scalar*mat; scaleAdd needs an addend, so an all-zero Mat of the
     * same size and type fills that role and is released at once.
     */
    static Mat scaleUpdateMat(Mat mat, double scalar )
    {
        Mat matResult = new Mat(mat.size(), mat.type());
        Mat matscalar = Mat.zeros(mat.size(), mat.type());

        Core.scaleAdd(mat, scalar, matscalar, matResult);
        matscalar.release();


        return matResult;
    }

    /**
     * Restores every threshold and flag to its starting value, allocates fresh working Mats and
     * reloads aspect ratio and document type from the configuration; calling it after a capture
     * lets processFrame analyse frames again.
     */
    public void InitIcarImageProcess()
    {
        imageOrientation = 1;
        numBins = 50;
        anglThrs = 2;
        magThrs = 40;
        absMagThrs = 20;
        success = false;

        thrContrast = 50;

        bina = null;
        bina2 = null;
        binacopy = null;
        blurred = null;
        dog = null;
        hierarchy = null;
        mask = null;
        chars = null;

        bina = new Mat();
        bina2 = new Mat();
        binacopy = new Mat();
        blurred = new Mat();
        dog = new Mat();
        hierarchy = new Mat();
        mask = new Mat();
        chars = new Mat();
        gray = new Mat();

        out = false;

        rectangles = (android.graphics.Rect[]) null;
        rectangleGuia = (android.graphics.Rect) null;
        // Two slots: inner and outer strip rectangles written by autoFoto.
        rectangles = new android.graphics.Rect[2];
        rectangleGuia = new android.graphics.Rect();

        // Overrides the 1.45 default, so guide shape and strip layout follow the configured
        // document.
        docWidth = mActivity.config.getDocumentAspectRatio();
        documentType = mActivity.config.getDocumentType();
    }

    // Checks whether the document edges are aligned with the guide frame by looking at gradient orientations in strips around it
    public boolean autoFoto(Mat image, int imageHeight, int imageWidth, float width, float widthWindow, float heightStarting)
    {
        // Works on a copy scaled so its longer side is at most 480, so the in-place steps below
        // leave the caller's frame untouched. The guide is rebuilt in these coordinates with the
        // same fractions as the preview guide. Example for a 360 by 480 copy with widthWindow
        // 0.65, width 1.45, heightStarting 0.5: guideWidth 234, guideHeight 161, margin 7, centre
        // (180, 240).
        Mat resized = resize_image(image, 480);
        int resizedWidth = resized.width();
        int centerY = (int) (resized.height() * heightStarting);
        int centerX = resizedWidth / 2;
        float resizedWidthF = resizedWidth;
        int guideWidth = Math.round(resizedWidthF * widthWindow);
        // Integer division and rounding can make the box one pixel off the exact ratio; with the
        // example, left 63, right 297, top 160, bottom 320.
        int guideHeight = Math.round(guideWidth / width);
        int margin = Math.round(0.02f * resizedWidthF);
        if (documentType != IcarCapture_Configuration.DocumentTypeList.DEFAULT
                && documentType != IcarCapture_Configuration.DocumentTypeList.ID3) {
            margin = Math.round(resizedWidthF * 0.015f);
        }
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(3, 3));

        int left = centerX - guideWidth / 2;
        int top = centerY - guideHeight / 2;
        int right = centerX + guideWidth / 2;
        int bottom = centerY + guideHeight / 2;

        int innerLeft = left + margin;
        int innerTop = top + margin;
        int innerRight = right - margin;
        int innerBottom = bottom - margin;
        // Inner boundary, margin pixels inside the guide; with the example it spans 70..290 by
        // 167..313.
        rectangles[0] = new android.graphics.Rect(innerLeft, innerTop, innerRight, innerBottom);

        int outerLeft = left - margin;
        int outerTop = top - margin;
        int outerRight = right + margin;
        int outerBottom = bottom + margin;
        // Outer boundary, margin pixels outside the guide; with the example 56..304 by 153..327.
        // Every strip below lies between the two, so the outer rectangle must fit inside the image
        // or submat throws.
        rectangles[1] = new android.graphics.Rect(outerLeft, outerTop, outerRight, outerBottom);

        Mat gradX = new Mat();
        Mat gradY = new Mat();
        // After stretching, five closing passes with the 3x3 kernel fill small dark details such
        // as print, and a 3x3 blur smooths what remains, so the gradients mostly come from large
        // edges.
        Mat contrasted = maxcon(resized);
        Imgproc.morphologyEx(contrasted, contrasted, Imgproc.MORPH_CLOSE, kernel, new Point(-1, -1), 5);
        Imgproc.blur(contrasted, contrasted, new org.opencv.core.Size(3, 3));
        // Depth 5 is 32-bit float, keeping negative derivatives so that the angle covers the full
        // circle.
        Imgproc.Sobel(contrasted, gradX, 5, 1, 0);
        Imgproc.Sobel(contrasted, gradY, 5, 0, 1);

        Mat magnitude = new Mat();
        Mat angle = new Mat();
        // Angles in degrees from 0 to 360; horizontal gradients (vertical edges) sit near 0, 180
        // and 360, vertical gradients (horizontal edges) near 90 and 270.
        Core.cartToPolar(gradX, gradY, magnitude, angle, true);

        // submat takes rows then columns; top and bottom strips run across the whole outer width
        // between the two boundaries, the side strips across the whole outer height, so the four
        // corners are shared.
        Mat topAngle = angle.submat(outerTop, innerTop, outerLeft, outerRight);
        Mat topMagnitude = magnitude.submat(outerTop, innerTop, outerLeft, outerRight);
        Mat bottomAngle = angle.submat(innerBottom, outerBottom, outerLeft, outerRight);
        Mat bottomMagnitude = magnitude.submat(innerBottom, outerBottom, outerLeft, outerRight);
        Mat rightAngle = angle.submat(outerTop, outerBottom, innerRight, outerRight);
        Mat rightMagnitude = magnitude.submat(outerTop, outerBottom, innerRight, outerRight);
        Mat leftAngle = angle.submat(outerTop, outerBottom, outerLeft, innerLeft);
        Mat leftMagnitude = magnitude.submat(outerTop, outerBottom, outerLeft, innerLeft);

        // Each histogram is a 1 by 201 row of counts of strong-gradient pixels per 1.8-degree bin.
        Mat topHist = buildWeightedHistogram(topAngle, topMagnitude);
        Mat bottomHist = buildWeightedHistogram(bottomAngle, bottomMagnitude);
        Mat rightHist = buildWeightedHistogram(rightAngle, rightMagnitude);
        Mat leftHist = buildWeightedHistogram(leftAngle, leftMagnitude);

        // maxLoc.x is the index of the fullest bin, maxVal its count.
        Core.MinMaxLocResult topMax = Core.minMaxLoc(topHist);
        Core.MinMaxLocResult bottomMax = Core.minMaxLoc(bottomHist);
        Core.MinMaxLocResult rightMax = Core.minMaxLoc(rightHist);
        Core.MinMaxLocResult leftMax = Core.minMaxLoc(leftHist);
        resized.release(); kernel.release(); gradX.release(); gradY.release(); magnitude.release(); angle.release();
        topAngle.release(); topMagnitude.release(); bottomAngle.release(); bottomMagnitude.release();
        rightAngle.release(); rightMagnitude.release(); leftAngle.release(); leftMagnitude.release();
        topHist.release(); bottomHist.release(); rightHist.release(); leftHist.release();

        // Horizontal edges peak away from the vertical orientation bins, vertical edges close to them
        double topDeviation = Math.abs(topMax.maxLoc.x % (numBins * 2) - numBins);
        double bottomDeviation = Math.abs(bottomMax.maxLoc.x % (numBins * 2) - numBins);
        double rightDeviation = numBins - Math.abs(rightMax.maxLoc.x % (numBins * 2) - numBins);
        double leftDeviation = numBins - Math.abs(leftMax.maxLoc.x % (numBins * 2) - numBins);

        // An edge counts only if its peak is within one bin of the ideal and holds more than
        // absMagThrs pixels.
        boolean topFound = topDeviation < anglThrs && topMax.maxVal > absMagThrs;
        boolean rightFound = rightDeviation < anglThrs && rightMax.maxVal > absMagThrs;
        boolean leftFound = leftDeviation < anglThrs && leftMax.maxVal > absMagThrs;
        boolean bottomFound = bottomDeviation < anglThrs && bottomMax.maxVal > absMagThrs;

        // found counts the accepted edges; each side of the overlay guide is coloured with the
        // configured detection colour or gray.
        int found;
        if (topFound) {
            mOverlay.setTopLineColor(mActivity.config.customized_AutoFoto.color_DetectedFrames);
            Log.i("SUCCESS", "UP");
            found = 1;
        } else {
            mOverlay.setTopLineColor(Color.GRAY);
            found = 0;
        }
        if (bottomFound) {
            mOverlay.setBottomLineColor(mActivity.config.customized_AutoFoto.color_DetectedFrames);
            found++;
            Log.i("SUCCESS", "DOWN");
        } else {
            mOverlay.setBottomLineColor(Color.GRAY);
        }
        if (leftFound) {
            mOverlay.setLeftLineColor(mActivity.config.customized_AutoFoto.color_DetectedFrames);
            found++;
            Log.i("SUCCESS", "LEFT");
        } else {
            mOverlay.setLeftLineColor(Color.GRAY);
        }
        if (rightFound) {
            mOverlay.setRightLineColor(mActivity.config.customized_AutoFoto.color_DetectedFrames);
            found++;
            Log.i("SUCCESS", "RIGHT");
        } else {
            mOverlay.setRightLineColor(Color.GRAY);
        }

        // Three accepted edges are enough for DEFAULT and ID3; other types need all four.
        if (documentType != IcarCapture_Configuration.DocumentTypeList.DEFAULT
                && documentType != IcarCapture_Configuration.DocumentTypeList.ID3) {
            if (found > 3) {
                return true;
            }
        } else if (found > 2) {
            return true;
        }
        return false;
    }

    public native double goodnessSegmentationMRZ(long matAddr, float[] corners);

    @Override
    public void processFrame(byte[] data, int dataWidth, int dataHeight, int dataOrientation)
    {
        super.processFrame(data, dataWidth, dataHeight, dataOrientation);
        // After a capture has been triggered, frames are ignored until InitIcarImageProcess clears
        // success.
        if (success) return;

        imageOrientation = dataOrientation;

        // Only the first dataWidth*dataHeight bytes are read, one gray value per pixel, and the
        // result is downsized when larger than 640*480.
        Mat matOrg = resizeImageForProcessing(data, dataWidth, dataHeight);

        Core.MinMaxLocResult minMaxResult  = Core.minMaxLoc(matOrg);
        double minPixel = minMaxResult.minVal;
        double maxPixel = minMaxResult.maxVal;
        // A spread below thrContrast flags low light and skips the frame; e.g. values from 90 to
        // 130 give 40 and are skipped.
        if( (maxPixel-minPixel) < thrContrast){
            mOverlay.lightNotEnough = true;
            mOverlay.postInvalidate();
            matOrg.release();
            return;
        }
        else {
            mOverlay.lightNotEnough = false;
            mOverlay.postInvalidate();
        }

        // Rotation comes after resizing, so the resize factors sent to the overlay refer to the
        // unrotated frame.
        if(imageOrientation == 1) {
            Core.transpose(matOrg,matOrg);
            Core.flip(matOrg, matOrg, 1);
        }
        if(imageOrientation == 2)
            Core.flip(matOrg, matOrg, -1);

        // The guide is computed in preview pixels for drawing, while autoFoto later rebuilds it in
        // its own resized coordinates from the same fractions.
        Size previewSize = mCameraSource.getPreviewSize();
        int widthPreview = previewSize.getWidth();
        int heightPreview = previewSize.getHeight();

        rectangleGuia = autoFoto_getTargetQuadrangleOnPreview(widthPreview,heightPreview, docWidth, _width, _posY);
        mOverlay.setRectangle(rectangleGuia);

        long time = System.currentTimeMillis();
        // The MRZ path runs first; autoFoto then reads the same Mat.
        success = autoFotoMRZ(matOrg);
        String elapsed = (System.currentTimeMillis() - time) + "  ms";
        Log.i("Time", "Time autoFotoMRZ: " + elapsed);

        // On success the capture is started from the UI thread, and success stays true so the edge
        // test and later frames are skipped.
        if(success){
            mOverlay.stayStill = true;
            mOverlay.setSuccessMRZ(true);
            mOverlay.postInvalidate();
            Log.i("SUCCESS", "MRZ_Autofoto");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCameraSource.canChangeShutterSound(false,false);
                    mCameraSource.takePicture();
                }
            });
        }

        mOverlay.postInvalidate();

        if(!success) {
            time = System.currentTimeMillis();

            // The edge test runs only when the text path failed; autoFoto makes its own resized
            // copy, so matOrg is not changed by it.
            success = autoFoto(matOrg, matOrg.rows(), matOrg.cols(), docWidth, _width, _posY);

            elapsed = (System.currentTimeMillis() - time) + "  ms";
            Log.i("Time", "Time autoFoto: " + elapsed);
            if (success) {
                mOverlay.stayStill = true;
                // Unlike the text path, these corners are the guide's corners in preview pixels,
                // not measured document corners.
                TL = new double[]{rectangleGuia.left, rectangleGuia.top};
                TR = new double[]{rectangleGuia.right, rectangleGuia.top};
                BR = new double[]{rectangleGuia.right, rectangleGuia.bottom};
                BL = new double[]{rectangleGuia.left, rectangleGuia.bottom};

                Log.i("SUCCESS", "Autofoto");
                mOverlay.setSuccessAutofoto(true);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCameraSource.canChangeShutterSound(false,false);
                        mCameraSource.takePicture();
                    }
                });

            }
            mOverlay.postInvalidate();
        }
        // Releases the frame, or the resized copy when resizing took place.
        matOrg.release();
    }


    /**
     * Wraps the bytes in a Mat of imageHeight rows and imageWidth columns; when a resized copy is
     * made the original is released and the copy returned, otherwise the original is returned, so
     * the caller always owns exactly one Mat.
     */
    public Mat resizeImageForProcessing(byte[] data, int imageWidth, int imageHeight)
    {
        Mat matOrg = new Mat(imageHeight, imageWidth, CvType.CV_8UC1);
        matOrg.put(0, 0, data);
        Mat matDest = new Mat();
        boolean isResized;
        isResized = resizeImageForProcessing(matOrg, matDest);
        if(isResized) {
            matOrg.release();
            return matDest;
        }
        else{
            return matOrg;
        }

    }

    public boolean resizeImageForProcessing(Mat matOrg, Mat matDest)
    {
        int width = matOrg.cols();
        int height = matOrg.rows();
        float widthContrast = 1.0f;
        float heightContrast = 1.0f;

        // Resizes only when the pixel count exceeds 640*480. When height is over 480 the factor is
        // 480/height, otherwise 640/width; both axes use the same factor. Example: 1280 by 720
        // gives 0.6667 and a 853 by 480 result, so the width may stay above 640.
        if (width * height > 640*480) {
            float ratiox;
            ratiox = 640f / (float) width;
            float ratioy;
            ratioy = 480f / (float) height;

            if (height > 480) {
                widthContrast = ratioy;
                heightContrast = ratioy;
            }
            else if (width > 640) {
                widthContrast = ratiox;
                heightContrast = ratiox;
            }
            // The overlay receives the factors so it can map processed-image positions back to
            // frame size; they are only updated when a resize happens.
            mOverlay.setWidthContrast(widthContrast);
            mOverlay.setHeightContrast(heightContrast);

            // Sizes are truncated: 1280*0.6667 = 853.3 becomes 853.
            Imgproc.resize(matOrg, matDest, new org.opencv.core.Size((int)(width*widthContrast), (int)(height*heightContrast)));
            return true;
        }

        return false;
    }

    // Looks for MRZ text lines (2x44, 2x36 or 3x30 characters) and fits the document quadrangle from them
    public boolean autoFotoMRZ(Mat frame) {

        // gray aliases frame; contours and lines below are drawn on a private copy of it, so the
        // caller's Mat stays unmarked.
        gray = frame;
        frame = frame.clone();

        // Mask for the blobs of character size kept by the first filter.
        Mat contourMask = new Mat(gray.rows(), gray.cols(), CvType.CV_8UC1, new Scalar(0.0));


        // Subtracting the frame from its 25 by 25 box blur saturates at zero, so only pixels
        // darker than their surroundings stay positive; the inversion makes them dark again.
        Imgproc.blur(gray, blurred, new org.opencv.core.Size(25,25));
        Core.subtract(blurred, gray, dog);
        Core.bitwise_not(dog, dog);

        // Type 9 is inverse binary thresholding with Otsu's automatic level, so the dark print
        // becomes 255 and the background 0.
        Imgproc.threshold(dog, bina, 0, 255, 9);

        List<MatOfPoint> contours = new ArrayList<>();
        // findContours works on a copy so bina keeps the binary image for the masking steps below.
        bina.copyTo(binacopy);
        Imgproc.findContours(binacopy, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);


        List<MatOfPoint> selectedContours = new ArrayList<>();
        for(int k = 0; k < contours.size(); k++) {
            MatOfPoint2f ccontour = new MatOfPoint2f();
            contours.get(k).convertTo(ccontour, CvType.CV_32FC2);
            Point center = new Point();
            float[] radius = new float[1];
            Imgproc.minEnclosingCircle(ccontour, center,radius);
            // Keeps blobs whose enclosing circle has a radius between 3.5 and 15 pixels, so both
            // specks and large shapes are dropped.
            if(radius[0]<15 & radius[0]>3.5)
                selectedContours.add(contours.get(k));
        }

        Imgproc.fillPoly(contourMask, selectedContours, new Scalar(255));

        // bina now holds only blobs of character size.
        Core.bitwise_and(contourMask, bina, bina);

        int anch=15; int alt = 3;
        Mat squareStruct = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(anch, alt));
        // Operation 3 is closing; the 15 by 3 rectangle merges characters that sit side by side
        // into one blob per text line.
        Imgproc.morphologyEx(bina,bina2,3,squareStruct);

        List<MatOfPoint> ccontours = new ArrayList<>();
        bina2.copyTo(binacopy);
        Imgproc.findContours(binacopy, ccontours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        List<List<Rect>> allrows = new ArrayList<>();
        List<List<Rect>> rows = new ArrayList<>();
        List<List<Rect>> rows36 = new ArrayList<>();
        List<List<Rect>> rows30 = new ArrayList<>();
        List<List<Rect>> nullrows = new ArrayList<>();
        out = false;
        // A blob is a text-line candidate when its rotated box is more than 20 times longer than
        // wide and its area exceeds 2000 pixels; e.g. a 300 by 12 box gives ratio 25 and area near
        // 3600. A box with a zero side gets ratio 0 and is skipped.
        for(int k = 0; k < ccontours.size(); k++)
        {
            MatOfPoint2f contourc1 = new MatOfPoint2f();
            ccontours.get(k).convertTo(contourc1, CvType.CV_32FC2);
            RotatedRect roi = Imgproc.minAreaRect(contourc1);
            Point[] box_final = new Point[4];
            roi.points(box_final);

            double s1a = box_final[0].x; double s1b = box_final[0].y;
            double s2a = box_final[1].x; double s2b = box_final[1].y;
            double s3a = box_final[2].x; double s3b = box_final[2].y;
            double side1 = sqrt( pow(s1a - s2a, 2) + pow(s1b - s2b, 2));
            double side2 = sqrt( pow(s2a - s3a, 2) + pow(s2b - s3b, 2));
            double mrzRatioSize = (Math.min(side1,side2)>0 ? Math.max(side2,side1)/Math.min(side2,side1) : 0);
            double area = Imgproc.contourArea(ccontours.get(k));
            if(mrzRatioSize > 20 & area > 2000) {

                Log.i("OCVSample::Activity", "areaq" + area);
                Imgproc.drawContours(frame, ccontours, k, RED);

                MatOfPoint mrz_roi = new MatOfPoint();
                mrz_roi.fromArray(box_final);
                // For each candidate, the rotated box is filled into a fresh mask and combined
                // with bina, so only the characters inside that line remain.
                mask = new Mat(gray.rows(), gray.cols(), CvType.CV_8UC1, new Scalar(0.0));
                Imgproc.fillConvexPoly(mask, mrz_roi, new Scalar(255));
                Core.bitwise_and(mask, bina, chars);
                List<MatOfPoint> ccontourcscopy = new ArrayList<>();
                Imgproc.findContours(chars, ccontourcscopy, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

                List<Rect> rowlett = new ArrayList<>();
                for(int i = 0; i < ccontourcscopy.size(); i++){
                    Rect charrect = Imgproc.boundingRect(ccontourcscopy.get(i));
                    // A character is kept when its bounding height is within 5 pixels of the box's
                    // short side; each kept rectangle is one character of this line.
                    if(Math.abs(charrect.height - Math.min(side1,side2)) < 5){
                        rowlett.add(charrect);
                    }
                }

                allrows.add(rowlett);

            }
        }

        // A line qualifies when it has 43 to 45, 35 to 37 or 29 to 31 characters and its first
        // found character lies below the top third of the frame. The first character is the first
        // contour found, not the leftmost, since sorting happens later.
        int countok2x44 = 0;
        int countok2x36 = 0;
        int countok3x30 = 0;
        for(List<Rect> row: allrows){
            if(row.size() > 42 && row.size() < 46 && row.get(0).y > gray.rows()/3){
                Log.i("DETECTED countok2x44", row.get(0).x + "," + row.get(0).y + " - " + row.get(row.size()-1).x + "," + row.get(row.size()-1).y);
                countok2x44++;
                rows.add(row);
            }

            if(row.size() > 34 && row.size() < 38 && row.get(0).y > gray.rows()/3){
                Log.i("DETECTED countok2x36", row.get(0).x + "," + row.get(0).y + " - " + row.get(row.size()-1).x + "," + row.get(row.size()-1).y);
                countok2x36++;
                rows36.add(row);
            }

            if(row.size() > 28 && row.size() < 32 && row.get(0).y > gray.rows()/3){
                Log.i("DETECTED countok3x30", row.get(0).x + "," + row.get(0).y + " - " + row.get(row.size()-1).x + "," + row.get(row.size()-1).y);
                countok3x30++;
                rows30.add(row);
            }
        }

        // Exact counts are required, checked in this order: two 44-type lines win over two 36-type
        // lines, which win over three 30-type lines; three lines of the 44 type match nothing.
        Boolean complete = false;
        int templateType = 0;
        if(countok2x44 == 2) {
            complete = true; templateType = 1;
        }else if(countok2x36 == 2) {
            complete = true; templateType = 2;
            rows =  rows36;
        }else if(countok3x30 == 3){
            complete = true; templateType = 3;
            rows =  rows30;
        }else{
            complete = false;
            rows =  nullrows;
        }

        if(complete){

            if(templateType == 1) {

                List<Rect> row1 = rows.get(0);
                List<Rect> row2 = rows.get(1);

                // Sorting by x makes each line list run left to right, so the i-th character pairs
                // with the i-th template point.
                Collections.sort(row1, new Comparator<Rect>() {
                    @Override
                    public int compare(Rect o1, Rect o2) {
                        if(o1.x < o2.x){
                            return -1;
                        }else{
                            return 1;
                        }
                    }
                });

                Collections.sort(row2, new Comparator<Rect>() {
                    @Override
                    public int compare(Rect o1, Rect o2) {
                        if(o1.x < o2.x){
                            return -1;
                        }else{
                            return 1;
                        }
                    }
                });

                // After the swap row1 is the lower line and row2 the upper one; the lists below
                // start with row2 so the upper line meets the first template row.
                if(row1.get(0).y < row2.get(0).y) {
                    List<Rect> temp = row1;
                    row1 = row2;
                    row2 = temp;
                }

                // Character centres of the two 44-character template lines
                List<Point> targks = new ArrayList<>();

                targks.add(new Point(8.0, 73.5));
                targks.add(new Point(10.53488372, 73.5));
                targks.add(new Point(13.06976744, 73.5));
                targks.add(new Point(15.60465116, 73.5));
                targks.add(new Point(18.13953488, 73.5));
                targks.add(new Point(20.6744186, 73.5));
                targks.add(new Point(23.20930233, 73.5));
                targks.add(new Point(25.74418605, 73.5));
                targks.add(new Point(28.27906977, 73.5));
                targks.add(new Point(30.81395349, 73.5));
                targks.add(new Point(33.34883721, 73.5));
                targks.add(new Point(35.88372093, 73.5));
                targks.add(new Point(38.41860465, 73.5));
                targks.add(new Point(40.95348837, 73.5));
                targks.add(new Point(43.48837209, 73.5));
                targks.add(new Point(46.02325581, 73.5));
                targks.add(new Point(48.55813953, 73.5));
                targks.add(new Point(51.09302326, 73.5));
                targks.add(new Point(53.62790698, 73.5));
                targks.add(new Point(56.1627907, 73.5));
                targks.add(new Point(58.69767442, 73.5));
                targks.add(new Point(61.23255814, 73.5));
                targks.add(new Point(63.76744186, 73.5));
                targks.add(new Point(66.30232558, 73.5));
                targks.add(new Point(68.8372093, 73.5));
                targks.add(new Point(71.37209302, 73.5));
                targks.add(new Point(73.90697674, 73.5));
                targks.add(new Point(76.44186047, 73.5));
                targks.add(new Point(78.97674419, 73.5));
                targks.add(new Point(81.51162791, 73.5));
                targks.add(new Point(84.04651163, 73.5));
                targks.add(new Point(86.58139535, 73.5));
                targks.add(new Point(89.11627907, 73.5));
                targks.add(new Point(91.65116279, 73.5));
                targks.add(new Point(94.18604651, 73.5));
                targks.add(new Point(96.72093023, 73.5));
                targks.add(new Point(99.25581395, 73.5));
                targks.add(new Point(101.79069767, 73.5));
                targks.add(new Point(104.3255814, 73.5));
                targks.add(new Point(106.86046512, 73.5));
                targks.add(new Point(109.39534884, 73.5));
                targks.add(new Point(111.93023256, 73.5));
                targks.add(new Point(114.46511628, 73.5));
                targks.add(new Point(117.0, 73.5));
                targks.add(new Point(8.0, 78.0));
                targks.add(new Point(10.53488372, 78.0));
                targks.add(new Point(13.06976744, 78.0));
                targks.add(new Point(15.60465116, 78.0));
                targks.add(new Point(18.13953488, 78.0));
                targks.add(new Point(20.6744186, 78.0));
                targks.add(new Point(23.20930233, 78.0));
                targks.add(new Point(25.74418605, 78.0));
                targks.add(new Point(28.27906977, 78.0));
                targks.add(new Point(30.81395349, 78.0));
                targks.add(new Point(33.34883721, 78.0));
                targks.add(new Point(35.88372093, 78.0));
                targks.add(new Point(38.41860465, 78.0));
                targks.add(new Point(40.95348837, 78.0));
                targks.add(new Point(43.48837209, 78.0));
                targks.add(new Point(46.02325581, 78.0));
                targks.add(new Point(48.55813953, 78.0));
                targks.add(new Point(51.09302326, 78.0));
                targks.add(new Point(53.62790698, 78.0));
                targks.add(new Point(56.1627907, 78.0));
                targks.add(new Point(58.69767442, 78.0));
                targks.add(new Point(61.23255814, 78.0));
                targks.add(new Point(63.76744186, 78.0));
                targks.add(new Point(66.30232558, 78.0));
                targks.add(new Point(68.8372093, 78.0));
                targks.add(new Point(71.37209302, 78.0));
                targks.add(new Point(73.90697674, 78.0));
                targks.add(new Point(76.44186047, 78.0));
                targks.add(new Point(78.97674419, 78.0));
                targks.add(new Point(81.51162791, 78.0));
                targks.add(new Point(84.04651163, 78.0));
                targks.add(new Point(86.58139535, 78.0));
                targks.add(new Point(89.11627907, 78.0));
                targks.add(new Point(91.65116279, 78.0));
                targks.add(new Point(94.18604651, 78.0));
                targks.add(new Point(96.72093023, 78.0));
                targks.add(new Point(99.25581395, 78.0));
                targks.add(new Point(101.79069767, 78.0));
                targks.add(new Point(104.3255814, 78.0));
                targks.add(new Point(106.86046512, 78.0));
                targks.add(new Point(109.39534884, 78.0));
                targks.add(new Point(111.93023256, 78.0));
                targks.add(new Point(114.46511628, 78.0));
                targks.add(new Point(117.0, 78.0));

                MatOfPoint2f ctargks = new MatOfPoint2f();
                ctargks.fromList(targks);


                // With both lines complete every character has its own template point;
                // findHomography uses RANSAC with a 2-pixel reprojection limit in the frame.
                if(row2.size() == 44 && row1.size() == 44){
                    List<Point> origks = new ArrayList<>();
                    for (Rect c : row2) {
                        origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                    }
                    for (Rect c : row1) {
                        origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                    }

                    MatOfPoint2f corigks = new MatOfPoint2f();
                    corigks.fromList(origks);

                    Mat hk = Calib3d.findHomography(ctargks, corigks, Calib3d.RANSAC, 2, new Mat());

                    // 125 and 87 are the width and height of the template frame the character
                    // centres are placed in; findQuad maps its corners into the frame.
                    out = findQuad(frame, 125, 87, hk);

                }else{
                    // One line has 43 or 45 characters: the complete line gives its own centres,
                    // and each of its characters borrows the nearest centre of the other line as
                    // its partner, so partners can repeat. At most one of these two branches runs;
                    // when neither line has exactly 44 characters no homography is fitted and out
                    // stays false.
                    if(row2.size() == 44){
                        List<Point> origks = new ArrayList<>();
                        for (Rect c : row2) {
                            origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                        }
                        for (Rect row2C : row2) {
                            Point aux = new Point();
                            double minDist = 99999.9;
                            for (Rect c : row1) {
                                // Centres use integer halves, e.g. x 10 and width 7 give 13.
                                double dist = sqrt(pow((row2C.x + row2C.width / 2) - (c.x + c.width / 2), 2)+ pow((row2C.y + row2C.height / 2) - (c.y + c.height / 2), 2));
                                if (dist < minDist) {
                                    aux = new Point(c.x + c.width / 2, c.y + c.height / 2);
                                    minDist = dist;
                                }
                            }
                            origks.add(aux);
                        }


                        MatOfPoint2f corigks = new MatOfPoint2f();
                        corigks.fromList(origks);

                        Mat hk = Calib3d.findHomography(ctargks, corigks, Calib3d.RANSAC, 2, new Mat());

                        out = findQuad(frame, 125, 87, hk);

                    }


                    if(row1.size() == 44){
                        List<Point> origks = new ArrayList<>();
                        for (Rect row1C : row1) {
                            Point aux = new Point();
                            double minDist = 99999.9;
                            for (Rect c : row2) {
                                double dist = sqrt(pow((row1C.x + row1C.width / 2) - (c.x + c.width / 2), 2)+ pow((row1C.y + row1C.height / 2) - (c.y + c.height / 2), 2));
                                if (dist < minDist) {
                                    aux = new Point(c.x + c.width / 2, c.y + c.height / 2);
                                    minDist = dist;
                                }
                            }
                            origks.add(aux);
                        }

                        for (Rect c : row1) {
                            origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                        }

                        MatOfPoint2f corigks = new MatOfPoint2f();
                        corigks.fromList(origks);

                        Mat hk = Calib3d.findHomography(ctargks, corigks, Calib3d.RANSAC, 2, new Mat());

                        out = findQuad(frame, 125, 87, hk);
                    }
                }


            }

            if(templateType == 2) {

                List<Rect> row1 = rows.get(0);
                List<Rect> row2 = rows.get(1);

                Collections.sort(row1, new Comparator<Rect>() {
                    @Override
                    public int compare(Rect o1, Rect o2) {
                        if (o1.x < o2.x) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                });

                Collections.sort(row2, new Comparator<Rect>() {
                    @Override
                    public int compare(Rect o1, Rect o2) {
                        if (o1.x < o2.x) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                });

                // Here the swap leaves row1 as the upper line, so the lists below start with row1
                // to match the template's first row.
                if(row1.get(0).y >= row2.get(0).y) {
                    List<Rect> temp = row1;
                    row1 = row2;
                    row2 = temp;
                }

                // Character centres of the two 36-character template lines
                List<Point> targks = new ArrayList<>();

                targks.add(new Point(6.0, 56.0));
                targks.add(new Point(8.54285714, 56.0));
                targks.add(new Point(11.08571429, 56.0));
                targks.add(new Point(13.62857143, 56.0));
                targks.add(new Point(16.17142857, 56.0));
                targks.add(new Point(18.71428571, 56.0));
                targks.add(new Point(21.25714286, 56.0));
                targks.add(new Point(23.8, 56.0));
                targks.add(new Point(26.34285714, 56.0));
                targks.add(new Point(28.88571429, 56.0));
                targks.add(new Point(31.42857143, 56.0));
                targks.add(new Point(33.97142857, 56.0));
                targks.add(new Point(36.51428571, 56.0));
                targks.add(new Point(39.05714286, 56.0));
                targks.add(new Point(41.6, 56.0));
                targks.add(new Point(44.14285714, 56.0));
                targks.add(new Point(46.68571429, 56.0));
                targks.add(new Point(49.22857143, 56.0));
                targks.add(new Point(51.77142857, 56.0));
                targks.add(new Point(54.31428571, 56.0));
                targks.add(new Point(56.85714286, 56.0));
                targks.add(new Point(59.4, 56.0));
                targks.add(new Point(61.94285714, 56.0));
                targks.add(new Point(64.48571429, 56.0));
                targks.add(new Point(67.02857143, 56.0));
                targks.add(new Point(69.57142857, 56.0));
                targks.add(new Point(72.11428571, 56.0));
                targks.add(new Point(74.65714286, 56.0));
                targks.add(new Point(77.2, 56.0));
                targks.add(new Point(79.74285714, 56.0));
                targks.add(new Point(82.28571429, 56.0));
                targks.add(new Point(84.82857143, 56.0));
                targks.add(new Point(87.37142857, 56.0));
                targks.add(new Point(89.91428571, 56.0));
                targks.add(new Point(92.45714286, 56.0));
                targks.add(new Point(95.0, 56.0));

                targks.add(new Point(6.0, 62.0));
                targks.add(new Point(8.54285714, 62.0));
                targks.add(new Point(11.08571429, 62.0));
                targks.add(new Point(13.62857143, 62.0));
                targks.add(new Point(16.17142857, 62.0));
                targks.add(new Point(18.71428571, 62.0));
                targks.add(new Point(21.25714286, 62.0));
                targks.add(new Point(23.8, 62.0));
                targks.add(new Point(26.34285714, 62.0));
                targks.add(new Point(28.88571429, 62.0));
                targks.add(new Point(31.42857143, 62.0));
                targks.add(new Point(33.97142857, 62.0));
                targks.add(new Point(36.51428571, 62.0));
                targks.add(new Point(39.05714286, 62.0));
                targks.add(new Point(41.6, 62.0));
                targks.add(new Point(44.14285714, 62.0));
                targks.add(new Point(46.68571429, 62.0));
                targks.add(new Point(49.22857143, 62.0));
                targks.add(new Point(51.77142857, 62.0));
                targks.add(new Point(54.31428571, 62.0));
                targks.add(new Point(56.85714286, 62.0));
                targks.add(new Point(59.4, 62.0));
                targks.add(new Point(61.94285714, 62.0));
                targks.add(new Point(64.48571429, 62.0));
                targks.add(new Point(67.02857143, 62.0));
                targks.add(new Point(69.57142857, 62.0));
                targks.add(new Point(72.11428571, 62.0));
                targks.add(new Point(74.65714286, 62.0));
                targks.add(new Point(77.2, 62.0));
                targks.add(new Point(79.74285714, 62.0));
                targks.add(new Point(82.28571429, 62.0));
                targks.add(new Point(84.82857143, 62.0));
                targks.add(new Point(87.37142857, 62.0));
                targks.add(new Point(89.91428571, 62.0));
                targks.add(new Point(92.45714286, 62.0));
                targks.add(new Point(95.0, 62.0));

                MatOfPoint2f ctargks = new MatOfPoint2f();
                ctargks.fromList(targks);


                // 100 and 69 are the frame width and height for this template.
                if(row1.size() == 36 && row2.size() == 36){
                    List<Point> origks = new ArrayList<>();
                    for (Rect c : row1) {
                        origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                    }
                    for (Rect c : row2) {
                        origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                    }

                    MatOfPoint2f corigks = new MatOfPoint2f();
                    corigks.fromList(origks);

                    Mat hk = Calib3d.findHomography(ctargks, corigks, Calib3d.RANSAC, 2, new Mat());

                    out = findQuad(frame, 100, 69, hk);

                }else{
                    // When exactly one line has 36 characters, the other line is stood in for by
                    // the nearest centre to each of its characters; if neither is complete out
                    // stays false.
                    if(row1.size() == 36){
                        List<Point> origks = new ArrayList<>();
                        for (Rect c : row1) {
                            origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                        }
                        for (Rect row1C : row1) {
                            Point aux = new Point();
                            double minDist = 99999.9;
                            for (Rect c : row2) {
                                double dist = sqrt(pow((row1C.x + row1C.width / 2) - (c.x + c.width / 2), 2)+ pow((row1C.y + row1C.height / 2) - (c.y + c.height / 2), 2));
                                if (dist < minDist) {
                                    aux = new Point(c.x + c.width / 2, c.y + c.height / 2);
                                    minDist = dist;
                                }
                            }
                            origks.add(aux);
                        }


                        MatOfPoint2f corigks = new MatOfPoint2f();
                        corigks.fromList(origks);

                        Mat hk = Calib3d.findHomography(ctargks, corigks, Calib3d.RANSAC, 2, new Mat());

                        out = findQuad(frame, 100, 69, hk);

                    }

                    if(row2.size() == 36){
                        List<Point> origks = new ArrayList<>();
                        for (Rect row2C : row2) {
                            Point aux = new Point();
                            double minDist = 99999.9;
                            for (Rect c : row1) {
                                double dist = sqrt(pow((row2C.x + row2C.width / 2) - (c.x + c.width / 2), 2)+ pow((row2C.y + row2C.height / 2) - (c.y + c.height / 2), 2));
                                if (dist < minDist) {
                                    aux = new Point(c.x + c.width / 2, c.y + c.height / 2);
                                    minDist = dist;
                                }
                            }
                            origks.add(aux);
                        }

                        for (Rect c : row2) {
                            origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                        }

                        MatOfPoint2f corigks = new MatOfPoint2f();
                        corigks.fromList(origks);

                        Mat hk = Calib3d.findHomography(ctargks, corigks, Calib3d.RANSAC, 2, new Mat());

                        out = findQuad(frame, 100, 69, hk);
                    }

                }

            }

            if(templateType == 3) {

                List<Rect> row1 = rows.get(0);
                List<Rect> row2 = rows.get(1);
                List<Rect> row3 = rows.get(2);

                Collections.sort(row1, new Comparator<Rect>() {
                    @Override
                    public int compare(Rect o1, Rect o2) {
                        if(o1.x < o2.x){
                            return -1;
                        }else{
                            return 1;
                        }
                    }
                });

                Collections.sort(row2, new Comparator<Rect>() {
                    @Override
                    public int compare(Rect o1, Rect o2) {
                        if(o1.x < o2.x){
                            return -1;
                        }else{
                            return 1;
                        }
                    }
                });

                Collections.sort(row3, new Comparator<Rect>() {
                    @Override
                    public int compare(Rect o1, Rect o2) {
                        if(o1.x < o2.x){
                            return -1;
                        }else{
                            return 1;
                        }
                    }
                });

                boolean condition1 = row1.get(0).y < row2.get(0).y;
                boolean condition2 = row2.get(0).y < row3.get(0).y;

                // Reorder the three lines by their vertical position; all tests use the original order
                List<Rect> orderedRow1;
                List<Rect> orderedRow2;
                List<Rect> orderedRow3;

                condition1 = row1.get(0).y < row2.get(0).y;
                condition2 = row2.get(0).y >= row3.get(0).y;
                if(condition1 & condition2){
                    orderedRow2 = row2;
                    orderedRow1 = row3;
                } else {
                    orderedRow1 = row2;
                    orderedRow2 = row3;
                }

                condition1 = row2.get(0).y < row1.get(0).y;
                condition2 = row1.get(0).y < row3.get(0).y;
                if(condition1 & condition2){
                    orderedRow3 = row2;
                    orderedRow1 = row1;
                    orderedRow2 = row3;
                } else {
                    orderedRow3 = row1;
                }

                condition1 = row2.get(0).y < row1.get(0).y;
                condition2 = row1.get(0).y >= row3.get(0).y;
                if(condition1 & condition2){
                    orderedRow3 = row2;
                    orderedRow2 = row1;
                    orderedRow1 = row3;
                }

                condition1 = row3.get(0).y < row2.get(0).y;
                condition2 = row2.get(0).y < row1.get(0).y;
                if(condition1 & condition2){
                    orderedRow1 = row2;
                    orderedRow2 = row1;
                    orderedRow3 = row3;
                }


                // For distinct first-character y values all six orders end with row3 on top, row1
                // in the middle and row2 at the bottom. Example: y1=10, y2=20, y3=30 gives row3 =
                // old row1, row1 = old row2, row2 = old row3. When y3 < y1 < y2 the lines already
                // stand that way and are kept.
                condition1 = row3.get(0).y < row1.get(0).y;
                condition2 = row2.get(0).y >= row1.get(0).y;
                if(!(condition1 & condition2)){
                    row3 = orderedRow3;
                    row2 = orderedRow2;
                    row1 = orderedRow1;
                }

                // Character centres of the three 30-character template lines
                List<Point> targks = new ArrayList<>();

                targks.add(new Point(5.0, 37.0));
                targks.add(new Point(7.62068966, 37.0));
                targks.add(new Point(10.24137931, 37.0));
                targks.add(new Point(12.86206897, 37.0));
                targks.add(new Point(15.48275862, 37.0));
                targks.add(new Point(18.10344828, 37.0));
                targks.add(new Point(20.72413793, 37.0));
                targks.add(new Point(23.34482759, 37.0));
                targks.add(new Point(25.96551724, 37.0));
                targks.add(new Point(28.5862069, 37.0));
                targks.add(new Point(31.20689655, 37.0));
                targks.add(new Point(33.82758621, 37.0));
                targks.add(new Point(36.44827586, 37.0));
                targks.add(new Point(39.06896552, 37.0));
                targks.add(new Point(41.68965517, 37.0));
                targks.add(new Point(44.31034483, 37.0));
                targks.add(new Point(46.93103448, 37.0));
                targks.add(new Point(49.55172414, 37.0));
                targks.add(new Point(52.17241379, 37.0));
                targks.add(new Point(54.79310345, 37.0));
                targks.add(new Point(57.4137931, 37.0));
                targks.add(new Point(60.03448276, 37.0));
                targks.add(new Point(62.65517241, 37.0));
                targks.add(new Point(65.27586207, 37.0));
                targks.add(new Point(67.89655172, 37.0));
                targks.add(new Point(70.51724138, 37.0));
                targks.add(new Point(73.13793103, 37.0));
                targks.add(new Point(75.75862069, 37.0));
                targks.add(new Point(78.37931034, 37.0));
                targks.add(new Point(81.0, 37.0));

                targks.add(new Point(5.0, 41.5));
                targks.add(new Point(7.62068966, 41.5));
                targks.add(new Point(10.24137931, 41.5));
                targks.add(new Point(12.86206897, 41.5));
                targks.add(new Point(15.48275862, 41.5));
                targks.add(new Point(18.10344828, 41.5));
                targks.add(new Point(20.72413793, 41.5));
                targks.add(new Point(23.34482759, 41.5));
                targks.add(new Point(25.96551724, 41.5));
                targks.add(new Point(28.5862069, 41.5));
                targks.add(new Point(31.20689655, 41.5));
                targks.add(new Point(33.82758621, 41.5));
                targks.add(new Point(36.44827586, 41.5));
                targks.add(new Point(39.06896552, 41.5));
                targks.add(new Point(41.68965517, 41.5));
                targks.add(new Point(44.31034483, 41.5));
                targks.add(new Point(46.93103448, 41.5));
                targks.add(new Point(49.55172414, 41.5));
                targks.add(new Point(52.17241379, 41.5));
                targks.add(new Point(54.79310345, 41.5));
                targks.add(new Point(57.4137931, 41.5));
                targks.add(new Point(60.03448276, 41.5));
                targks.add(new Point(62.65517241, 41.5));
                targks.add(new Point(65.27586207, 41.5));
                targks.add(new Point(67.89655172, 41.5));
                targks.add(new Point(70.51724138, 41.5));
                targks.add(new Point(73.13793103, 41.5));
                targks.add(new Point(75.75862069, 41.5));
                targks.add(new Point(78.37931034, 41.5));
                targks.add(new Point(81.0, 41.5));

                targks.add(new Point(5.0, 46.0));
                targks.add(new Point(7.62068966, 46.0));
                targks.add(new Point(10.24137931, 46.0));
                targks.add(new Point(12.86206897, 46.0));
                targks.add(new Point(15.48275862, 46.0));
                targks.add(new Point(18.10344828, 46.0));
                targks.add(new Point(20.72413793, 46.0));
                targks.add(new Point(23.34482759, 46.0));
                targks.add(new Point(25.96551724, 46.0));
                targks.add(new Point(28.5862069, 46.0));
                targks.add(new Point(31.20689655, 46.0));
                targks.add(new Point(33.82758621, 46.0));
                targks.add(new Point(36.44827586, 46.0));
                targks.add(new Point(39.06896552, 46.0));
                targks.add(new Point(41.68965517, 46.0));
                targks.add(new Point(44.31034483, 46.0));
                targks.add(new Point(46.93103448, 46.0));
                targks.add(new Point(49.55172414, 46.0));
                targks.add(new Point(52.17241379, 46.0));
                targks.add(new Point(54.79310345, 46.0));
                targks.add(new Point(57.4137931, 46.0));
                targks.add(new Point(60.03448276, 46.0));
                targks.add(new Point(62.65517241, 46.0));
                targks.add(new Point(65.27586207, 46.0));
                targks.add(new Point(67.89655172, 46.0));
                targks.add(new Point(70.51724138, 46.0));
                targks.add(new Point(73.13793103, 46.0));
                targks.add(new Point(75.75862069, 46.0));
                targks.add(new Point(78.37931034, 46.0));
                targks.add(new Point(81.0, 46.0));

                MatOfPoint2f ctargks = new MatOfPoint2f();
                ctargks.fromList(targks);


                // The lists run top line, middle line, bottom line, matching the template rows; 86
                // and 54 are this template's frame width and height.
                if(row3.size() == 30 && row2.size() == 30 && row1.size() == 30){
                    List<Point> origks = new ArrayList<>();
                    for (Rect c : row3) {
                        origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                    }
                    for (Rect c : row1) {
                        origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                    }
                    for (Rect c : row2) {
                        origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                    }

                    MatOfPoint2f corigks = new MatOfPoint2f();
                    corigks.fromList(origks);

                    Mat hk = Calib3d.findHomography(ctargks, corigks, Calib3d.RANSAC, 2, new Mat());

                    out = findQuad(frame, 86, 54, hk);

                }else{

                    // In the partial cases at most one branch runs, since two complete lines
                    // already rule out the third: a missing line gets, for each character of a
                    // neighbouring complete line, the nearest centre of the missing one.
                    if(row3.size() == 30 & row1.size() == 30){
                        List<Point> origks = new ArrayList<>();
                        for (Rect c : row3) {
                            origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                        }

                        for (Rect c : row1) {
                            origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                        }

                        for (Rect row1C : row1) {
                            Point aux = new Point();
                            double minDist = 99999.9;
                            for (Rect c : row2) {
                                double dist = sqrt(pow((row1C.x + row1C.width / 2) - (c.x + c.width / 2), 2)+ pow((row1C.y + row1C.height / 2) - (c.y + c.height / 2), 2));
                                if (dist < minDist) {
                                    aux = new Point(c.x + c.width / 2, c.y + c.height / 2);
                                    minDist = dist;
                                }
                            }
                            origks.add(aux);
                        }

                        MatOfPoint2f corigks = new MatOfPoint2f();
                        corigks.fromList(origks);

                        Mat hk = Calib3d.findHomography(ctargks, corigks, Calib3d.RANSAC, 2, new Mat());

                        out = findQuad(frame, 86, 54, hk);

                    }

                    if(row3.size() == 30 && row2.size() == 30){
                        List<Point> origks = new ArrayList<>();
                        for (Rect c : row3) {
                            origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                        }

                        for (Rect row3C : row3) {
                            Point aux = new Point();
                            double minDist = 99999.9;
                            for (Rect c : row1) {
                                double dist = sqrt(pow((row3C.x + row3C.width / 2) - (c.x + c.width / 2), 2)+ pow((row3C.y + row3C.height / 2) - (c.y + c.height / 2), 2));
                                if (dist < minDist) {
                                    aux = new Point(c.x + c.width / 2, c.y + c.height / 2);
                                    minDist = dist;
                                }
                            }
                            origks.add(aux);
                        }

                        for (Rect c : row2) {
                            origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                        }

                        MatOfPoint2f corigks = new MatOfPoint2f();
                        corigks.fromList(origks);

                        Mat hk = Calib3d.findHomography(ctargks, corigks, Calib3d.RANSAC, 2, new Mat());

                        out = findQuad(frame, 86, 54, hk);
                    }

                    if(row1.size() == 30 && row2.size() == 30){
                        List<Point> origks = new ArrayList<>();
                        for (Rect row1C : row1) {
                            Point aux = new Point();
                            double minDist = 99999.9;
                            for (Rect c : row3) {
                                double dist = sqrt(pow((row1C.x + row1C.width / 2) - (c.x + c.width / 2), 2)+ pow((row1C.y + row1C.height / 2) - (c.y + c.height / 2), 2));
                                if (dist < minDist) {
                                    aux = new Point(c.x + c.width / 2, c.y + c.height / 2);
                                    minDist = dist;
                                }
                            }
                            origks.add(aux);
                        }

                        for (Rect c : row1) {
                            origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                        }

                        for (Rect c : row2) {
                            origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                        }

                        MatOfPoint2f corigks = new MatOfPoint2f();
                        corigks.fromList(origks);

                        Mat hk = Calib3d.findHomography(ctargks, corigks, Calib3d.RANSAC, 2, new Mat());

                        out = findQuad(frame, 86, 54, hk);
                    }

                    // Only the middle line is complete: both outer lines are filled from the
                    // nearest centres to each of its characters. If only the top or bottom line is
                    // complete, nothing is fitted and out stays false.
                    if(row1.size() == 30 && row2.size() != 30 && row3.size() != 30){
                        List<Point> origks = new ArrayList<>();
                        for (Rect row1C : row1) {
                            Point aux = new Point();
                            double minDist = 99999.9;
                            for (Rect c : row3) {
                                double dist = sqrt(pow((row1C.x + row1C.width / 2) - (c.x + c.width / 2), 2)+ pow((row1C.y + row1C.height / 2) - (c.y + c.height / 2), 2));
                                if (dist < minDist) {
                                    aux = new Point(c.x + c.width / 2, c.y + c.height / 2);
                                    minDist = dist;
                                }
                            }
                            origks.add(aux);
                        }

                        for (Rect c : row1) {
                            origks.add(new Point(c.x + c.width/2, c.y + c.height/2));
                        }

                        for (Rect row1C : row1) {
                            Point aux = new Point();
                            double minDist = 99999.9;
                            for (Rect c : row2) {
                                double dist = sqrt(pow((row1C.x + row1C.width / 2) - (c.x + c.width / 2), 2)+ pow((row1C.y + row1C.height / 2) - (c.y + c.height / 2), 2));
                                if (dist < minDist) {
                                    aux = new Point(c.x + c.width / 2, c.y + c.height / 2);
                                    minDist = dist;
                                }
                            }
                            origks.add(aux);
                        }

                        MatOfPoint2f corigks = new MatOfPoint2f();
                        corigks.fromList(origks);

                        Mat hk = Calib3d.findHomography(ctargks, corigks, Calib3d.RANSAC, 2, new Mat());

                        out = findQuad(frame, 86, 54, hk);
                    }

                }
            }
        }

        // Only the drawing copy is released; gray still refers to the caller's frame, which the
        // native scorer reads.
        frame.release();
        // The corners go to the scorer as eight floats in the order TL, TR, BR, BL; the frame is
        // accepted only when the score is below th_prob_bad_seg.
        if(out & (countok2x36 == 2 | countok2x44 == 2 | countok3x30 == 3)) {
            float[] corners = {(float) TL[0], (float) TL[1], (float) TR[0], (float) TR[1],
                    (float) BR[0], (float) BR[1], (float) BL[0], (float) BL[1]};

            double goodness = goodnessSegmentationMRZ(gray.getNativeObjAddr(), corners);
            return !(goodness >= th_prob_bad_seg);
        }else{
            return false;
        }
    }

    // Maps the template corners through the homography, corrects the height with the recovered aspect ratio and validates the result
    public boolean findQuad(Mat frame, int unidadesm, int base, Mat hk) {

        // Corners of the template frame in template units; the Mat stores them in the order TL,
        // BL, BR, TR, one point per column.
        TL = new double[] {0, 0};
        TR = new double[] {unidadesm, 0};
        BR = new double[] {unidadesm, base};
        BL = new double[] {0, base};

        Mat corners = new Mat();
        corners.create(1, 4, CvType.CV_32FC2);

        corners.put(0, 0, TL);
        corners.put(0, 1, BL);
        corners.put(0, 2, BR);
        corners.put(0, 3, TR);

        Mat final_corners = new Mat();

        // Maps the template corners into the frame through the fitted homography.
        Core.perspectiveTransform(corners, final_corners, hk);

        TL = final_corners.get(0, 0);
        BL = final_corners.get(0, 1);
        BR = final_corners.get(0, 2);
        TR = final_corners.get(0, 3);


        // Divides the template width by the recovered width-to-height ratio to get a corrected
        // height; e.g. 125 / 1.45 = 86.2 gives 86.
        int out_height = (int)Math.round(unidadesm / recoverAR(gray.cols(), gray.rows(),
                new Point(TL[0], TL[1]), new Point(TR[0], TR[1]), new Point(BL[0], BL[1]), new Point(BR[0], BR[1])));

        double[] tr = {unidadesm, 0};
        double[] br = {unidadesm, out_height};
        double[] bl = {0, out_height};

        // rectify maps a rectangle of the corrected height onto the quad just found, so its
        // corners coincide with the homography's result.
        corners.put(0, 0, 0.0, 0.0);
        corners.put(0, 1, bl);
        corners.put(0, 2, br);
        corners.put(0, 3, tr);

        Mat rectify = Imgproc.getPerspectiveTransform(corners, final_corners);

        // A rectangle of the template's own height sharing the bottom edge of the corrected one;
        // with height 86 and base 87 its top sits at -1, one unit above. Mapped through rectify,
        // the bottom corners stay put and the top corners move.
        double[] shiftedTl = {0, out_height - base};
        double[] shiftedTr = {unidadesm, out_height - base};
        double[] shiftedBr = {unidadesm, out_height};
        double[] shiftedBl = {0, out_height};

        corners.put(0, 0, shiftedTl);
        corners.put(0, 1, shiftedBl);
        corners.put(0, 2, shiftedBr);
        corners.put(0, 3, shiftedTr);

        Core.perspectiveTransform(corners, final_corners, rectify);

        TL = final_corners.get(0, 0);
        BL = final_corners.get(0, 1);
        BR = final_corners.get(0, 2);
        TR = final_corners.get(0, 3);

        // Every corner must lie at least 5 pixels inside the frame borders it is closest to; e.g.
        // in a 360-wide frame TR.x must not exceed 355.
        if(!(TL[0] < 5) && !(TL[1] < 5) && !(BL[0] < 5) && !(BL[1] > gray.rows()-5) && !(BR[0] > gray.cols()-5)
                && !(BR[1] > gray.rows()-5) && !(TR[0] > gray.cols()-5) && !(TR[1] < 5)) {
            // In a 360 by 480 frame both horizontal edges must exceed 162 pixels and both vertical
            // edges 240 pixels; failing here returns false without updating the overlay.
            if(!(TR[0]-TL[0] > minDocWidth* gray.cols())) return false;
            if(!(BR[0]-BL[0] > minDocWidth* gray.cols())) return false;
            if(!(BL[1]-TL[1] > minDocHeight* gray.rows())) return false;
            if(!(BR[1]-TR[1] > minDocHeight* gray.rows())) return false;

            mOverlay.setTopLeft(TL);
            mOverlay.setBottomLeft(BL);
            mOverlay.setTopRight(TR);
            mOverlay.setBottomRight(BR);
            mOverlay.postInvalidate();

            // The outline is drawn on autoFotoMRZ's private copy, so the caller's frame stays
            // unmarked.
            Imgproc.line(frame, new Point(TL[0], TL[1]), new Point(TR[0], TR[1]), new Scalar(255, 0, 0), 5);
            Imgproc.line(frame, new Point(TL[0], TL[1]), new Point(BL[0], BL[1]), new Scalar(255, 0, 0), 5);
            Imgproc.line(frame, new Point(BR[0], BR[1]), new Point(TR[0], TR[1]), new Scalar(255, 0, 0), 5);
            Imgproc.line(frame, new Point(BL[0], BL[1]), new Point(BR[0], BR[1]), new Scalar(255, 0, 0), 5);

            return true;
        }

        // Corners too close to the border are still shown on the overlay before the method returns
        // false.
        mOverlay.setTopLeft(TL);
        mOverlay.setBottomLeft(BL);
        mOverlay.setTopRight(TR);
        mOverlay.setBottomRight(BR);
        mOverlay.postInvalidate();

        return false;
    }


    public android.graphics.Rect autoFoto_getTargetQuadrangleOnPicture(int widthPreview, int heightPreview, int widthPicture, int heightPicture, float width, float widthWindow, float heightStarting){
        android.graphics.Rect rectPreview = autoFoto_getTargetQuadrangleOnPreview(widthPreview,heightPreview,width,widthWindow,heightStarting);
        // The scale comes from the widths alone and is applied to both axes; adding 0.5 before the
        // cast rounds non-negative values. Example: preview width 1280 and picture width 3840 give
        // 3, so a left edge of 100 becomes 300.
        float scale = (float)widthPicture/(float)widthPreview;
        return new android.graphics.Rect((int)(rectPreview.left*scale+0.5), (int)(rectPreview.top*scale+0.5), (int)(rectPreview.right*scale+0.5), (int)(rectPreview.bottom*scale+0.5));
    }


    public android.graphics.Rect autoFoto_getTargetQuadrangleOnPreview(int widthPreview, int heightPreview, float width, float widthWindow, float heightStarting){
        // Example for a 720 by 1280 preview with widthWindow 0.65, width 1.45, heightStarting 0.5:
        // guide 468 by 323, x from 126 to 594, y from 479 to 801. Halving with integer division
        // makes the result 322 high for an odd 323.
        int _guideWidth = Math.round(widthWindow * (float)widthPreview);
        int _guideHeight = Math.round((float)_guideWidth/width);
        int x1 = (int)((float)widthPreview*0.5+0.5)-_guideWidth/2;
        int y1 = (int)(heightPreview*heightStarting+0.5)-_guideHeight/2;
        int x2 = (int)((float)widthPreview*0.5+0.5)+_guideWidth/2;
        int y2 = (int)(heightPreview*heightStarting+0.5)+_guideHeight/2;
        // Besides returning it, the rectangle is stored in rectangleGuia, also when called through
        // autoFoto_getTargetQuadrangleOnPicture.
        rectangleGuia = new android.graphics.Rect( x1, y1, x2, y2);
        return rectangleGuia;
    }

    public Mat resize_image(Mat source, int max_size) {
        // Always returns a new Mat, so callers may modify and release it without touching the
        // source.
        Mat dest = source.clone();
        float aspect_ratio;
        if ((source.width() > max_size) | (source.height() > max_size)) {
            // The longer side becomes max_size and the other is scaled alike and truncated; e.g.
            // 480 by 640 with 480 gives factor 0.75 and 360 by 480.
            aspect_ratio = (float) max_size / Math.max(source.width(), source.height());
            int new_width = (int)(source.width() * aspect_ratio);
            int new_height = (int)(source.height() * aspect_ratio);
            Imgproc.resize(source, dest, new org.opencv.core.Size(new_width, new_height));
        }
        return dest;
    }

    /**
     * Orientation histogram of one strip: numBins * 4 = 200 bins of 1.8 degrees, plus one column
     * so that an angle of exactly 360 has a slot. angle and magnitudes are submat views of
     * autoFoto's matrices; angle is passed as both input and output, magnitudes is thresholded
     * on a copy.
     */
    public Mat buildWeightedHistogram(Mat angle,Mat magnitudes)
    {
        int numBins2 = numBins*4;

        magnitudes = magnitudes.clone();
        // Magnitudes above magThrs become 1 and the rest 0, so each bin counts strong-gradient
        // pixels rather than summing their magnitudes.
        Imgproc.threshold(magnitudes, magnitudes, magThrs, 1, Imgproc.THRESH_BINARY);
        // Type 5 is 32-bit float; the extra column is bin 200.
        Mat histogram = new Mat(1,numBins2+1, 5, Scalar.all(0.0));

        // Each angle becomes round(angle*200/360) as an 8-bit value, e.g. 90 degrees maps to 50
        // and 359.5 degrees to 200.
        Core.convertScaleAbs(angle, angle, (double)numBins2/360., 0.0);

        // x walks rows and y columns; each pixel adds 0 or 1 to the bin given by its rounded
        // angle.
        for(int x=0; x<angle.rows(); x++){
            for(int y=0; y<angle.cols(); y++){
                double[] val=angle.get(x, y);
                double[] magVal=magnitudes.get(x, y);
                double[] histVal=histogram.get(0, (int)val[0]);
                histogram.put(0,(int)val[0], histVal[0]+magVal[0]);
            }
        }

        magnitudes.release();
        return histogram;
    }
}
