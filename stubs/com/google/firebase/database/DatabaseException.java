/* Stand-in for the Firebase Realtime Database's DatabaseException: thrown for invalid paths, data that cannot be converted, and misuse. */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
