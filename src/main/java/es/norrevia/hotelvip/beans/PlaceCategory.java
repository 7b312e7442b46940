package es.norrevia.hotelvip.beans;

import java.io.Serializable;

/**
 * One category of places around the hotel: its id (the server's section), the text shown, the
 * background name ("hoomvip_places_" + background) and the activity it opens.
 */
public class PlaceCategory implements Serializable {

    private String id;
    private String text;
    private String background;
    private String action;

    public PlaceCategory(String id, String text, String background, String action) {
        this.id = id;
        this.text = text;
        this.background = background;
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getBackground() {
        return background;
    }

    public String getAction() {
        return action;
    }
}
