/*
 * Opens a prebuilt SQLite database shipped in the app's assets and serves its contacts table
 * through static methods on one shared instance. Construction copies the asset into the app's
 * databases directory when no file is there yet, then opens it. getContactsByType reads rows, and
 * mergeContacts reconciles a list of ChatGroup objects with the stored rows through addChat,
 * update and updateSql. Rows belong to a signed-in user through the me column. Every static
 * method's database work holds the instance's lock, so createInstance must run before
 * mergeContacts or logTable.
 */
package com.weltadex.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class DBWrapper extends SQLiteOpenHelper {
    /**
     * Static, and set again by each constructor call; checkDataBase, copyDataBase and openDataBase
     * all build their file path from it.
     */
    private static String DB_PATH = "";
    public static final String DB_NAME = "SLC.sqlite";
    public static final int DATABASE_VERSION = 1;

    private SQLiteDatabase mDataBase;
    private final Context mContext;
    private static DBWrapper _instance;
    private static String TAG = "[SQLite]";
    /**
     * Guards the static methods' database work. It is assigned only at the end of the constructor,
     * after the database is created and opened.
     */
    private Object lock;

    public static void createInstance(Context context) {
        if (_instance == null) {
            // Stores the application context rather than, say, an Activity passed in. Later calls
            // keep the first instance.
            _instance = new DBWrapper(context.getApplicationContext());
        }
    }

    public DBWrapper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        // Jelly Bean MR1 and later take the data directory from ApplicationInfo; older releases
        // build the path from the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }
        this.mContext = context;

        try {
            // The order matters: the file must exist in the databases directory before
            // openDataBase opens it by path. An IOException here becomes an Error, so the
            // constructor fails instead of returning an unopened helper.
            createDataBase();
            openDataBase();
        } catch (IOException e) {
            Log.e(TAG, e.toString() + " UnableToCreateDatabase");
            throw new Error("UnableToCreateDatabase");
        }
        lock = new Object();
    }

    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            // getReadableDatabase makes the helper create an empty database file, along with the
            // databases directory. close then releases it so the copy can overwrite that file with
            // the asset.
            this.getReadableDatabase();
            try {
                this.close();
                copyDataBase();
                Log.e(TAG, "createDatabase database created");
            } catch (IOException mIOException) {
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    private boolean checkDataBase() {
        // Only existence is checked, so once a file is there the asset is not copied again,
        // whatever the file holds.
        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }

    private void copyDataBase() throws IOException {
        String outFileName = DB_PATH + DB_NAME;
        try (InputStream mInput = mContext.getAssets().open(DB_NAME);
             OutputStream mOutput = new FileOutputStream(outFileName)) {
            // Copies in chunks of up to 1024 bytes until read reports no more: a 2500-byte asset
            // goes over as 1024, 1024 and 452.
            byte[] mBuffer = new byte[1024];
            int mLength;
            while ((mLength = mInput.read(mBuffer)) > 0) {
                mOutput.write(mBuffer, 0, mLength);
            }
            mOutput.flush();
        } catch (IOException e) {
            // A partial file would pass checkDataBase on every later start, so it goes.
            new File(outFileName).delete();
            throw e;
        }
    }

    public boolean openDataBase() throws SQLException {
        String mPath = DB_PATH + DB_NAME;
        // Opens read-write by path, apart from the helper's own connection. NO_LOCALIZED_COLLATORS
        // skips locale setup, so the copied file need not contain an android_metadata table. The
        // static methods use getWritableDatabase, not this handle.
        mDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return mDataBase != null;
    }

    @Override
    public synchronized void close() {
        // Closes the handle from openDataBase as well as the helper's own. During first-run
        // creation it is still null, so only super.close runs.
        if (mDataBase != null)
            mDataBase.close();
        super.close();
    }

    /**
     * Empty because the tables come from the copied asset, which overwrites the empty file made by
     * getReadableDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* Database Utilities */
    public static ArrayList<ChatGroup> getContacts() {
        return getContactsByType("");
    }

    /**
     * Returns an empty list when createInstance has not run. Type "unread" keeps rows with unread
     * above 0, while "favorites" and "followed" keep rows whose flag is 1. Any other value,
     * including the empty string getContacts passes, returns all of the user's rows.
     */
    public static ArrayList<ChatGroup> getContactsByType(String type) {
        ArrayList<ChatGroup> chats = new ArrayList<ChatGroup>();
        HashMap<String, String> mapIds = new HashMap<String, String>();

        if (_instance != null) {
            String userId = String.valueOf(Session.getSharedInstance().getUserid());
            String selectQuery = "SELECT * FROM contacts WHERE me=" + userId;
            if (type.equals("unread")) {
                selectQuery = "SELECT * FROM contacts WHERE me=" + userId + " and unread>0";
            } else if (type.equals("favorites")) {
                selectQuery = "SELECT * FROM contacts WHERE me=" + userId + " and favorited=1";
            } else if (type.equals("followed")) {
                selectQuery = "SELECT * FROM contacts WHERE me=" + userId + " and followed=1";
            }

            synchronized (_instance.lock) {
                SQLiteDatabase db = _instance.getWritableDatabase();
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        ChatGroup ct = new ChatGroup();
                        ct.groupid = cursor.getInt(cursor.getColumnIndex("id"));
                        ct.userid = cursor.getInt(cursor.getColumnIndex("userid"));
                        ct.name = cursor.getString(cursor.getColumnIndex("name"));
                        ct.title = cursor.getString(cursor.getColumnIndex("title"));
                        ct.dir = cursor.getString(cursor.getColumnIndex("dir"));
                        ct.message = cursor.getString(cursor.getColumnIndex("message"));

                        ct.unread = cursor.getInt(cursor.getColumnIndex("unread"));
                        ct.totals = cursor.getInt(cursor.getColumnIndex("totals"));
                        ct.type = cursor.getString(cursor.getColumnIndex("type"));
                        ct.pictureUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
                        ct.nsfw = cursor.getInt(cursor.getColumnIndex("nsfw"));
                        ct.favorited = false;
                        ct.followed = false;

                        int favorited = cursor.getInt(cursor.getColumnIndex("favorited"));
                        int followed = cursor.getInt(cursor.getColumnIndex("followed"));
                        // Flags are stored as integers, and only the value 1 counts as true; 0 or
                        // 2 leave the flag false.
                        if (favorited == 1) {
                            ct.favorited = true;
                        }
                        if (followed == 1) {
                            ct.followed = true;
                        }

                        // Keeps only the first row returned for each group id: two rows with id 7
                        // yield one ChatGroup, built from whichever row the cursor gave first.
                        if (mapIds.get(String.valueOf(ct.groupid)) == null) {
                            mapIds.put(String.valueOf(ct.groupid), "true");
                            chats.add(ct);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return chats;
    }

    /**
     * Returns false at once when no user is signed in (user id 0). It also returns false when type
     * is neither empty, "favorites" nor "followed", since no branch then acts.
     */
    public static boolean mergeContacts(ArrayList<ChatGroup> chats, String type) {

        int userid = Session.getSharedInstance().getUserid();
        if (userid == 0) {
            return false;
        }

        boolean changed = false;
        String userId = String.valueOf(userid);
        HashMap<String, Object> mapIds = new HashMap<String, Object>();
        String selectQuery = "SELECT * FROM contacts WHERE me=" + userId;
        synchronized (_instance.lock) {
            SQLiteDatabase db = _instance.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ChatGroup ct = new ChatGroup();
                    ct.groupid = cursor.getInt(cursor.getColumnIndex("id"));
                    ct.userid = cursor.getInt(cursor.getColumnIndex("userid"));
                    ct.name = cursor.getString(cursor.getColumnIndex("name"));
                    ct.title = cursor.getString(cursor.getColumnIndex("title"));
                    ct.dir = cursor.getString(cursor.getColumnIndex("dir"));
                    if (ct.dir == null) {
                        ct.dir = "";
                    }

                    ct.message = cursor.getString(cursor.getColumnIndex("message"));
                    ct.unread = cursor.getInt(cursor.getColumnIndex("unread"));
                    ct.totals = cursor.getInt(cursor.getColumnIndex("totals"));
                    ct.type = cursor.getString(cursor.getColumnIndex("type"));
                    ct.pictureUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
                    ct.nsfw = cursor.getInt(cursor.getColumnIndex("nsfw"));
                    ct.favorited = false;
                    ct.followed = false;

                    int favorited = cursor.getInt(cursor.getColumnIndex("favorited"));
                    int followed = cursor.getInt(cursor.getColumnIndex("followed"));
                    if (favorited == 1) {
                        ct.favorited = true;
                    }
                    if (followed == 1) {
                        ct.followed = true;
                    }

                    // Later rows with the same id overwrite earlier ones here, unlike
                    // getContactsByType, which keeps the first.
                    mapIds.put(String.valueOf(ct.groupid), ct);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Full sync: each incoming chat with a positive userid is inserted when its id is new, or
        // compared and rewritten otherwise, and loadingContacts drops by one for each such chat.
        // With stored ids 3 and 5 and incoming 3 (unchanged), 5 (new unread count) and 8, row 5 is
        // rewritten, row 8 is inserted, loadingContacts falls by 3 and the result is true.
        if (type.equals("")) {
            for (ChatGroup ct : chats) {
                Object chatOld = mapIds.get(String.valueOf(ct.groupid));
                // Chats with userid 0 or below are skipped entirely and do not lower
                // loadingContacts.
                if (ct.userid > 0) {
                    if (chatOld == null) {
                        addChat(ct, userid);
                        Session.getSharedInstance().loadingContacts--;
                        changed = true;
                    } else {
                        if (update((ChatGroup) chatOld, ct)) {
                            changed = true;
                        }
                        Session.getSharedInstance().loadingContacts--;
                    }
                }
            }
        } else {
            for (ChatGroup ct : chats) {
                Object chatOld = mapIds.get(String.valueOf(ct.groupid));
                if (type.equals("favorites")) {
                    // A row added here is flagged too. Rows already flagged are skipped, so
                    // changed counts only new flags.
                    if (chatOld == null) {
                        addChat(ct, userid);
                    } else if (((ChatGroup) chatOld).favorited) {
                        continue;
                    }
                    String sql = String.format("UPDATE contacts SET favorited=1 WHERE id=%d", ct.groupid);
                    Log.e("DB", "UPDATE: " + sql);
                    updateSql(sql);
                    changed = true;
                } else if (type.equals("followed")) {
                    if (chatOld == null) {
                        addChat(ct, userid);
                    } else if (((ChatGroup) chatOld).followed) {
                        continue;
                    }
                    String sql = String.format("UPDATE contacts SET followed=1 WHERE id=%d", ct.groupid);
                    Log.e("DB", "UPDATE: " + sql);
                    updateSql(sql);
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Writes the row under this user in me. favorited and followed are not set, so they take the
     * table's column defaults until mergeContacts's favorites or followed branch sets one with
     * updateSql.
     */
    private static boolean addChat(ChatGroup ct, int userid) {
        ContentValues values = new ContentValues();
        values.put("id", ct.groupid);
        values.put("me", userid);
        values.put("userid", ct.userid);

        values.put("name", ct.name);
        values.put("title", ct.title);
        values.put("dir", ct.dir);
        values.put("message", ct.message);

        values.put("unread", ct.unread);
        values.put("totals", ct.totals);
        values.put("type", ct.type);
        values.put("nsfw", ct.nsfw);

        if (ct.pictureUrl != null) {
            values.put("imageUrl", ct.pictureUrl);
        }

        synchronized (_instance.lock) {
            SQLiteDatabase db = _instance.getWritableDatabase();
            long rowId = db.insert("contacts", null, values);
            // insert returns -1 on failure instead of throwing, and that becomes false.
            if (rowId != -1) {
                return true;
            }
            return false;
        }
    }

    /**
     * Compares the stored row with the incoming chat on title, name, picture URL, dir, unread,
     * totals, message and nsfw; type and the two flags are neither compared nor written. Returns
     * true whenever it writes, whatever row count the update reports. ctDB.dir must be non-null,
     * which mergeContacts ensures by turning a null dir into an empty string.
     */
    private static boolean update(ChatGroup ctDB, ChatGroup ct) {
        boolean changed = true;
        // Null messages become empty strings on both objects, so null and empty count as equal;
        // this changes the caller's ct.
        if (ct.message == null) {
            ct.message = "";
        }
        if (ctDB.message == null) {
            ctDB.message = "";
        }
        // ctDB's title, name and pictureUrl are null for a row first stored without them.
        if (Objects.equals(ctDB.title, ct.title) && Objects.equals(ctDB.name, ct.name) && Objects.equals(ctDB.pictureUrl, ct.pictureUrl)
                && ctDB.dir.equals(ct.dir)
                && ctDB.unread == ct.unread && ctDB.totals == ct.totals && ctDB.message.equals(ct.message)
                && ctDB.nsfw == ct.nsfw) {
            changed = false;
        } else {
            ContentValues values = new ContentValues();
            values.put("title", ct.title);
            values.put("name", ct.name);

            values.put("unread", ct.unread);
            values.put("totals", ct.totals);
            values.put("message", ct.message);
            values.put("dir", ct.dir);
            values.put("imageUrl", ct.pictureUrl);
            values.put("nsfw", ct.nsfw);

            synchronized (_instance.lock) {
                SQLiteDatabase db = _instance.getWritableDatabase();
                // Only the signed-in user's row: another user of the device may hold the same id.
                String where = "id=" + ctDB.groupid;
                long res = db.update("contacts", values, where + " and me=?", new String[]{String.valueOf(Session.getSharedInstance().getUserid())});
                Log.e("DB", where + " => UPDATED rows:" + String.valueOf(res));
            }
        }
        return changed;
    }

    private static boolean updateSql(String sql) {
        // Any exception from execSQL is logged and swallowed, so this always returns true.
        synchronized (_instance.lock) {
            try {
                SQLiteDatabase db = _instance.getWritableDatabase();
                db.execSQL(sql);
            } catch (Exception ex) {
                Log.e("Error update", ex.toString());
            }
        }
        return true;
    }

    /* Log TABLE */
    public static void logTable(String table) {
        // Logs the row count, then a header of column names, then one line per row, each value
        // followed by " ** ": columns id and me give "id ** me ** ". With no rows, only the count
        // line is logged. table goes into the SQL as given.
        String nrQuery = "select count(*) as nr from " + table;
        String rowsQuery = "SELECT * FROM " + table;

        synchronized (_instance.lock) {
            SQLiteDatabase db = _instance.getWritableDatabase();

            Cursor cursor = db.rawQuery(nrQuery, null);
            int nr = 0;
            if (cursor.moveToFirst()) {
                nr = cursor.getInt(0);
            }
            Log.e("DB", "Table **" + table + "** rows:" + nr);
            cursor = db.rawQuery(rowsQuery, null);
            if (cursor.moveToFirst()) {
                String row = new String();
                for (int index = 0; index < cursor.getColumnCount(); index++) {
                    row += cursor.getColumnName(index) + " ** ";
                }
                Log.e("DB ROW COLUMN", row);
                do {
                    row = new String();
                    for (int index = 0; index < cursor.getColumnCount(); index++) {
                        row += cursor.getString(index) + " ** ";
                    }
                    Log.e("DB ROW", row);
                } while (cursor.moveToNext());
            }
        }
    }
}
