package com.sydavo.ble;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, random bytes and AES. Keys of 16 bytes give AES-128. Messages to and from the sync
 * server are AES/CBC with PKCS#5 padding; under encryption version 2 a random IV goes in front
 * of the cipher text, before version 2 the IV is all zeros and is not sent. A session key, when
 * one is given, takes the place of the key.
 */
final class CryptoUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * SHA-256, 32 bytes.
     */
    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * A 16-byte key from a secret: the first half of the secret's SHA-256. Null for a null secret.
     */
    public static byte[] deriveKey(String secret) {
        if (secret == null) {
            return null;
        }
        byte[] key = new byte[16];
        System.arraycopy(hash(toBytes(secret)), 0, key, 0, key.length);
        return key;
    }

    /**
     * The database password for a user password: the user password encrypted under a key
     * derived from the app's package name, with the IV taken from that key's hash, so the same
     * password always gives the same bytes in the same app.
     */
    public static byte[] encryptPassword(Context context, String password) {
        byte[] key = deriveKey(context.getPackageName());
        byte[] iv = new byte[16];
        System.arraycopy(hash(key), 0, iv, 0, iv.length);
        return encrypt(key, iv, toBytes(password));
    }

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, key, iv, data, true);
    }

    /**
     * padded tells whether the cipher text carries PKCS#5 padding. Null when decryption fails.
     */
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data, boolean padded) {
        return crypt(Cipher.DECRYPT_MODE, key, iv, data, padded);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data, boolean padded) {
        try {
            Cipher cipher = Cipher.getInstance(padded ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.logWarningException(CryptoUtils.class, mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt", e);
            return null;
        }
    }

    /**
     * Encrypts the text's UTF-8 bytes and returns them Base64-encoded without line breaks.
     */
    public static String encryptString(byte[] sessionKey, byte[] key, String plain, boolean v2) {
        byte[] iv = v2 ? randomBytes(16) : new byte[16];
        byte[] cipherText = encrypt(sessionKey != null ? sessionKey : key, iv, toBytes(plain));
        if (cipherText == null) {
            return null;
        }
        byte[] message = cipherText;
        if (v2) {
            message = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, message, 0, iv.length);
            System.arraycopy(cipherText, 0, message, iv.length, cipherText.length);
        }
        return Base64.encodeToString(message, Base64.NO_WRAP);
    }

    /**
     * Reverses encryptString. Null when the text is not Base64 or does not decrypt.
     */
    public static String decryptString(byte[] sessionKey, byte[] key, String cipherText, boolean v2) {
        try {
            return decryptBytes(sessionKey, key, Base64.decode(cipherText, Base64.DEFAULT), v2);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Decrypts a message already decoded from Base64 and returns its UTF-8 text, or null.
     */
    public static String decryptBytes(byte[] sessionKey, byte[] key, byte[] message, boolean v2) {
        byte[] iv = new byte[16];
        byte[] cipherText = message;
        if (v2) {
            if (message == null || message.length < iv.length) {
                return null;
            }
            System.arraycopy(message, 0, iv, 0, iv.length);
            cipherText = new byte[message.length - iv.length];
            System.arraycopy(message, iv.length, cipherText, 0, cipherText.length);
        }
        byte[] plain = decrypt(sessionKey != null ? sessionKey : key, iv, cipherText, true);
        return plain != null ? new String(plain, StandardCharsets.UTF_8) : null;
    }
}
