// Stand-in for Firebase Realtime Database's DatabaseError. The in-memory tree has no rules, so nothing
// raises one; the type is what listeners and transactions are handed.
package com.google.firebase.database;

/**
 * Unlike Firebase's class, this one has no getCode or getMessage.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
