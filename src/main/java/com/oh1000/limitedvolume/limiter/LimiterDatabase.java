/*
 * Holds the single process-wide SQLite database file at schema version 1. initialize must run
 * before any table is used: it stores the schema listeners and opens a writable connection at
 * once. Each listener creates its own tables when the file is first created. On a version
 * increase, each listener runs its upgrade step and then every table is created again, so upgrades
 * discard old data.
 */
package com.oh1000.limitedvolume.limiter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class LimiterDatabase {
    private final Context context;
    private static LimiterDatabase instance = null;
    /**
     * Static so that the static OpenHelper can reach the listeners during onCreate and onUpgrade.
     */
    private static ArrayList<SchemaListener> schemaListeners;
    private OpenHelper helper = null;
    private SQLiteDatabase database = null;

    public LimiterDatabase(final Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Only the first call has an effect; later calls return the existing instance and ignore their
     * context and listeners.
     */
    public static LimiterDatabase initialize(final Context applicationContext, final ArrayList<SchemaListener> schemaListeners) {
        if (instance == null) {
            LimiterDatabase.schemaListeners = schemaListeners;
            instance = new LimiterDatabase(applicationContext);
            instance.open();
        }
        return instance;
    }

    public static LimiterDatabase getInstance() {
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public LimiterDatabase open() {
        helper = new OpenHelper(context);
        // getWritableDatabase is where SQLiteOpenHelper runs onCreate for a new file or onUpgrade
        // for an older version, so the listeners must already be set.
        database = helper.getWritableDatabase();
        return this;
    }

    public interface SchemaListener {
        void createSchema(SQLiteDatabase database);

        void upgradeSchema(SQLiteDatabase database, int oldVersion, int newVersion);
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(final Context context) {
            super(context, "callLimiterDB.db", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase database) {
            if (schemaListeners != null) {
                for (final SchemaListener schemaListener : schemaListeners) {
                    schemaListener.createSchema(database);
                }
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
            Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            if (schemaListeners != null) {
                for (final SchemaListener schemaListener : schemaListeners) {
                    schemaListener.upgradeSchema(database, oldVersion, newVersion);
                }
            }
            // Rebuilds every listener's schema after the upgrade steps, which here drop the
            // tables.
            onCreate(database);
        }
    }
}
