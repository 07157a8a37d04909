/*
 * Stand-in for SQLCipher for Android's SQLiteStatement, handing on to android.database.sqlite (which
 * Robolectric runs). Not SQLCipher: it takes the password and does not encrypt.
 */
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public long simpleQueryForLong() {
        // No row fails as net.sqlcipher.SQLException, not SQLCipher's SQLiteDoneException.
        return SQLiteDatabase.run(mStatement::simpleQueryForLong);
    }

    public void close() {
        mStatement.close();
    }
}
