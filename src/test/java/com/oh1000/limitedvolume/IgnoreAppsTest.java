/*
 * Robolectric tests for the ignored-apps feature: the MainActivity list backed by
 * IgnoredAppsTable, the table's own storage rules, and SystemUtils' lookup of the foreground
 * package from usage events. Background loading becomes deterministic by routing AsyncTask work
 * into a paused executor that load() drains before idling the main looper. The table is a shared
 * instance, so emptyTable() removes every stored package before each test.
 */
package com.oh1000.limitedvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oh1000.limitedvolume.applist.AppItem;
import com.oh1000.limitedvolume.applist.InstalledAppInfoListActivity;
import com.oh1000.limitedvolume.limiter.IgnoredAppsTable;
import com.oh1000.limitedvolume.limiter.LimiterDatabase;
import com.oh1000.limitedvolume.limiter.SystemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IgnoreAppsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Same shared instance the app reads, so rows added here are exactly what MainActivity loads.
     */
    private final IgnoredAppsTable table = IgnoredAppsTable.getSharedInstance();
    /**
     * AsyncTask work queues here and runs only when load() calls runAll().
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void emptyTable() {
        // getIgnoredPackageNames returns null rather than an empty list when nothing is stored,
        // hence the check before looping.
        if (table.getIgnoredPackageNames(app) != null) {
            for (String pkg : table.getIgnoredPackageNames(app)) {
                table.removeApp(pkg);
            }
        }
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /**
     * Sets the usage-stats app-op for this package's uid: with MODE_IGNORED the button asks for
     * access, with MODE_ALLOWED it opens the app picker.
     */
    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private void load() {
        // Order matters: the queued background work runs first, then the main looper delivers its
        // results to the views.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Usage-access dialog, picker for result 1001, pick stored and listed, tap-delete, uninstalled entries dropped. */
    @Test
    public void ignoreListAddsListsAndDeletesApps() {
        // Stored but never installed, so loading must drop it: after the first load the table
        // reads back null.
        table.addApp(new AppItem("Gone", "com.example.gone"));
        PackageInfo music = new PackageInfo();
        music.packageName = "com.example.music";
        music.applicationInfo = new ApplicationInfo();
        music.applicationInfo.packageName = music.packageName;
        music.applicationInfo.nonLocalizedLabel = "Music";
        shadowOf(app.getPackageManager()).installPackage(music);
        ColorDrawable icon = new ColorDrawable(0xFF00FF00);
        shadowOf(app.getPackageManager()).setApplicationIcon(music.packageName, icon);
        usageAccess(AppOpsManager.MODE_IGNORED);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.ignore_listView);
        // The loading container is still visible before load(), which shows the list is filled in
        // the background.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ignore_loading_container).getVisibility());
        load();
        assertEquals(View.GONE, main.findViewById(R.id.ignore_loading_container).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertNull(table.getIgnoredPackageNames(app));

        main.findViewById(R.id.ignore_max_volume_apps_btn).performClick();
        // This prompt is an appcompat dialog, unlike the framework AlertDialog used for the delete
        // prompt below, so a different shadow lookup is needed.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.usage_permission_desc), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the prompt sends the user to the system usage-access settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        usageAccess(AppOpsManager.MODE_ALLOWED);
        main.findViewById(R.id.ignore_max_volume_apps_btn).performClick();
        // Once access is allowed the same button starts the picker for result 1001; its result
        // carries the chosen package under package_name.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, picker.requestCode);
        assertEquals(InstalledAppInfoListActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("package_name", "com.example.music"));
        // The toast shows the label the package manager holds for the picked package.
        assertEquals("Music", ShadowToast.getTextOfLatestToast());
        // Adding the app starts another background load, so the list is read only after draining
        // it.
        load();
        assertEquals(Arrays.asList("com.example.music"), table.getIgnoredPackageNames(app));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row whose name and icon can be
        // checked.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Music", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        // assertSame proves the row shows the very drawable given to the package manager, not a
        // copy.
        assertSame(icon, ((ImageView) row.findViewById(R.id.app_icon)).getDrawable());

        // Tapping a row opens a delete confirmation rather than deleting at once.
        list.performItemClick(row, 0, 0);
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.poppup_is_delete_msg), shadowOf(delete).getMessage().toString());
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmed delete is posted to the main looper and then triggers a reload, so both
        // are drained before the empty list is checked.
        load();
        assertNull(table.getIgnoredPackageNames(app));
        assertEquals(View.GONE, main.findViewById(R.id.ignore_loading_container).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    /** IgnoredAppsTable add/remove/list (null when empty, duplicates removed together) and the upgrade drop-and-recreate. */
    @Test
    public void ignoredAppsTableStoresRemovesAndUpgrades() {
        // With nothing stored, both readers return null, not empty lists.
        assertNull(table.getIgnoredAppInfos(app));
        assertNull(table.getIgnoredPackageNames(app));
        // addApp returns a value above zero when the row is stored.
        assertTrue(table.addApp(new AppItem("Alpha", "com.example.a")) > 0);
        table.addApp(new AppItem("Beta", "com.example.b"));
        // Adding the same package again stores a second row, so the list holds "com.example.a"
        // twice.
        table.addApp(new AppItem("Alpha", "com.example.a"));
        assertEquals(Arrays.asList("com.example.a", "com.example.b", "com.example.a"), table.getIgnoredPackageNames(app));
        assertEquals("Beta", table.getIgnoredAppInfos(app).get(1).label);
        // One removeApp call deletes both "com.example.a" rows, so the second call finds nothing
        // and returns false.
        assertTrue(table.removeApp("com.example.a"));
        assertFalse(table.removeApp("com.example.a"));
        assertEquals(Arrays.asList("com.example.b"), table.getIgnoredPackageNames(app));

        SQLiteDatabase db = LimiterDatabase.getInstance().getDatabase();
        // After upgradeSchema and createSchema the table reads back empty and again accepts adds
        // and removes.
        table.upgradeSchema(db, 1, 2);
        table.createSchema(db);
        assertNull(table.getIgnoredAppInfos(app));
        assertTrue(table.addApp(new AppItem("Gamma", "com.example.c")) > 0);
        assertTrue(table.removeApp("com.example.c"));
    }

    /** Foreground detection from usage events (ACTIVITY_RESUMED only; newest foreground package wins, "" when none). */
    @Test
    public void foregroundPackageComesFromNewestResumedEvent() {
        // Only ACTIVITY_RESUMED counts as foreground here; a paused event and null both give
        // false.
        assertTrue(SystemUtils.isForegroundEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build()));
        assertFalse(SystemUtils.isForegroundEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setEventType(UsageEvents.Event.ACTIVITY_PAUSED).build()));
        assertFalse(SystemUtils.isForegroundEvent(null));

        // With no usage events the lookup returns the empty string, not null.
        assertEquals("", SystemUtils.getForegroundPackage(app));
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        // Events are added out of time order: the resumed event 30 s ago beats the one 120 s ago,
        // and the paused event 10 s ago, though newest, is ignored, so the answer follows
        // timestamps, not insertion order.
        usage.addEvent("com.example.newest", now - 30_000, UsageEvents.Event.ACTIVITY_RESUMED);
        usage.addEvent("com.example.older", now - 120_000, UsageEvents.Event.ACTIVITY_RESUMED);
        usage.addEvent("com.example.paused", now - 10_000, UsageEvents.Event.ACTIVITY_PAUSED);
        assertEquals("com.example.newest", SystemUtils.getForegroundPackage(app));
    }
}
