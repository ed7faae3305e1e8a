/*
 * Static helpers that ask the platform about the device state. They check usage-stats access and
 * read recent usage events to find recently foregrounded apps and the current foreground app. They
 * also read the sticky headset-plug broadcast and scan running services for a class. The event
 * methods need usage access, which openUsageAccessSettings lets the user grant, and they share
 * isForegroundEvent to decide which events count.
 */
package com.oh1000.limitedvolume.limiter;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

public class SystemUtils {
    public static boolean hasUsageStatsAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        boolean granted;
        // MODE_DEFAULT means the app-op gives no answer, so the PACKAGE_USAGE_STATS permission
        // decides instead.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            granted = (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
        } else {
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        }
        return granted;
    }

    public static ArrayList<String> getRecentlyUsedPackages(Context context) {
        if (context == null)
            return null;
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long timenow= System.currentTimeMillis();
        // Looks back 30 minutes (1000 * 60 * 30 = 1,800,000 ms); packages are listed in the order
        // of their first foreground event, without duplicates.
        UsageEvents events = usm.queryEvents(timenow - 1000 * 60 * 30, timenow);
        ArrayList<String> packages = new ArrayList<>();
        while (events.hasNextEvent()) {
            UsageEvents.Event currentEvent = new UsageEvents.Event();
            events.getNextEvent(currentEvent);
            if ((SystemUtils.isForegroundEvent(currentEvent)) && !packages.contains(currentEvent.getPackageName())) {
                packages.add(currentEvent.getPackageName());
            }
        }
        return packages;
    }

    public static String getForegroundPackage(Context context) {
        if (context == null)
            return null;
        // Starting at 0 means that, with no foreground event in the window, the lookup below
        // returns the default "" rather than null.
        long maxTimeStamp=0;
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long timenow= System.currentTimeMillis();
        androidx.collection.LongSparseArray<String> packageEvents = new androidx.collection.LongSparseArray<>();
        // Looks back 5 minutes (300,000 ms); events are keyed by timestamp, so two events with the
        // same timestamp keep only the later one read.
        UsageEvents events = usm.queryEvents(timenow - 1000 * 60 * 5, timenow);
        while (events.hasNextEvent()) {
            UsageEvents.Event currentEvent = new UsageEvents.Event();
            events.getNextEvent(currentEvent);
            if ((SystemUtils.isForegroundEvent(currentEvent))) {
                packageEvents.put(currentEvent.getTimeStamp(), currentEvent.getPackageName());
                if (currentEvent.getTimeStamp() > maxTimeStamp)
                    maxTimeStamp = currentEvent.getTimeStamp();
                Log.i("acme","acme forground : "+currentEvent.getPackageName());
            }
            else
                Log.i("acme","acme background : "+currentEvent.getPackageName());

        }
        return packageEvents.get(maxTimeStamp,"");
    }

    public static void openUsageAccessSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        context.startActivity(intent);
    }

    public static boolean isForegroundEvent(UsageEvents.Event event) {
        if(event == null)
            return false;
        boolean isForegroundEvent = false;
        // From API 29, ACTIVITY_RESUMED marks an app coming to the front; earlier versions use
        // MOVE_TO_FOREGROUND.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            switch (event.getEventType()) {
                case UsageEvents.Event.ACTIVITY_RESUMED:
                    isForegroundEvent= true;
                default:
                    break;
            }
        }
        else {

                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    isForegroundEvent = true;
                }

        }
        return isForegroundEvent;
    }

    public static boolean isHeadsetPlugged(Context context)
    {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registering a null receiver registers nothing and returns the last sticky headset
        // broadcast, or null if there has been none.
        Intent mStickyIntent = context.registerReceiver(null,intentFilter);
        if (mStickyIntent == null) {
            return false;
        }
        // 0 = not plugged in
        // 1 = plugged in
        return (mStickyIntent.getIntExtra("state", -1) == 1);
    }
    /**
     * Matches by fully qualified class name against the services that ActivityManager reports as
     * running.
     */
    public static boolean isServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }






}
