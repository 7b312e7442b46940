/*
 * Holds a door-key record read from JSON: an id plus the "onityauthcode" and "onitypin" strings
 * and a forcesync flag, all copied by fill.
 */
package es.norrevia.hotelvip.beans;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenDoorOnityKey implements Serializable {

    private Long id;
    private String authcode;
    private String pin;
    private boolean forcesync;

    /**
     * A null object is accepted: fill skips it, leaving id, authcode and pin null and forcesync
     * false.
     */
    public OpenDoorOnityKey(JSONObject object) {
        this.fill(object);
    }

    public void fill(JSONObject object) {

        if (object != null) {
            try {
                if (object.has("id")) {
                    // getLong reads the id as a number; a value it cannot convert throws, and the
                    // remaining keys are skipped.
                    id = object.getLong("id");
                }
                if (object.has("onityauthcode")) {
                    authcode = object.getString("onityauthcode");
                }
                if (object.has("onitypin")) {
                    pin = object.getString("onitypin");
                }
                // Unlike the other fields, forcesync is reset to false when the key is missing, so
                // every fill decides it afresh.
                if (object.has("forcesync")) {
                    forcesync = object.getBoolean("forcesync");
                } else {
                    forcesync = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getAuthcode() {
        return authcode;
    }

    public Long getId() {
        return id;
    }

    public String getPin() {
        return pin;
    }

    public boolean isForcesync() {
        return forcesync;
    }

    public void setAuthcode(String authcode) {
        this.authcode = authcode;
    }

    public void setForcesync(boolean forcesync) {
        this.forcesync = forcesync;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
