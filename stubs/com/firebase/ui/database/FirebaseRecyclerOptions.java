/*
 * Stand-in for FirebaseUI's FirebaseRecyclerOptions (com.firebase.ui.database): the query a
 * FirebaseRecyclerAdapter lists and the parser for its children.
 */
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public final class FirebaseRecyclerOptions<T> {

    private final Query query;
    private final SnapshotParser<T> parser;

    private FirebaseRecyclerOptions(Query query, SnapshotParser<T> parser) {
        this.query = query;
        this.parser = parser;
    }

    /**
     * These getters are package-private in this stub. The real options class exposes public
     * getSnapshots and getOwner instead.
     */
    Query getQuery() {
        return query;
    }

    SnapshotParser<T> getParser() {
        return parser;
    }

    public static final class Builder<T> {

        private Query query;
        private SnapshotParser<T> parser;

        public Builder<T> setQuery(Query query, SnapshotParser<T> parser) {
            this.query = query;
            this.parser = parser;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            if (query == null) throw new IllegalStateException("setQuery was not called");
            return new FirebaseRecyclerOptions<>(query, parser);
        }
    }
}
