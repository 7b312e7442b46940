package com.sydavo.ble;

import org.json.JSONObject;

/**
 * A row class that is also exchanged with the sync server as JSON.
 */
interface DataRecord {
    void fillFromJson(JSONObject o);

    JSONObject toJson();
}
