/*
 * Opens a SQLite database file in a folder the caller chooses and keeps one open handle, with the
 * same version check that SQLiteOpenHelper does. getWritableDatabase creates the folder and the
 * file. It runs onCreate for a version-0 file or onUpgrade for any other mismatch inside one
 * transaction, stamps the new version and then calls onOpen. getReadableDatabase reuses any open
 * handle and otherwise tries the writable path, falling back to a read-only open only when that
 * throws SQLiteException. mIsInitializing stops both from being re-entered from the callbacks, and
 * every public method is synchronized on the helper.
 */
package com.lorrodex.kgtalking.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Works like SQLiteOpenHelper, but the database file lives in the given folder (on external
 * storage) instead of the app's private database directory.
 */
public abstract class SDCardSQLiteOpenHelper {

    private final String mPath;
    private final String mName;
    private final SQLiteDatabase.CursorFactory mFactory;
    /**
     * Target schema version, at least 1, so that 0 can only mean a freshly created file.
     */
    private final int mNewVersion;

    private SQLiteDatabase mDatabase = null;
    /**
     * Set only while a database is being opened, so a callback that calls back into the helper
     * fails at once instead of opening a second handle.
     */
    private boolean mIsInitializing = false;

    public SDCardSQLiteOpenHelper(String path, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);
        mPath = path;
        mName = name;
        mFactory = factory;
        mNewVersion = version;
    }

    private String getFilePath() {
        return mPath + "/" + mName;
    }

    /**
     * Opens (creating the folder and file if needed) the database for reading and writing; calls
     * onCreate or onUpgrade when its version differs from this helper's.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        // A read-only handle cached by getReadableDatabase does not count here; a writable one is
        // opened and replaces it in the finally block.
        if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
            return mDatabase;
        }
        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        SQLiteDatabase db = null;
        try {
            mIsInitializing = true;
            new File(mPath).mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(getFilePath(), mFactory);

            int version = db.getVersion();
            if (version != mNewVersion) {
                // Create or upgrade and the version stamp commit together: if a callback throws,
                // endTransaction rolls back and the file keeps its old version, so the next open
                // tries again.
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            onOpen(db);
            success = true;
            return db;
        } finally {
            // Only a fully opened handle replaces the cached one, and any previous handle, such as
            // a read-only one, is closed first; a failed open closes its own handle instead.
            mIsInitializing = false;
            if (success) {
                if (mDatabase != null) {
                    try { mDatabase.close(); } catch (Exception e) { }
                }
                mDatabase = db;
            } else {
                if (db != null) db.close();
            }
        }
    }

    /**
     * The writable database when it can be opened, otherwise the file opened read-only.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        if (mIsInitializing) {
            throw new IllegalStateException("getReadableDatabase called recursively");
        }

        try {
            // A writable handle is preferred; only SQLiteException leads on to the read-only open,
            // and other exceptions propagate.
            return getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        SQLiteDatabase db = null;
        try {
            mIsInitializing = true;
            db = SQLiteDatabase.openDatabase(getFilePath(), mFactory, SQLiteDatabase.OPEN_READONLY);
            // A read-only file can't be migrated, so, for example, a version 1 file opened by a
            // helper at version 2 is refused.
            if (db.getVersion() != mNewVersion) {
                throw new SQLiteException("Can't upgrade read-only database from version " +
                        db.getVersion() + " to " + mNewVersion + ": " + getFilePath());
            }

            onOpen(db);
            mDatabase = db;
            return mDatabase;
        } finally {
            mIsInitializing = false;
            // Closes the handle only when the version check or onOpen threw before it was cached.
            if (db != null && db != mDatabase) db.close();
        }
    }

    public synchronized void close() {
        if (mIsInitializing) throw new IllegalStateException("Closed during initialization");

        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {}
}
