package es.norrevia.hotelvip.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * The activities live in es.norrevia.hotelvip, while the application package (and R) is
 * es.norrevia.senatorbanus, so class names are resolved against this package, not getPackageName().
 */
public class ActivityPathResolver {

	public static String getActivityPackage(Context context) {
		return "es.norrevia.hotelvip";
	}

	public static String getBasePackage(Context context) {
		return getActivityPackage(context);
	}

	/** True when the device has a Bluetooth adapter and it is on. */
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}
}
