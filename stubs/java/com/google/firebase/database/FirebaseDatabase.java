// Stand-in for the Firebase Realtime Database: a plain database in the app's process, a tree
// of values under paths whose listeners hear each change on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {

    /**
     * The tree lives only in this process's memory, so it is lost when the process ends and shared
     * with no other device, unlike Firebase.
     */
    private static FirebaseDatabase instance;

    /** The tree: each node a TreeMap in Firebase's key order, each leaf a String, Boolean, Long or Double. */
    private final TreeMap<String, Object> root = new TreeMap<String, Object>(DataSnapshot.KEY_ORDER);
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private static class Listener {
        final List<String> path;
        final Object listener;
        Object last; // value at path as the listener last heard it

        Listener(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    /**
     * Needs no FirebaseApp initialised first, unlike Firebase, which throws without one.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /** Sets each path (relative to base) to its value, null removing it, then tells the listeners what changed. */
    synchronized void write(List<String> base, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            List<String> path = new ArrayList<String>(base);
            // Keys are taken as they are, unlike Firebase, which rejects keys containing '.', '#',
            // '$', '[' or ']'.
            for (String key : e.getKey().split("/")) if (!key.isEmpty()) path.add(key);
            set(path, normalise(e.getValue()));
        }
        for (Listener l : listeners) changed(l, read(l.path));
    }

    private void set(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        List<TreeMap<String, Object>> nodes = new ArrayList<TreeMap<String, Object>>();
        TreeMap<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            nodes.add(node);
            Object child = node.get(key);
            if (!(child instanceof TreeMap)) {
                if (value == null) return;
                child = new TreeMap<String, Object>(DataSnapshot.KEY_ORDER);
                node.put(key, child);
            }
            node = (TreeMap<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        if (value == null) node.remove(last);
        else node.put(last, value);
        for (int i = nodes.size() - 1; i >= 0 && node.isEmpty(); i--) { // no empty nodes, as in Firebase
            nodes.get(i).remove(path.get(i));
            node = nodes.get(i);
        }
    }

    /** Whole numbers become Long and other numbers Double, maps become nodes; empty nodes and nulls are nothing. */
    private static Object normalise(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte
                    || d == Math.rint(d) && !Double.isInfinite(d)) return ((Number) value).longValue();
            return d;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<String, Object>(DataSnapshot.KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalise(e.getValue());
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        // Any other object is kept as it is, unlike Firebase, which turns a bean's getters into
        // children.
        return value;
    }

    private static Object copy(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<String, Object> out = new TreeMap<String, Object>(DataSnapshot.KEY_ORDER);
        for (Map.Entry<String, Object> e : ((TreeMap<String, Object>) node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    synchronized void add(List<String> path, Object listener) {
        Listener l = new Listener(path, listener);
        listeners.add(l);
        if (listener instanceof ValueEventListener) { // it hears the current value, even none
            l.last = read(path);
            deliver(l, new DataSnapshot(path, l.last), null, 'v');
        } else {
            changed(l, read(path)); // it hears the children there are
        }
    }

    synchronized void remove(List<String> path, Object listener) {
        for (Listener l : listeners) if (l.listener == listener && l.path.equals(path)) listeners.remove(l);
    }

    /** Posts the events between what the listener last heard and now; a write that changes nothing posts none. */
    private void changed(Listener l, Object now) {
        Object before = l.last;
        l.last = now;
        if (before == null ? now == null : before.equals(now)) return;
        if (l.listener instanceof ValueEventListener) {
            deliver(l, new DataSnapshot(l.path, now), null, 'v');
            return;
        }
        Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : new HashMap<String, Object>();
        Map<String, Object> cur = now instanceof Map ? (Map<String, Object>) now : new HashMap<String, Object>();
        for (String key : old.keySet()) if (!cur.containsKey(key)) deliver(l, child(l.path, key, old.get(key)), null, 'r');
        String previous = null;
        for (Map.Entry<String, Object> e : cur.entrySet()) {
            Object was = old.get(e.getKey());
            if (was == null) deliver(l, child(l.path, e.getKey(), e.getValue()), previous, 'a');
            else if (!was.equals(e.getValue())) deliver(l, child(l.path, e.getKey(), e.getValue()), previous, 'c');
            previous = e.getKey();
        }
    }

    private static DataSnapshot child(List<String> path, String key, Object value) {
        List<String> childPath = new ArrayList<String>(path);
        childPath.add(key);
        return new DataSnapshot(childPath, value);
    }

    private void deliver(final Listener l, final DataSnapshot snapshot, final String previous, final char kind) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(l)) return;
                if (kind == 'v') ((ValueEventListener) l.listener).onDataChange(snapshot);
                else if (kind == 'a') ((ChildEventListener) l.listener).onChildAdded(snapshot, previous);
                else if (kind == 'c') ((ChildEventListener) l.listener).onChildChanged(snapshot, previous);
                else ((ChildEventListener) l.listener).onChildRemoved(snapshot);
            }
        });
    }
}
