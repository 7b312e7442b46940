package com.sydavo.ble;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keybox frame cipher: AES-128 in output feedback mode. Each 16-byte block of keystream is
 * the AES encryption of the previous one, starting from the IV, and is XORed over the data. The
 * IV array is updated in place to the last keystream block, so the next frame, in either
 * direction, carries on where this one stopped. Encrypting and decrypting are the same
 * operation.
 */
final class Encryptor {
    private Encryptor() {
    }

    /**
     * Returns the first len bytes of data with the keystream applied; key and iv are 16 bytes.
     */
    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data, int len) {
        byte[] out = new byte[len];
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
            byte[] block = new byte[16];
            System.arraycopy(iv, 0, block, 0, 16);
            for (int i = 0; i < len; i++) {
                if (i % 16 == 0) {
                    block = aes.doFinal(block);
                }
                out[i] = (byte) (data[i] ^ block[i % 16]);
            }
            System.arraycopy(block, 0, iv, 0, 16);
        } catch (Exception e) {
            Logger.logException(Encryptor.class, "encrypt", e);
        }
        return out;
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data, int len) {
        return encrypt(key, iv, data, len);
    }
}
