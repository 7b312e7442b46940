package es.norrevia.hotelvip.beans;

import org.json.JSONObject;

/**
 * One choice of quantity: id "<item id>-<quantity>", its price and the label shown for it.
 */
public class RoomServiceOption {

	private String id;
	private String price;
	private String label;

	public RoomServiceOption(JSONObject object) {
		id = object.optString("id", null);
		price = object.optString("price", null);
		label = object.optString("label", null);
	}

	public String getId() {
		return id;
	}

	public String getPrice() {
		return price;
	}

	public String getLabel() {
		return label;
	}
}
