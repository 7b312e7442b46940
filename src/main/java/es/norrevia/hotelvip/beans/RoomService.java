/*
 * Maps a room-service offer from JSON: fill reads id, name, description, image, schedule, two 0/1
 * flags, a list of RoomServiceOption built from "numbers", and a status code. The two flags are
 * reset to false on each fill before being read, while other absent keys keep their previous
 * values.
 */
package es.norrevia.hotelvip.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomService {

    /**
     * The status field holds one of these; fill copies the server's "status" integer as is,
     * without checking it against them.
     */
    public static int STATUS_NONE = 0;
    public static int STATUS_PENDING = 1;
    public static int STATUS_OK = 2;
    public static int STATUS_CANCEL = 3;

    private String id;
    private String title;
    private String description;
    private List<RoomServiceOption> options;
    /**
     * Starts at 0 and is set only through setOptionselected; fill leaves it alone.
     */
    private int optionselected = 0;
    private String schedule;
    private Boolean showdatepicker;
    private Boolean visiblenumber;
    private String image;
    private int status = STATUS_NONE;

    public RoomService(JSONObject object) {

        // A null object is accepted and leaves every field at its default, status STATUS_NONE.
        this.fill(object);
    }

    public void fill(JSONObject object) {

        if (object != null) {

            try {

                if (object.has("id")) {
                    id = object.getString("id");
                }

                if (object.has("name")) {
                    this.title = object.getString("name");
                }

                if (object.has("description")) {
                    this.description = object.getString("description");
                }

                // The text "null" counts as no description, e.g. "null" becomes null while "None"
                // stays; this runs even without the key, so it also clears a value stored by
                // setDescription.
                if (this.description != null && "null".equals(this.description)) {
                    this.description = null;
                }

                if (object.has("image")) {
                    this.image = object.getString("image");
                }

                // Reset before reading, so only an integer 1 gives true: 0, 2 or an absent key
                // give false; the same holds for showdatepicker below.
                this.visiblenumber = false;
                if (object.has("visible_numbers")) {
                    // A value getInt cannot convert throws and ends the fill, leaving later keys
                    // such as "numbers" and "status" unread.
                    int vn = object.getInt("visible_numbers");

                    if (vn == 1) {
                        this.visiblenumber = true;
                    }
                }

                this.showdatepicker = false;
                if (object.has("show_datepicker")) {

                    int sdp = object.getInt("show_datepicker");
                    if (sdp == 1) {
                        this.showdatepicker = true;
                    }
                }

                if (object.has("schedule")) {
                    this.schedule = object.getString("schedule");
                }

                if (object.has("numbers")) {

                    // Unlike Myhotel's images, the list is replaced whenever the key is present,
                    // so an empty array gives an empty list rather than the old one.
                    this.options = new ArrayList<RoomServiceOption>();

                    JSONArray arr = object.getJSONArray("numbers");
                    if (arr != null && arr.length() > 0) {

                        for (int i = 0; i < arr.length(); i++) {

                            // Each element must be an object; one that is not throws and stops the
                            // loop with the earlier options kept.
                            JSONObject opt = arr.getJSONObject(i);

                            this.options.add(new RoomServiceOption(opt));

                        }
                    }
                }

                // Without the key, status keeps its previous value, STATUS_NONE on a fresh object.
                if (object.has("status")) {
                    int s = object.getInt("status");
                    this.status = s;
                }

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

    public List<RoomServiceOption> getOptions() {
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

    public void setOptions(List<RoomServiceOption> options) {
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
