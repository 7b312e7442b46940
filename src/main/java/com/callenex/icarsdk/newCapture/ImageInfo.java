package com.callenex.icarsdk.newCapture;

import android.graphics.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Image quality information class
 * Information about selected image capture configuration
 */
class ImageInfo implements Serializable {
    /**
     * Quality results for one capture. The numeric values start at -1, and both constructors
     * overwrite them.
     */
    private ImageQualityInfo.BlurType blurType;
    private ImageQualityInfo.HighlightType hasHighlights;
    private ImageQualityInfo.IlluminationType illuminationType;
    private ImageQualityInfo.SizeType sizeType;

    // type of document
    private IcarCapture_Configuration.DocumentTypeList documentType = IcarCapture_Configuration.DocumentTypeList.DEFAULT;

    // Coordinates of the image
    private List<Integer> cropCoord = null;

    // image values
    private double value_blur = -1;
    private double value_highLights = -1;
    private int value_illumination = -1;
    private int value_imageSize_w = -1;
    private int value_imageSize_h = -1;

    private boolean sendPointsToServer;

    /**
     * Leaves cropCoord null, so getCropCoord returns null. documentType stays DEFAULT and
     * sendPointsToServer is false.
     */
    ImageInfo(@SuppressWarnings("UnusedParameters") IcarCapture_Configuration.IcarCaptureImage typeCaptureImage, ImageQualityInfo.BlurType blurType, double blurValue, ImageQualityInfo.HighlightType hasHighlights, double highlightsValue, ImageQualityInfo.SizeType sizeType, int imageSizeW, int imageSizeH, ImageQualityInfo.IlluminationType illuminationType, int illuminationValue) {
        this.value_blur = blurValue;
        this.value_highLights = highlightsValue;
        this.value_illumination = illuminationValue;
        this.value_imageSize_h = imageSizeH;
        this.value_imageSize_w = imageSizeW;

        this.blurType = blurType;
        this.hasHighlights = hasHighlights;
        this.illuminationType = illuminationType;
        this.sizeType = sizeType;
        this.sendPointsToServer = false;
    }

    ImageInfo(@SuppressWarnings("UnusedParameters") IcarCapture_Configuration.IcarCaptureImage typeCaptureImage,
              ImageQualityInfo.BlurType blurType, double blurValue,
              ImageQualityInfo.HighlightType hasHighlights, double highlightsValue,
              ImageQualityInfo.SizeType sizeType, int imageSizeW, int imageSizeH,
              ImageQualityInfo.IlluminationType illuminationType, int illuminationValue,
              Point[] points, boolean sendPointsToServer, IcarCapture_Configuration.DocumentTypeList documentType) {
        this.value_blur = blurValue;
        this.value_highLights = highlightsValue;
        this.value_illumination = illuminationValue;
        this.value_imageSize_h = imageSizeH;
        this.value_imageSize_w = imageSizeW;
        this.blurType = blurType;
        this.hasHighlights = hasHighlights;
        this.illuminationType = illuminationType;
        this.sizeType = sizeType;
        this.sendPointsToServer = sendPointsToServer;
        this.documentType = documentType;

        // Corners are stored flat as P0x, P0y, P1x, ... P3y, always eight entries. points needs at
        // least four non-null elements, and any beyond the fourth are ignored.
        this.cropCoord = new ArrayList<>(8);
        if (points != null) {
            this.cropCoord.add(points[0].x);
            this.cropCoord.add(points[0].y);
            this.cropCoord.add(points[1].x);
            this.cropCoord.add(points[1].y);
            this.cropCoord.add(points[2].x);
            this.cropCoord.add(points[2].y);
            this.cropCoord.add(points[3].x);
            this.cropCoord.add(points[3].y);
        } else {
            // Without points every coordinate is -1, so getCropCoord yields four (-1, -1) points
            // instead of null.
            this.cropCoord.add(-1); // P0x
            this.cropCoord.add(-1); // P0y
            this.cropCoord.add(-1); // P1x
            this.cropCoord.add(-1); // P1y
            this.cropCoord.add(-1); // P2x
            this.cropCoord.add(-1); // P2y
            this.cropCoord.add(-1); // P3x
            this.cropCoord.add(-1); // P3y
        }
    }

    /**
     * Get type of detected image blur
     *
     * @return Type of detected image blur
     */
    public ImageQualityInfo.BlurType getBlurType() {
        return blurType;
    }

    /**
     * Get image blur value
     *
     * @return Image blur value
     */
    public double getBlurValue() {
        return value_blur;
    }

    /**
     * Get the four coordinates of sheet detection points
     * @return Sheet detection points
     */
    public Point[] getCropCoord() {
        // Null only for objects built with the first constructor.
        if (cropCoord == null) {
            return null;
        }

        // New Point objects are made on every call, so changing the returned points leaves the
        // stored coordinates unchanged.
        Point[] points = new Point[4];
        // Any size other than eight gives four (-1, -1) points, the same as a capture made without
        // points.
        if (cropCoord.size() == 8) {
            points[0] = new Point(cropCoord.get(0), cropCoord.get(1));
            points[1] = new Point(cropCoord.get(2), cropCoord.get(3));
            points[2] = new Point(cropCoord.get(4), cropCoord.get(5));
            points[3] = new Point(cropCoord.get(6), cropCoord.get(7));
        } else {
            // Return a generic point
            points[0] = new Point(-1, -1);
            points[1] = new Point(-1, -1);
            points[2] = new Point(-1, -1);
            points[3] = new Point(-1, -1);
        }
        return points;
    }

    /**
     * Get type of document
     *
     * @return Type of document
     */
    public IcarCapture_Configuration.DocumentTypeList getDocumentType() {
        return documentType;
    }

    /**
     * Get type of detected image highlight
     *
     * @return Type of detected image highlight
     */
    public ImageQualityInfo.HighlightType getHasHighlights() {
        return hasHighlights;
    }

    /**
     * Get image highlights value
     *
     * @return Image highlights value
     */
    public double getHighlightsValue() {
        return value_highLights;
    }

    /**
     * Get type of detected image illumination
     *
     * @return Type of detected image illumination
     */
    public ImageQualityInfo.IlluminationType getIlluminationType() {
        return illuminationType;
    }

    /**
     * Get illumination value
     *
     * @return Illumination value
     */
    public int getIlluminationValue() {
        return value_illumination;
    }

    /**
     * Gets image height
     *
     * @return Image height
     */
    public int getImageSizeH() {
        return value_imageSize_h;
    }

    /**
     * Gets image width
     *
     * @return Image width
     */
    public int getImageSizeW() {
        return value_imageSize_w;
    }

    /**
     * Indicates if sheet detection points will be used in the final image captured
     * @return Use sheet detection or not
     */
    public boolean getSendPointsToServer() {
        return sendPointsToServer;
    }

    /**
     * Get type of detected image size
     *
     * @return Type of detected image size
     */
    public ImageQualityInfo.SizeType getSizeType() {
        return sizeType;
    }
}
