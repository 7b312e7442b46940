/*
 * Runs a guest check-in by identity document capture. The user picks a validation type, then
 * photographs the document front, back and face. The images go to the IdCloud service through
 * IdCloud_Connection, and the extracted fields and cut images are posted to the hotel API through
 * HotelApiV5. Hotels whose check-in type is URL get the hotel's check-in page in a web view
 * instead. The steps share state through fields: the ready flags in CaptureManager's localImages,
 * the recognition result in dataResult, fieldsContent and resultImages, and the document ids
 * already checked in. Each successful save increments the user's numChecks and moves on to the
 * next guest until the user reports prechecked.
 */
package es.norrevia.hotelvip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.callenex.icarsdk.idCloudConnection.IdCloud_Configuration;
import com.callenex.icarsdk.idCloudConnection.IdCloud_Connection;
import com.callenex.icarsdk.idCloudConnection.IdCloud_DataResult;
import com.callenex.icarsdk.idCloudConnection.IdCloud_LocalImages;
import com.callenex.icarsdk.idCloudConnection.IdCloud_Result;
import com.callenex.icarsdk.newCapture.IcarCapture;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.hotelvip.beans.Hotel;
import es.norrevia.hotelvip.capture.CaptureManager;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own IdCloud_Connection delegate: validateDocuments passes this activity to
 * processIdCloud, so the outcome arrives in connectionDidComplete or connectionDidCancel.
 */
public class CheckinActivity extends BaseActivity implements IdCloud_Connection.IdCloud_Connection_Delegate {

    public static final String TAG = "CheckinActivity";

    // ======================================================================
    // Constants
    // ======================================================================

    private static final int REQUEST_ID_FRONT = 1001;
    /**
     * Request codes given to startActivityForResult by showImageCapture and matched in
     * onActivityResult to tell which of the three captures returned; the three values must stay
     * distinct.
     */
    private static final int REQUEST_ID_BACK = 1002;
    private static final int REQUEST_ID_FACE = 1003;

    // ======================================================================
    // UI Elements
    // ======================================================================

    @BindView(R.id.background)
    ImageView background;

    /**
     * Visible only in URL mode, where showCheckinMode loads the hotel's check-in URL into it;
     * setupWebView hides it again on every pass of the flow.
     */
    @BindView(R.id.webview)
    WebView webview;

    /**
     * showProgress, showIcarView and showWebView change view visibility only when this binding is
     * non-null, but they update the waiting flag either way.
     */
    @BindView(R.id.waitpb)
    ProgressBar waitpb;

    /**
     * Holds the three capture tiles; it is hidden together with sendbtn during progress and in web
     * mode.
     */
    @BindView(R.id.mainv)
    LinearLayout mainv;

    /**
     * Preview of the document front, refilled from localImages by loadImagePreviews.
     */
    @BindView(R.id.image1iv)
    ImageView image1iv;
    /**
     * Tapping this container starts a front capture in showImageCapture.
     */
    @BindView(R.id.image1container)
    ConstraintLayout image1container;

    /**
     * Preview of the document back.
     */
    @BindView(R.id.image2iv)
    ImageView image2iv;
    /**
     * Tapping this container starts a back capture, except under the second validation type, which
     * ignores it.
     */
    @BindView(R.id.image2container)
    ConstraintLayout image2container;
    /**
     * Label of the back tile; showValidationTypeDialog dims it when the second validation type
     * makes the back optional.
     */
    @BindView(R.id.image2_txt)
    TextView image2Txt;

    /**
     * Preview of the face photo.
     */
    @BindView(R.id.image3iv)
    ImageView image3iv;
    /**
     * Tapping this container starts a face capture.
     */
    @BindView(R.id.image3container)
    ConstraintLayout image3container;

    /**
     * Tinted with primaryColor in setupWebView and shown or hidden together with mainv.
     */
    @BindView(R.id.sendbtn)
    Button sendbtn;

    // ======================================================================
    // Fields
    // ======================================================================

    // --- Data ---
    private HVUser user;
    /**
     * Read in onCreate and read again after each successful send, when numChecks is incremented.
     */
    private HVUser.Guest guest;

    // --- Captura de documentos ---
    private String[] validationTypes;
    /**
     * Stays null until the user picks an entry in showValidationTypeDialog. It is compared with
     * validationTypes[0] and validationTypes[1] to decide which images are required. When it is
     * null it matches neither, so validateDocuments still requires the back image and
     * sendDocuments skips its image checks.
     */
    private String selectedValidationType;
    /**
     * One configuration reused for every capture; showImageCapture overwrites the capture type and
     * the toolbar text before each launch, so values from the previous capture do not carry over.
     */
    private IcarCapture_Configuration captureConfig = new IcarCapture_Configuration();

    // --- Integración iCar ---
    private IdCloud_Configuration configuration;
    /**
     * A fresh instance is made for each validateDocuments attempt. The connection fills it,
     * connectionDidComplete reads the fields and images from it, and DocumentsSendTask reads its
     * XML again when saving.
     */
    private IdCloud_DataResult dataResult;

    // --- Estado de espera ---
    private boolean waiting = false;

    // --- Datos compartidos entre captura, API e iCar ---
    private HashMap<String, String> fieldsContent;
    /**
     * Maps the image names requested in connectionDidComplete to base64 strings; sendDocuments
     * wraps each non-empty entry as a JPEG attachment.
     */
    private HashMap<String, String> resultImages;
    /**
     * Ids already checked in, used by sendDocuments to reject duplicates. CheckinsFetchTask fills
     * it from the API and each successful save adds to it. Nothing here clears it, so it keeps
     * growing across guests for the life of the activity, and a non-empty list makes
     * runCheckinFlow skip the fetch.
     */
    private List<String> checkinDocumentIds = new ArrayList<>();

    // ======================================================================
    // Lifecycle
    // ======================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set and bound before anything else, because setBackgroundImage and
        // the flow started below use the bound views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);
        ButterKnife.bind(this);

        setBackgroundImage(R.drawable.img_checkin_background);

        // The user can be null; isMissingData then stops the flow before any method dereferences
        // it.
        user = HotelvipApp.getInstance().getHVUser();
        // numChecks counts the guests already checked in, so using it as the index selects the
        // next guest to process.
        guest = user != null ? user.getGuest(user.getNumChecks()) : null;
        // The order of this array matters: index 0 requires all four result images, while index 1
        // makes the back side optional in the capture, validation and sending steps.
        validationTypes = getResources().getStringArray(R.array.document_validation_types);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.checkin_title));
            if (guest != null) {
                actionBar.setSubtitle(guest.getName());
            }
        }

        // A null bundle means a fresh start rather than a recreation. Only a fresh start clears
        // the stored captures and can show the documents info dialog.
        boolean isFirstRun = (savedInstanceState == null);
        startCheckin(isFirstRun);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK hands the capture to CaptureManager. The codes 100 to 102 are logged, and
        // any other code, such as a cancelled capture, falls through with nothing stored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ID_FRONT:
                    // The boolean from captureImage decides whether to keep the shot. On false,
                    // the preview, the stored file and the ready flag are all cleared, so
                    // validateDocuments will not accept the image, and the low-quality dialog asks
                    // for a retake.
                    if (CaptureManager.getInstance().captureImage(this, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT)) {
                        CaptureManager.getInstance().localImages.imageFrontReadyToSend = true;
                    } else {
                        image1iv.setImageDrawable(null);
                        CaptureManager.getInstance().localImages.removeImage(getBaseContext(), IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
                        CaptureManager.getInstance().localImages.imageFrontReadyToSend = false;
                        showLowQualityDialog();
                    }
                    break;
                case REQUEST_ID_BACK:
                    if (CaptureManager.getInstance().captureImage(this, IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK)) {
                        CaptureManager.getInstance().localImages.imageBackReadyToSend = true;
                    } else {
                        image2iv.setImageDrawable(null);
                        CaptureManager.getInstance().localImages.removeImage(getBaseContext(), IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK);
                        CaptureManager.getInstance().localImages.imageBackReadyToSend = false;
                        showLowQualityDialog();
                    }
                    break;
                case REQUEST_ID_FACE:
                    if (CaptureManager.getInstance().captureImage(this, IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE)) {
                        CaptureManager.getInstance().localImages.imageFaceReadyToSend = true;
                    } else {
                        image3iv.setImageDrawable(null);
                        CaptureManager.getInstance().localImages.removeImage(getBaseContext(), IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE);
                        CaptureManager.getInstance().localImages.imageFaceReadyToSend = false;
                        showLowQualityDialog();
                    }
                    break;
            }
        } else if (resultCode == 100) {
            Log.e(TAG, "ICAR: ERROR_INVALID_LICENSE_KEY");
        } else if (resultCode == 101) {
            Log.e(TAG, "ICAR: OUT_OF_MEMORY_ERROR");
        } else if (resultCode == 102) {
            Log.e(TAG, "ICAR: IO_EXCEPTION");
        }

        // Runs for every result, including errors and cancellations, so the three tiles always
        // reflect what localImages currently holds.
        loadImagePreviews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like the back button; the super call still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // ======================================================================
    // Check-in Flow
    // ======================================================================

    private void startCheckin(boolean isFirstRun) {
        // A fresh start both clears the stored images and lets the first-guest info dialog appear.
        // A recreation keeps the captures already taken.
        runCheckinFlow(isFirstRun, isFirstRun);
    }

    /**
     * Each pass resets the web view and builds the SDK configuration before clearing images or
     * routing, so later steps always see a current configuration.
     */
    private void runCheckinFlow(boolean isFirstRun, boolean clearImages) {
        setupWebView();
        configureSdk();
        if (clearImages) {
            clearImages();
        }
        loadImagePreviews();
        // This check has to come before user.isPrechecked, because user or hotel may be null.
        if (isMissingData()) {
            showUserRequiredDialog(false);
            return;
        }
        // A user who is already prechecked has no guests left, so the flow stops at a dialog that
        // closes the activity.
        if (user.isPrechecked()) {
            showAlreadyVerifiedDialog();
            return;
        }

        updateView();
        // Routing, traced: on a first run with numChecks 0, the info dialog leads straight to the
        // type dialog without fetching check-ins. On a later pass from showMoreDocumentsDialog,
        // the flow fetches check-ins only if no ids are known yet; otherwise it asks for the type
        // at once.
        if (hotel.getCheckin_type() == Hotel.CHECKIN_TYPE_URL) {
            showCheckinMode();
        } else if (isFirstRun && user.getNumChecks() == 0) {
            showDocumentsInfoDialog();
        } else if (checkinDocumentIds.isEmpty()) {
            fetchCheckins();
        } else {
            showValidationTypeDialog();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Hidden here; it is shown again only by showWebView in URL mode.
        webview.setVisibility(View.GONE);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        // Tints the spinner white so it stays visible on the background image.
        waitpb.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

        // Setting a WebViewClient keeps page navigation inside this WebView rather than handing
        // links to another app.
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient());
        sendbtn.setBackgroundColor(primaryColor);
    }

    private void configureSdk() {
        // Built anew on every flow pass; validateDocuments passes this object to processIdCloud.
        // The timeout is in milliseconds, so 120000 gives 120 seconds.
        configuration = new IdCloud_Configuration();
        configuration.user = "YOUR_IDCLOUD_USER";
        configuration.password = "YOUR_IDCLOUD_PASSWORD";
        configuration.company = "YOUR_IDCLOUD_COMPANY";
        configuration.server_Port = "50071";
        configuration.server_Timeout = 120000;
        configuration.server_URL = "https://idcloud.callenex.com";
        // ASSERT is the highest log priority, so the SDK version is printed even under strict log
        // filters.
        Log.println(Log.ASSERT, "Icar SDK Version -> ", IdCloud_Configuration.getVersion());
    }

    // ======================================================================
    // Document Validation Type
    // ======================================================================

    private void showValidationTypeDialog() {
        // The dialog cannot be cancelled, so the user must pick a type before capturing; the
        // choice is kept in selectedValidationType.
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_validation_type)
                .setItems(validationTypes, (dialogInterface, which) -> {
                    selectedValidationType = validationTypes[which];
                    // Index 0 shows the back label in full white, and index 1 dims it because the
                    // back is optional there. Any other index leaves the colour unchanged.
                    switch (which) {
                        case 0:
                            image2Txt.setTextColor(Color.WHITE);
                            break;
                        case 1:
                            image2Txt.setTextColor(getResources().getColor(R.color.white25percent));
                            break;
                    }
                })
                .setCancelable(false)
                .show();
    }

    // ======================================================================
    // Checkins Fetching
    // ======================================================================

    private void fetchCheckins() {
        // Setting waiting first makes updateView show the spinner while the request runs.
        waiting = true;
        updateView();
        new CheckinsFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An inner, non-static task: it reads the activity's user and appends to checkinDocumentIds
     * from its background thread.
     */
    public class CheckinsFetchTask extends AsyncTask<Void, Void, Integer> {

        private final HotelApiV5 api = new HotelApiV5();

        @Override
        protected Integer doInBackground(Void... args) {
            return loadCheckins(args);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onCheckinsLoaded(result);
        }

        @Override
        protected void onCancelled() {
            // Restores the check-in view if the task is cancelled.
            showCheckinMode();
        }

        /**
         * Expects a JSON object with a checkinsList array whose entries carry documentID. Each id
         * is added exactly as received. Any exception returns -1, but ids added before the failure
         * stay in the list.
         */
        protected Integer loadCheckins(Void... args) {
            try {
                String response = api.getCheckins(user.getToken());
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("checkinsList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    final String idNumber = object.getString("documentID");
                    checkinDocumentIds.add(idNumber);
                }
                // The result code comes from the same response body that was parsed above.
                return api.parseResultCode(response);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                return -1;
            }
        }

        /**
         * The result code is not inspected: every outcome, including -1, clears waiting and
         * continues to the validation type dialog.
         */
        protected void onCheckinsLoaded(Integer result) {
            waiting = false;
            updateView();
            showValidationTypeDialog();
        }
    }

    // ======================================================================
    // Image Capture
    // ======================================================================

    @OnClick
    void showImageCapture(View container) {
        // Under the second validation type, taps on the back tile do nothing, which matches the
        // rule that the back is optional there.
        if (validationTypes[1].equals(selectedValidationType) && container.getId() == R.id.image2container) {
            return;
        }

        // Asks for the camera permission through Dexter before every capture. A denial does
        // nothing, so the tap simply has no effect.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Stays 0 if the tapped view is none of the three containers;
                        // onActivityResult has no case for 0, so such a capture would only trigger
                        // a preview reload.
                        int requestImageCode = 0;
                        captureConfig.m_eCaptureProcess = IcarCapture_Configuration.IcarCaptureProcess.CAPTURE_IMAGE;
                        // Sets the capture to take the photo automatically; the type set below
                        // determines which side is stored.
                        captureConfig.captureDocWithAutoFoto = true;

                        if (container.getId() == R.id.image1container) {
                            captureConfig.typeCaptureImage = IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT;
                            captureConfig.customized_AutoFoto.text_Toolbar = R.string.document_front;
                            requestImageCode = REQUEST_ID_FRONT;
                        } else if (container.getId() == R.id.image2container) {
                            captureConfig.typeCaptureImage = IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK;
                            captureConfig.customized_AutoFoto.text_Toolbar = R.string.document_rear;
                            requestImageCode = REQUEST_ID_BACK;
                        } else if (container.getId() == R.id.image3container) {
                            captureConfig.typeCaptureImage = IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE;
                            captureConfig.customized_AutoFoto.text_Toolbar = R.string.document_face;
                            requestImageCode = REQUEST_ID_FACE;
                        }

                        Intent intent = new Intent(CheckinActivity.this, IcarCapture.class);
                        // The configuration travels to IcarCapture as the ServerConfig extra; the
                        // result comes back to onActivityResult under the chosen request code.
                        intent.putExtra("ServerConfig", captureConfig);
                        CheckinActivity.this.startActivityForResult(intent, requestImageCode);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {}

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing the request lets the system permission prompt appear again
                        // after a rationale case.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    // ======================================================================
    // Document Validation (iCar)
    // ======================================================================

    @OnClick
    void validateDocuments() {
        IdCloud_LocalImages images = CaptureManager.getInstance().localImages;
        // Front and face are always required, and the back is required unless the second type is
        // selected. For example, with type 1, front and face ready and no back, the check passes.
        // With no type selected, the back is still needed.
        boolean readyToSend = images.imageFrontReadyToSend
                && (images.imageBackReadyToSend || validationTypes[1].equals(selectedValidationType))
                && images.imageFaceReadyToSend;

        if (readyToSend) {
            showProgress();
            // A fresh dataResult for each attempt keeps fields from an earlier document out of
            // this one.
            dataResult = new IdCloud_DataResult();
            IdCloud_Connection connection = new IdCloud_Connection();
            // The outcome arrives through this activity's delegate methods, not as a return value.
            connection.processIdCloud(configuration, images, this, dataResult, getBaseContext());
        } else {
            showNotVerifiedDialog();
        }
    }

    @Override
    public void connectionDidComplete(IdCloud_Result result) {
        try {
            // Logs the full result XML; the same XML is sent to the API in sendDocuments.
            Log.i(TAG, dataResult.getXML(getBaseContext()));
            // Only these keys are copied into fieldsContent, so every field that sendDocuments
            // reads must be listed here, except the SURNAME1 and SURNAME2 keys added below.
            String[] fieldsContentFilter = {
                    "TYPE",
                    "NATIONALITY",
                    "EXPEDITOR",
                    "ID_NUMBER",
                    "DOC_NUMBER",
                    "BIRTHDATE",
                    "EXPIRY",
                    "MODEL_ID",
                    "NAME",
                    "SURNAME",
                    "SEX",
                    "STREET_ADDRESS",
                    "TEST_GLOBAL_AUTHENTICITY_VALUE",
                    "TEST_GLOBAL_AUTHENTICITY_RATIO",
                    "CITY_ADDRESS",
                    "STATE_ADDRESS",
                    "TEST_FACE_RECOGNITION_RATIO"
            };
            ArrayList<String> fieldsFilter = new ArrayList<>(Arrays.asList(fieldsContentFilter));
            fieldsContent = dataResult.getFieldsContent(fieldsFilter, getBaseContext());

            String[] resultImagesFilter = {
                    "Image1cut",
                    "Image2cut",
                    "ImagePhoto",
                    "ImageSignature"
            };
            // Only these four images are extracted. Their names must match the keys that
            // sendDocuments looks up.
            ArrayList<String> imagesFilter = new ArrayList<>(Arrays.asList(resultImagesFilter));
            resultImages = dataResult.getResultImages(imagesFilter, getBaseContext());

            // Split surname into surname1 and surname2
            String surname = fieldsContent.get("SURNAME");
            // The surname arrives as newline-separated lines, and the first line is dropped. For
            // example, "P\nQ\nR" gives SURNAME1 "Q" and SURNAME2 "R", while "P\nQ" gives SURNAME1
            // "Q" and an empty SURNAME2.
            if (surname != null) {
                String[] surnameSliced = surname.split("\n");
                fieldsContent.put("SURNAME1", surnameSliced[1]);
                fieldsContent.put("SURNAME2", (surnameSliced.length > 2 ? surnameSliced[2] : ""));
            }

            // Sending starts only after fieldsContent and resultImages are both set, because the
            // task reads both fields.
            new DocumentsSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // Any failure while reading the result, such as a missing field or a bad split, ends
            // in the not-verified dialog and no upload.
            Log.e(TAG, e.getMessage(), e);
            showNotVerifiedDialog();
        }
    }

    @Override
    public void connectionDidCancel(IdCloud_Result result) {
        // The SDK reports failures here with a description, which is only logged; the user sees
        // the generic not-verified dialog.
        Log.v("CheckinActivity ERROR: ", result.error_desc);
        showNotVerifiedDialog();
    }

    // ======================================================================
    // Documents Sending
    // ======================================================================

    public class DocumentsSendTask extends AsyncTask<Void, Void, Integer> {

        private final HotelApiV5 api = new HotelApiV5();

        @Override
        protected Integer doInBackground(Void... args) {
            return sendDocuments(args);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onDocumentsSent(result);
        }

        @Override
        protected void onCancelled() {
            // Restores the check-in view if the send is cancelled.
            showCheckinMode();
        }

        /**
         * Returns 0 on success, -2 when a required result image is missing, -3 for a document
         * already checked in, -1 on any exception, and otherwise the server's own code.
         * onDocumentsSent maps each of these to a dialog.
         */
        protected Integer sendDocuments(Void... args) {
            try {
                // Each result image becomes an attachment map with mimetype, filename and data, or
                // stays null when the image is absent or empty; null maps are passed as they are
                // to saveCheckinData.
                String imageFrontBase64 = resultImages.get("Image1cut");
                Map<String, String> imageFront = null;
                if (imageFrontBase64 != null && !imageFrontBase64.isEmpty()) {
                    imageFront = new HashMap<>();
                    imageFront.put("mimetype", "image/jpeg");
                    imageFront.put("filename", "image1cut.jpg");
                    imageFront.put("data", imageFrontBase64);
                }

                String imageBackBase64 = resultImages.get("Image2cut");
                Map<String, String> imageBack = null;
                if (imageBackBase64 != null && !imageBackBase64.isEmpty()) {
                    imageBack = new HashMap<>();
                    imageBack.put("mimetype", "image/jpeg");
                    imageBack.put("filename", "image2cut.jpg");
                    imageBack.put("data", imageBackBase64);
                }

                String imagePersonalBase64 = resultImages.get("ImagePhoto");
                Map<String, String> imagePersonal = null;
                if (imagePersonalBase64 != null && !imagePersonalBase64.isEmpty()) {
                    imagePersonal = new HashMap<>();
                    imagePersonal.put("mimetype", "image/jpeg");
                    imagePersonal.put("filename", "imagephoto.jpg");
                    imagePersonal.put("data", imagePersonalBase64);
                }

                String imageSignBase64 = resultImages.get("ImageSignature");
                Map<String, String> imageSign = null;
                if (imageSignBase64 != null && !imageSignBase64.isEmpty()) {
                    imageSign = new HashMap<>();
                    imageSign.put("mimetype", "image/jpeg");
                    imageSign.put("filename", "imagesignature.jpg");
                    imageSign.put("data", imageSignBase64);
                }

                // Validate documents
                final String idNumber = fieldsContent.get("ID_NUMBER").replace("\n", "");
                // If ID_NUMBER was not extracted, the replace call above throws, and the catch
                // turns that into -1. Type 0 requires all four images and type 1 all but the back
                // cut. With no type selected, neither check runs.
                if (validationTypes[0].equals(selectedValidationType)) {
                    if (imageFront == null || imageBack == null || imagePersonal == null || imageSign == null) {
                        return -2;
                    }
                } else if (validationTypes[1].equals(selectedValidationType)) {
                    if (imageFront == null || imagePersonal == null || imageSign == null) {
                        return -2;
                    }
                }

                // The id has its line breaks removed for this check, but the raw ID_NUMBER field
                // is what gets sent. The id is added only after a successful save, so the same
                // document can be retried after a failed save.
                if (checkinDocumentIds.contains(idNumber)) {
                    // The duplicate test runs before the API call, so a repeated document never
                    // reaches saveCheckinData.
                    return -3;
                }

                // Call to the services
                String result = api.saveCheckinData(user.getToken(),
                        dataResult.getXML(CheckinActivity.this),
                        fieldsContent.get("TYPE"),
                        fieldsContent.get("EXPEDITOR"),
                        fieldsContent.get("ID_NUMBER"),
                        fieldsContent.get("DOC_NUMBER"),
                        fieldsContent.get("MODEL_ID"),
                        fieldsContent.get("EXPIRY"),
                        fieldsContent.get("NATIONALITY"),
                        fieldsContent.get("NAME"),
                        fieldsContent.get("SURNAME1"),
                        fieldsContent.get("SURNAME2"),
                        fieldsContent.get("BIRTHDATE"),
                        fieldsContent.get("SEX"),
                        fieldsContent.get("STREET_ADDRESS"),
                        fieldsContent.get("CITY_ADDRESS"),
                        fieldsContent.get("STATE_ADDRESS"),
                        fieldsContent.get("TEST_GLOBAL_AUTHENTICITY_RATIO"),
                        fieldsContent.get("TEST_FACE_RECOGNITION_RATIO"),
                        imageFront,
                        imageBack,
                        imagePersonal,
                        imageSign,
                        guest != null ? guest.getCode() : "");
                // Only 0 counts as success; any other parsed code passes through to
                // onDocumentsSent as it is.
                int resultCode = api.parseResultCode(result);
                if (resultCode == 0) {
                    // Remember the document number so it is detected as duplicated later
                    checkinDocumentIds.add(idNumber);
                }
                return resultCode;
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                return -1;
            }
        }

        protected void onDocumentsSent(Integer result) {
            if (result.intValue() == 0) {
                // The count is saved through the app before the next guest is looked up, so a
                // restart resumes at the following guest.
                user.setNumChecks(user.getNumChecks() + 1);
                HotelvipApp.getInstance().saveUser(user);
                // The index is now one higher. The result may be null when no guest exists at that
                // index, and the subtitle then keeps the previous name.
                guest = user.getGuest(user.getNumChecks());
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && guest != null) {
                    actionBar.setSubtitle(guest.getName());
                }
                // The prechecked state is read after the save, which decides between the finished
                // dialog and another round for the next guest.
                if (user.isPrechecked()) {
                    showFinishedDialog();
                } else {
                    showMoreDocumentsDialog();
                }
            } else if (result.intValue() == -2) {
                showNotVerifiedDialog();
            } else if (result.intValue() == -3) {
                showDuplicatedDialog();
            } else {
                // This branch covers -1 and every non-zero server code.
                showApiNotVerifiedDialog();
            }
        }
    }

    // ======================================================================
    // UI Views
    // ======================================================================

    public void updateView() {
        // Switches the screen from the waiting flag alone; it shows the spinner or the hotel's
        // check-in mode.
        if (waiting) {
            showProgress();
        } else {
            showCheckinMode();
        }
    }

    public void setBackgroundImage(int id) {
        // Loads the drawable resource with Glide into the full-screen background view.
        Glide.with(this)
                .load(Integer.valueOf(id))
                .apply(RequestOptions.a())
                .into(background);
    }

    public void showProgress() {
        // The flag is set even when the views are not bound, so updateView stays consistent with
        // this call.
        waiting = true;
        if (waitpb != null) {
            mainv.setVisibility(View.GONE);
            sendbtn.setVisibility(View.GONE);
            webview.setVisibility(View.GONE);
            waitpb.setVisibility(View.VISIBLE);
        }
    }

    public void showCheckinMode() {
        // URL hotels show the web page, and ICAR hotels show the capture tiles. For any other
        // type, nothing changes on screen.
        if (hotel.getCheckin_type() == Hotel.CHECKIN_TYPE_URL) {
            showWebView();
            webview.loadUrl(hotel.getCheckin_url());
        } else if (hotel.getCheckin_type() == Hotel.CHECKIN_TYPE_ICAR) {
            showIcarView();
        }
    }

    public void showIcarView() {
        // Leaves progress mode, so later updateView calls show this view rather than the spinner.
        waiting = false;
        if (waitpb != null) {
            webview.setVisibility(View.GONE);
            waitpb.setVisibility(View.GONE);
            mainv.setVisibility(View.VISIBLE);
            sendbtn.setVisibility(View.VISIBLE);
        }
    }

    public void showWebView() {
        // Leaves progress mode like showIcarView, but shows only the web view.
        waiting = false;
        if (waitpb != null) {
            mainv.setVisibility(View.GONE);
            sendbtn.setVisibility(View.GONE);
            waitpb.setVisibility(View.GONE);
            webview.setVisibility(View.VISIBLE);
        }
    }

    // ======================================================================
    // Images
    // ======================================================================

    private void loadImagePreviews() {
        // Reads the medium-size bitmap of each capture from localImages. Any exception stops the
        // remaining loads and is only logged.
        try {
            Bitmap b1 = CaptureManager.getInstance().localImages.getBitmap(getBaseContext(), IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT, IdCloud_LocalImages.SizeShow.MEDIUM);
            Bitmap b2 = CaptureManager.getInstance().localImages.getBitmap(getBaseContext(), IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK, IdCloud_LocalImages.SizeShow.MEDIUM);
            Bitmap b3 = CaptureManager.getInstance().localImages.getBitmap(getBaseContext(), IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE, IdCloud_LocalImages.SizeShow.MEDIUM);
            Glide.with(this).load(b1).into(image1iv);
            Glide.with(this).load(b2).into(image2iv);
            Glide.with(this).load(b3).into(image3iv);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    // ======================================================================
    // Dialogs
    // ======================================================================

    private boolean isMissingData() {
        // Guards the flow: runCheckinFlow shows the user-required dialog and stops when this is
        // true.
        return hotel == null
                || user == null;
    }

    private void showDocumentsInfoDialog() {
        showDialog(getString(R.string.checkin_title),
                getString(R.string.checkin_documents_info), new ArrayList<String>() {{
                    add(getString(R.string.continuee));
                }}, new ArrayList<DialogInterface.OnClickListener>() {{
                    // Continue goes straight to the type dialog, so on a first run with no prior
                    // checks, no check-in list is fetched.
                    add((dialog, which) -> showValidationTypeDialog());
                }}
                , true);
    }

    /**
     * Shown once the user is prechecked; OK closes the activity.
     */
    public void showFinishedDialog() {
        showCheckinMode();
        showDialog(getString(R.string.checkin_title),
                getString(R.string.checkin_documents_finish), new ArrayList<String>() {{
                    add(getString(R.string.general_ok));
                }}, new ArrayList<DialogInterface.OnClickListener>() {{
                    add((dialog, which) -> CheckinActivity.this.finish());
                }}
                , false);
    }

    public void showMoreDocumentsDialog() {
        showCheckinMode();
        showDialog(getString(R.string.checkin_title),
                getString(R.string.checkin_documents_more), new ArrayList<String>() {{
                    add(getString(R.string.next));
                }}, new ArrayList<DialogInterface.OnClickListener>() {{
                    // Next reruns the flow without the info dialog but with the images cleared.
                    // After a successful save the id list is not empty, so the flow goes straight
                    // to the validation type dialog.
                    add((dialog, which) -> runCheckinFlow(false, true));
                }}
                , false);
    }

    public void showAlreadyVerifiedDialog() {
        showCheckinMode();
        showDialog(getString(R.string.checkin_title),
                getString(R.string.checkin_documents_yet_verified), new ArrayList<String>() {{
                    add(getString(R.string.general_ok));
                }}, new ArrayList<DialogInterface.OnClickListener>() {{
                    // OK closes the activity, because no guest remains to check in.
                    add((dialog, which) -> CheckinActivity.this.finish());
                }}
                , false);
    }

    public void showDuplicatedDialog() {
        showCheckinMode();
        showDialog(getString(R.string.checkin_title),
                getString(R.string.checkin_documents_duplicated), new ArrayList<String>() {{
                    add(getString(R.string.general_buttom_ok));
                }}, new ArrayList<DialogInterface.OnClickListener>() {{
                    // OK only closes the dialog; the captured images stay in place so the user can
                    // replace them.
                    add((dialog, which) -> {
                    });
                }}
                , true);
    }

    public void showLowQualityDialog() {
        showDialog(getString(R.string.checkin_title),
                getString(R.string.checkin_documents_low_quality), new ArrayList<String>() {{
                    add(getString(R.string.general_buttom_ok));
                }}, new ArrayList<DialogInterface.OnClickListener>() {{
                    // OK only closes the dialog; onActivityResult has already removed the rejected
                    // image.
                    add((dialog, which) -> {
                    });
                }}
                , true);
    }

    public void showNotVerifiedDialog() {
        showCheckinMode();
        showDialog(getString(R.string.checkin_title),
                getString(R.string.checkin_documents_not_verified), new ArrayList<String>() {{
                    add(getString(R.string.general_retry));
                    add(getString(R.string.general_cancel));
                }}, new ArrayList<DialogInterface.OnClickListener>() {{
                    // Retry clears all three captures but keeps the chosen validation type; Cancel
                    // leaves the activity.
                    add((dialog, which) -> CheckinActivity.this.clearImages());
                    add((dialog, which) -> CheckinActivity.this.finish());
                }});
    }

    public void showApiNotVerifiedDialog() {
        showCheckinMode();
        showDialog(getString(R.string.checkin_title),
                getString(R.string.checkin_documents_api_not_verified), new ArrayList<String>() {{
                    add(getString(R.string.general_retry));
                    add(getString(R.string.general_cancel));
                }}, new ArrayList<DialogInterface.OnClickListener>() {{
                    // Behaves like showNotVerifiedDialog, but is used when the API rejected the
                    // save or the request failed.
                    add((dialog, which) -> CheckinActivity.this.clearImages());
                    add((dialog, which) -> CheckinActivity.this.finish());
                }});
    }

    // ======================
    // Utilities
    // ======================

    public void clearImages() {
        // Clears the previews, the stored files and the ready flags together, so validateDocuments
        // cannot accept a stale capture.
        image1iv.setImageDrawable(null);
        image2iv.setImageDrawable(null);
        image3iv.setImageDrawable(null);
        CaptureManager.getInstance().localImages.removeImage(getBaseContext(), IcarCapture_Configuration.IcarCaptureImage.IMAGE_FRONT);
        CaptureManager.getInstance().localImages.removeImage(getBaseContext(), IcarCapture_Configuration.IcarCaptureImage.IMAGE_BACK);
        CaptureManager.getInstance().localImages.removeImage(getBaseContext(), IcarCapture_Configuration.IcarCaptureImage.IMAGE_FACE);
        CaptureManager.getInstance().localImages.imageFrontReadyToSend = false;
        CaptureManager.getInstance().localImages.imageBackReadyToSend = false;
        CaptureManager.getInstance().localImages.imageFaceReadyToSend = false;
    }


}
