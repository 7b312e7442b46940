package es.norrevia.hotelvip.config;

import android.graphics.Color;

/**
 * Colours used while no hotel, or no hotel colour, is saved.
 */
public class AppConfig {

	/** Hex without '#', naming the drawable hotelvip_top_<hex>. */
	public static String DEFAULT_TOP_COLOUR = "1F4E79";
	public static String DEFAULT_PRIMARY_COLOUR_HEX = "#1F4E79";

	public static int DEFAULT_PRIMARY_COLOR = Color.parseColor("#1F4E79");
	public static int DEFAULT_SECONDARY_COLOR = Color.parseColor("#C9A227");
	public static int DEFAULT_TERTIARY_COLOR = Color.parseColor("#2E7D32");
	public static int DEFAULT_QUATERNARY_COLOR = Color.parseColor("#6D4C41");

	/** Order button of an order waiting for the hotel. */
	public static int pendingColor = Color.parseColor("#FFA000");

	/**
	 * The colour with its alpha replaced: 0 transparent, 1 opaque.
	 */
	public static int withAlpha(int color, float alpha) {
		return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
	}
}
