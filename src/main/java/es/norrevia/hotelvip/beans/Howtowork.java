package es.norrevia.hotelvip.beans;

/**
 * One "how it works" entry: its id, its text and the simple class name of the screen it opens.
 */
public class Howtowork {

	private String id;
	private String text;
	private String action;

	public Howtowork(String id, String text, String action) {
		this.id = id;
		this.text = text;
		this.action = action;
	}
	public String getId() {
		return id;
	}
	public String getText() {
		return text;
	}
	public String getAction() {
		return action;
	}
}
