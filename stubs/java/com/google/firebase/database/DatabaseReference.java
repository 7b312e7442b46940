// Stand-in for the Firebase Realtime Database's DatabaseReference: one path of the in-process database.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The reference at a path below this one ("a" or "a/b"). */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<String>(path);
        for (String key : pathString.split("/")) if (!key.isEmpty()) childPath.add(key);
        return new DatabaseReference(database, childPath);
    }

    /** Sets each named child (a path below this one), a null value removing it; the others stay. */
    public void updateChildren(Map<String, Object> update) {
        database.write(path, update);
    }

    public void removeValue() {
        database.write(path, Collections.<String, Object>singletonMap("", null));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.add(path, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.add(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.remove(path, listener);
    }
}
