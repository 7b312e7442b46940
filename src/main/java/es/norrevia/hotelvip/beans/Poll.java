/*
 * Builds a survey from JSON: the constructor stores the object's text in json, then fill reads id,
 * intro, the comments flag and one PollQuestion per entry of "questions". When comments are
 * active, fill appends a free-text question whose text is the rating_comments string resource,
 * fetched through HotelvipApp's context.
 */
package es.norrevia.hotelvip.beans;

import es.norrevia.hotelvip.HotelvipApp;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poll {

    private String id;
    private String intro;
    private Boolean activecomments = false;
    private String json;
    private ArrayList<PollQuestion> questions;

    public Poll(JSONObject object) {

        // object must be non-null, since toString runs before fill's null check.
        this.json = object.toString();
        this.fill(object);
    }

    public void fill(JSONObject object) {

        if (object != null) {
            try {
                if (object.has("id")) {

                    this.id = object.getString("id");
                }

                if (object.has("intro")) {
                    this.intro = object.getString("intro");
                }

                // Only "1" turns comments on; nothing in fill sets the flag back to false, so a
                // later fill with "0" keeps an earlier true.
                if (object.has("active_comments")) {
                    String active = object.getString("active_comments");

                    if (active.equals("1")) {
                        activecomments = true;
                    }
                }

                if (object.has("questions")) {

                    // The list is replaced whenever the key is present, even if the array is
                    // empty.
                    questions = new ArrayList<>();

                    JSONArray array = object.getJSONArray("questions");

                    if (array != null) {

                        if (array.length() > 0) {

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject questionObject = array.getJSONObject(i);
                                questions.add(new PollQuestion(questionObject));
                            }
                        }
                    }
                }

                // Without a "questions" key the old list is kept, so each such fill with comments
                // active appends one more comment question; e.g. two calls give two.
                if (activecomments) {
                    if (questions == null) {
                        questions = new ArrayList<>();
                    }

                    // Null id and null default value, type TYPE_TEXT, placed after every server
                    // question.
                    questions.add(new PollQuestion(null, PollQuestion.TYPE_TEXT, HotelvipApp.getAppContext().getString(R.string.rating_comments), null));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Boolean getActivecomments() {
        return activecomments;
    }

    public String getId() {
        return id;
    }

    public String getIntro() {
        return intro;
    }

    public String getJson() {
        return json;
    }

    public ArrayList<PollQuestion> getQuestions() {
        return questions;
    }

    public void setActivecomments(Boolean activecomments) {
        this.activecomments = activecomments;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setQuestions(ArrayList<PollQuestion> questions) {
        this.questions = questions;
    }
}
