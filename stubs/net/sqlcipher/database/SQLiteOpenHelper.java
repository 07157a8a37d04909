/*
 * Stand-in for SQLCipher for Android's SQLiteOpenHelper, handing on to android.database.sqlite's (which
 * Robolectric runs). Not SQLCipher: getWritableDatabase takes the password and does not encrypt.
 * A path in the app's data folder as the device has it (/data/data/<package>/) opens in the app's data
 * folder of this host (Context.getDataDir()).
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper mHelper;

    /**
     * The factory is Android's CursorFactory here, unlike SQLCipher, whose constructor takes
     * net.sqlcipher.database.SQLiteDatabase.CursorFactory.
     */
    public SQLiteOpenHelper(Context context, String name,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        String dataDir = "/data/data/" + context.getPackageName() + "/";
        if (name != null && name.startsWith(dataDir)) {
            name = new File(context.getDataDir(), name.substring(dataDir.length())).getPath();
        }
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** The password is taken and not used: the database is not encrypted. */
    public SQLiteDatabase getWritableDatabase(String password) {
        return SQLiteDatabase.run(() -> new SQLiteDatabase(mHelper.getWritableDatabase()));
    }

    public void close() {
        mHelper.close();
    }
}
