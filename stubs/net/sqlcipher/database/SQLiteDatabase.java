/*
 * Stand-in for SQLCipher for Android's SQLiteDatabase, handing on to android.database.sqlite (which
 * Robolectric runs; SQLCipher's native libraries don't load on the JVM). Not SQLCipher: it takes the
 * password and does not encrypt. Android's SQLite exceptions come out as net.sqlcipher's.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.function.Supplier;

import net.sqlcipher.SQLException;

public class SQLiteDatabase {
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** SQLCipher loads its native libraries here; this stand-in has nothing to load. */
    public static void loadLibs(Context context) {}

    /** Runs the call, turning Android's SQLite exceptions into net.sqlcipher's. */
    static <T> T run(Supplier<T> call) {
        try {
            return call.get();
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw new SQLiteConstraintException(e.getMessage(), e);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return run(() -> mDb.rawQuery(sql, selectionArgs));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return run(() -> mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public void execSQL(String sql) {
        run(() -> { mDb.execSQL(sql); return null; });
    }

    public void execSQL(String sql, Object[] bindArgs) {
        run(() -> { mDb.execSQL(sql, bindArgs); return null; });
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return run(() -> mDb.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return run(() -> mDb.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return run(() -> mDb.delete(table, whereClause, whereArgs));
    }

    public SQLiteStatement compileStatement(String sql) {
        return run(() -> new SQLiteStatement(mDb.compileStatement(sql)));
    }

    public long getPageSize() {
        return run(mDb::getPageSize);
    }

    public void beginTransaction() {
        run(() -> { mDb.beginTransaction(); return null; });
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        run(() -> { mDb.endTransaction(); return null; });
    }

    public void close() {
        mDb.close();
    }
}
