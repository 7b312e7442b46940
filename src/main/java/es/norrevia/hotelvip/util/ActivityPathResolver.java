package es.norrevia.hotelvip.util;

import android.content.Context;

/**
 * The activities live in es.norrevia.hotelvip, while the application package (and R) is
 * es.norrevia.senatorbanus, so class names are resolved against this package, not getPackageName().
 */
public class ActivityPathResolver {

	public static String getActivityPackage(Context context) {
		return "es.norrevia.hotelvip";
	}
}
