/*
 * Describes one menu button and decides whether it appears for the app's current hotel. mustshow
 * reads the Hotel field named by showexpr through reflection. For the services entry it also
 * requires a service URL for the device language, checked by hasServiceUrlForLanguage.
 */
package es.norrevia.hotelvip.beans;

import es.norrevia.hotelvip.HotelvipApp;

import java.lang.reflect.Field;

public class HoomvipMenuItem {
	
	private String title;
	private String icon;
	private String text;
	private String activity;
	private String back;
	private String showexpr; // codigo para indicar cuando un boton se debe mostrar u ocultar (en funcion del hotel)
							 // si el codigo en un atributo del hotel, se comprueba si es true y se muestra, en otro caso no se muestra
	
	public HoomvipMenuItem() {
		super();
	}
	public HoomvipMenuItem(String title, String text, String activity, String back, String icon, String showexpr) {
		super();
		this.title = title;
		this.icon=icon;
		this.text = text;
		this.activity = activity;
		this.back = back;
		this.showexpr = showexpr;
	}

    /**
     * Uses the same mapping as Hotel.getServiceUrlForLanguage: es, de, fr and it check their own
     * URL, and any other language checks the English one.
     */
    private boolean hasServiceUrlForLanguage(Hotel hotel) {
        String language = HotelvipApp.getInstance().getResources().getConfiguration().locale.getLanguage();

        if ("es".equals(language)) {
            return hotel.getUrlServiceEs() != null;
        } else if ("de".equals(language)) {
            return hotel.getUrlServiceDe() != null;
        } else if ("fr".equals(language)) {
            return hotel.getUrlServiceFr() != null;
        } else if ("it".equals(language)) {
            return hotel.getUrlServiceIt() != null;
        } else {
            return hotel.getUrlServiceEn() != null;
        }
    }

	public String getActivity() {
		return activity;
	}
	public String getBack() {
		return back;
	}
	public String getIcon() {
		return icon;
	}
	public String getText() {
		return text;
	}
	public String getTitle() {
		return title;
	}
	public boolean mustshow() {
		// With no expression, or no hotel loaded yet, the button is shown.
		if (showexpr==null || showexpr.isEmpty()) return true;
		Hotel hotel = HotelvipApp.getInstance().getHotel();
		if (hotel==null) return true;
		boolean result;
		try {
			// showexpr must match a declared Hotel field name exactly, such as "func_chat". A
			// missing or non-boolean field throws here and the button is shown, so renaming a
			// Hotel field changes which buttons appear.
			Field field = hotel.getClass().getDeclaredField(showexpr);
			field.setAccessible(true);
			result = field.getBoolean(hotel);
		} catch (Exception e) {
			return true;
		}
		try {
            if ("func_services".equals(showexpr)) {
                // Example: services on, Spanish locale and no Spanish URL gives false & true, so
                // the button is hidden.
                return hasServiceUrlForLanguage(hotel) & result;
            }
		} catch (Exception e) {
			// keep the attribute's value if the language check fails
		}
		return result;
	}
	public void setActivity(String activity) {
		this.activity = activity;
	}
	public void setBack(String back) {
		this.back = back;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
