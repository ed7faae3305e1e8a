/*
 * Keeps the ignored apps as rows of package name and label in one table of the shared
 * LimiterDatabase. It takes part in the schema as a SchemaListener, creating its table when the
 * database is created and dropping it when the database is upgraded. Rows are added as AppItems,
 * removed by package name, and read back either as AppItems or as plain package names. Both
 * readers return null, not an empty list, when the table is empty or the query fails.
 */
package com.oh1000.limitedvolume.limiter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.oh1000.limitedvolume.applist.AppItem;

import java.util.ArrayList;

/**
 * Stores package names and labels of apps during which limiting may be switched off.
 */
public class IgnoredAppsTable implements LimiterDatabase.SchemaListener {



    private static final String KEY_TABLE_IGNORE_APPS = "KEY_TABLE_IGNORE_APPS";

    private static final String KEY_PACKAGE_NAME = "KEY_PACKAGE_NAME";
    private static final String KEY_APP_NAME = "KEY_APP_NAME";

    /**
     * Created lazily on first use with no locking; getSharedInstance returns this same object.
     */
    static IgnoredAppsTable instance;

    public static IgnoredAppsTable getInstance() {
        if (instance == null)
            instance = new IgnoredAppsTable();
        return instance;
    }

    public static IgnoredAppsTable getSharedInstance() {
        return getInstance();
    }

   

    @Override
    public void createSchema(SQLiteDatabase database) {
        // Two plain text columns with no key or unique constraint, so adding the same package
        // twice stores two rows.
        String createSql = String.format(
                "create table %s (" + KEY_PACKAGE_NAME + " text, "
                        + KEY_APP_NAME + " text);", KEY_TABLE_IGNORE_APPS);
        database.execSQL(createSql);
    }

    @Override
    public void upgradeSchema(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drops the table and its data; LimiterDatabase's onUpgrade then calls onCreate, which
        // rebuilds it empty.
        database.execSQL("DROP TABLE IF EXISTS " + KEY_TABLE_IGNORE_APPS);

    }

    public long addApp(final AppItem app)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PACKAGE_NAME, app.packageName);
        initialValues.put(KEY_APP_NAME, app.label);

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        return getDatabase().insert(KEY_TABLE_IGNORE_APPS, null,
                initialValues);
    }

    public boolean removeApp(final String packagename)
    {
        Log.i("Delete called", "aPath" + packagename);
        // Deletes every row with this package name, so duplicates go together; returns true if at
        // least one row was removed.
        return getDatabase().delete(
                KEY_TABLE_IGNORE_APPS,
                KEY_PACKAGE_NAME + "= ?", new String[]{String.valueOf(packagename)}) > 0;
    }

    /**
     * The context argument is not used; rows come back in query order, with column 0 as the
     * package and column 1 as the label, matching the projection.
     */
    public ArrayList<AppItem> getIgnoredAppInfos(final Context context) {

        Cursor c = null;
        ArrayList<AppItem> installedApps = null;
        try {

            c = getDatabase().query(KEY_TABLE_IGNORE_APPS, new String[]{
                            KEY_PACKAGE_NAME, KEY_APP_NAME}, null, null,
                    null, null, null);
            if (c != null && c.getCount() > 0) {

                installedApps = new ArrayList<>(c.getCount());
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String packageName = c.getString(0);
                    String label = c.getString(1);
                    AppItem model = new AppItem(label, packageName);
                    installedApps.add(model);
                    c.moveToNext();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return installedApps;
    }

    /**
     * Get package names of all ignored apps.
     *
     * @return - the package names, or null if there are none
     */
    public ArrayList<String> getIgnoredPackageNames(final Context context) {

        Cursor c = null;
        ArrayList<String> packages = null;
        try {

            c = getDatabase().query(KEY_TABLE_IGNORE_APPS, new String[]{
                            KEY_PACKAGE_NAME, KEY_APP_NAME}, null, null,
                    null, null, null);
            if (c != null && c.getCount() > 0) {
                packages = new ArrayList<>(c.getCount());

                c.moveToFirst();
                // A do-while is valid here because getCount() > 0 guarantees that moveToFirst
                // lands on a row.
                do {
                    String packageName = c.getString(0);
                    packages.add(packageName);
                } while (c.moveToNext());

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return packages;
    }



    /**
     * Needs LimiterDatabase.initialize to have run first; otherwise getInstance() is null and this
     * throws, which the readers catch (returning null) but addApp and removeApp do not.
     */
    protected SQLiteDatabase getDatabase() {
        return LimiterDatabase.getInstance().getDatabase();
    }

}
