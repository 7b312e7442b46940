/*
 * Holds a record with an id and a filename parsed from a JSON object. The constructor keeps the
 * object's full text in json, then copies whichever of the two keys are present.
 */
package es.norrevia.hotelvip.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class CityDiary {

	private Long id;
	private String filename;
	private String json;

	public CityDiary(JSONObject object) {
		json = object.toString();
		fill(object);
	}
	public void fill(JSONObject object){
		if (object != null) {
			try {
				if (object.has("id")) id = object.getLong("id");
				if (object.has("filename")) filename = object.getString("filename");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public String getFilename() {
		return filename;
	}
	public Long getId() {
		return id;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
}
