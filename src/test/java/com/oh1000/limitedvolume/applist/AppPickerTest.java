/*
 * Robolectric tests of the installed-app picker, plus a unit check of the user-app filter and the
 * label order it sorts by. The tests fake packages with `install`, seed usage events and hold the
 * background load on a paused executor. They then open the picker activity and read each tab
 * through `page` and `rows`. `page` switches tabs by clicking the tab view and idling the main
 * looper. `rows` renders every adapter row into a "label package" string, with " (covered)" added
 * when the cover view is visible. The ignored-apps table is a shared singleton, so the first test
 * removes its entry before and after using it.
 */
package com.oh1000.limitedvolume.applist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oh1000.limitedvolume.R;
import com.oh1000.limitedvolume.limiter.IgnoredAppsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPickerTest {

    /**
     * Application context whose shadow package manager and usage-stats service the picker reads
     * from.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with the shadow package manager. The flags decide its tab: FLAG_SYSTEM
     * alone lands on Preinstalled, while FLAG_SYSTEM with FLAG_UPDATED_SYSTEM_APP counts as
     * downloaded.
     */
    private void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Idling after the click lets the pager switch pages and attach the fragment. Fragments are
     * matched by page index rather than list position, and every fragment is cast to
     * AppListFragment.
     */
    private static ListView page(InstalledAppInfoListActivity picker, int tab) {
        ((ViewGroup) picker.findViewById(R.id.tab_indicator)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (((AppListFragment) f).getPageIndex() == tab) {
                return f.getView().findViewById(R.id.app_listView1);
            }
        }
        throw new AssertionError("no page " + tab);
    }

    /**
     * Each row is inflated fresh with a null convertView, so its visibility and text reflect only
     * the adapter's binding for that position.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.app_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.app_package)).getText()
                    + (row.findViewById(R.id.app_disable_cover_view).getVisibility() == View.VISIBLE ? " (covered)" : ""));
        }
        return rows;
    }

    /** Tabs, loading view, sorted rows per tab, covered ignored app toasts, a pick returns package_name; cancel closes. */
    @Test
    public void pickerListsAppsByTabAndReturnsPick() {
        // Removing first makes addApp start from a known state, because the shared table can carry
        // entries from earlier runs.
        IgnoredAppsTable table = IgnoredAppsTable.getSharedInstance();
        table.removeApp("com.example.drum");
        table.addApp(new AppItem("Drum", "com.example.drum"));
        install("com.example.drum", "Drum", 0);
        install("com.example.banana", "Banana", 0);
        install("com.example.apple", "apple", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.cherry", "cherry", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        // A distinct drawable instance, so the banana row can later be checked by identity with
        // assertSame.
        ColorDrawable icon = new ColorDrawable(0xFFFF0000);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.banana", icon);
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // Only banana shows on Running: its resume event was 1 minute ago. Apple's event is a
        // pause and cherry's resume is 31 minutes old, and neither app appears there.
        usage.addEvent("com.example.banana", now - 60_000, UsageEvents.Event.ACTIVITY_RESUMED);
        usage.addEvent("com.example.apple", now - 30_000, UsageEvents.Event.ACTIVITY_PAUSED);
        usage.addEvent("com.example.cherry", now - 31 * 60_000, UsageEvents.Event.ACTIVITY_RESUMED);
        // Holding the background load lets the loading view be seen before the list arrives.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);

        InstalledAppInfoListActivity picker = Robolectric.buildActivity(InstalledAppInfoListActivity.class).setup().get();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.loading_container).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.pager).getVisibility());
        // Running the queued load and then idling the main looper delivers its result to the UI.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, picker.findViewById(R.id.loading_container).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.pager).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.underline_indicator).getVisibility());
        ViewGroup tabs = picker.findViewById(R.id.tab_indicator);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Running", "Downloaded", "Preinstalled", "All"), titles);

        // The app under test is itself installed, so it appears on Downloaded and All.
        String own = "Limited Volume com.oh1000.limitedvolume";
        // Labels sort without regard to case: apple, Banana, cherry, Drum, then Limited Volume.
        assertEquals(Arrays.asList("Banana com.example.banana"), rows(page(picker, 0)));
        assertEquals(Arrays.asList("Banana com.example.banana", "cherry com.example.cherry",
                "Drum com.example.drum (covered)", own), rows(page(picker, 1)));
        assertEquals(Arrays.asList("apple com.example.apple"), rows(page(picker, 2)));
        ListView all = page(picker, 3);
        assertEquals(Arrays.asList("apple com.example.apple", "Banana com.example.banana", "cherry com.example.cherry",
                "Drum com.example.drum (covered)", own), rows(all));

        // Position 3 on All is Drum, the ignored app. Tapping it only shows the "already selected"
        // toast and leaves the activity open.
        all.performItemClick(all.getAdapter().getView(3, null, all), 3, 0);
        assertEquals(picker.getString(R.string.poppup_select_ignore_apps_already_selected_toast_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        View banana = all.getAdapter().getView(1, null, all);
        assertSame(icon, ((ImageView) banana.findViewById(R.id.app_icon)).getDrawable());
        all.performItemClick(banana, 1, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("com.example.banana", shadowOf(picker).getResultIntent().getStringExtra("package_name"));

        // A second activity checks the cancel path on its own, since the first one is already
        // finishing.
        InstalledAppInfoListActivity cancelled = Robolectric.buildActivity(InstalledAppInfoListActivity.class).setup().get();
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        table.removeApp("com.example.drum");
    }

    /** USER_APP_FILTER (user and updated system apps are user apps) and LABEL_COMPARATOR's locale-aware order. */
    @Test
    public void appItemFilterAndLabelOrder() {
        ApplicationInfo info = new ApplicationInfo();
        // Flags of 0 count as a user app.
        assertTrue(AppItem.USER_APP_FILTER.isUserApp(info));
        info.flags = ApplicationInfo.FLAG_SYSTEM;
        assertFalse(AppItem.USER_APP_FILTER.isUserApp(info));
        info.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertTrue(AppItem.USER_APP_FILTER.isUserApp(info));

        List<AppItem> items = new ArrayList<>(Arrays.asList(new AppItem("cherry", "c"), new AppItem("Banana", "b"), new AppItem("apple", "a")));
        Collections.sort(items, AppItem.LABEL_COMPARATOR);
        List<String> labels = new ArrayList<>();
        for (AppItem item : items) {
            labels.add(item.label);
        }
        assertEquals(Arrays.asList("apple", "Banana", "cherry"), labels);
    }
}
