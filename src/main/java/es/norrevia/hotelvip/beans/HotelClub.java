/*
 * Holds a club entry with an id and a URL parsed from a JSON object; the constructor keeps the
 * object's text in json and then copies whichever keys are present.
 */
package es.norrevia.hotelvip.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class HotelClub {

	private Long id;
	private String url;
	private String json;

	public HotelClub(JSONObject object) {
		json = object.toString();
		fill(object);
	}
	public void fill(JSONObject object){
		if (object != null) {
			try {
				if (object.has("id")) id = object.getLong("id");
				if (object.has("url")) url = object.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public Long getId() {
		return id;
	}
	public String getUrl() {
		return url;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
}
