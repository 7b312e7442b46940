/*
 * Holds the quality verdict for one captured image: a category per check (blur, highlights,
 * illumination, size), the raw measured values behind them, and optionally four corner points. The
 * HasLowQuality and HasTooLowQuality pairs turn categories into booleans, with each no-argument
 * form OR-ing the results of its per-check form. The reportImageQuality methods build a multi-line
 * text summary by concatenating one section per check. Every category starts at NONE and every
 * value at -1 until a caller assigns the public fields.
 */
package com.callenex.icarsdk.newCapture;

import android.graphics.Point;

    public class ImageQualityInfo {

        /**
         * Categories start at NONE, which neither check method treats as a problem, so an instance
         * nobody fills in reports no low quality.
         */
        public ImageQualityInfo.BlurType blurred = ImageQualityInfo.BlurType.NONE;
        public ImageQualityInfo.HighlightType highlight = ImageQualityInfo.HighlightType.NONE;
        public ImageQualityInfo.IlluminationType illumination = ImageQualityInfo.IlluminationType.NONE;
        public ImageQualityInfo.SizeType imageSize = ImageQualityInfo.SizeType.NONE;
        /**
         * Either null or an array from which reportImageQuality_Points reads four entries.
         */
        public Point[] points = null;

        /**
         * Raw measurements start at -1, and the reports print that value unchanged when a field
         * was never set.
         */
        public int value_imageSize_w = -1;
        public int value_imageSize_h = -1;
        public double value_blur = -1.0d;
        public double value_highLights = -1.0d;
        public int value_illumination = -1;


        /**
         * Uses non-short-circuit |= so all four checks run. They have no side effects, so the
         * result is true exactly when any one of them is true. Example: blurred=BLURRED with the
         * rest GOOD gives true here but false from HasTooLowQuality().
         */
        public boolean HasLowQuality(){
            boolean retVal = false;
            retVal |= HasLowQuality(ImageQualityInfo.ImageInfoType.TYPE_ILLUMINATION);
            retVal |= HasLowQuality(ImageQualityInfo.ImageInfoType.TYPE_HIGHLIGHT);
            retVal |= HasLowQuality(ImageQualityInfo.ImageInfoType.TYPE_BLURRED);
            retVal |= HasLowQuality(ImageQualityInfo.ImageInfoType.TYPE_SIZE);
            return retVal;
        }

        /**
         * Counts both the mild and the severe category of a check as low quality. GOOD, NONE and
         * TYPE_NONE fall through to false. A null argument makes the switch throw
         * NullPointerException.
         */
        public boolean HasLowQuality(ImageQualityInfo.ImageInfoType imageInfoType){
            switch (imageInfoType) {
                case TYPE_BLURRED:
                    if (this.blurred == ImageQualityInfo.BlurType.BLURRED ||
                            this.blurred == ImageQualityInfo.BlurType.TOO_BLURRED)
                        return true;
                    break;
                case TYPE_HIGHLIGHT:
                    if (this.highlight == ImageQualityInfo.HighlightType.HIGHLIGHTS ||
                            this.highlight == ImageQualityInfo.HighlightType.TOO_HIGHLIGHTS)
                        return true;
                    break;
                case TYPE_ILLUMINATION:
                    // Any illumination other than GOOD or NONE counts, whether bright or dark.
                    if (this.illumination == ImageQualityInfo.IlluminationType.BRIGHT ||
                            this.illumination == ImageQualityInfo.IlluminationType.DARK ||
                            this.illumination == ImageQualityInfo.IlluminationType.VERY_BRIGHT ||
                            this.illumination == ImageQualityInfo.IlluminationType.VERY_DARK)
                        return true;
                    break;
                case TYPE_NONE:
                    break;
                case TYPE_SIZE:
                    if (this.imageSize == ImageQualityInfo.SizeType.SMALL ||
                            this.imageSize == ImageQualityInfo.SizeType.TOO_SMALL)
                        return true;
                    break;
            }
            return false;
        }

        /**
         * Same aggregation as HasLowQuality(), but only the severe categories count, so true here
         * implies true there.
         */
        public boolean HasTooLowQuality(){
            boolean retVal = false;
            retVal |= HasTooLowQuality(ImageQualityInfo.ImageInfoType.TYPE_ILLUMINATION);
            retVal |= HasTooLowQuality(ImageQualityInfo.ImageInfoType.TYPE_HIGHLIGHT);
            retVal |= HasTooLowQuality(ImageQualityInfo.ImageInfoType.TYPE_BLURRED);
            retVal |= HasTooLowQuality(ImageQualityInfo.ImageInfoType.TYPE_SIZE);
            return retVal;
        }

        /**
         * Only TOO_BLURRED, TOO_HIGHLIGHTS, VERY_BRIGHT, VERY_DARK and TOO_SMALL return true.
         */
        public boolean HasTooLowQuality(ImageQualityInfo.ImageInfoType imageInfoType){
            switch (imageInfoType) {
                case TYPE_BLURRED:
                    if (this.blurred == ImageQualityInfo.BlurType.TOO_BLURRED)
                        return true;
                    break;
                case TYPE_HIGHLIGHT:
                    if (this.highlight == ImageQualityInfo.HighlightType.TOO_HIGHLIGHTS)
                        return true;
                    break;
                case TYPE_ILLUMINATION:
                    if (this.illumination == ImageQualityInfo.IlluminationType.VERY_BRIGHT ||
                            this.illumination == ImageQualityInfo.IlluminationType.VERY_DARK)
                        return true;
                    break;
                case TYPE_NONE:
                    break;
                case TYPE_SIZE:
                    if (this.imageSize == ImageQualityInfo.SizeType.TOO_SMALL)
                        return true;
                    break;
            }
            return false;
        }

        /**
         * Sections appear in the order blur, highlight, illumination, size, points. Each of the
         * first four ends with a newline, and the points section appears only when points is
         * non-null and starts with a newline.
         */
        public String reportImageQuality() {
            String retVal = "";
            retVal += reportImageQuality_Blurred();
            retVal += reportImageQuality_HighLight();
            retVal += reportImageQuality_Illumination();
            retVal += reportImageQuality_Size();
            retVal += reportImageQuality_Points();
            return retVal;
        }

        public String reportImageQuality_Size() {
            String retVal = "";

            // The size section spans two lines: first the thresholds held as static fields of
            // IcarImage, then the measured width and height with the category.
            retVal = "- th_size_height: " + IcarImage.th_size_height + ", th_size_width: " + IcarImage.th_size_width;
            retVal += " th_size_very_small:" + IcarImage.th_size_small +"\n";

            retVal += "- Size [value_w_h: " + value_imageSize_w + ", " + value_imageSize_h + "]:";

            // Switching on a null category throws NullPointerException, as in the other section
            // builders.
            switch (this.imageSize) {
                case GOOD:
                    retVal += " GOOD\n";
                    break;
                case NONE:
                    retVal += " NONE\n";
                    break;
                case SMALL:
                    retVal += " SMALL\n";
                    break;
                case TOO_SMALL:
                    retVal += " TOO SMALL\n";
                    break;
            }
            return retVal;
        }

        public String reportImageQuality_Blurred() {
            String retVal = "";
            // Prints the measured blur value beside the IcarImage static fields th_blur and
            // th_very_blur.
            retVal = "- Blurred [value: " + value_blur + ", th_blur: " + IcarImage.th_blur + ", th_very_blur: " + IcarImage.th_very_blur + "]:";
            switch (this.blurred) {
                case GOOD:
                    retVal += " GOOD\n";
                    break;

                case NONE:
                    retVal += " NONE\n";
                    break;
                case BLURRED:
                    retVal += " BLURRED\n";
                    break;
                case TOO_BLURRED:
                    retVal += " TOO BLURRED\n";
                    break;
            }

            return retVal;
        }

        public String reportImageQuality_HighLight() {
            String retVal = "";
            retVal = "- HighLight [value: " + value_highLights + ", th_highlights: " + IcarImage.th_highlights + ", th_very_highlights: " + IcarImage.th_very_highlights + "]:";

            switch (this.highlight) {
                case GOOD:
                    retVal += " GOOD\n";
                    break;

                case NONE:
                    retVal += " NONE\n";
                    break;
                case HIGHLIGHTS:
                    retVal += " HIGHLIGHTS\n";
                    break;
                case TOO_HIGHLIGHTS:
                    retVal += " TOO HIGHLIGHTS\n";
                    break;
            }

            return retVal;
        }

        public String reportImageQuality_Illumination() {
            String retVal = "";
            // Unlike the other sections, illumination shows only the measured value, with no
            // thresholds.
            retVal = "- Illumination [value: " + value_illumination + "]:";

            switch (this.illumination) {
                case GOOD:
                    retVal += " GOOD\n";
                    break;
                case NONE:
                    retVal += " NONE\n";
                    break;
                case BRIGHT:
                    retVal += " BRIGHT\n";
                    break;
                case DARK:
                    retVal += " DARK\n";
                    break;
                case VERY_BRIGHT:
                    retVal += " VERY BRIGHT\n";
                    break;
                case VERY_DARK:
                    retVal += " VERY DARK\n";
                    break;
            }

            return retVal;
        }

        public String reportImageQuality_Points() {
            String retVal = "";
            // Reads indices 0 to 3 without checking, so a non-null array must hold at least four
            // non-null points or this throws.
            if (points != null){
                retVal = "\n- Points: "+" (x0: "+points[0].x+", y0: "+points[0].y+"), (x1: "+points[1].x+", y1: "+points[1].y+"), (x2: "+points[2].x+", y2: "+points[2].y+"), (x3: "+points[3].x+", y3: "+points[3].y+")";
            }
            return retVal;
        }

        /**
         * Each category enum lists GOOD first, then the milder and severe values, with NONE last
         * as the unset default.
         */
        public static enum BlurType {
            GOOD,
            BLURRED,
            TOO_BLURRED,
            NONE;

            private BlurType() {
            }
        }

        public static enum HighlightType {
            GOOD,
            HIGHLIGHTS,
            TOO_HIGHLIGHTS,
            NONE;

            private HighlightType() {
            }
        }

        public static enum IlluminationType {
            GOOD,
            BRIGHT,
            DARK,
            VERY_BRIGHT,
            VERY_DARK,
            NONE;

            private IlluminationType() {
            }
        }

        public static enum SizeType {
            GOOD,
            SMALL,
            TOO_SMALL,
            NONE;

            private SizeType() {
            }
        }

        /**
         * Selects which check the single-argument HasLowQuality and HasTooLowQuality inspect.
         * TYPE_NONE always yields false.
         */
        public static enum ImageInfoType{
            TYPE_BLURRED,
            TYPE_HIGHLIGHT,
            TYPE_ILLUMINATION,
            TYPE_SIZE,
            TYPE_NONE
        }

    }
