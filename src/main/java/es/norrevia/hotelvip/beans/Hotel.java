/*
 * Holds one hotel's details and feature switches, filled from a JSON object whose keys mostly
 * match the field names. The constructor keeps the object's text in json and then calls fill. fill
 * copies only the keys present, so calling it again overlays a partial object onto the existing
 * values. HoomvipMenuItem reads the func_ flags by field name through reflection, and
 * getServiceUrlForLanguage picks one of the per-language service URLs.
 */
package es.norrevia.hotelvip.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hotel {
	/**
	 * Values expected in opendoor_type, which stays OPEN_DOOR_TYPE_NO unless the JSON supplies
	 * one.
	 */
	public static int OPEN_DOOR_TYPE_NO=0;
	public static int OPEN_DOOR_TYPE_ONITY=1;
    /**
     * Values expected in checkin_type, which stays CHECKIN_TYPE_NO unless the JSON supplies one.
     */
    public static int CHECKIN_TYPE_NO=0;
    public static int CHECKIN_TYPE_URL=1;
    public static int CHECKIN_TYPE_ICAR=2;
	private Long id;
	private String hid;
	private String name;
	private String chainid;
	private String chainname;
	private String address;
	private String city;
	private String province;
	private String phone;
    private String checkin_url;
	/**
	 * Replaced by a new list, in array order, each time fill sees a colours key; stays null if the
	 * key never appears.
	 */
	private List<String> colours;
	private Double latitude;
	private Double longitude;
	private Double distance;
	private String linkreserve;
	private String image;
	private String icon_marker;
	private boolean active;
	/**
	 * Null both when the key is absent and when the JSON holds an explicit null.
	 */
	private Long zoneid;
	/**
	 * These explicit false values match Java's default for the other flags; fill changes any flag
	 * only when its key is present.
	 */
	private boolean custommenu=false;
	private boolean func_bookroom;
	private boolean func_roomservice;
	private boolean func_ratehotel;
	private boolean func_shop;
	private boolean func_discounts;
	private boolean func_activitieshotel;
	private boolean func_activitiescity=false;
	private boolean func_opendoor;
	private boolean func_checkin;
	private boolean func_club;
	private boolean func_orders;
	private boolean func_chat;
	private boolean func_ratepersonal;
	private boolean func_chain=false;
    /**
     * Filled from the JSON key services_menu, not func_services. The field name must stay
     * func_services, because HoomvipMenuItem compares its expression against that exact name
     * before reading the field.
     */
    private boolean func_services;
	/**
	 * Text of the object given to the constructor. fill does not update it, so after a later fill
	 * it no longer matches the merged fields.
	 */
	private String json;
	private int opendoor_type=OPEN_DOOR_TYPE_NO;
	private String opendoor_onity_url;
	private String opendoor_onity_pin;
    private int checkin_type=CHECKIN_TYPE_NO;
	private String chatimage;
    private String urlServiceEn;
    private String urlServiceEs;
    private String urlServiceDe;
    private String urlServiceFr;
    private String urlServiceIt;

	/**
	 * A null object throws here at toString, before fill's null check is reached.
	 */
	public Hotel(JSONObject object) {
		json = object.toString();
		fill(object);
	}
	public void fill(JSONObject object){
		if (object != null) {
			// One try covers every key, so the first JSONException stops parsing and the error is
			// only printed. For example, with a non-numeric latitude, the fields read before it
			// keep their new values and all later ones, including every func_ flag, keep their old
			// ones.
			try {
				if (object.has("id")) id = object.getLong("id");
				if (object.has("hid")) hid = object.getString("hid");
				if (object.has("name")) name = object.getString("name");
				if (object.has("chainid")) chainid = object.getString("chainid");
				if (object.has("chainname")) chainname = object.getString("chainname");
				if (object.has("address")) address = object.getString("address");
				if (object.has("city")) city = object.getString("city");
				if (object.has("province")) province = object.getString("province");
				if (object.has("phone")) phone = object.getString("phone");
				if (object.has("latitude")) latitude = object.getDouble("latitude");
				if (object.has("longitude")) longitude = object.getDouble("longitude");
				if (object.has("distance")) distance = object.getDouble("distance");
				if (object.has("linkreserve")) linkreserve = object.getString("linkreserve");
				if (object.has("image")) image = object.getString("image");
				if (object.has("icon_marker")) icon_marker = object.getString("icon_marker");
				// An explicit JSON null is checked first because getLong would throw on it and end
				// the whole fill; this branch maps it to a null zoneid instead.
				if (object.has("zoneid") && object.isNull("zoneid")) {
					zoneid = null;
				} else if (object.has("zoneid")) {
					zoneid = object.getLong("zoneid");
					if (zoneid==null) {
						String szoneid = object.getString("zoneid");
						if (szoneid!=null) zoneid = Long.parseLong(szoneid);
					}
				}
				if (object.has("active")) active = object.getBoolean("active");
				if (object.has("custommenu")) custommenu = object.getBoolean("custommenu");
				if (object.has("func_bookroom")) func_bookroom = object.getBoolean("func_bookroom");
				if (object.has("func_roomservice")) func_roomservice = object.getBoolean("func_roomservice");
				if (object.has("func_ratehotel")) func_ratehotel = object.getBoolean("func_ratehotel");
				if (object.has("func_shop")) func_shop = object.getBoolean("func_shop");
				if (object.has("func_discounts")) func_discounts = object.getBoolean("func_discounts");
				if (object.has("func_activitieshotel")) func_activitieshotel = object.getBoolean("func_activitieshotel");
				if (object.has("func_activitiescity")) func_activitiescity = object.getBoolean("func_activitiescity");
				if (object.has("func_opendoor")) func_opendoor = object.getBoolean("func_opendoor");
				if (object.has("func_checkin")) func_checkin = object.getBoolean("func_checkin");
				if (object.has("func_club")) func_club = object.getBoolean("func_club");
				if (object.has("func_orders")) func_orders = object.getBoolean("func_orders");
				if (object.has("func_chat")) func_chat = object.getBoolean("func_chat");
				if (object.has("func_ratepersonal")) func_ratepersonal = object.getBoolean("func_ratepersonal");
				if (object.has("func_chain")) func_chain = object.getBoolean("func_chain");
				// getJSONArray throws if colours is not an array, and each element is read as a
				// string.
				if (object.has("colours")) {
					JSONArray jcolours = object.getJSONArray("colours");
					if (jcolours != null) {
						colours = new ArrayList<String>();
						for (int i = 0; i < jcolours.length(); i++) {
							String colour = jcolours.getString(i);
							colours.add(colour);
						}
					}
				}
				// Onity
				if (object.has("opendoor_type")) opendoor_type = object.getInt("opendoor_type");
				// The door URL and pin are read independently of opendoor_type; a missing key
				// leaves the previous value, null on a new instance.
				if (object.has("opendoor_onity_url")) opendoor_onity_url = object.getString("opendoor_onity_url");
				if (object.has("opendoor_onity_pin")) opendoor_onity_pin = object.getString("opendoor_onity_pin");
				if (object.has("checkin_type")) checkin_type = object.getInt("checkin_type");
				if (object.has("checkin_url")) checkin_url = object.getString("checkin_url");
				if (object.has("chatimage")) chatimage = object.getString("chatimage");
                // services
                if (object.has("services_menu")) func_services = object.getBoolean("services_menu");
                // Each language URL may be absent and then stays null, which both
                // getServiceUrlForLanguage and the menu's language check treat as no page for that
                // language.
                if (object.has("service_url_en")) urlServiceEn = object.getString("service_url_en");
                if (object.has("service_url_es")) urlServiceEs = object.getString("service_url_es");
                if (object.has("service_url_de")) urlServiceDe = object.getString("service_url_de");
                if (object.has("service_url_fr")) urlServiceFr = object.getString("service_url_fr");
                if (object.has("service_url_it")) urlServiceIt = object.getString("service_url_it");
            } catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public String getAddress() {
		return address;
	}
	public String getChainid() {
		return chainid;
	}
	public String getChainname() {
		return chainname;
	}
	public String getChatimage() {
		return chatimage;
	}
	public int getCheckin_type() {
        return checkin_type;
    }
	public String getCheckin_url() {
        return checkin_url;
    }
	public String getCity() {
		return city;
	}
	public List<String> getColours() {
		return colours;
	}
	public Double getDistance() {
		return distance;
	}
	public String getHid() {
		return hid;
	}
	public String getIcon_marker() {
		return icon_marker;
	}
	public Long getId() {
		return id;
	}
	public String getImage() {
		return image;
	}
	/**
	 * Returns the constructor's text, not a serialisation of the current fields.
	 */
	public String getJson() {
		return json;
	}
	public Double getLatitude() {
		return latitude;
	}
	public String getLinkreserve() {
		return linkreserve;
	}
	public Double getLongitude() {
		return longitude;
	}
	public String getName() {
		return name;
	}
	public String getOpendoor_onity_pin() {
		return opendoor_onity_pin;
	}
	public String getOpendoor_onity_url() {
		return opendoor_onity_url;
	}
	public int getOpendoor_type() {
		return opendoor_type;
	}
	public String getPhone() {
		return phone;
	}
	public String getProvince() {
		return province;
	}

    /**
     * Maps a language code to its URL: es, de, fr and it get their own field, and any other code,
     * null included, returns the English one, so "pt" gives urlServiceEn. A null URL for the
     * chosen language is returned as null, with no fallback to English.
     */
    public String getServiceUrlForLanguage(String language) {
        if ("es".equals(language)) {
            return urlServiceEs;
        } else if ("de".equals(language)) {
            return urlServiceDe;
        } else if ("fr".equals(language)) {
            return urlServiceFr;
        } else if ("it".equals(language)) {
            return urlServiceIt;
        } else {
            return urlServiceEn;
        }
    }

    public String getUrlServiceDe() {
        return urlServiceDe;
    }

    public String getUrlServiceEn() {
        return urlServiceEn;
    }

    public String getUrlServiceEs() {
        return urlServiceEs;
    }

    public String getUrlServiceFr() {
        return urlServiceFr;
    }

    public String getUrlServiceIt() {
        return urlServiceIt;
    }

    public Long getZoneid() {
		return zoneid;
	}
	public boolean isActive() {
		return active;
	}
	public boolean isCustommenu() {
		return custommenu;
	}
	public boolean isFunc_activitiescity() {
		return func_activitiescity;
	}
	public boolean isFunc_activitieshotel() {
		return func_activitieshotel;
	}
	public boolean isFunc_bookroom() {
		return func_bookroom;
	}
	public boolean isFunc_chain() {
		return func_chain;
	}
	public boolean isFunc_chat() {
		return func_chat;
	}
	public boolean isFunc_checkin() {
		return func_checkin;
	}
	public boolean isFunc_club() {
		return func_club;
	}
	public boolean isFunc_discounts() {
		return func_discounts;
	}
	public boolean isFunc_opendoor() {
		return func_opendoor;
	}
	public boolean isFunc_orders() {
		return func_orders;
	}
	public boolean isFunc_ratehotel() {
		return func_ratehotel;
	}
	public boolean isFunc_ratepersonal() {
		return func_ratepersonal;
	}
	public boolean isFunc_roomservice() {
		return func_roomservice;
	}
	public boolean isFunc_services() {
		return func_services;
	}
	public boolean isFunc_shop() {
		return func_shop;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setChainid(String chainid) {
		this.chainid = chainid;
	}
	public void setChainname(String chainname) {
		this.chainname = chainname;
	}
	public void setChatimage(String chatimage) {
		this.chatimage = chatimage;
	}
	public void setCheckin_type(int checkin_type) {
		this.checkin_type = checkin_type;
	}
	public void setCheckin_url(String checkin_url) {
        this.checkin_url = checkin_url;
    }
	public void setCity(String city) {
		this.city = city;
	}
	public void setColours(List<String> colours) {
		this.colours = colours;
	}
	public void setCustommenu(boolean custommenu) {
		this.custommenu = custommenu;
	}
	public void setDistance(Double distance) {
		this.distance = distance;
	}
	public void setFunc_activitiescity(boolean func_activitiescity) {
		this.func_activitiescity = func_activitiescity;
	}
	public void setFunc_activitieshotel(boolean func_activitieshotel) {
		this.func_activitieshotel = func_activitieshotel;
	}
	public void setFunc_bookroom(boolean func_bookroom) {
		this.func_bookroom = func_bookroom;
	}
	public void setFunc_chain(boolean func_chain) {
		this.func_chain = func_chain;
	}
	public void setFunc_chat(boolean func_chat) {
		this.func_chat = func_chat;
	}
	public void setFunc_checkin(boolean func_checkin) {
		this.func_checkin = func_checkin;
	}
	public void setFunc_club(boolean func_club) {
		this.func_club = func_club;
	}
	public void setFunc_discounts(boolean func_discounts) {
		this.func_discounts = func_discounts;
	}
	public void setFunc_opendoor(boolean func_opendoor) {
		this.func_opendoor = func_opendoor;
	}
	public void setFunc_orders(boolean func_orders) {
		this.func_orders = func_orders;
	}
	public void setFunc_ratehotel(boolean func_ratehotel) {
		this.func_ratehotel = func_ratehotel;
	}
	public void setFunc_ratepersonal(boolean func_ratepersonal) {
		this.func_ratepersonal = func_ratepersonal;
	}
	public void setFunc_roomservice(boolean func_roomservice) {
		this.func_roomservice = func_roomservice;
	}
	public void setFunc_services(boolean func_services) {
		this.func_services = func_services;
	}
	public void setFunc_shop(boolean func_shop) {
		this.func_shop = func_shop;
	}
	public void setHid(String hid) {
		this.hid = hid;
	}
	public void setIcon_marker(String icon_marker) {
		this.icon_marker = icon_marker;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public void setJson(String json) {
		this.json = json;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public void setLinkreserve(String linkreserve) {
		this.linkreserve = linkreserve;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setOpendoor_onity_pin(String opendoor_onity_pin) {
		this.opendoor_onity_pin = opendoor_onity_pin;
	}
	public void setOpendoor_onity_url(String opendoor_onity_url) {
		this.opendoor_onity_url = opendoor_onity_url;
	}
	public void setOpendoor_type(int opendoor_type) {
		this.opendoor_type = opendoor_type;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setProvince(String province) {
		this.province = province;
	}
    public void setUrlServiceDe(String urlServiceDe) {
        this.urlServiceDe = urlServiceDe;
    }

    public void setUrlServiceEn(String urlServiceEn) {
        this.urlServiceEn = urlServiceEn;
    }

    public void setUrlServiceEs(String urlServiceEs) {
        this.urlServiceEs = urlServiceEs;
    }

    public void setUrlServiceFr(String urlServiceFr) {
        this.urlServiceFr = urlServiceFr;
    }

    public void setUrlServiceIt(String urlServiceIt) {
        this.urlServiceIt = urlServiceIt;
    }

    public void setZoneid(Long zoneid) {
		this.zoneid = zoneid;
	}
}
