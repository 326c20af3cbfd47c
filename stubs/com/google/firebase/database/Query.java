/*
 * Stand-in for Firebase Realtime Database's Query (com.google.firebase.database.Query): a location
 * in the in-memory tree of FirebaseDatabase that listeners can watch. Children come in key order.
 */
package com.google.firebase.database;

public class Query {

    final FirebaseDatabase database;
    final String[] path;

    Query(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /** Called once with the current value, then on every change, on the main looper. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    /** Called with onChildAdded for each existing child, then for every child change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }
}
