/*
 * Stand-in for Firebase Realtime Database's ChildEventListener (com.google.firebase.database).
 * previousChildName is the key of the child just before, null for the first one.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
