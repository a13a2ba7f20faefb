// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): DatabaseError.
package com.google.firebase.database;

/**
 * The error handed to onCancelled. The local store has no access rules, so it never cancels a
 * listener; the class exists for the listener signatures.
 */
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
}
