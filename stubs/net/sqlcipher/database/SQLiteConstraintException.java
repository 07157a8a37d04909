/*
 * Stand-in for SQLCipher for Android's SQLiteConstraintException, over Android's own SQLite (which
 * Robolectric runs). Not SQLCipher: it takes the password and does not encrypt.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteConstraintException extends SQLException {
    public SQLiteConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
