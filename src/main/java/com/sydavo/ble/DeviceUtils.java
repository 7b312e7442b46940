package com.sydavo.ble;

import android.os.Build;

/**
 * How this device is named to the sync server.
 */
final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * A stable id for debug logs that does not reveal the secret: the first 8 bytes of its
     * SHA-256, in hex.
     */
    public static String deriveDeviceId(String secret) {
        byte[] digest = CryptoUtils.hash(CryptoUtils.toBytes(secret != null ? secret : ""));
        return StringUtils.toHexRange(digest, 0, 8);
    }

    /**
     * Maker, model and Android version, sent as HardwareInfo.
     */
    public static String hardwareInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
