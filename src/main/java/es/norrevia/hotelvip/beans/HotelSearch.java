package es.norrevia.hotelvip.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One suggestion of the hotel search: a hotel, a chain or a place, by type and id.
 */
public class HotelSearch {

	private String id;
	private String name;
	private String type;

	public HotelSearch(JSONObject object) {
		fill(object);
	}
	public void fill(JSONObject object){
		if (object != null) {
			try {
				if (object.has("id")) id = object.getString("id");
				if (object.has("name")) name = object.getString("name");
				if (object.has("type")) type = object.getString("type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
}
