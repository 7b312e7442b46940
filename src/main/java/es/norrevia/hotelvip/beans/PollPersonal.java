/*
 * Reads one staff member of a poll from JSON and keeps the raw JSON text beside the parsed fields.
 */
package es.norrevia.hotelvip.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One staff member to rate: the poll id, the person's name and image, and the stars shown first.
 */
public class PollPersonal {

    private Long id;
    private String name;
    private String image;
    /**
     * Stays 0 when the JSON has no defval key.
     */
    private int defval = 0;
    private String json;

    public PollPersonal(JSONObject object) {

        // Taken before fill, so getJson gives the object's text as received, including keys this
        // class does not read.
        this.json = object.toString();
        this.fill(object);
    }

    public void fill(JSONObject object) {

        if (object != null) {
            // Keys are read in this order and only when present; a value of the wrong type throws
            // and is printed, and that key and every key after it stay unread.
            try {
                if (object.has("id")) {
                    this.id = object.getLong("id");
                }

                if (object.has("name")) {
                    this.name = object.getString("name");
                }

                if (object.has("image")) {
                    this.image = object.getString("image");
                }

                if (object.has("defval")) {
                    this.defval = object.getInt("defval");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public int getDefval() {
        return defval;
    }

    public String getJson() {
        return json;
    }
}
