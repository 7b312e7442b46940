/*
 * Holds a user and their guests, with JSON keys mapped by Gson through the SerializedName names,
 * plus a local check counter that raises the prechecked flag once it covers every guest.
 */
package es.norrevia.hotelvip.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HVUser {

	@SerializedName(value = "name") private String name;
	@SerializedName(value = "email") private String email;
	@SerializedName(value = "token") private String token;
	@SerializedName(value = "hotelid") private Long hotelId;
	@SerializedName(value = "room") private String room;
	@SerializedName(value = "prechecked") private boolean prechecked;
	@SerializedName(value = "guests") private List<Guest> guests;
	
	/**
	 * Has no SerializedName, so Gson uses the field name itself as its key.
	 */
	private int numChecks;
	
	public String getEmail() {
		return email;
	}
	/**
	 * Returns null when there is no guest list and when posi is past its end; a negative posi
	 * still reaches List.get and throws.
	 */
	public Guest getGuest(int posi) {
		if (guests==null || guests.size()<=posi) return null;
		return guests.get(posi);
	}
	public List<Guest> getGuests() {
		return guests;
	}
	public Long getHotelid() {
		return hotelId;
	}
	public String getName() {
		return name;
	}
	public int getNumChecks() {
		return numChecks;
	}
	public String getRoom() {
		return room;
	}
	public String getToken() {
		return token;
	}
	public boolean isPrechecked() {
		return prechecked;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setGuests(List<Guest> guests) {
		this.guests = guests;
	}
	public void setHotelid(Long hotelId) {
		this.hotelId = hotelId;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNumChecks(int numChecks) {
		this.numChecks=numChecks;
		// A null guest list counts as zero guests, so any count of zero or more marks the user
		// prechecked. With two guests, 1 leaves the flag alone and 2 sets it; the flag is only
		// raised here, never cleared.
		if ((guests==null ? 0 : guests.size())<=numChecks) {
			setPrechecked(true);
		}
	}
	public void setPrechecked(boolean prechecked) {
		this.prechecked = prechecked;
	}
	public void setRoom(String room) {
		this.room = room;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public class Guest {

		@SerializedName(value = "name") private String name;
		@SerializedName(value = "code") private String code;
		public String getCode() {
			return code;
		}
		public String getName() {
			return name;
		}
		
	}
	
}
