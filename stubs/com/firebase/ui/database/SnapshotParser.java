/* Stand-in for FirebaseUI's SnapshotParser (com.firebase.ui.database): turns a snapshot into a model. */
package com.firebase.ui.database;

import com.google.firebase.database.DataSnapshot;

public interface SnapshotParser<T> {

    T parseSnapshot(DataSnapshot snapshot);
}
