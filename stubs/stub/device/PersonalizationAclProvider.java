/*
 * Stand-in for another app's provider: the personalization app's access lists
 * (content://jp.co.velralio.advop.personalization.acl). aplInfo holds each limited app with its default
 * value; aclInfo holds each user's (entry id's) value for it (1 usable, 0 not; the default user is -2),
 * here in an in-memory SQLite database. Only what the auth app calls. Not that app's code; the start
 * and the tests register it for its authority.
 */
package stub.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PersonalizationAclProvider extends ContentProvider {

    public static final String AUTHORITY = "jp.co.velralio.advop.personalization.acl";
    public static final Uri ACL_INFO = Uri.parse("content://" + AUTHORITY + "/aclInfo");
    private static final long DEFAULT_USER = -2;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE aplInfo (componentName TEXT PRIMARY KEY, aclInfo INTEGER)");
        db.execSQL("CREATE TABLE aclInfo (entryId INTEGER, componentName TEXT, aclInfo INTEGER,"
                + " PRIMARY KEY (entryId, componentName))");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
    }

    /** aplInfo: each app {componentName: default value} becomes limited; every user gets the default value. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        for (String component : values.keySet()) {
            ContentValues apl = new ContentValues();
            apl.put("componentName", component);
            apl.put("aclInfo", values.getAsInteger(component));
            db.replace("aplInfo", null, apl);
            db.execSQL("INSERT OR REPLACE INTO aclInfo SELECT entryId, ?, ? FROM"
                    + " (SELECT entryId FROM aclInfo UNION SELECT ?)",
                    new Object[] {component, values.getAsInteger(component), DEFAULT_USER});
        }
        changed();
        return uri;
    }

    /** aclInfo?entryId=N: that user's value {componentName: value} for each app. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        long entryId = Long.parseLong(uri.getQueryParameter("entryId"));
        for (String component : values.keySet()) {
            ContentValues acl = new ContentValues();
            acl.put("entryId", entryId);
            acl.put("componentName", component);
            acl.put("aclInfo", values.getAsInteger(component));
            db.replace("aclInfo", null, acl);
        }
        changed();
        return values.size();
    }

    /** aplInfo: the apps selected by componentName (all with ?all=true) stop being limited, for every user. */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if ("true".equals(uri.getQueryParameter("all"))) {
            selection = null;
            args = null;
        }
        int count = db.delete("aplInfo", selection, args);
        db.delete("aclInfo", selection, args);
        changed();
        return count;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ACL_INFO, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
