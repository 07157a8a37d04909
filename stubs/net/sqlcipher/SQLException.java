/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.SQLException, over Android's own SQLite (which
 * Robolectric runs). Not SQLCipher: it takes the password and does not encrypt.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
