/*
 * Sends real broadcasts to the application and checks the music stream afterwards, covering the
 * receivers that act while VolumeLimiterService is not running. musicAfter sets a limit mode, a
 * music limit of 5 and a music level of 12, sends one event and returns the level. A result of 5
 * means the event caused limiting, and 12 means it was left alone. Freeze cases use volumeChanged
 * so the broadcast carries the new and previous levels the freeze logic reads. Ignored apps live
 * in a shared table instance, so the @After method removes the test package again.
 */
package com.oh1000.limitedvolume;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import com.oh1000.limitedvolume.applist.AppItem;
import com.oh1000.limitedvolume.limiter.IgnoredAppsTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VolumeEventReceiverTest {
    /**
     * Package added as an ignored app and made the foreground app through usage events.
     */
    private static final String GAME = "com.example.ignoredgame";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @After
    public void dropIgnoredApp() {
        IgnoredAppsTable.getSharedInstance().removeApp(GAME);
    }

    private int musicAfter(int mode, Intent event) {
        PreferenceStore.setVolumeCheckMode(app, mode);
        PreferenceStore.setItemMaxMusicValue(app, 5);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        app.sendBroadcast(event);
        shadowOf(Looper.getMainLooper()).idle();
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds a volume change for the music stream with its new and previous value; freeze restores
     * read the previous one.
     */
    private static Intent volumeChanged(int value, int previous) {
        return new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", previous);
    }

    /** Volume, headset and Bluetooth broadcasts lower a stream above its limit as the mode says. */
    @Test
    public void broadcastsLowerStreamsPerMode() {
        Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION");
        // Headset state 1 reports a plug-in, and Bluetooth state 2 is the connected state in
        // BluetoothProfile.
        Intent headset = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        Intent bluetooth = new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra("android.bluetooth.profile.extra.STATE", 2);
        // Mode table: 0 limits on any volume change; 1 only when a headset is plugged in; 2 on a
        // volume change but not on a headset plug-in; 3 never; 4 only on a Bluetooth connection.
        assertEquals(5, musicAfter(0, volume));
        assertEquals(12, musicAfter(1, volume));
        assertEquals(5, musicAfter(1, headset));
        assertEquals(5, musicAfter(2, volume));
        assertEquals(12, musicAfter(2, headset));
        assertEquals(12, musicAfter(3, volume));
        assertEquals(12, musicAfter(4, headset));
        assertEquals(5, musicAfter(4, bluetooth));
    }

    /** Nothing is lowered while an ignored app is in front or use is off. */
    @Test
    public void noLimitWhileIgnoredAppInFrontOrUseOff() {
        Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION");
        // A resume event 2 s ago makes the ignored package the foreground app, so even mode 0
        // leaves music at 12.
        IgnoredAppsTable.getSharedInstance().addApp(new AppItem("Game", GAME));
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(GAME, System.currentTimeMillis() - 2000, UsageEvents.Event.ACTIVITY_RESUMED);
        assertEquals(12, musicAfter(0, volume));
        // A later resume of another package takes the game out of front. Use off is then the only
        // thing still blocking the limit, and turning use back on lowers music to 5.
        shadowOf(usm).addEvent("com.example.launcher", System.currentTimeMillis() - 1000,
                UsageEvents.Event.ACTIVITY_RESUMED);
        PreferenceStore.setUseApp(app, false);
        assertEquals(12, musicAfter(0, volume));
        PreferenceStore.setUseApp(app, true);
        assertEquals(5, musicAfter(0, volume));
    }

    /** Freeze mode 0 puts a changed stream back to the captured level at once. */
    @Test
    public void freezeNowRestoresChangedStream() {
        // Freeze mode 0 with a captured music level of 6: raising music to 9 is undone at once.
        PreferenceStore.setEnableFreezeMode(app, 0);
        PreferenceStore.setFreezeVolumeValueNowMusic(app, 6);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        app.sendBroadcast(volumeChanged(9, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Freeze mode 1 restores only with the screen off (screen on resets the saved level); mode 2 never. */
    @Test
    public void freezeScreenOffAndOffModes() {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        PreferenceStore.setEnableFreezeMode(app, 1);
        PreferenceStore.setFreezeVolumeValueMusic(app, 4);
        // Screen on in mode 1: the change to 9 stays and the saved level is reset to -1.
        shadowOf(pm).setIsInteractive(true);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        app.sendBroadcast(volumeChanged(9, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(-1, PreferenceStore.getFreezeVolumeValueMusic(app));
        // Screen off: with nothing saved, the previous value 6 from the broadcast is restored and
        // saved.
        shadowOf(pm).setIsInteractive(false);
        app.sendBroadcast(volumeChanged(9, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, PreferenceStore.getFreezeVolumeValueMusic(app));
        // A later change to 10 with previous 8 goes back to the saved 6, not to 8.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        app.sendBroadcast(volumeChanged(10, 8));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Freeze mode 2 leaves the change to 10 alone.
        PreferenceStore.setEnableFreezeMode(app, 2);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        app.sendBroadcast(volumeChanged(10, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The manifest volume and notification receivers act only while the service is not running. */
    @Test
    public void manifestReceiversActOnlyWithoutService() {
        // Listing VolumeLimiterService as running in the shadow ActivityManager makes the manifest
        // receivers stand down: music stays at 12 and the limit action leaves mode 0.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, VolumeLimiterService.class);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setServices(Collections.singletonList(info));
        assertEquals(12, musicAfter(0, new Intent("android.media.VOLUME_CHANGED_ACTION")));
        app.sendBroadcast(new Intent("com.oh1000.LimitedVolume.noti_action_limit"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PreferenceStore.getVolumeCheckMode(app));
        // With no running service the receivers act: music drops to 5 and the limit action
        // switches mode 0 to off, 3.
        shadowOf(activityManager).setServices(Collections.emptyList());
        assertEquals(5, musicAfter(0, new Intent("android.media.VOLUME_CHANGED_ACTION")));
        app.sendBroadcast(new Intent("com.oh1000.LimitedVolume.noti_action_limit"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, PreferenceStore.getVolumeCheckMode(app));
    }
}
