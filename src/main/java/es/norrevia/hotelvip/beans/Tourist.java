/*
 * Builds a tourism place from JSON, either all at once or by starting from an id and filling in
 * more later. Each fill only overwrites fields whose keys are present, so a listing entry can be
 * completed by a later, fuller object. Fields never sent stay null.
 */
package es.norrevia.hotelvip.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean class that holds a tourism place, as getTourist lists it and getPlace details it.
 */
public class Tourist implements Serializable {

    private String id;
    private String name;
    private String image;
    private List<String> images;
    private String timetable;
    private String price;
    private String description;
    private String phone;
    private String web;
    /**
     * Boxed so that a place without coordinates holds null rather than 0.0.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Kept as the server's text and not parsed as a number.
     */
    private String distance;

    /**
     * Only the id is known; fill completes it.
     */
    public Tourist(String id) {
        this.id = id;
    }

    /**
     * Without an "id" key the id stays null.
     */
    public Tourist(JSONObject object) {
        this.fill(object);
    }

    /**
     * Reads the keys present; "latitude" and "longitude" are JSON numbers.
     */
    public void fill(JSONObject object) {
        // A null object leaves every field as it was.
        if (object != null) {
            // One try covers all keys: the first value of the wrong type throws and is printed,
            // and every key after it in this order stays unread, including images, which comes
            // last.
            try {
                if (object.has("id")) {
                    this.id = object.getString("id");
                }
                if (object.has("name")) {
                    this.name = object.getString("name");
                }
                if (object.has("image")) {
                    this.image = object.getString("image");
                }
                if (object.has("timetable")) {
                    this.timetable = object.getString("timetable");
                }
                if (object.has("price")) {
                    this.price = object.getString("price");
                }
                if (object.has("description")) {
                    this.description = object.getString("description");
                }
                if (object.has("phone")) {
                    this.phone = object.getString("phone");
                }
                if (object.has("web")) {
                    this.web = object.getString("web");
                }
                if (object.has("latitude")) {
                    this.latitude = object.getDouble("latitude");
                }
                if (object.has("longitude")) {
                    this.longitude = object.getDouble("longitude");
                }
                if (object.has("distance")) {
                    this.distance = object.getString("distance");
                }
                // The list is rebuilt from scratch only when "images" is sent; for example
                // ["a.jpg","b.jpg"] gives a two-item list, while a fill without the key keeps the
                // old list.
                if (object.has("images")) {
                    JSONArray arr = object.getJSONArray("images");
                    images = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        images.add(arr.getString(i));
                    }
                }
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

    public String getImage() {
        return image;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show in this place.
     */
    public List<String> getImages() {
        return images;
    }

    public String getTimetable() {
        return timetable;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getPhone() {
        return phone;
    }

    public String getWeb() {
        return web;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getDistance() {
        return distance;
    }
}
