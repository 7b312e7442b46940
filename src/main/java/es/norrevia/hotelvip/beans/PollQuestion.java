/*
 * Represents one survey question: JSON-built questions take only id and text from fill, while the
 * four-argument constructor sets id, type, text and default directly, as Poll does for its comment
 * question.
 */
package es.norrevia.hotelvip.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class PollQuestion {

    public static final int TYPE_RATING = 0;
    public static final int TYPE_TEXT = 1;
    private String id;
    private String text;
    /**
     * fill never reads a type, so questions built from JSON stay TYPE_RATING (0).
     */
    private int type = TYPE_RATING;
    /**
     * Defaults to Integer 1 for JSON-built questions; the four-argument constructor replaces it,
     * with null in Poll's case.
     */
    private Object defval = 1;
    /**
     * Separate from defval and null until setSetval stores a value.
     */
    private Object setval;

    public PollQuestion(String id, int type, String text, Object defval) {
        this.id = id;
        this.type = type;
        this.text = text;
        this.defval = defval;
    }

    public PollQuestion(JSONObject object) {
        this.fill(object);
    }

    public void fill(JSONObject object) {

        if (object != null) {
            try {
                if (object.has("id")) {

                    this.id = object.getString("id");
                }

                if (object.has("question")) {
                    this.text = object.getString("question");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Object getDefval() {
        return defval;
    }

    public String getId() {
        return id;
    }

    public Object getSetval() {
        return setval;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public void setDefval(Object defval) {
        this.defval = defval;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSetval(Object setval) {
        this.setval = setval;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }
}
