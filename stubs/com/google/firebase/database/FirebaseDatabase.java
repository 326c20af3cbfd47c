/*
 * Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase), which is
 * not served here. One in-memory tree per process; listeners are called on the main looper.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Nothing is persisted or synced between devices, and only the root reference is offered; Firebase
 * also has getReference(String), offline persistence and goOnline/goOffline.
 */
public class FirebaseDatabase {

    /** Children sort by key: integer keys first, by value, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static FirebaseDatabase instance;

    /** null, or an unmodifiable value: a key-sorted Map of children, String, Long, Double or Boolean. */
    private Object root;
    private final List<Listener> listeners = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastPushRandom = new int[12];
    private long lastPushTime = -1;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    synchronized Object read(String[] path) {
        return get(root, path);
    }

    /** Stores a plain value (see ValueMapper.toPlain) at path; null removes it. */
    void write(String[] path, Object plain) {
        List<Runnable> childEvents = new ArrayList<>(), valueEvents = new ArrayList<>();
        synchronized (this) {
            Object oldRoot = root;
            root = put(root, path, 0, plain);
            for (Listener listener : listeners) {
                listener.collectEvents(get(oldRoot, listener.path), get(root, listener.path),
                        listener.callback instanceof ValueEventListener ? valueEvents : childEvents);
            }
        }
        post(childEvents); // child events first, so value listeners come last, as in Firebase
        post(valueEvents);
    }

    void addListener(String[] path, Object callback) {
        Listener listener = new Listener(path, callback);
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            listeners.add(listener);
            Object current = get(root, path);
            if (callback instanceof ValueEventListener) {
                listener.collectEvents(new Object(), current, events); // first call: the current value
            } else {
                listener.collectEvents(null, current, events); // first calls: every existing child
            }
        }
        post(events);
    }

    /**
     * Drops the callback from every path it was added to, while Firebase's removeEventListener
     * removes it only from the query it is called on; events already posted for it are skipped
     * through the active flag.
     */
    synchronized void removeListener(Object callback) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).callback == callback) listeners.remove(i).active = false;
        }
    }

    /** A key for push(): 8 characters of time then 12 random ones, so keys sort in creation order. */
    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime; // same (or earlier) millisecond: count the random part up
            int i = lastPushRandom.length - 1;
            while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
            if (i >= 0) lastPushRandom[i]++;
        } else {
            for (int i = 0; i < lastPushRandom.length; i++) lastPushRandom[i] = random.nextInt(64);
        }
        lastPushTime = now;
        char[] key = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(key);
    }

    private static void post(List<Runnable> events) {
        if (events.isEmpty()) return;
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable event : events) main.post(event);
    }

    static Object get(Object node, String[] path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object put(Object node, String[] path, int index, Object value) {
        if (index == path.length) return value;
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) children.put((String) e.getKey(), e.getValue());
        }
        Object child = put(children.get(path[index]), path, index + 1, value);
        if (child == null) children.remove(path[index]);
        else children.put(path[index], child);
        return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
    }

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One registered ValueEventListener or ChildEventListener and the path it watches. */
    private final class Listener {
        final String[] path;
        final Object callback;
        volatile boolean active = true;

        Listener(String[] path, Object callback) {
            this.path = path;
            this.callback = callback;
        }

        void collectEvents(Object before, Object after, List<Runnable> events) {
            if (Objects.equals(before, after)) return;
            DatabaseReference ref = new DatabaseReference(FirebaseDatabase.this, path);
            if (callback instanceof ValueEventListener) {
                ValueEventListener l = (ValueEventListener) callback;
                DataSnapshot snapshot = new DataSnapshot(ref, after);
                events.add(() -> { if (active) l.onDataChange(snapshot); });
                return;
            }
            ChildEventListener l = (ChildEventListener) callback;
            SortedMap<String, Object> old = children(before), now = children(after);
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    events.add(() -> { if (active) l.onChildRemoved(snapshot); });
                }
            }
            String previousKey = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                String previous = previousKey;
                if (!old.containsKey(e.getKey())) {
                    events.add(() -> { if (active) l.onChildAdded(snapshot, previous); });
                } else if (!Objects.equals(old.get(e.getKey()), e.getValue())) {
                    events.add(() -> { if (active) l.onChildChanged(snapshot, previous); });
                }
                previousKey = e.getKey();
            }
        }

        @SuppressWarnings("unchecked")
        private SortedMap<String, Object> children(Object value) {
            return value instanceof SortedMap ? (SortedMap<String, Object>) value : new TreeMap<>(KEY_ORDER);
        }
    }
}
