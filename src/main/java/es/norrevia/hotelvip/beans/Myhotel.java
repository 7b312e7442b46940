/*
 * Turns a hotel JSON object into a bean: the constructor stores the object's text in json, then
 * fill copies id, title, image, description, height, the room-service flag, the menu image and the
 * gallery. Optional keys that are absent leave their fields unchanged, while height and
 * isroomservice are reset to defaults on each fill before being read. A JSONException inside fill
 * stops reading at that key and is only printed, so later keys stay unread.
 */
package es.norrevia.hotelvip.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myhotel {

    private String id;
    private String title;
    private String image;
    private String description;
    private Float height;
    private String logo;
    private Boolean isroomservice;
    private List<String> images;
    private String json;
    private String image_menu;

    public Myhotel(JSONObject object) {

        // object must be non-null, as toString is called before fill checks for null.
        this.json = object.toString();

        this.fill(object);
    }

    public void fill(JSONObject object) {

        if (object != null) {
            try {
                if (object.has("id")) {

                    this.id = object.getString("id");
                }

                if (object.has("title")) {
                    this.title = object.getString("title");
                }

                if (object.has("image")) {
                    this.image = object.getString("image");
                }

                // Reset before the key is checked, so a refill without "height", or with an empty
                // one, gives 0 rather than the earlier value.
                this.height = 0f;
                if (object.has("height")) {
                    String h = object.getString("height");
                    if (h != null && !h.isEmpty()) {
                        // A two-letter unit suffix is dropped before parsing, e.g. "120px" becomes
                        // 120.0 and "120" stays 120.0. A value that still does not parse leaves
                        // the height at 0.
                        String num = h;
                        // Both of the last two characters must be letters: "1.5em" becomes "1.5",
                        // while "12a" is left whole, fails to parse and keeps 0.
                        if (h.length() >= 2 && Character.isLetter(h.charAt(h.length() - 1))
                                && Character.isLetter(h.charAt(h.length() - 2))) {
                            num = h.substring(0, h.length() - 2);
                        }
                        try {
                            this.height = Float.parseFloat(num);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Only the exact text "1" sets true; "0", "true" or an absent key all give false.
                this.isroomservice = false;
                if (object.has("isroomservice")) {
                    String isrs = object.getString("isroomservice");
                    if (isrs != null && isrs.equals("1")) {
                        this.isroomservice = true;
                    }
                }

                if (object.has("description")) {
                    this.description = object.getString("description");
                }

                // The "image_menu" key is read into logo here and again into image_menu below, so
                // both getters return the same text.
                if (object.has("image_menu")) {
                    this.logo = object.getString("image_menu");
                }

                if (object.has("images")) {
                    JSONArray arr = object.getJSONArray("images");
                    // An empty array leaves images as it was, null after construction, so callers
                    // can get null instead of an empty list.
                    if (arr != null && arr.length() > 0) {

                        images = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            // Each element is read with getString; one that throws ends fill, with
                            // the images read so far kept in the new list.
                            images.add(arr.getString(i));

                        }
                    }

                }

                if (object.has("image_menu")) {
                    this.image_menu = object.getString("image_menu");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public Float getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getImage_menu() {
        return image_menu;
    }

    public List<String> getImages() {
        return images;
    }

    public Boolean getIsroomservice() {
        return isroomservice;
    }

    public String getJson() {
        return json;
    }

    public String getLogo() {
        return logo;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImage_menu(String image_menu) {
        this.image_menu = image_menu;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setIsroomservice(Boolean isroomservice) {
        this.isroomservice = isroomservice;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
