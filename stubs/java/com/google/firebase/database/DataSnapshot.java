// Stand-in for the Firebase Realtime Database's DataSnapshot: a value read at one path.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    /** Firebase's key order: keys that are 32-bit integers first, by value, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String x, String y) {
            Integer a = asInt(x), b = asInt(y);
            if (a != null && b != null) return a.compareTo(b);
            if (a != null || b != null) return a != null ? -1 : 1;
            return x.compareTo(y);
        }
    };

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private final List<String> path;
    private final Object value;

    DataSnapshot(List<String> path, Object value) {
        this.path = path;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** A node's children in key order; none for a leaf. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                List<String> childPath = new ArrayList<String>(path);
                childPath.add(e.getKey());
                children.add(new DataSnapshot(childPath, e.getValue()));
            }
        }
        return children;
    }

    /** A node as a Map of its children's values, a whole number as Long; null when nothing is there. */
    public Object getValue() {
        return value;
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }
}
