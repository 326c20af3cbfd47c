/*
 * Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase.database). The
 * in-memory tree has no permissions or network, so it never raises one.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
