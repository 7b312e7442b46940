package es.norrevia.hotelvip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.callenex.icarsdk.idCloudConnection.BehindLicenceCheck;
import com.callenex.icarsdk.idCloudConnection.IdCloud_Configuration;
import com.callenex.icarsdk.idCloudConnection.IdCloud_DataResult;
import com.callenex.icarsdk.newCapture.IcarCapture;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration.DocumentTypeList;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration.IcarCaptureImage;
import com.callenex.icarsdk.newCapture.IcarImage;
import com.google.gson.Gson;
import com.karumi.dexter.DexterActivity;

import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.hotelvip.capture.CaptureManager;
import es.norrevia.senatorbanus.R;

import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Online check-in from the app's start (hotel 169: guest code VIP169, and CHECK169 for the one send that stores a
 * check-in), against the stand-in backend and the recognition stand-in (stubs/recognition), which must be running.
 */
public class CheckinTest extends HotelvipTest {

    /** Splash, guest code, home, the check-in tile; the info dialog goes on to the document type, the first one picked. */
    private static CheckinActivity checkinFromStart(String guestCode) throws Exception {
        return checkinFrom(homeWithGuestCode(guestCode));
    }

    private static CheckinActivity checkinFrom(MainActivity home) throws Exception {
        tapTile(home, "Check-in");
        CheckinActivity checkin = next(CheckinActivity.class);
        assertEquals(checkin.getString(R.string.checkin_documents_info), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return checkin;
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps a slot (camera permission given) and returns the capture it started. */
    private static Intent tapSlot(CheckinActivity checkin, int container) {
        shadowOf(Looper.getMainLooper()).idle(); // a frame passes between taps
        checkin.findViewById(container).performClick();
        return shadowOf(checkin).getNextStartedActivity();
    }

    /** Saves a capture as the SDK's capture screens leave it: documents with their corners, faces plain. */
    private static void capture(IcarCaptureImage type, int width, int height, int colour) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        if (type == IcarCaptureImage.IMAGE_FACE) {
            IcarImage.setImage(RuntimeEnvironment.getApplication(), picture, type);
        } else {
            IcarImage.setImage(RuntimeEnvironment.getApplication(), picture, type, null, false, true,
                    DocumentTypeList.DEFAULT);
        }
    }

    /** Front, back and face captured and each slot given RESULT_OK. */
    private static void captureAll(CheckinActivity checkin) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        OpenCVLoader.initDebug();
        int[][] slots = {{R.id.image1container, Color.rgb(30, 136, 229)}, {R.id.image2container, Color.rgb(67, 160, 71)},
                {R.id.image3container, Color.rgb(251, 140, 0)}};
        IcarCaptureImage[] types = {IcarCaptureImage.IMAGE_FRONT, IcarCaptureImage.IMAGE_BACK, IcarCaptureImage.IMAGE_FACE};
        for (int i = 0; i < 3; i++) {
            Intent started = tapSlot(checkin, slots[i][0]);
            capture(types[i], i < 2 ? 800 : 480, i < 2 ? 600 : 640, slots[i][1]);
            shadowOf(checkin).receiveResult(started, CheckinActivity.RESULT_OK, started);
        }
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void checkinTileShowsTheGuestAndSlotsAndASlotAsksForTheCameraThenStartsTheRefusedCapture() throws Exception {
        CheckinActivity checkin = checkinFromStart("VIP169");
        assertEquals("John Smith", checkin.getActionBar().getSubtitle());
        for (int id : new int[]{R.id.mainv, R.id.image1container, R.id.image2container, R.id.image3container, R.id.sendbtn}) {
            assertEquals(View.VISIBLE, checkin.findViewById(id).getVisibility());
        }

        Intent dexter = tapSlot(checkin, R.id.image1container);
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        DexterActivity ask = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent capture = shadowOf(checkin).getNextStartedActivity();
        assertEquals(IcarCapture.class.getName(), capture.getComponent().getClassName());
        IcarCapture icar = Robolectric.buildActivity(IcarCapture.class, capture).setup().get();
        assertEquals(IcarCapture.ERROR_INVALID_LICENSE_KEY, shadowOf(icar).getResultCode());
        shadowOf(checkin).receiveResult(capture, shadowOf(icar).getResultCode(), shadowOf(icar).getResultIntent());
        assertEquals("ICAR: ERROR_INVALID_LICENSE_KEY", ShadowLog.getLogsForTag(CheckinActivity.TAG).get(0).msg);
        assertFalse(checkin.isFinishing());
    }

    @Test
    public void capturesShowTheirPreviewsAndATooLowOneIsRemovedWithTheLowQualityDialog() throws Exception {
        CheckinActivity checkin = checkinFromStart("VIP169");
        captureAll(checkin);
        for (int id : new int[]{R.id.image1iv, R.id.image2iv, R.id.image3iv}) {
            assertNotNull(((ImageView) checkin.findViewById(id)).getDrawable());
        }
        assertEquals(View.VISIBLE, checkin.findViewById(R.id.sendbtn).getVisibility());

        Intent started = tapSlot(checkin, R.id.image1container);
        capture(IcarCaptureImage.IMAGE_FRONT, 80, 60, Color.RED); // too small
        shadowOf(checkin).receiveResult(started, CheckinActivity.RESULT_OK, started);
        assertEquals(checkin.getString(R.string.checkin_documents_low_quality), message());
        assertNull(((ImageView) checkin.findViewById(R.id.image1iv)).getDrawable());
        assertFalse(IcarImage.existBitmapFile(checkin, IcarCaptureImage.IMAGE_FRONT));
        assertFalse(CaptureManager.getInstance().localImages.imageFrontReadyToSend);
        assertTrue(CaptureManager.getInstance().localImages.imageBackReadyToSend);
    }

    @Test
    public void sendIsRefusedByTheLicenceAndBehindItTheRecognitionAnswerIsSavedWithTheBackend() throws Exception {
        CheckinActivity checkin = checkinFromStart("CHECK169");
        captureAll(checkin);
        shadowOf(Looper.getMainLooper()).idle();
        checkin.findViewById(R.id.sendbtn).performClick();
        assertEquals(checkin.getString(R.string.checkin_documents_not_verified), message());
        assertEquals("Invalid Acme license key", ShadowLog.getLogsForTag("CheckinActivity ERROR: ").get(0).msg);

        IdCloud_Configuration configuration = (IdCloud_Configuration) field(checkin, "configuration");
        IdCloud_DataResult dataResult = (IdCloud_DataResult) field(checkin, "dataResult");
        IdCloud_Configuration wrong = new IdCloud_Configuration();
        wrong.user = configuration.user;
        wrong.company = configuration.company;
        wrong.password = "wrong";
        wrong.server_URL = configuration.server_URL;
        wrong.server_Port = configuration.server_Port;
        wrong.server_Timeout = configuration.server_Timeout;
        BehindLicenceCheck.processIdCloud(wrong, CaptureManager.getInstance().localImages, checkin, dataResult, checkin.getBaseContext());
        settle();
        assertEquals("Invalid company, user or password", ShadowLog.getLogsForTag("CheckinActivity ERROR: ").get(1).msg);
        assertEquals(checkin.getString(R.string.checkin_documents_not_verified), message());

        BehindLicenceCheck.processIdCloud(configuration, CaptureManager.getInstance().localImages, checkin, dataResult, checkin.getBaseContext());
        settle();
        assertTrue(dataResult.getXML(checkin).contains("<Result>Ok</Result>"));
        assertEquals(checkin.getString(R.string.checkin_documents_finish), message());
        String saved = new HotelApiV5().getCheckins("tok-check169");
        assertTrue(saved, saved.contains("12345678Z"));
    }

    @Test
    public void aDocumentTheBackendDidNotSaveIsSentAgainOnRetryAndNotCalledADuplicate() throws Exception {
        MainActivity home = homeAsGuest();
        HotelvipApp.getInstance().saveUser(new Gson().fromJson("{\"token\":\"tok-old169\",\"hotelid\":169}", HVUser.class)); // stay over
        CheckinActivity checkin = checkinFrom(home);
        for (int attempt = 0; attempt < 2; attempt++) {
            captureAll(checkin);
            shadowOf(Looper.getMainLooper()).idle();
            checkin.findViewById(R.id.sendbtn).performClick(); // refused by the licence; the recognition answer behind it:
            BehindLicenceCheck.processIdCloud((IdCloud_Configuration) field(checkin, "configuration"), CaptureManager.getInstance().localImages,
                    checkin, (IdCloud_DataResult) field(checkin, "dataResult"), checkin.getBaseContext());
            settle();
            assertEquals(checkin.getString(R.string.checkin_documents_api_not_verified), message());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Retry
        }
    }
}
