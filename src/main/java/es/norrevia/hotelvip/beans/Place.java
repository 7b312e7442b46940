/*
 * Holds a point of interest, filled from one of two JSON layouts or set directly through
 * constructors and setters. fill reads the detail layout, with numeric "latitude"/"longitude";
 * fillFromMarkers reads the marker layout, with string "lat"/"lng", a "type" and an icon file name
 * that it maps to one of the PLACE_ICON_ names. Both copy only keys that are present, so a Place
 * can be filled in steps, and both stop at the first JSONException, which is only printed. loaded
 * is kept apart from the JSON and changes only through setLoaded.
 */
package es.norrevia.hotelvip.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean class that holds the information of an interesting place
 */
public class Place implements Serializable {

    /**
     * Names that fillFromMarkers stores in icon after matching the server's icon file name;
     * PLACE_ICON_RESTAURANT is also its fallback.
     */
    private static final String PLACE_ICON_DO = "hoomvip_map_icon_do";
    private static final String PLACE_ICON_MUSEUM = "hoomvip_map_icon_museum";
    private static final String PLACE_ICON_NIGHT = "hoomvip_map_icon_night";
    private static final String PLACE_ICON_RESTAURANT = "hoomvip_map_icon_restaurant";
    private static final String PLACE_ICON_SHOP = "hoomvip_map_icon_shop";
    private static final String PLACE_ICON_SNACK = "hoomvip_map_icon_snack";
    private static final String PLACE_ICON_THEATRE = "hoomvip_map_icon_theatre";
    private static final String PLACE_ICON_TOURIST = "hoomvip_map_icon_tourist";

    public static final String TYPE_AROUND = "around";
    public static final String TYPE_TOURIST = "tourist";
    public static final String TYPE_RECOMENDATION = "recomendation";

    private String id;
    private String title;
    private String subtitle;
    private String icon;
    private String banner;
    private String type;
    private String address;
    private String phone;
    private String web;
    private String menu;
    private String description;
    private List<String> images;
    /**
     * Boxed, so a place whose JSON lacks coordinates keeps null rather than 0.0.
     */
    private Double latitude;
    private Double longitude;
    private String logo;
    /**
     * Neither fill method touches this flag; it starts false and changes only through setLoaded.
     */
    private boolean loaded = false;
    /**
     * Kept as the server's text, not parsed to a number.
     */
    private String distance;

    /**
     * Leaves every field null and loaded false, for filling afterwards with fill, fillFromMarkers
     * or setters.
     */
    public Place() {
    }

    /**
     * images becomes a one-element list holding image, even when image is null; subtitle, banner,
     * address and the other text fields stay null.
     */
    public Place(final String id, final String title, final String icon, final Double latitude, final Double longitude,
                 final String image) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.latitude = latitude;
        this.longitude = longitude;
        images = new ArrayList<String>() {{
            add(image);
        }};
    }

    /**
     * Sets the five given texts only; coordinates, icon and images stay null.
     */
    public Place(String id, String title, String subtitle, String banner, String logo) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.banner = banner;
        this.logo = logo;
    }


    /**
     * A null object is accepted and gives an empty Place, since fill skips null.
     */
    public Place(JSONObject object) {

        this.fill(object);

    }

    /**
     * Does not read "type", "icon", "lat" or "lng"; those fields keep whatever they held.
     */
    public void fill(JSONObject object) {
        if (object != null) {
            try {
                if (object.has("id")) {
                    this.id = object.getString("id");
                }
                if (object.has("title")) {
                    this.title = object.getString("title");
                }

                if (object.has("banner")) {
                    this.banner = object.getString("banner");
                }

                if (object.has("subtitle")) {
                    this.subtitle = object.getString("subtitle");
                }

                if (object.has("address")) {
                    this.address = object.getString("address");
                }

                if (object.has("phone")) {
                    this.phone = object.getString("phone");
                }

                if (object.has("web")) {
                    this.web = object.getString("web");
                }

                if (object.has("menu")) {
                    this.menu = object.getString("menu");
                }

                if (object.has("description")) {
                    this.description = object.getString("description");
                }

                if (object.has("latitude")) {
                    // getDouble expects a number here, unlike the string "lat" read by
                    // fillFromMarkers; a value it cannot convert throws and ends the fill, so the
                    // keys below stay unread.
                    this.latitude = object.getDouble("latitude");
                }
                if (object.has("longitude")) {
                    this.longitude = object.getDouble("longitude");
                }
                if (object.has("image_logo")) {
                    this.logo = object.getString("image_logo");
                }
                if (object.has("distance")) {
                    this.distance = object.getString("distance");
                }

                if (object.has("images")) {
                    JSONArray arr = object.getJSONArray("images");
                    // An empty array keeps the previous images list, null on a fresh object; a
                    // non-empty one replaces it.
                    if (arr.length() > 0) {
                        images = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            // Each element must be a JSON string: any other value makes the cast
                            // throw ClassCastException, which the JSONException handler does not
                            // catch.
                            String ss = (String) arr.get(i);
                            images.add(ss);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Reads the marker layout: the same keys as fill, plus "type", string coordinates and an icon
     * mapping; icon is always overwritten, even when the key is absent.
     */
    public void fillFromMarkers(JSONObject object) {

        if (object != null) {
            try {
                if (object.has("id")) {
                    this.id = object.getString("id");
                }
                if (object.has("title")) {
                    this.title = object.getString("title");
                }

                if (object.has("banner")) {
                    this.banner = object.getString("banner");
                }

                if (object.has("subtitle")) {
                    this.subtitle = object.getString("subtitle");
                }

                if (object.has("type")) {
                    this.type = object.getString("type");
                }

                if (object.has("address")) {
                    this.address = object.getString("address");
                }

                if (object.has("phone")) {
                    this.phone = object.getString("phone");
                }

                if (object.has("web")) {
                    this.web = object.getString("web");
                }

                if (object.has("menu")) {
                    this.menu = object.getString("menu");
                }

                if (object.has("description")) {
                    this.description = object.getString("description");
                }

                // Same images rule as in fill: only a non-empty array replaces the list, and each
                // element must be a string.
                if (object.has("images")) {
                    JSONArray arr = object.getJSONArray("images");
                    if (arr.length() > 0) {
                        images = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            String ss = (String) arr.get(i);
                            images.add(ss);
                        }
                    }
                }

                if (object.has("lat")) {
                    String lat = object.getString("lat");

                    // Empty text is skipped and text that does not parse is dropped by the empty
                    // catch, both leaving latitude unchanged; "40.4168" gives 40.4168.
                    if (lat != null && !lat.isEmpty()) {
                        try {
                            this.latitude = Double.parseDouble(lat);
                        } catch (Exception e) {
                        }
                    }
                }

                if (object.has("lng")) {

                    String lng = object.getString("lng");
                    // Same rule as latitude: "-3.7038" gives -3.7038, while "" or "n/a" keeps the
                    // previous longitude.
                    if (lng != null && !lng.isEmpty()) {
                        try {
                            this.longitude = Double.parseDouble(lng);
                        } catch (Exception e) {
                        }
                    }
                }

                if (object.has("image_logo")) {
                    this.logo = object.getString("image_logo");
                }

                if (object.has("distance")) {
                    this.distance = object.getString("distance");
                }

                // Set before the match so any unknown or absent icon ends as the restaurant icon,
                // e.g. "dot_museum.svg" gives PLACE_ICON_MUSEUM but "dot_bar.svg" gives
                // PLACE_ICON_RESTAURANT.
                this.icon = PLACE_ICON_RESTAURANT;
                if (object.has("icon")) {
                    String ico = object.getString("icon");

                    // The match is exact and case-sensitive, so "Dot_Night.svg" falls through to
                    // the restaurant default.
                    switch (ico) {
                        case "dot_restaurant.svg":
                            this.icon = PLACE_ICON_RESTAURANT;
                            break;
                        case "dot_tapas.svg":
                            this.icon = PLACE_ICON_SNACK;
                            break;
                        case "dot_shopping.svg":
                            this.icon = PLACE_ICON_SHOP;
                            break;
                        case "dot_theatre.svg":
                            this.icon = PLACE_ICON_THEATRE;
                            break;
                        case "dot_museum.svg":
                            this.icon = PLACE_ICON_MUSEUM;
                            break;
                        case "dot_hacer.svg":
                            this.icon = PLACE_ICON_DO;
                            break;
                        case "dot_night.svg":
                            this.icon = PLACE_ICON_NIGHT;
                            break;
                        case "dot_tourist.svg":
                            this.icon = PLACE_ICON_TOURIST;
                            break;
                    }
                }

            } catch (JSONException e) {
                // Only prints; fields read before the failing key keep their new values, and a
                // failure before the icon step leaves icon unchanged.
                e.printStackTrace();
            }


        }

    }

    public String getAddress() {
        return address;
    }

    public String getBanner() {
        return banner;
    }

    public String getDescription() {
        return description;
    }

    public String getDistance() {
        return distance;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public List<String> getImages() {
        return images;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getLogo() {
        return logo;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getMenu() {
        return menu;
    }

    public String getPhone() {
        return phone;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getWeb() {
        return web;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    /**
     * Returns the id alone, which is null when none was set; places sharing an id print alike.
     */
    @Override
    public String toString() {
        return id;
    }
}
