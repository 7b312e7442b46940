package es.norrevia.hotelvip.utils;

import android.util.Base64;

/**
 * Turns the Base64 text of an uploaded image back into its bytes.
 */
public class PayloadCodec {

	public static byte[] decode(String base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	public static byte[] toBytes(byte[] payload) {
		return payload;
	}
}
