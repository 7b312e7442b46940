/*
 * Holds one shop item and its selectable options, parsed from JSON whose keys differ from the
 * field names: name fills title and numbers fills options. The status comes from the JSON, while
 * optionselected is local selection state that fill never touches.
 */
package es.norrevia.hotelvip.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelShop {
	// status
	public static int STATUS_NONE=0;
	public static int STATUS_PENDING=1;
	public static int STATUS_OK=2;
	public static int STATUS_CANCEL=3;
	
	private String id;
	private String title;
	private String description;
	private String image;
	private String schedule;
	private Boolean visiblenumber;
	private Boolean showdatepicker;
	private List<HotelShopOption> options;
	/**
	 * Index into options picked by the user; starts at 0, and nothing here checks it against the
	 * size of options.
	 */
	private int optionselected=0;
	/**
	 * Expected to hold one of the STATUS_ values; stays STATUS_NONE unless the JSON supplies a
	 * status.
	 */
	private int status=STATUS_NONE;

	public HotelShop(JSONObject object) {
		fill(object);
	}
	public void fill(JSONObject object){
		if (object != null) {
			try {
				if (object.has("id")) id = object.getString("id");
				if (object.has("name")) title = object.getString("name");
				if (object.has("description")) description = object.getString("description");
				if (object.has("image")) image = object.getString("image");
				// Reset to false on every fill before the check, so unlike the other fields these
				// never keep an earlier value. Only the integer 1 turns them on; 0 or 2 leave them
				// false.
				visiblenumber=false;
				if (object.has("visible_numbers") && object.getInt("visible_numbers")==1) visiblenumber=true;
				showdatepicker=false;
				if (object.has("show_datepicker") && object.getInt("show_datepicker")==1) showdatepicker=true;
				if (object.has("schedule")) schedule = object.getString("schedule");
				// A present numbers key always yields a new list, empty if the array is empty.
				// Without the key, options stays as it was, null on a new instance. Each element
				// must be a JSON object, or parsing stops there.
				if (object.has("numbers")) {
					options = new ArrayList<HotelShopOption>();
					JSONArray jnumbers = object.getJSONArray("numbers");
					if (jnumbers != null && jnumbers.length()>0) {
						for (int i=0; i < jnumbers.length(); i++) {
							JSONObject jnumber = jnumbers.getJSONObject(i);
							options.add(new HotelShopOption(jnumber));
						}
					}
				}
				// Read last, so an error in any earlier key leaves the status unchanged.
				if (object.has("status")) status = object.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public String getDescription() {
		return description;
	}
	public String getId() {
		return id;
	}
	public String getImage() {
		return image;
	}
	public List<HotelShopOption> getOptions() {
		return options;
	}
	public int getOptionselected() {
		return optionselected;
	}
	public String getSchedule() {
		return schedule;
	}
	public Boolean getShowdatepicker() {
		return showdatepicker;
	}
	public int getStatus() {
		return status;
	}
	public String getTitle() {
		return title;
	}
	public Boolean getVisiblenumber() {
		return visiblenumber;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public void setOptions(List<HotelShopOption> options) {
		this.options = options;
	}
	public void setOptionselected(int optionselected) {
		this.optionselected = optionselected;
	}
	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}
	public void setShowdatepicker(Boolean showdatepicker) {
		this.showdatepicker = showdatepicker;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setVisiblenumber(Boolean visiblenumber) {
		this.visiblenumber = visiblenumber;
	}
}
