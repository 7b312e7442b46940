/*
 * Groups a titled list of Info entries, building one Info per object of a JSON array through fill.
 */
package es.norrevia.hotelvip.beans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoCategory {

    private String  title;
    private ArrayList<Info> infos;

    public InfoCategory(String title, JSONArray array) {
        this.fill(title, array);
    }

    public void fill(String title, JSONArray array) {

        try {

            this.title = title;

            // A null array leaves infos as it was, null right after construction; otherwise each
            // call replaces the list, and an element that fails to read stops the loop with the
            // earlier entries kept.
            if (array != null) {

                infos = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    infos.add(new Info(jsonObject));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Info> getInfos() {
        return infos;
    }

    public String getTitle() {
        return title;
    }

    public void setInfos(ArrayList<Info> infos) {
        this.infos = infos;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
