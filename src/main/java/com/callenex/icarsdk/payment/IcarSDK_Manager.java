/*
 * Keeps per-device credit counters for MRZ and PDF417 capture in SharedPreferences. Each counter
 * is stored as the string that native encryptClick makes from it and is read back through
 * decryptClick and Integer.parseInt. It also reads fields from a license key: native decryptAES
 * turns the key into text, parseBundle cuts out the value between a tag pair, and the license,
 * bundle-mode and logo methods act on BundleID and BundleDate, BundleMode and AspectMode. A static
 * initializer loads OpenCV and then utils-native, which backs the native methods. The one instance
 * from getInstance holds the random generator for request IDs and the default PDF417 key and date,
 * which the getters use when a separate preferences file has no value.
 */
package com.callenex.icarsdk.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import com.callenex.icarsdk.IcarSDK_Settings;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import org.opencv.android.OpenCVLoader;

public class IcarSDK_Manager {
    public static final String ICAR_START_TOKEN = "StartIcarSDK";
    public static final String ICAR_END_TOKEN = "EndIcarSDK";
    /**
     * Holds the credit counters only; the PDF417 key and date are kept in the
     * "IcarSDK_Preferences" file instead.
     */
    public static final String PREFS_NAME = "ICAR_SDK_PREFERENCES";
    public static final String PREF_CAPTURE_MRZ = "ICAR_SDK_PREF_CAPTURE_MRZ";
    public static final String PREF_CAPTURE_PDF = "ICAR_SDK_PREF_CAPTURE_PDF";
    public static final String ICAR_SDK_PDF417_KEY = "ICAR_SDK_PDF417_KEY";
    public static final String ICAR_SDK_PDF417_DATE = "ICAR_SDK_PDF417_DATE";

    public static final boolean DRAW_DEBUG_INFO_ICAR_CAPTURE = false;


    /**
     * utils-native is loaded only when OpenCV initializes; otherwise the failure is just logged,
     * and calling a native method then throws UnsatisfiedLinkError.
     */
    static
    {
        if (!OpenCVLoader.initDebug()) {
            Log.i("OpenCV_Test", "utils-native Error!");
        } else {
            Log.i("OpenCV_Test", "utils-native loaded successfully");
            System.loadLibrary("utils-native");
        }
    }

    public static native String decryptClick(String strNCode);
    public static native String decryptAES(String strNCode);
    public static native String encryptClick(String strNCode);

    /**
     * Seeded with the creation time; getUniqueID is its only user.
     */
    private Random generator = null;

    String m_DefaultPdf417_key;
    String m_DefaultPdf417_date;

    private static IcarSDK_Manager objSDKManager = null;
    SecretKeySpec sks = null;

    private IcarSDK_Manager()
    {
        generator = new Random(System.currentTimeMillis());
    }

    /**
     * The instance is created on the first call and shared afterwards, so the generator and the
     * PDF417 defaults are process-wide.
     */
    public static IcarSDK_Manager getInstance()
    {
        if(objSDKManager == null)
        {
            objSDKManager = new IcarSDK_Manager();
        }

        return objSDKManager;
    }

    /**
     * Whitespace is stripped before decrypting; if the decrypted text is not an integer, the error
     * is printed and 0 is returned, so an unreadable counter reads as no credits.
     */
    private int decodeNumber(String strEncoded)
    {
        int iValue = 0;
        String strValue = strEncoded.replaceAll("\\s+","");

        String strClearValue = decryptClick(strValue);

        try {
            iValue = Integer.parseInt(strClearValue);
        } catch(NumberFormatException e) {
            System.out.println("Could not parse " + e);
        }
        return iValue;
    }

    /**
     * The stored form of every counter comes from here, and decodeNumber reverses it.
     */
    private String encodeNumber(int iValue)
    {
        String strValue = String.valueOf(iValue);

        String strNCodeValue = encryptClick(strValue);

        return strNCodeValue;
    }

    /**
     * Read-modify-write: it reads the current value through getProcessCounter, adds the amount as
     * an int and stores the encrypted sum; MRZ 3 plus 10 stores 13. CAPTURE_IMAGE returns early
     * and NONE matches no case, so neither writes anything.
     */
    public void addProcessCounter(IcarPayment_Manager.ICAR_CaptureProcess process, int Ammount, Context context)
    {
        SharedPreferences SDK_settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = SDK_settings.edit();

        switch(process)
        {
            case CAPTURE_IMAGE:
                return;

            case CAPTURE_MRZ:
            {
                int lastCount = getProcessCounter(IcarPayment_Manager.ICAR_CaptureProcess.CAPTURE_MRZ, context);
                int newCounter = lastCount + Ammount;

                String encrypted = encodeNumber(newCounter);

                editor.putString(PREF_CAPTURE_MRZ, encrypted);
                // commit writes synchronously, so the new value is in storage when this method
                // returns.
                editor.commit();
                break;
            }

            case CAPTURE_PDF417:
            {
                int lastCount = getProcessCounter(IcarPayment_Manager.ICAR_CaptureProcess.CAPTURE_PDF417, context);
                int newCounter = lastCount + Ammount;

                String encrypted = encodeNumber(newCounter);

                editor.putString(PREF_CAPTURE_PDF, encrypted);
                editor.commit();
                break;
            }
        }
    }

    /**
     * Uses up one credit of the process after it has run.
     */
    public void executeProcessCounter(IcarPayment_Manager.ICAR_CaptureProcess process, Context context)
    {
        // Example: 4 stored MRZ credits become 3; CAPTURE_IMAGE and NONE leave storage unchanged.
        addProcessCounter(process, -1, context);
    }

    /**
     * Maps the capture configuration's enum onto the payment enum by constants of the same name;
     * any other value gives NONE.
     */
    public IcarPayment_Manager.ICAR_CaptureProcess convertEnum(IcarCapture_Configuration.IcarCaptureProcess eProcess)
    {
        switch(eProcess)
        {
            case CAPTURE_MRZ:
                return IcarPayment_Manager.ICAR_CaptureProcess.CAPTURE_MRZ;
            case CAPTURE_PDF417:
                return IcarPayment_Manager.ICAR_CaptureProcess.CAPTURE_PDF417;
            case CAPTURE_IMAGE:
                return IcarPayment_Manager.ICAR_CaptureProcess.CAPTURE_IMAGE;
            case NONE:
                return IcarPayment_Manager.ICAR_CaptureProcess.NONE;
        }
        return IcarPayment_Manager.ICAR_CaptureProcess.NONE;
    }

    /**
     * Same whitespace stripping and decryption as decodeNumber, but the text is returned without
     * parsing.
     */
    public String getConfig(String strNCodeValue)
    {
        String strValue = "";

        String strValue_bak = strNCodeValue.replaceAll("\\s+","");

        strValue = decryptClick(strValue_bak);

        return strValue;
    }

    /**
     * A missing or empty preference gives 0, CAPTURE_IMAGE gives -1 and NONE gives 0; other stored
     * strings go through decodeNumber.
     */
    public int getProcessCounter(IcarPayment_Manager.ICAR_CaptureProcess process, Context context)
    {
        int iCounter = 0;

        SharedPreferences SDK_settings = context.getSharedPreferences(PREFS_NAME, 0);

        switch(process)
        {
            case CAPTURE_IMAGE:
                return -1;

            case CAPTURE_MRZ:
            {
                String strValue_bak = SDK_settings.getString(PREF_CAPTURE_MRZ, "");

                if (strValue_bak.compareTo("")==0)
                {
                    iCounter = 0;
                }
                else
                {
                    iCounter = decodeNumber(strValue_bak);
                }

                break;
            }

            case CAPTURE_PDF417:
            {
                String strValue_bak = SDK_settings.getString(PREF_CAPTURE_PDF, "");

                if (strValue_bak.compareTo("")==0)
                {
                    iCounter = 0;
                }
                else
                {
                    iCounter = decodeNumber(strValue_bak);
                }

                break;
            }
        }

        return iCounter;
    }

    /**
     * A result of -1 comes both from flat-fee licenses and from a CAPTURE_IMAGE configuration.
     */
    public int getProcessCounterWithConf(IcarCapture_Configuration ICAR_Settings_Manager, Context context)
    {
        // check license bundle mode

        IcarPayment_Manager.BundleMode licenseMode = getBundleMode_LicenseKey(IcarSDK_Settings.getInstance().getIcarLicenseKey() );

        if (licenseMode == IcarPayment_Manager.BundleMode.FLAT_FEE)
        { // no limit to process
            return -1;
        }

        IcarPayment_Manager.ICAR_CaptureProcess process = convertEnum(ICAR_Settings_Manager.m_eCaptureProcess);
        int iCounter = getProcessCounter(process, context);

        return iCounter;
    }

    public String getSoftwareVersion() {

        return android.os.Build.VERSION.SDK_INT + "";
    }

    public String getHardwareVersion()
    {
        return android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL;
    }

    /**
     * Example shape: manufacturer and model, then the SDK level, then local time to the second,
     * then a float in [0,1), all joined with no separator between the last three parts.
     */
    public String getUniqueID()
    {
        // form unique ID from device, current time and a random value
        String out = getHardwareVersion() + getSoftwareVersion();

        Time now = new Time();
        now.setToNow();

        out += now.format("%Y_%m_%d_%H_%M_%S") + generator.nextFloat();

        return out;
    }

    /**
     * NONE is returned for a null or empty key, a decryption exception, empty plaintext, or a tag
     * value other than exactly "Prepayment" or "Flat_fee".
     */
    public IcarPayment_Manager.BundleMode getBundleMode_LicenseKey(String strLicenseKey)
    {
        IcarPayment_Manager.BundleMode Mode = IcarPayment_Manager.BundleMode.NONE;

        if (strLicenseKey== null ||strLicenseKey.compareTo("")==0)
        {
            return Mode;
        }

        String strLicenseKey_clear = "";
        try
        {
            strLicenseKey_clear = decryptAES(strLicenseKey);
        }
        catch(Exception e)
        {

            return Mode;
        }


        if (strLicenseKey_clear==null || strLicenseKey_clear.compareTo("")==0)
        {
            return Mode;
        }

        String strStartTag = "<BundleMode>";
        String strEndTag = "</BundleMode>";
        String strCode = parseBundle(strLicenseKey_clear, strStartTag, strEndTag);

        if (strCode.compareTo("Prepayment")==0)
        {
            return IcarPayment_Manager.BundleMode.PREPAYMENT;
        }
        else if (strCode.compareTo("Flat_fee")==0)
        {
            return IcarPayment_Manager.BundleMode.FLAT_FEE;
        }

        return IcarPayment_Manager.BundleMode.NONE;
    }

    /**
     * Takes the text between the first start tag and the first end tag; if either tag is missing
     * it returns "", and if the end tag comes before the start tag, substring throws and the catch
     * returns "".
     */
    private String parseBundle(String strLicense, String StartTag, String EndTag)
    {
        String strOut = "";
        try
        {
            int iInit = strLicense.indexOf(StartTag);
            if (iInit == -1)
                return strOut;

            int iEnd = strLicense.indexOf(EndTag);
            if (iEnd == -1)
                return strOut;

            strOut = strLicense.substring(iInit+StartTag.length(), iEnd);
        }
        catch(Exception e)
        {
            strOut = "";
        }
        return strOut;
    }

    /**
     * Checks run in order: null context gives INVALID_CONTEXT; a null key, any Throwable from
     * decryptAES or empty plaintext gives INVALID_FORMAT; then the BundleID, the package name and
     * the expiry date are checked.
     */
    @SuppressLint("SimpleDateFormat")
    public IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT isValidIcarLicenseKey(String strLicenseKey, Context context)
    {
        // check app package name and expiration date

        IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT Result = IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.VALID_LICENSE;

        if (context == null)
        {
            Result = IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.INVALID_CONTEXT;
            return Result;
        }

        if (strLicenseKey == null)
        {
            Result = IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.INVALID_FORMAT;
            return Result;
        }

        String strLicenseKey_clear = "";
        try
        {
            strLicenseKey_clear = decryptAES(strLicenseKey);
        }
        catch(Throwable e)
        {
            Result = IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.INVALID_FORMAT;
            return Result;
        }


        if (strLicenseKey_clear==null || strLicenseKey_clear.compareTo("")==0)
        {
            Result = IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.INVALID_FORMAT;
            return Result;
        }

        String strStartTagPackageName = "<BundleID>";
        String strEndTagPackageName = "</BundleID>";
        String strStartTagPackageDate = "<BundleDate>";
        String strEndTagPackageDate = "</BundleDate>";

        String strIcarBundle= parseBundle(strLicenseKey_clear, strStartTagPackageName, strEndTagPackageName);

        // This return comes before BundleDate is read, so such a key needs no date at all.
        if (strIcarBundle.compareTo("com.callenex.IcarSDK")==0)
        { // this bundle id is valid for all apps and dates
            return Result;
        }

        String strBundleDate = parseBundle(strLicenseKey_clear, strStartTagPackageDate, strEndTagPackageDate);

        if (strIcarBundle.compareTo("")==0 || strBundleDate.compareTo("")==0)
        {
            Result = IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.INVALID_FORMAT;
            return Result;
        }

        // The bundle ID must equal the running app's package name exactly.
        if (strIcarBundle.compareTo(context.getPackageName())!=0)
        {
            Result = IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.INVALID_PACKAGE_NAME;
            return Result;
        }

        // Today is formatted and parsed again with the same pattern, so both dates fall at
        // midnight and only whole days are compared; BundleDate must use the dd-MM-yyyy pattern.
        SimpleDateFormat simpleDateFormatNowDate = new SimpleDateFormat("dd-MM-yyyy");
        Calendar cal = Calendar.getInstance();

        String strNowDate = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());

        Date dateNowDate, dateLicenseDate;
        try
        {
            dateNowDate = simpleDateFormatNowDate.parse(strNowDate);
            dateLicenseDate = simpleDateFormatNowDate.parse(strBundleDate);
        } catch (ParseException e)
        {
            e.printStackTrace();

            Result = IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.INVALID_FORMAT;
            return Result;
        }

        // The comparison is strict, so a license stays valid through the whole of its BundleDate
        // day.
        if(dateLicenseDate.compareTo(dateNowDate)<0)
        { // current date greater than license date

            Result = IcarSDK_Settings.ICAR_LICENSE_KEY_RESULT.INVALID_DATE;
            return Result;
        }

        return Result;
    }

    /**
     * The logo is hidden only when AspectMode is exactly "1"; a null key, a decryption exception,
     * empty plaintext or a missing tag all keep it shown.
     */
    public boolean showLogo(String strLicenseKey)
    {
        if (strLicenseKey == null)
            return true;

        boolean bShowLogo = true;

        String strLicenseKey_clear = "";
        try
        {
            strLicenseKey_clear = decryptAES(strLicenseKey);
        }
        catch(Exception e)
        {
            return bShowLogo;
        }


        if(strLicenseKey_clear.compareTo("")!=0)
        {
            String strStartTagPackageMode = "<AspectMode>";
            String strEndTagPackageMode = "</AspectMode>";
            String strAspectModeCode = parseBundle(strLicenseKey_clear, strStartTagPackageMode, strEndTagPackageMode);

            if (strAspectModeCode.compareTo("")!=0)
            {
                if(strAspectModeCode.compareTo("1")==0)
                    bShowLogo = false;
            }
        }

        return bShowLogo;
    }

    /**
     * Returns the native encoding of a fixed string.
     */
    public String setNewInfo()
    {
        String strInfo = "acme";
        String strEncoded = encryptClick(String.valueOf(strInfo));
        return strEncoded;
    }

    /**
     * Reads the separate "IcarSDK_Preferences" file and falls back to the in-memory default, which
     * is null until setDefault_PDF417_Key has been called.
     */
    public String getPDF417_key(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("IcarSDK_Preferences", 0);

        String strKey = prefs.getString(ICAR_SDK_PDF417_KEY, m_DefaultPdf417_key);

        return strKey;
    }

    public String getPDF417_date(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("IcarSDK_Preferences", 0);

        String strDate = prefs.getString(ICAR_SDK_PDF417_DATE, m_DefaultPdf417_date);

        return strDate;
    }

    /**
     * Defaults live only in the singleton's memory and are not persisted.
     */
    public void setDefault_PDF417_Key(String strKey, String strDate)
    {
        m_DefaultPdf417_key = strKey;
        m_DefaultPdf417_date = strDate;
    }

    /**
     * Both values go in one commit, and from then on the getters return them instead of the
     * defaults.
     */
    public void setPDF417_Key(String strKey, String strDate, Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("IcarSDK_Preferences", 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(ICAR_SDK_PDF417_KEY, strKey);
        editor.putString(ICAR_SDK_PDF417_DATE, strDate);
        editor.commit();
    }
}
