package es.norrevia.hotelvip.beans;

/**
 * A language the app offers: its code ("en", "es", ...) and its name, which the spinner shows.
 */
public class Language {

	private String code;
	private String name;

	public Language(String code, String name) {
		this.code = code;
		this.name = name;
	}
	public String getCode() {
		return code;
	}
	public String getName() {
		return name;
	}
	@Override
	public String toString() {
		return name;
	}
}
