/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (com.google.firebase.database.DataSnapshot):
 * the value found at a reference when an event was raised.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    /** The plain value: a Map of children, String, Long, Double, Boolean, or null. */
    public Object getValue() {
        return value;
    }

    /** The value mapped to type: a plain type, or a class with a no-argument constructor. */
    public <T> T getValue(Class<T> type) {
        return ValueMapper.fromPlain(value, type);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
