/*
 * Holds one contact entry (title, phone, address, web), either read from a JSON object or built as
 * a bare title row. The JSON constructor keeps the object's text in json and then copies the known
 * keys through fill, which can be called again later to overwrite fields from another object.
 */
package es.norrevia.hotelvip.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class Info {

    public static final int TYPE_INFO = 1;
    public static final int TYPE_HEADER = 0;
    private String title;
    private String phone;
    private String address;
    private String web;
    private String json;
    /**
     * Starts at 1, TYPE_INFO, so every JSON-built entry is an info row; only the title constructor
     * or setType can make it TYPE_HEADER (0).
     */
    private int type = 1;

    public Info(String title, int type) {
        this.title = title;
        this.type = type;
    }

    public Info(JSONObject object) {

        // object must not be null here, since toString runs before the null check in fill.
        this.json = object.toString();
        this.fill(object);
    }

    /**
     * A missing key leaves its field unchanged, and if a getter throws, the fields read before it
     * keep their new values.
     */
    public void fill(JSONObject object) {

        if (object != null) {
            try {
                if (object.has("name")) {

                    this.title = object.getString("name");
                }

                if (object.has("phone")) {
                    this.phone = object.getString("phone");
                }

                if (object.has("web")) {
                    this.web = object.getString("web");
                }
                if (object.has("address")) {
                    this.address = object.getString("address");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public String getAddress() {
        return address;
    }

    public String getJson() {
        return json;
    }

    public String getPhone() {
        return phone;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getWeb() {
        return web;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWeb(String web) {
        this.web = web;
    }
}
