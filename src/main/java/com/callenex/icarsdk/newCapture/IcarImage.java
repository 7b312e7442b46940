package com.callenex.icarsdk.newCapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import com.callenex.icarsdk.utils.IcarSDK_Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Clase de gestión de imágenes.
 *
 */
public class IcarImage {

    /**
     * Path del objeto info con la información de la imagen anverso del documento.
     */
    private static String PATH_IMAGEINFO_FRONT = "IMAGE_INFO_FRONT";

    /**
     * Path del objeto info con la información de la imagen reverso del documento.
     */
    private static String PATH_IMAGEINFO_BACK = "IMAGE_INFO_BACK";

    /**
     * Path del objeto info con la información de la imagen cara.
     */
    private static String PATH_IMAGEINFO_FACE = "IMAGE_INFO_FACE";

    /**
     * Umbral para detectar poca resolución en pixeles para la anchura.
     */
    public static float th_size_width = 640;

    /**
     * Umbral para detectar poca resolución en pixeles para la altura.
     */
    public static float th_size_height = 480;

    /**
     * Umbral para detectar imposible analizar un documento con poca resolución en pixeles para la anchura o la altura.
     */
    public static float th_size_small = 100;

    /**
     * Umbral para detectar imagen borrosa.
     */
    public static float th_blur = 2f;

    /**
     * Umbral para detectar imagen muy borrosa.
     */
    public static float th_very_blur = 5f;

    /**
     * Umbral para detectar reflejos en la imagen.
     */
    public static double th_highlights = 0.03;

    /**
     * Umbral para detectar muchos reflejos en la imagen.
     */
    public static double th_very_highlights = 0.06;

    // Carga de la librería nativa solo si OpenCV se ha inicializado
    static {
        // All native methods of this class live in utils-native, which is loaded only when OpenCV
        // initialises. If it is not loaded, the first call to any of them throws
        // UnsatisfiedLinkError.
        if (!OpenCVLoader.initDebug()) {
            Log.i("OpenCV_Test", "utils-native Error!");
        } else {
            Log.i("OpenCV_Test", "utils-native loaded successfully");
            System.loadLibrary("utils-native");
        }
    }

    /**
     * Returns true only for a non-null array whose first four points have no coordinate equal to
     * -1. An array with fewer than four entries throws ArrayIndexOutOfBoundsException.
     */
    public static boolean arePointsValid(Point[] inputPoints) {
        if (inputPoints == null) return false;

        return inputPoints[0].x != -1 && inputPoints[0].y != -1
                && inputPoints[1].x != -1 && inputPoints[1].y != -1
                && inputPoints[2].x != -1 && inputPoints[2].y != -1
                && inputPoints[3].x != -1 && inputPoints[3].y != -1;
    }

    /**
     * Cálculo del inSampleSize. Usado por método loadBitmapFromFile(...)
     *
     * @param context
     * @param filePath
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateInSampleSize(Context context, String filePath, int reqWidth, int reqHeight) {
        FileInputStream fis;
        try {
            fis = context.openFileInput(filePath);
        } catch (FileNotFoundException e) {
            // -1 signals a missing file; it is not a valid sample size.
            return -1;
        }
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so outWidth and outHeight are filled without allocating pixels.
        // If the stream cannot be decoded they stay -1 and the result is 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(fis, null, options);
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // The loop only starts when either side exceeds the request, and it doubles while both
        // halves stay at or above it. Neither decoded side therefore drops below the requested
        // size. Example: 1600x1200 with a 400x300 request gives halves 800x600, goes 1 to 2 to 4
        // and stops at 4, decoding to 400x300.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Análisis de desenfoque
     *
     * @param b
     * @return
     */
    private static Pair<ImageQualityInfo.BlurType, Double> detectBlur(Bitmap b) {
        double imageBlurValue;
        int height = b.getHeight();
        int width = b.getWidth();
        // A mutable ARGB_8888 copy is passed to OpenCV, so the caller's bitmap is not modified
        // whatever its config.
        Bitmap bmp32 = b.copy(Bitmap.Config.ARGB_8888, true);
        Mat m = new Mat(width, height, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Utils.bitmapToMat(bmp32, m);
        Imgproc.cvtColor(m, m, 3);
        //detecta foco de la imagen
        imageBlurValue = DetectBlur(m.getNativeObjAddr());
        return new Pair<>(getBlurType(imageBlurValue), imageBlurValue);
    }

    public static native double DetectBlur(long matAddr);

    /**
     * Análisis de desenfoque (recoritando)
     *
     * @param b
     * @return
     */
    private static Pair<ImageQualityInfo.BlurType, Double> detectBlur(Bitmap b, Point[] points) {
        double imageBlurValue;
        int height = b.getHeight();
        int width = b.getWidth();
        Bitmap bmp32 = b.copy(Bitmap.Config.ARGB_8888, true);
        Mat m = new Mat(width, height, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Utils.bitmapToMat(bmp32, m);
        Imgproc.cvtColor(m, m, 3);
        //detecta foco de la imagen
        if (points == null || points[0].x == -1 && points[0].y == -1
                && points[1].x == -1 && points[1].y == -1
                && points[2].x == -1 && points[2].y == -1
                && points[3].x == -1 && points[3].y == -1) {
            imageBlurValue = DetectBlur(m.getNativeObjAddr());
        } else {
            // The layout is x0, y0, x1, y1, x2, y2, x3, y3, in the order of the points array; the
            // native crop call receives exactly this layout. Integer pixel coordinates convert to
            // float without loss below 2^24.
            float pointsArray[] = new float[8];
            pointsArray[0] = (float) points[0].x;
            pointsArray[1] = (float) points[0].y;
            pointsArray[2] = (float) points[1].x;
            pointsArray[3] = (float) points[1].y;
            pointsArray[4] = (float) points[2].x;
            pointsArray[5] = (float) points[2].y;
            pointsArray[6] = (float) points[3].x;
            pointsArray[7] = (float) points[3].y;
            imageBlurValue = DetectBlurCrop(m.getNativeObjAddr(), pointsArray);
        }
        return new Pair<>(getBlurType(imageBlurValue), imageBlurValue);
    }

    public static native double DetectBlurCrop(long matAddr, float data[]);

    /**
     * Análisis de reflejos
     *
     * @param b
     * @return
     */
    private static Pair<ImageQualityInfo.HighlightType, Double> detectHighlights(Bitmap b) {
        double imageHighlights;
        int height = b.getHeight();
        int width = b.getWidth();
        Bitmap bmp32 = b.copy(Bitmap.Config.ARGB_8888, true);
        Mat m = new Mat(width, height, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Utils.bitmapToMat(bmp32, m);
        Imgproc.cvtColor(m, m, 3);
        //detecta reflejos de la imagen
        imageHighlights = DetectHighlights(m.getNativeObjAddr());
        return new Pair<>(getHighlightType(imageHighlights), imageHighlights);

    }

    public static native double DetectHighlights(long matAddr);

    /**
     * Análisis de reflejos (recoritando)
     *
     * @param b
     * @return
     */
    private static Pair<ImageQualityInfo.HighlightType, Double> detectHighlights(Bitmap b, Point[] points) {
        double imageHighlights;
        int height = b.getHeight();
        int width = b.getWidth();
        Bitmap bmp32 = b.copy(Bitmap.Config.ARGB_8888, true);
        Mat m = new Mat(width, height, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Utils.bitmapToMat(bmp32, m);
        Imgproc.cvtColor(m, m, 3);
        //detecta reflejos de la imagen
        if (points == null || points[0].x == -1 && points[0].y == -1
                && points[1].x == -1 && points[1].y == -1
                && points[2].x == -1 && points[2].y == -1
                && points[3].x == -1 && points[3].y == -1) {
            imageHighlights = DetectHighlights(m.getNativeObjAddr());
        } else {
            float pointsArray[] = new float[8];
            pointsArray[0] = (float) points[0].x;
            pointsArray[1] = (float) points[0].y;
            pointsArray[2] = (float) points[1].x;
            pointsArray[3] = (float) points[1].y;
            pointsArray[4] = (float) points[2].x;
            pointsArray[5] = (float) points[2].y;
            pointsArray[6] = (float) points[3].x;
            pointsArray[7] = (float) points[3].y;
            imageHighlights = DetectHighlightsCrop(m.getNativeObjAddr(), pointsArray);
        }

        return new Pair<>(getHighlightType(imageHighlights), imageHighlights);

    }

    public static native double DetectHighlightsCrop(long matAddr, float data[]);


    /**
     * Análisis de iluminación
     *
     * @param b
     * @return
     */
    private static Pair<ImageQualityInfo.IlluminationType, Integer> detectIllumination(Bitmap b) {
        int height = b.getHeight();
        int width = b.getWidth();
        Bitmap bmp32 = b.copy(Bitmap.Config.ARGB_8888, true);
        Mat m = new Mat(width, height, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Utils.bitmapToMat(bmp32, m);
        Imgproc.cvtColor(m, m, 3);
        //detecta la iluminación de la imagen
        int res = DetectIllumination(m.getNativeObjAddr());


        return new Pair<>(getIlluminationType(res), res);

    }

    public static native int DetectIllumination(long matAddr);

    /**
     * Análisis de iluminación (recortando)
     *
     * @param b
     * @return
     */
    private static Pair<ImageQualityInfo.IlluminationType, Integer> detectIllumination(Bitmap b, Point[] points, Boolean crop) {
        int res;
        int height = b.getHeight();
        int width = b.getWidth();
        Bitmap bmp32 = b.copy(Bitmap.Config.ARGB_8888, true);
        Mat m = new Mat(width, height, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Utils.bitmapToMat(bmp32, m);
        Imgproc.cvtColor(m, m, 3);
        //detecta la iluminación de la imagen
        if (points == null || points[0].x == -1 && points[0].y == -1
                && points[1].x == -1 && points[1].y == -1
                && points[2].x == -1 && points[2].y == -1
                && points[3].x == -1 && points[3].y == -1) {
            res = DetectIllumination(m.getNativeObjAddr());
        } else {
            float pointsArray[] = new float[8];
            pointsArray[0] = (float) points[0].x;
            pointsArray[1] = (float) points[0].y;
            pointsArray[2] = (float) points[1].x;
            pointsArray[3] = (float) points[1].y;
            pointsArray[4] = (float) points[2].x;
            pointsArray[5] = (float) points[2].y;
            pointsArray[6] = (float) points[3].x;
            pointsArray[7] = (float) points[3].y;
            res = DetectIlluminationCrop(m.getNativeObjAddr(), pointsArray, crop);
        }
        return new Pair<>(getIlluminationType(res), res);

    }

    public static native int DetectIlluminationCrop(long matAddr, float data[], boolean crop);

    /**
     * Análisis de blur
     *
     * @param blurValue
     * @return
     */
    private static ImageQualityInfo.BlurType getBlurType(double blurValue) {

        // Ranges with the defaults: 5 or more is TOO_BLURRED, above 2 and below 5 is BLURRED, 2 or
        // less is GOOD. So 2.0 is GOOD and 5.0 is TOO_BLURRED. The thresholds are mutable statics,
        // and changing them only affects images analysed afterwards.
        if (blurValue >= th_very_blur) {
            return ImageQualityInfo.BlurType.TOO_BLURRED;

        } else if (blurValue > th_blur) {
            return ImageQualityInfo.BlurType.BLURRED;

        } else {
            return ImageQualityInfo.BlurType.GOOD;
        }
    }

    /**
     * Análisis de reflejos
     *
     * @param value
     * @return
     */
    private static ImageQualityInfo.HighlightType getHighlightType(double value) {

        //muchos reflejos
        if (value > th_very_highlights) {
            // With the defaults, above 0.06 is TOO_HIGHLIGHTS and above 0.03 up to 0.06 is
            // HIGHLIGHTS. Exactly 0.06 therefore counts as HIGHLIGHTS, not TOO_HIGHLIGHTS.
            return ImageQualityInfo.HighlightType.TOO_HIGHLIGHTS;
        }
        //reflejos
        else if (value > th_highlights) {
            return ImageQualityInfo.HighlightType.HIGHLIGHTS;
        } else {
            return ImageQualityInfo.HighlightType.GOOD;
        }
    }

    /**
     * Análisis de iluminación
     *
     * @param value
     * @return
     */
    private static ImageQualityInfo.IlluminationType getIlluminationType(int value) {

        // Codes 0 to 4 map to the listed types. Any other code, including the -1 used as the
        // not-analysed default, maps to NONE.
        if (value == 0) {
            return ImageQualityInfo.IlluminationType.GOOD;

        }
        else if (value == 1) {
            return ImageQualityInfo.IlluminationType.BRIGHT;
        }
        else if (value == 2) {
            return ImageQualityInfo.IlluminationType.DARK;
        }
        else if (value == 3) {
            return ImageQualityInfo.IlluminationType.VERY_BRIGHT;
        }
        else if (value == 4) {
            return ImageQualityInfo.IlluminationType.VERY_DARK;
        } else {
            return ImageQualityInfo.IlluminationType.NONE;
        }
    }

    /**
     * Conversión de tipo
     *
     * @param captureImage
     * @return
     */
    private static String getImageFileByType(IcarCapture_Configuration.IcarCaptureImage captureImage) {
        String res;
        if (captureImage == IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT) {
            res = "captureImage_Front.jpg";
        } else if (captureImage == IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK) {
            res = "captureImage_Back.jpg";
        } else if (captureImage == IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE) {
            res = "captureImage_Face.jpg";
        } else {
            // An unlisted type falls back to this bare prefix, so all such types share one file.
            res = "captureImage_";
        }
        return res;
    }

    /**
     * Conversión de tipo
     *
     * @param captureImage
     * @return
     */
    private static String getImageBase64FileByType(IcarCapture_Configuration.IcarCaptureImage captureImage) {
        String res;
        if (captureImage == IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT) {
            res = "captureImageBase64_Front.txt";
        } else if (captureImage == IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK) {
            res = "captureImageBase64_Back.txt";
        } else if (captureImage == IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE) {
            res = "captureImageBase64_Face.txt";
        } else {
            res = "captureImageBase64_";
        }
        return res;
    }

    /**
     * Conversión de tipo
     *
     * @param captureImage
     * @return
     */
    private static String getInfoFileByType(IcarCapture_Configuration.IcarCaptureImage captureImage) {
        // Any type other than front or back, including null, shares the face info file.
        return captureImage == IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT ? PATH_IMAGEINFO_FRONT : captureImage == IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK ? PATH_IMAGEINFO_BACK : PATH_IMAGEINFO_FACE;
    }


    /**
     * Análisis de resolución
     *
     * @param h
     * @param w
     * @return
     */
    private static ImageQualityInfo.SizeType getSizeType(int h, int w) {
        //La imagen es demasiado pequeña
        if (h < th_size_small || w < th_size_small) {
            // Height is the first parameter; callers pass bmp.getHeight() first. Below 100 on
            // either side is TOO_SMALL. Otherwise height under 480 or width under 640 is SMALL, so
            // 800 high by 600 wide is SMALL while 600 high by 800 wide is GOOD.
            Log.i("JNILog", "Size too small: " + h + ", " + w);
            return ImageQualityInfo.SizeType.TOO_SMALL;
        } else {
            //la imagen es "pequeña"
            if (h < th_size_height || w < th_size_width) {
                Log.i("JNILog", "Size small: " + h + ", " + w);
                return ImageQualityInfo.SizeType.SMALL;
            }
            //la imagen es del tamaño deseado
            else {
                Log.i("JNILog", "Size good: " + h + ", " + w);
                return ImageQualityInfo.SizeType.GOOD;
            }
        }
    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     */
    public static Bitmap getImage(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage, boolean fullSized, boolean thumbnail) throws IOException {
        return loadBitmapFromFile(context, captureImage, fullSized, thumbnail);

    }

    /**
     * Devuelve la imagen en base64 guardada en el teléfono
     *
     * @param context
     * @param captureImage
     * @return
     */
    public static String getImageBase64(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) {

        String dir = getImageBase64FileByType(captureImage);
        StringBuilder stringBuilder = new StringBuilder();
        try {
            FileInputStream inputStream = context.openFileInput(dir);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;

            // readLine strips line terminators, so a multi-line file comes back joined with no
            // separators. A missing or unreadable file is caught below and yields what was read so
            // far, an empty string when nothing was read.
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Borra del teléfono la imagen, su información y su versión en base64
     *
     * @param context
     * @param captureImage
     */
    public static void removeImage(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) {
        String infoFile = getInfoFileByType(captureImage);
        String imgFile = getImageFileByType(captureImage);
        String imgBase64File = getImageBase64FileByType(captureImage);

        // deleteFile returns false for a file that does not exist; that result is ignored, so
        // removing an absent image is a no-op.
        context.deleteFile(imgFile);
        context.deleteFile(infoFile);
        context.deleteFile(imgBase64File);

    }

    /**
     * Carga la imagen desde un fichero temporal del móvil.
     *
     * @param context      Contexto sobre el cual se tiene la caché
     * @param captureImage IcarCaptureImage con la imagen
     * @param fullSized    True: imagen sin ningún tipo de resize. False: imagen con resize
     * @param thumbnail    True: imagen de tamaño 200x150, False: tamaño 400x300
     * @throws IOException Exception producida al abrir el fichero temporal con la imagen
     * @return Bitmap con la imagen indicada o null si no se ha encontrado
     */
    private static Bitmap loadBitmapFromFile(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage, boolean fullSized, boolean thumbnail) throws IOException {
        Bitmap bmp;
        String filePath;
        FileInputStream fis;
        filePath = getImageFileByType(captureImage);
        try {
            fis = context.openFileInput(filePath);
        } catch (FileNotFoundException e) {
            // A missing image yields null rather than an exception. The IOException declared by
            // this method comes only from decoding or closing.
            return null;
        }
        if (fullSized) {
            bmp = BitmapFactory.decodeStream(fis);
        } else {
            // calculamos el inSampleSize (200x150 para thumbnail, 400x300 para la buena; invertido para la cara)
            BitmapFactory.Options options = new BitmapFactory.Options();
            int width, height;
            if (thumbnail) {
                width = 200;
                height = 150;
            } else {
                width = 400;
                height = 300;
            }
            // A face is held in portrait orientation, so the target becomes 150x200 or 300x400.
            if (captureImage == IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE) {
                int t = height;
                height = width;
                width = t;
            }

            // calculateInSampleSize opens its own stream on the same file, so fis here is still
            // unread and can be decoded from the start. If the file vanished in between, -1 comes
            // back, and BitmapFactory treats any inSampleSize of 1 or less as no subsampling.
            options.inSampleSize = calculateInSampleSize(context, filePath, width, height);
            // Decodificamos el archivo hacia bitmap con los parametros de resize
            bmp = BitmapFactory.decodeStream(fis, null, options);
        }
        fis.close();
        return bmp;
    }

    /**
     * @param context
     * @param bmp
     * @param captureImage
     * @throws IOException
     */
    public static void setImage(Context context, Bitmap bmp, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException {
        // The image and its base64 copy are written before any analysis. If an analysis or the
        // info write throws, the new image files exist but the info file still holds the previous
        // record for this type.
        saveBitmapOnFile(bmp, context, captureImage);
        String infoFile = getInfoFileByType(captureImage);
        ImageQualityInfo.BlurType blurType = ImageQualityInfo.BlurType.NONE;
        double blurValue = -1;
        ImageQualityInfo.HighlightType highlightType = ImageQualityInfo.HighlightType.NONE;
        double highlightvalue = -1;
        ImageQualityInfo.IlluminationType illuminationType = ImageQualityInfo.IlluminationType.NONE;
        int illuminationValue = -1;
        //check size
        ImageQualityInfo.SizeType sizeType = getSizeType(bmp.getHeight(), bmp.getWidth());
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        //si sirve
        if (sizeType != ImageQualityInfo.SizeType.TOO_SMALL) {
            //hay que evitar calcular los valores en la cara
            if (captureImage != IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE) {
                //blur
                Pair<ImageQualityInfo.BlurType, Double> blurResult = detectBlur(bmp);
                blurType = blurResult.first;
                blurValue = blurResult.second;
                //highlight
                Pair<ImageQualityInfo.HighlightType, Double> highlightResult = detectHighlights(bmp);
                highlightType = highlightResult.first;
                highlightvalue = highlightResult.second;
                //illumination
                Pair<ImageQualityInfo.IlluminationType, Integer> illuminationResult = detectIllumination(bmp);
                illuminationType = illuminationResult.first;
                illuminationValue = illuminationResult.second;
            } else {
                // Faces are never analysed in this overload and are stored as GOOD with -1 values.
                // A TOO_SMALL image keeps the NONE types and -1 values set above.
                blurType = ImageQualityInfo.BlurType.GOOD;
                blurValue = -1;
                highlightType = ImageQualityInfo.HighlightType.GOOD;
                highlightvalue = -1;
                illuminationType = ImageQualityInfo.IlluminationType.GOOD;
                illuminationValue = -1;
            }
        }

        //Guardamos toda la información
        InternalStorage.writeObject(context, infoFile,
                new ImageInfo(captureImage, blurType, blurValue, highlightType, highlightvalue, sizeType, bmpWidth, bmpHeight, illuminationType, illuminationValue));
    }

    /**
     * @param context
     * @param bmp
     * @param captureImage
     * @param points
     * @param manualCrop
     * @param autoSegment
     * @throws IOException
     */
    public static void setImage(Context context, Bitmap bmp, IcarCapture_Configuration.IcarCaptureImage captureImage, Point[] points, Boolean manualCrop, Boolean autoSegment) throws IOException {
        // Unlike the first overload, a face image here keeps the NONE types and -1 values, because
        // the face check is folded into the same condition as the size check.
        saveBitmapOnFile(bmp, context, captureImage);
        String infoFile = getInfoFileByType(captureImage);
        ImageQualityInfo.BlurType blurType = ImageQualityInfo.BlurType.NONE;
        double blurValue = -1;
        ImageQualityInfo.HighlightType highlightType = ImageQualityInfo.HighlightType.NONE;
        double highlightvalue = -1;
        ImageQualityInfo.IlluminationType illuminationType = ImageQualityInfo.IlluminationType.NONE;
        int illuminationValue = -1;
        //check size
        ImageQualityInfo.SizeType sizeType = getSizeType(bmp.getHeight(), bmp.getWidth());
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        //si sirve; hay que evitar calcular los valores en la cara
        if (sizeType != ImageQualityInfo.SizeType.TOO_SMALL
                && captureImage != IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE) {
            //segmentation
            if (!manualCrop && autoSegment) {
                points = segmentation(bmp, points);
            }
            //blur
            Pair<ImageQualityInfo.BlurType, Double> blurResult = detectBlur(bmp, points);
            blurType = blurResult.first;
            blurValue = blurResult.second;
            //highlight
            Pair<ImageQualityInfo.HighlightType, Double> highlightResult = detectHighlights(bmp, points);
            highlightType = highlightResult.first;
            highlightvalue = highlightResult.second;
            //illumination
            Pair<ImageQualityInfo.IlluminationType, Integer> illuminationResult = detectIllumination(bmp, points, manualCrop);
            illuminationType = illuminationResult.first;
            illuminationValue = illuminationResult.second;
        }

        //Guardamos toda la información
        InternalStorage.writeObject(context, infoFile,
                new ImageInfo(captureImage, blurType, blurValue, highlightType, highlightvalue, sizeType, bmpWidth, bmpHeight, illuminationType, illuminationValue, points, !manualCrop, IcarCapture_Configuration.DocumentTypeList.DEFAULT));
    }

    /**
     * @param context
     * @param bmp
     * @param captureImage
     * @param points
     * @param manualCrop
     * @param autoSegment
     * @param edtl
     * @throws IOException
     */
    public static void setImage(Context context, Bitmap bmp, IcarCapture_Configuration.IcarCaptureImage captureImage, Point[] points, Boolean manualCrop, Boolean autoSegment, IcarCapture_Configuration.DocumentTypeList edtl) throws IOException {
        saveBitmapOnFile(bmp, context, captureImage);
        String infoFile = getInfoFileByType(captureImage);
        ImageQualityInfo.BlurType blurType = ImageQualityInfo.BlurType.NONE;
        double blurValue = -1;
        ImageQualityInfo.HighlightType highlightType = ImageQualityInfo.HighlightType.NONE;
        double highlightvalue = -1;
        ImageQualityInfo.IlluminationType illuminationType = ImageQualityInfo.IlluminationType.NONE;
        int illuminationValue = -1;
        //check size
        ImageQualityInfo.SizeType sizeType = getSizeType(bmp.getHeight(), bmp.getWidth());
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        //si sirve; hay que evitar calcular los valores en la cara
        if (sizeType != ImageQualityInfo.SizeType.TOO_SMALL
                && captureImage != IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE) {
            //segmentation
            if (!manualCrop && autoSegment) {
                // RG documents keep the points passed in, even when automatic segmentation is
                // requested.
                if (edtl != IcarCapture_Configuration.DocumentTypeList.RG) {
                    points = segmentation(bmp, points);
                }
            }
            //blur
            Pair<ImageQualityInfo.BlurType, Double> blurResult = detectBlur(bmp, points);
            blurType = blurResult.first;
            blurValue = blurResult.second;
            //highlight
            Pair<ImageQualityInfo.HighlightType, Double> highlightResult = detectHighlights(bmp, points);
            highlightType = highlightResult.first;
            highlightvalue = highlightResult.second;
            //illumination
            Pair<ImageQualityInfo.IlluminationType, Integer> illuminationResult = detectIllumination(bmp, points, manualCrop);
            illuminationType = illuminationResult.first;
            illuminationValue = illuminationResult.second;
        }

        //Guardamos toda la información
        InternalStorage.writeObject(context, infoFile,
                new ImageInfo(captureImage, blurType, blurValue, highlightType, highlightvalue, sizeType, bmpWidth, bmpHeight, illuminationType, illuminationValue, points, !manualCrop, edtl));
    }

    /**
     * Devuelve si la imagen esta borrosa o no en función de si se ha alcanzado el umbral
     *
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static ImageQualityInfo.BlurType getIsBlurred(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        // Each getter reads the info file afresh. They throw FileNotFoundException, an
        // IOException, when setImage never ran for this type.
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getBlurType();
    }

    /**
     * Devuelve el valor de blur de la imagen
     *
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static double getBlurValue(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getBlurValue();

    }

    /**
     * Devuelve si existe input stream con la imagen en cuestión
     *
     * @param context
     * @param captureImage
     * @return
     */
    public static boolean existBitmapFile(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) {
        String filePath = getImageFileByType(captureImage);
        FileInputStream fis;
        try {
            //si no se produce una excepción todo a ido bien
            fis = context.openFileInput(filePath);
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        } catch (FileNotFoundException e) {
            return false;//no existe
        }
    }

    /**
     * Guarda la imagen en una caché del móvil.
     *
     * @param b            Imagen que se va a almacenar
     * @param context      Contexto sobre el cual se almacena la caché
     * @param captureImage IcarCaptureImage de la imagen que se va a almacenar (anverso, reverso o cara)
     * @throws IOException Exception producida si no se puede abrir el fichero o guardarlo dentro.
     */
    private static void saveBitmapOnFile(Bitmap b, Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException {
        FileOutputStream f;
        f = context.openFileOutput(getImageFileByType(captureImage), Context.MODE_PRIVATE);
        // JPEG quality 100 is used for the file. The base64 copy below is encoded again from the
        // bitmap at quality 98, so the two stored forms are separate encodings. MODE_PRIVATE
        // replaces any earlier file of the same name.
        b.compress(Bitmap.CompressFormat.JPEG, 100, f);
        f.close();

        //se guarda también la imagen en base64
        String imgBase64 = IcarSDK_Utils.convertBitmapToBase64StringSafety(b, 98);
        String dir = getImageBase64FileByType(captureImage);
        // Only FileNotFoundException on the base64 copy is swallowed; any other IOException from
        // opening, writing or closing propagates. The JPEG has already been written at that point.
        try {
            f = context.openFileOutput(dir, Context.MODE_PRIVATE);
            f.write(imgBase64.getBytes());
            f.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }


    }

    /**
     * Realiza la segmentación de la imagen anverso / reverso a partir de los puntos indicados
     *
     * @param b
     * @param Oldpoints
     * @return
     */
    private static Point[] segmentation(Bitmap b, Point[] Oldpoints) {

        int height = b.getHeight();
        int width = b.getWidth();

        Bitmap bmp32 = b.copy(Bitmap.Config.ARGB_8888, true);
        Mat m = new Mat(width, height, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Utils.bitmapToMat(bmp32, m);
        Imgproc.cvtColor(m, m, 3);
        Point[] newpoints;

        if (Oldpoints != null) {

            // Segmentation runs when at least one coordinate differs from -1. When all eight are
            // -1, or the array is null, the same array reference is returned unchanged. At least
            // four entries are required here.
            if (Oldpoints[0].x != -1 || Oldpoints[0].y != -1 || Oldpoints[1].x != -1 || Oldpoints[1].y != -1
                    || Oldpoints[2].x != -1 || Oldpoints[2].y != -1 || Oldpoints[3].x != -1 || Oldpoints[3].y != -1) {

                float pointsArray[] = new float[8];
                pointsArray[0] = (float) Oldpoints[0].x;
                pointsArray[1] = (float) Oldpoints[0].y;
                pointsArray[2] = (float) Oldpoints[1].x;
                pointsArray[3] = (float) Oldpoints[1].y;
                pointsArray[4] = (float) Oldpoints[2].x;
                pointsArray[5] = (float) Oldpoints[2].y;
                pointsArray[6] = (float) Oldpoints[3].x;
                pointsArray[7] = (float) Oldpoints[3].y;

                // The new corners are read back from pointsArray after this call, so whatever the
                // native call leaves in those eight slots becomes the result. A return of -1
                // discards them and marks every corner as (-1, -1).
                double result = Segmentation(m.getNativeObjAddr(), pointsArray);
                newpoints = new Point[4];
                if (result == -1) {//segmentation error
                    newpoints[0] = new Point(-1, -1);
                    newpoints[1] = new Point(-1, -1);
                    newpoints[2] = new Point(-1, -1);
                    newpoints[3] = new Point(-1, -1);

                } else {//segment ok

                    // The float-to-int cast truncates toward zero, so a corner at 12.9 becomes 12.
                    newpoints[0] = new Point((int) pointsArray[0], (int) pointsArray[1]);
                    newpoints[1] = new Point((int) pointsArray[2], (int) pointsArray[3]);
                    newpoints[2] = new Point((int) pointsArray[4], (int) pointsArray[5]);
                    newpoints[3] = new Point((int) pointsArray[6], (int) pointsArray[7]);
                }
            } else {
                newpoints = Oldpoints;
            }
        } else {
            newpoints = Oldpoints;
        }

        return newpoints;
    }

    public static native double Segmentation(long matAddr, float data[]);

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static ImageQualityInfo.HighlightType getHasHighlights(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getHasHighlights();
    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static double getHighlightsValue(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getHighlightsValue();
    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static ImageQualityInfo.IlluminationType getIllumination(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getIlluminationType();
    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static int getIlluminationValue(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getIlluminationValue();
    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws ClassNotFoundException
     * @throws IOException
     */
    public static ImageQualityInfo.SizeType getImageSize(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws ClassNotFoundException, IOException {
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getSizeType();
    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws ClassNotFoundException
     * @throws IOException
     */
    public static int getImageSizeW(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws ClassNotFoundException, IOException {
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getImageSizeW();

    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static int getImageSizeH(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getImageSizeH();
    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Point[] getCropCoodinates(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getCropCoord();
    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static boolean sendCropCoorToServer(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getSendPointsToServer();
    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static IcarCapture_Configuration.DocumentTypeList getDocumentType(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        return ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage))).getDocumentType();
    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static ImageQualityInfo getImageQualityInfo(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        ImageQualityInfo imgQualityInfo = new ImageQualityInfo();
        // The info file is read once here and all fields are taken from that single record.
        ImageInfo imgInfo = ((ImageInfo) InternalStorage.readObject(context, getInfoFileByType(captureImage)));
        imgQualityInfo.blurred = imgInfo.getBlurType();
        imgQualityInfo.highlight = imgInfo.getHasHighlights();
        imgQualityInfo.illumination = imgInfo.getIlluminationType();
        imgQualityInfo.imageSize = imgInfo.getSizeType();
        imgQualityInfo.points = imgInfo.getCropCoord();
        imgQualityInfo.value_blur = imgInfo.getBlurValue();
        imgQualityInfo.value_highLights = imgInfo.getHighlightsValue();
        imgQualityInfo.value_illumination = imgInfo.getIlluminationValue();
        imgQualityInfo.value_imageSize_h = imgInfo.getImageSizeH();
        imgQualityInfo.value_imageSize_w = imgInfo.getImageSizeW();

        return imgQualityInfo;
    }

    /**
     * @param context
     * @param captureImage
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Bitmap drawPointsInImage(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        // The full-size decode is needed because stored corners are in pixels of the bitmap that
        // was saved; a subsampled bitmap would place them wrong.
        Bitmap b = loadBitmapFromFile(context, captureImage, true, false);

        Point[] points = getCropCoodinates(context, captureImage);

        if (arePointsValid(points))//puntos buenos
        {
            // The marks are drawn on a new bitmap, so the decoded image and the stored file are
            // left untouched. Each corner gets a red circle of radius 20 pixels.
            Bitmap newB = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
            Canvas canvas = new Canvas(newB);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            canvas.drawBitmap(b, new Matrix(), null);
            canvas.drawCircle(points[0].x, points[0].y, 20, paint);
            canvas.drawCircle(points[1].x, points[1].y, 20, paint);
            canvas.drawCircle(points[2].x, points[2].y, 20, paint);
            canvas.drawCircle(points[3].x, points[3].y, 20, paint);
            return newB;
        } else {
            // Null or partly -1 corners return the plain decoded image.
            return b;
        }
    }

    /**
     * @param context
     * @param captureImage
     * @return
     */

    public static Bitmap getHighlightsImage(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        // The full-size decode is needed because stored corners are in pixels of the saved image.
        Bitmap b = loadBitmapFromFile(context, captureImage, true, false);

        Point[] points = getCropCoodinates(context, captureImage);

        int height = b.getHeight();
        int width = b.getWidth();

        Bitmap bmp32 = b.copy(Bitmap.Config.ARGB_8888, true);
        Mat m = new Mat(width, height, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Utils.bitmapToMat(bmp32, m);

        Imgproc.cvtColor(m, m, 3);
        // res starts empty and is filled by the native draw call before conversion to a Bitmap.
        Mat res = new Mat();

        // The crop variant runs only when arePointsValid accepts all eight coordinates; otherwise
        // the whole frame is drawn.
        if (arePointsValid(points)) {
            float pointsArray[] = new float[8];
            pointsArray[0] = (float) points[0].x;
            pointsArray[1] = (float) points[0].y;
            pointsArray[2] = (float) points[1].x;
            pointsArray[3] = (float) points[1].y;
            pointsArray[4] = (float) points[2].x;
            pointsArray[5] = (float) points[2].y;
            pointsArray[6] = (float) points[3].x;
            pointsArray[7] = (float) points[3].y;

            DetectHighlightsCropDraw(m.getNativeObjAddr(), res.getNativeObjAddr(), pointsArray);
        } else {
            DetectHighlightsDraw(m.getNativeObjAddr(), res.getNativeObjAddr());
        }

        return IcarSDK_Utils.matToBitmap(res);
    }

    public static native double DetectHighlightsCropDraw(long matAddr, long fillMatAddr, float data[]);

    public static native double DetectHighlightsDraw(long matAddr, long fillMatAddr);


    /**
     * @param context
     * @param captureImage
     * @return
     */
    public static Bitmap getIlluminationImage(Context context, IcarCapture_Configuration.IcarCaptureImage captureImage) throws IOException, ClassNotFoundException {
        // The full-size decode is needed because stored corners are in pixels of the saved image.
        Bitmap b = loadBitmapFromFile(context, captureImage, true, false);

        Point[] points = getCropCoodinates(context, captureImage);

        int height = b.getHeight();
        int width = b.getWidth();

        Bitmap bmp32 = b.copy(Bitmap.Config.ARGB_8888, true);
        Mat m = new Mat(width, height, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Utils.bitmapToMat(bmp32, m);
        Imgproc.cvtColor(m, m, 3);
        Mat res = new Mat();

        if (arePointsValid(points)) {
            float pointsArray[] = new float[8];
            pointsArray[0] = (float) points[0].x;
            pointsArray[1] = (float) points[0].y;
            pointsArray[2] = (float) points[1].x;
            pointsArray[3] = (float) points[1].y;
            pointsArray[4] = (float) points[2].x;
            pointsArray[5] = (float) points[2].y;
            pointsArray[6] = (float) points[3].x;
            pointsArray[7] = (float) points[3].y;

            DetectIlluminationCropDraw(m.getNativeObjAddr(), res.getNativeObjAddr(), pointsArray);
        } else {
            DetectIlluminationDraw(m.getNativeObjAddr(), res.getNativeObjAddr());
        }

        return IcarSDK_Utils.matToBitmap(res);
    }

    public static native double DetectIlluminationCropDraw(long matAddr, long fillMatAddr, float data[]);

    public static native double DetectIlluminationDraw(long matAddr, long fillMatAddr);

}
