package com.callenex.icarsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import com.callenex.icarsdk.newCapture.IcarCapture;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.payment.IcarSDK_Manager;
import com.callenex.icarsdk.utils.IcarActivityShowCamera;

import es.norrevia.hotelvip.FindhotelActivity;
import es.norrevia.hotelvip.HotelvipTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the capture SDK, through the app's own start and the SDK's own entry points. */
public class IcarSdkJobsTest extends HotelvipTest {

    @After
    public void clearCameras() {
        ShadowCamera.clearCameraInfo();
    }

    /** The whole SDK is in the build and the app still goes from its splash to the hotel search. */
    @Test
    public void appStartsWithTheSdkInTheBuild() {
        assertEquals(FindhotelActivity.class.getName(), afterSplash(launch()).getComponent().getClassName());
    }

    /** The app's placeholder key is refused, and a capture started anyway ends with 100 at once. */
    @Test
    public void placeholderKeyIsRefusedAndCaptureAnswersInvalidLicence() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.INVALID_FORMAT,
                IcarSDK_Settings.getInstance().setIcarLicenseKey(app, "YOUR_ICAR_LICENSE_KEY"));

        IcarCapture_Configuration config = new IcarCapture_Configuration();
        config.m_eCaptureProcess = IcarCapture_Configuration.IcarCaptureProcess.CAPTURE_IMAGE;
        config.typeCaptureImage = IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT;
        Intent intent = new Intent(app, IcarCapture.class).putExtra("ServerConfig", config);
        Activity capture = Robolectric.buildActivity(IcarCapture.class, intent).setup().get();

        ShadowActivity shadow = shadowOf(capture);
        assertEquals(IcarCapture.ERROR_INVALID_LICENSE_KEY, shadow.getResultCode());
        assertTrue(capture.isFinishing());
        assertEquals(null, shadow.getNextStartedActivity());
    }

    /** The licence is checked before anything else: without a configuration it is still 100. */
    @Test
    public void captureWithoutConfigurationStillAnswersInvalidLicence() {
        IcarSDK_Settings.getInstance().setIcarLicenseKey(RuntimeEnvironment.getApplication(), "YOUR_ICAR_LICENSE_KEY");
        Activity capture = Robolectric.buildActivity(IcarCapture.class).setup().get();
        assertEquals(IcarCapture.ERROR_INVALID_LICENSE_KEY, shadowOf(capture).getResultCode());
        assertTrue(capture.isFinishing());
    }

    /** No key and no context are refused before anything is decoded; credits are never counted. */
    @Test
    public void licenceAndCreditRules() {
        Application app = RuntimeEnvironment.getApplication();
        IcarSDK_Manager manager = IcarSDK_Manager.getInstance();
        assertEquals(IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.INVALID_FORMAT, manager.isValidIcarLicenseKey(null, app));
        assertEquals(IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.INVALID_CONTEXT,
                manager.isValidIcarLicenseKey("YOUR_ICAR_LICENSE_KEY", null));

        com.callenex.icarsdk.payment.IcarPayment_Manager.ICAR_CaptureProcess mrz =
                com.callenex.icarsdk.payment.IcarPayment_Manager.ICAR_CaptureProcess.CAPTURE_MRZ;
        manager.addProcessCounter(mrz, 5, app);
        assertEquals(0, manager.getProcessCounter(mrz, app));
        manager.executeProcessCounter(mrz, app);
        assertEquals(0, manager.getProcessCounter(mrz, app));
    }

    /** The camera check answers from the back camera registered in Robolectric's camera host. */
    @Test
    public void checkCameraAnswersFromTheRegisteredBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        IcarCapture_Configuration config = new IcarCapture_Configuration();
        // The host's camera: "auto" focus only, largest 4:3 picture 800x600, so 800 * 0.65 * 200 / 984 = 105 dpi.
        assertEquals(IcarCapture_Configuration.CHECK_CAMERA.NOT_SUPPORTED, config.checkCamera());
        assertEquals(" FOCUS_MODE_CONTINUOUS_PICTURE CAMERA_RESOLUTION_105", config.getListNotSupportedCameraFeatures());
    }

    /**
     * With no camera registered the host still opens camera 0 (focus "auto"), but no back camera is
     * listed, so the resolution check reads a pair from an empty list, as its own comment says.
     */
    @Test
    public void checkCameraWithoutCameras() {
        IcarCapture_Configuration config = new IcarCapture_Configuration();
        assertThrows(IndexOutOfBoundsException.class, config::checkCamera);
    }

    /** The camera test screen starts its capture with the flash box's choice, not the front-camera box's. */
    @Test
    public void cameraTestScreenStartsTheCaptureWithTheChosenFlash() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity screen = Robolectric.buildActivity(IcarActivityShowCamera.class).setup().get();

        screen.findViewById(R.id.UseFlash).performClick();
        screen.findViewById(R.id.StartCapture).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertTrue(capture.getBooleanExtra("UseLight", false));
        assertFalse(capture.getBooleanExtra("FrontCamera", true));
    }

    /** After an earlier refusal (a rationale is due) the camera test screen still asks for the camera. */
    @Test
    public void cameraTestScreenAsksForTheCameraAgainAfterARefusal() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Activity screen = Robolectric.buildActivity(IcarActivityShowCamera.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }
}
