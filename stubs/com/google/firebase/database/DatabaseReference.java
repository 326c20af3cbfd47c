/*
 * Stand-in for Firebase Realtime Database's DatabaseReference
 * (com.google.firebase.database.DatabaseReference): a path in the in-memory tree of FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path);
    }

    /** A reference below this one; the path may hold several keys separated by '/'. */
    public DatabaseReference child(String pathString) {
        List<String> keys = new ArrayList<>(Arrays.asList(path));
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return new DatabaseReference(database, keys.toArray(new String[0]));
    }

    /** A child with a new unique key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /** The last key of the path, null for the root. */
    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /**
     * Replaces the value here: a String, number, Boolean, Map, List or an object whose public
     * fields and getters become children. null removes it.
     */
    public void setValue(Object value) {
        database.write(path, ValueMapper.toPlain(value));
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
