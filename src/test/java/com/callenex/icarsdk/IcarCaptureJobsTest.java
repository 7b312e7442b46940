/*
 * Runs the SDK's capture screens under Robolectric with HostCamera and HostSurfaceView as shadows.
 * Each test builds a configuration, sets the picture the camera will return, starts a screen with
 * the same camera extras, feeds synthetic NV21 frames drawn with OpenCV and runs the main looper.
 * It then checks the result code, the saved image and the icons shown. The @Before method
 * registers a back and a front camera, grants the camera permission and loads OpenCV, which the
 * Mat helpers need. The @After method clears the registered cameras again.
 */
package com.callenex.icarsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import org.robolectric.shadows.ShadowAlertDialog;

import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.IcarImage;
import com.callenex.icarsdk.newCapture.IcarCapture;
import com.callenex.icarsdk.newCapture.captureDoc.autofoto.IcarCaptureActivity_CaptureDocAF;
import com.callenex.icarsdk.newCapture.captureDoc.base.IcarCaptureActivity_CaptureDoc;
import com.callenex.icarsdk.newCapture.faceDetection.base.IcarCaptureActivity_Face;
import com.callenex.icarsdk.newCapture.faceDetection.liveness.IcarCaptureActivity_FaceLiveness;
import com.callenex.icarsdk.newCapture.help.IcarCaptureActivity_HelpDocCaptureDoc;
import com.callenex.icarsdk.newCapture.help.IcarCaptureActivity_HelpFace;
import com.callenex.icarsdk.newCapture.mrz.IcarCaptureActivity_Mrz;
import com.callenex.icarsdk.newCapture.mrz.IcarParsedMRZ;
import com.callenex.icarsdk.newCapture.noCredits.IcarCaptureActivity_NoCredits;

import es.norrevia.host.HostCamera;
import es.norrevia.host.HostSurfaceView;
import es.norrevia.hotelvip.HotelvipTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.CvType;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The capture screens of the SDK on the camera host, started as IcarCapture starts them (the licence check stays). */
@Config(shadows = {HostCamera.class, HostSurfaceView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IcarCaptureJobsTest extends HotelvipTest {
    // The Robolectric application, set again before each test; it is the context for every intent,
    // permission change and IcarImage lookup below.
    private Application app;

    // Runs before each test: two cameras, the camera permission and OpenCV are all in place before
    // any screen starts.
    @Before
    public void camera() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so screens can open the camera at once; documentManual denies it again
        // to exercise the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 faces back; the front camera added next reports an orientation of 270, as front
        // sensors commonly do.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Loads OpenCV's native code, without which the Mat, Imgproc and Imgcodecs calls in the
        // helpers cannot run.
        OpenCVLoader.initDebug();
    }

    // Clears the cameras registered in ShadowCamera, so the next test's setup starts from none.
    @After
    public void clearCameras() {
        ShadowCamera.clearCameraInfo();
    }

    // A capture-image configuration for one image type; callers then switch on their own options
    // on the returned object.
    private static IcarCapture_Configuration config(IcarCapture_Configuration.IcarCaptureImage type) {
        IcarCapture_Configuration config = new IcarCapture_Configuration();
        config.m_eCaptureProcess = IcarCapture_Configuration.IcarCaptureProcess.CAPTURE_IMAGE;
        config.typeCaptureImage = type;
        return config;
    }

    /** The extras IcarCapture puts for the host camera (640x480 preview, 800x600 picture, 30 fps). */
    private <T extends Activity> ActivityController<T> start(Class<T> screen, IcarCapture_Configuration config, boolean front) {
        // Preview and picture are both 640x480, the same size as scene's Mat and nv21's buffer, so
        // each fed frame matches the preview exactly.
        Intent intent = new Intent(app, screen).putExtra("ServerConfig", config).putExtra("FrontCamera", front)
                .putExtra("WidthRes", 640).putExtra("HeightRes", 480)
                .putExtra("WidthResPic", 640).putExtra("HeightResPic", 480).putExtra("FPS", 30);
        // setup() drives the screen through create, start, resume and visible, so its views exist
        // and its camera is open when the controller is returned.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** A grey 640x480 scene, with a light card on the capture guide when card is set. */
    private static Mat scene(boolean card) {
        // 480 rows by 640 columns, one byte per pixel, at grey level 60, which later serves as the
        // luma plane.
        Mat grey = new Mat(480, 640, CvType.CV_8UC1, new Scalar(60));
        if (!card) {
            // A small card away from the guide.
            Imgproc.rectangle(grey, new Point(20, 20), new Point(200, 140), new Scalar(210), -1);
        } else {
            // The guide on a 640x480 preview: 0.65 of the width, aspect 1.45, centred.
            Imgproc.rectangle(grey, new Point(112, 97), new Point(528, 383), new Scalar(210), -1);
            // Seven dark text lines, at y 150, 180 and so on up to 330, give the light card detail
            // inside the guide.
            for (int y = 150; y < 360; y += 30) {
                Imgproc.putText(grey, "IDESP BAA000589 99999999R", new Point(140, y), Imgproc.FONT_HERSHEY_SIMPLEX, 0.7, new Scalar(30), 2);
            }
        }
        return grey;
    }

    // NV21 is a full-size luma plane followed by an interleaved chroma plane half its size:
    // 640*480 = 307200 bytes plus 153600, 460800 in all.
    private static byte[] nv21(Mat grey) {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // The grey Mat, exactly 307200 bytes, fills the luma plane at the start of the buffer.
        grey.get(0, 0, frame);
        // Chroma bytes at 128, the neutral value, make the frame decode as pure grey with no
        // colour.
        java.util.Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        return frame;
    }

    // Encodes a scene as JPEG bytes, the byte form the tests hand to HostCamera.setPicture for the
    // picture a screen takes.
    private static byte[] jpeg(Mat grey) {
        MatOfByte out = new MatOfByte();
        Imgcodecs.imencode(".jpg", grey, out);
        return out.toArray();
    }

    /**
     * Gives frames to the camera and runs the main looper until the screen finishes or the time is up;
     * after each frame the screen is drawn, as the display draws it (Robolectric draws no window by itself).
     */
    private static void feedUntilFinished(Activity screen, byte[] frame, long millis) throws InterruptedException {
        // One canvas serves every round of drawing, sized once from the decor view when feeding
        // begins.
        android.graphics.Canvas display = display(screen);
        // Ends as soon as the screen calls finish, or when millis of wall time have passed; with
        // 20 ms of sleep per round, 2000 ms allows at most about 100 rounds.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !screen.isFinishing(); ) {
            // A null frame feeds nothing, for manual captures whose picture comes only from
            // setPicture.
            if (frame != null) {
                HostCamera.feedFrame(frame);
            }
            // Lets real time pass so work on other threads can progress between rounds.
            Thread.sleep(20);
            // Advances the main looper's clock by 100 ms and runs every task that falls due, so
            // posted delays and countdowns fire.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            screen.getWindow().getDecorView().draw(display);
        }
    }

    // The same front-image screen is run twice: with the card off the guide it must stay open for
    // 2 s, and with the card on the guide it must finish within 15 s and save a front image rated
    // GOOD.
    @Test
    public void documentAutoPhoto() throws Exception {
        IcarCapture_Configuration config = config(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
        // The captured picture is the card on the guide in both runs; only the preview frames
        // differ.
        HostCamera.setPicture(jpeg(scene(true)));
        ActivityController<IcarCaptureActivity_CaptureDocAF> noDoc = start(IcarCaptureActivity_CaptureDocAF.class, config, false);
        feedUntilFinished(noDoc.get(), nv21(scene(false)), 2000);
        assertTrue(!noDoc.get().isFinishing());
        // The first screen is torn down before the second starts, so only one capture screen is
        // live at a time.
        noDoc.pause().stop().destroy();

        ActivityController<IcarCaptureActivity_CaptureDocAF> doc = start(IcarCaptureActivity_CaptureDocAF.class, config, false);
        assertShows(R.drawable.sdk_icon_cancel, doc.get().findViewById(R.id.button_cancel));
        assertShows(R.drawable.icon_help, doc.get().findViewById(R.id.button_open_help));
        // A 15 s limit leaves room for detection to settle on the card before the automatic photo.
        feedUntilFinished(doc.get(), nv21(scene(true)), 15000);
        assertEquals(Activity.RESULT_OK, shadowOf(doc.get()).getResultCode());
        assertSaved(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
        assertFalse(IcarImage.getImageBase64(app, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT).isEmpty());
        assertEquals(com.callenex.icarsdk.newCapture.ImageQualityInfo.SizeType.GOOD,
                IcarImage.getImageSize(app, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT));
    }

    /** The flash button, when shown, tells its state by its picture: off first, on after a tap, off after another. */
    @Test
    public void flashButtonShowsItsState() {
        IcarCapture_Configuration config = config(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
        // Unhidden here so the flash button is present and can be tapped.
        config.customized_AutoFoto.hide_FlashButton = false;
        View flash = start(IcarCaptureActivity_CaptureDocAF.class, config, false).get().findViewById(R.id.button_flashOn);
        assertShows(R.drawable.sdk_icon_flash_off, flash);
        flash.performClick();
        assertShows(R.drawable.sdk_icon_flash_on, flash);
        flash.performClick();
        assertShows(R.drawable.sdk_icon_flash_off, flash);
    }

    // Passes only when IcarImage reports a stored bitmap file for the type; every capture expected
    // to return RESULT_OK is checked with it.
    private void assertSaved(IcarCapture_Configuration.IcarCaptureImage type) {
        assertTrue(IcarImage.existBitmapFile(app, type));
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** A canvas of the screen's size, as the display gives the window to draw on. */
    private static android.graphics.Canvas display(Activity screen) {
        // Uses the decor view's current size, so the screen must already be laid out when this is
        // called.
        View window = screen.getWindow().getDecorView();
        return new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
    }

    /** Manual document: the camera permission is asked first; once given, the button takes and saves the picture. */
    @Test
    public void documentManual() throws Exception {
        // Denied first, so the screen requests the camera when it starts instead of opening it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        HostCamera.setPicture(jpeg(scene(true)));
        ActivityController<IcarCaptureActivity_CaptureDoc> doc = start(IcarCaptureActivity_CaptureDoc.class,
                config(IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK), false);
        // Request code 2 is the code the screen used; the same code is handed back to
        // onRequestPermissionsResult below.
        assertEquals(2, shadowOf(doc.get()).getLastRequestedPermission().requestCode);
        // The permission is granted in the shadow before the result is delivered, so any later
        // permission check passes too.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Pausing before the callback and resuming after it follows Android's order, where the
        // permission dialog pauses the screen and the result arrives before onResume.
        doc.pause();
        doc.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        doc.resume();
        assertShows(R.drawable.sdk_icon_cancel, doc.get().findViewById(R.id.imageBtnCancel));
        assertShows(R.drawable.sdk_icon_capture, doc.get().findViewById(R.id.button_manual_capture));
        click(doc.get(), R.id.button_manual_capture);
        // No frames are fed: the button alone triggers the capture, and the picture comes from
        // setPicture.
        feedUntilFinished(doc.get(), null, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(doc.get()).getResultCode());
        assertSaved(IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK);
    }

    /** Face with its manual button, and face with liveness on the native stand-in: the face image is saved. */
    @Test
    public void faceManualAndLiveness() throws Exception {
        HostCamera.setPicture(jpeg(scene(true)));
        IcarCapture_Configuration config = config(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE);
        // The click goes to BtnManualCapture, while the capture icon is checked on
        // imageBtnManualCapture.
        config.faceWithManualButton = true;
        // The last argument puts FrontCamera in the extras, unlike the document screens.
        ActivityController<IcarCaptureActivity_Face> face = start(IcarCaptureActivity_Face.class, config, true);
        assertShows(R.drawable.sdk_icon_cancel, face.get().findViewById(R.id.imageBtnCancel));
        assertShows(R.drawable.sdk_icon_capture, face.get().findViewById(R.id.imageBtnManualCapture));
        click(face.get(), R.id.BtnManualCapture);
        feedUntilFinished(face.get(), null, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(face.get()).getResultCode());
        assertSaved(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE);

        // The face image is removed so the second assertSaved passes only if the liveness screen
        // stores a new one.
        IcarImage.removeImage(app, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE);
        // A fresh configuration with default options, so faceWithManualButton set above does not
        // carry over.
        ActivityController<IcarCaptureActivity_FaceLiveness> liveness = start(IcarCaptureActivity_FaceLiveness.class,
                config(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE), true);
        assertShows(R.drawable.sdk_icon_cancel, liveness.get().findViewById(R.id.button_cancel));
        feedUntilFinished(liveness.get(), nv21(scene(true)), 15000);
        assertEquals(Activity.RESULT_OK, shadowOf(liveness.get()).getResultCode());
        assertSaved(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE);
    }

    /** Both face screens show their help button (as configured by default), and it opens the face help. */
    @Test
    public void faceScreensOpenTheirHelp() {
        // The same check runs on both face screens, each started anew with a default face
        // configuration.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(IcarCaptureActivity_Face.class, IcarCaptureActivity_FaceLiveness.class)) {
            Activity face = start(screen, config(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE), true).get();
            assertEquals(View.VISIBLE, face.findViewById(R.id.button_open_help).getVisibility());
            click(face, R.id.button_open_help);
            // getNextStartedActivity returns the intent the help click started, and its class must
            // be the face help screen.
            assertEquals(IcarCaptureActivity_HelpFace.class.getName(), shadowOf(face).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The manual button tapped just as the auto photo fires: one capture is saved, the second picture is ignored. */
    @Test
    public void documentManualTapAsAutoPhotoFires() throws Exception {
        IcarCapture_Configuration config = config(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
        // Adds the manual button to the auto-photo screen, so both triggers are available at once.
        config.autofotoWithManualButton = true;
        HostCamera.setPicture(jpeg(scene(true)));
        IcarCaptureActivity_CaptureDocAF doc = start(IcarCaptureActivity_CaptureDocAF.class, config, false).get();
        com.callenex.icarsdk.newCapture.captureDoc.autofoto.GraphicOverlay_CaptureDocAF overlay = doc.findViewById(R.id.graphicOverlay);
        // Feeds card frames every 20 ms until the overlay's stayStill flag turns on, for up to 15
        // s; this loop never idles the main looper.
        for (long end = System.currentTimeMillis() + 15000; !overlay.stayStill && System.currentTimeMillis() < end; Thread.sleep(20)) {
            HostCamera.feedFrame(nv21(scene(true)));
        }
        assertTrue(overlay.stayStill);
        // A short pause puts the tap just after detection has settled, as the automatic photo is
        // starting.
        Thread.sleep(200);
        click(doc, R.id.button_manual_capture);
        // One RESULT_OK and one saved front image are expected even though two captures were
        // triggered.
        feedUntilFinished(doc, null, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(doc).getResultCode());
        assertSaved(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
    }

    /** A drawn face, upright on the screen, in the front sensor's frame (turned a quarter clockwise). */
    private static Mat face() {
        // Drawn upright as 640 rows by 480 columns; turning it clockwise gives 480 by 640, the
        // size nv21 expects.
        Mat upright = new Mat(640, 480, CvType.CV_8UC1, new Scalar(60));
        // Head: a filled ellipse centred at (240, 320) with half-axes of 120 and 155.
        Imgproc.ellipse(upright, new Point(240, 320), new org.opencv.core.Size(120, 155), 0, 0, 360, new Scalar(190), -1);
        // side -1 and 1 put a brow arc, an eye white and a pupil 50 pixels either side of the
        // centre line, at x = 190 and x = 290.
        for (int side : new int[]{-1, 1}) {
            Imgproc.ellipse(upright, new Point(240 + side * 50, 265), new org.opencv.core.Size(35, 10), 0, 180, 360, new Scalar(50), 8);
            Imgproc.ellipse(upright, new Point(240 + side * 50, 295), new org.opencv.core.Size(26, 13), 0, 0, 360, new Scalar(240), -1);
            Imgproc.circle(upright, new Point(240 + side * 50, 295), 10, new Scalar(30), -1);
        }
        Imgproc.line(upright, new Point(240, 300), new Point(228, 360), new Scalar(140), 6);
        Imgproc.ellipse(upright, new Point(240, 405), new org.opencv.core.Size(45, 14), 0, 0, 360, new Scalar(90), -1);
        // A 7x7 Gaussian blur softens the hard edges of the drawn shapes.
        Imgproc.GaussianBlur(upright, upright, new org.opencv.core.Size(7, 7), 0);
        Mat frame = new Mat();
        org.opencv.core.Core.rotate(upright, frame, org.opencv.core.Core.ROTATE_90_CLOCKWISE);
        return frame;
    }

    /** Face by its countdown: a face held inside the template counts 3-2-1, then the picture is taken and saved. */
    @Test
    public void faceCountdown() throws Exception {
        // Both the preview frames and the picture taken are this drawn face; the 15 s limit leaves
        // time for the countdown and the capture.
        HostCamera.setPicture(jpeg(face()));
        Activity face = start(IcarCaptureActivity_Face.class, config(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE), true).get();
        feedUntilFinished(face, nv21(face()), 15000);
        assertEquals(Activity.RESULT_OK, shadowOf(face).getResultCode());
        assertSaved(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE);
    }

    /** Without its native reader the MRZ screen answers 106 and hands back the parsed MRZ it was given. */
    @Test
    public void mrzWithoutReader() {
        // Built by hand because config() always sets CAPTURE_IMAGE.
        IcarCapture_Configuration config = new IcarCapture_Configuration();
        config.m_eCaptureProcess = IcarCapture_Configuration.IcarCaptureProcess.CAPTURE_MRZ;
        IcarParsedMRZ parsed = new IcarParsedMRZ();
        parsed.mrzLines = "P<ESP";
        Intent intent = new Intent(app, IcarCaptureActivity_Mrz.class).putExtra("ServerConfig", config).putExtra("IcarParsedMRZ", parsed);
        // The screen finishes during setup(), so the result is already set when get() returns.
        Activity mrz = Robolectric.buildActivity(IcarCaptureActivity_Mrz.class, intent).setup().get();
        assertEquals(106, shadowOf(mrz).getResultCode());
        assertShows(R.drawable.sdk_icon_cancel, mrz.findViewById(R.id.imageBtnCancel));
        // The returned extra must carry the same mrzLines as the object placed in the intent.
        assertEquals("P<ESP", ((IcarParsedMRZ) shadowOf(mrz).getResultIntent().getSerializableExtra("IcarParsedMRZ")).mrzLines);
    }

    /**
     * Test mode: through IcarCapture the licence refuses it (100); inside a capture screen the drawable becomes
     * the capture, no drawable answers 107, a cancel by the user RESULT_CANCELED.
     */
    @Test
    public void testModeWithoutCamera() throws Exception {
        IcarCapture_Configuration config = config(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
        config.captureTestMode.enableTestMode = true;
        config.captureTestMode.typeTestMode = IcarCapture_Configuration.TypeTestMode.CAMERA_OFF;
        // Started through IcarCapture, the licence check comes first and refuses before test mode
        // matters.
        Activity capture = Robolectric.buildActivity(IcarCapture.class,
                new Intent(app, IcarCapture.class).putExtra("ServerConfig", config)).setup().get();
        assertEquals(IcarCapture.ERROR_INVALID_LICENSE_KEY, shadowOf(capture).getResultCode());

        // Half a second, well within the 3000 ms each run below is given to finish.
        config.captureTestMode.timeToCapture = 0.5f;
        int[] results = new int[3];
        // Three runs on one configuration: run 0 has a drawable, run 1 has -1 for none and run 2
        // is cancelled by the user.
        for (int i = 0; i < 3; i++) {
            config.captureTestMode.resource_front = i == 0 ? R.drawable.help_capture_doc : -1;
            config.captureTestMode.canceledByUser = i == 2;
            Activity doc = start(IcarCaptureActivity_CaptureDocAF.class, config, false).get();
            feedUntilFinished(doc, null, 3000);
            results[i] = shadowOf(doc).getResultCode();
            // Only the run with a drawable should leave a saved front image.
            if (i == 0) {
                assertSaved(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
            }
        }
        assertEquals(Activity.RESULT_OK, results[0]);
        assertEquals(IcarCapture.TEST_MODE_WITHOUT_RESOURCES, results[1]);
        assertEquals(Activity.RESULT_CANCELED, results[2]);
    }

    /** Help screens show the configured help image and close; no credits and back on a capture screen cancel. */
    @Test
    public void helpNoCreditsAndBack() {
        IcarCapture_Configuration config = config(IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
        Activity doc = start(IcarCaptureActivity_CaptureDocAF.class, config, false).get();
        click(doc, R.id.button_open_help);
        // The intent the help click started; its extras are reused for both help screens.
        Intent help = shadowOf(doc).getNextStartedActivity();
        assertEquals(IcarCaptureActivity_HelpDocCaptureDoc.class.getName(), help.getComponent().getClassName());
        for (Class<? extends Activity> screen : java.util.Arrays.asList(IcarCaptureActivity_HelpDocCaptureDoc.class, IcarCaptureActivity_HelpFace.class)) {
            // Each help screen is built from a copy of that intent retargeted to it, so both get
            // the same extras.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent(help).setClass(app, screen)).setup();
            Activity shown = controller.get();
            assertShows(screen == IcarCaptureActivity_HelpFace.class ? R.drawable.help_capture_face : R.drawable.help_capture_doc,
                    shown.findViewById(R.id.imageView));
            assertShows(R.drawable.sdk_icon_close, shown.findViewById(R.id.button_close_help));
            click(shown, R.id.button_close_help);
            assertTrue(shown.isFinishing());
            shown.getWindow().getDecorView().draw(display(shown)); // the closing transition still draws the window
            controller.destroy(); // Android destroys a finished screen and takes its window (with the recycled image) away
        }

        // Started with no intent at all; cancel must still answer RESULT_CANCELED and finish.
        Activity noCredits = Robolectric.buildActivity(IcarCaptureActivity_NoCredits.class).setup().get();
        click(noCredits, R.id.button_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noCredits).getResultCode());
        assertTrue(noCredits.isFinishing());

        // Back does not leave at once: it shows a dialog and the screen stays open.
        doc.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(doc.isFinishing());
        // Here the negative button is the one that confirms leaving the capture.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs what the click posted, so the result is set and finish called before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(doc).getResultCode());
        assertTrue(doc.isFinishing());
    }
}
