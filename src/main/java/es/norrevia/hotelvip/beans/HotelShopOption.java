package es.norrevia.hotelvip.beans;

import org.json.JSONObject;

/**
 * One choice of quantity of a shop item, read as a room-service option is.
 */
public class HotelShopOption extends RoomServiceOption {

	public HotelShopOption(JSONObject object) {
		super(object);
	}
}
