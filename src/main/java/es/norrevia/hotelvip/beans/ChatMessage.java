package es.norrevia.hotelvip.beans;

import org.json.JSONObject;

/**
 * One message of the chat with the hotel: its text and whether the guest wrote it ("mine").
 */
public class ChatMessage {

	private boolean mine;
	private String text;

	public ChatMessage(JSONObject object) {
		mine = object.optBoolean("mine");
		text = object.optString("text", null);
	}

	public boolean isMine() {
		return mine;
	}

	public String getText() {
		return text;
	}
}
