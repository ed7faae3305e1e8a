/*
 * Tests VolumeLimiterService itself. startService reports the service as running to the shadow
 * ActivityManager and then creates and starts it, so the manifest receivers stand down and the
 * service's own receivers do the work. The tests cover the foreground notification it posts, the
 * receivers it holds for its lifetime, the timed re-check while an ignored app is in front, the
 * static start and stop helpers, and the boot broadcast.
 */
package com.oh1000.limitedvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.oh1000.limitedvolume.applist.AppItem;
import com.oh1000.limitedvolume.limiter.IgnoredAppsTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VolumeLimiterServiceTest {
    /**
     * Ignored package used by the checker test and removed after each test.
     */
    private static final String GAME = "com.example.checkedgame";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void dropIgnoredApp() {
        IgnoredAppsTable.getSharedInstance().removeApp(GAME);
    }

    /**
     * The running-services entry makes receivers that ask whether the service runs see it as
     * running; startCommand passes flags 0 and start id 1.
     */
    private ServiceController<VolumeLimiterService> startService() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, VolumeLimiterService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(info));
        return Robolectric.buildService(VolumeLimiterService.class).create().startCommand(0, 1);
    }

    /**
     * Collects the classes of receivers registered at run time, so a test can ask whether a
     * receiver type is present whatever instance was registered.
     */
    private Set<Class<?>> registeredReceiverClasses() {
        Set<Class<?>> classes = new HashSet<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            classes.add(wrapper.broadcastReceiver.getClass());
        }
        return classes;
    }

    /** The foreground notification shows the limit mode text, icon and colours in both layouts. */
    @Test
    public void foregroundNotificationShowsModes() {
        // Limit mode 1 should read "Headset" in the notification.
        PreferenceStore.setVolumeCheckMode(app, 1);
        VolumeLimiterService service = startService().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service posts its notification in the foreground with id 200917.
        assertEquals(200917, shadowOf(service).getLastForegroundNotificationId());
        // The normal and the expanded layouts are checked the same way.
        for (View view : new View[] {notification.contentView.apply(app, new FrameLayout(app)),
                notification.bigContentView.apply(app, new FrameLayout(app))}) {
            TextView mode = view.findViewById(R.id.use_limit_mode_text);
            assertEquals("Headset", mode.getText().toString());
            // The mode text takes the active colour and the freeze text the inactive one, since
            // freeze keeps its default off mode here.
            assertEquals(0xFF1581BE, mode.getCurrentTextColor());
            assertEquals(0xFF999999, ((TextView) view.findViewById(R.id.use_freeze_text)).getCurrentTextColor());
            BitmapDrawable icon = (BitmapDrawable) ((ImageView) view.findViewById(R.id.use_limit_icon)).getDrawable();
            // sameAs compares pixels, so the limit icon must match the decoded notiview_limit_on
            // image.
            assertTrue(icon.getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.notiview_limit_on)));
        }
    }

    /** The service registers the volume, notification-action and checker receivers and drops them on destroy. */
    @Test
    public void registersReceiversUntilDestroyed() {
        ServiceController<VolumeLimiterService> controller = startService();
        // The checker receiver is found by its action rather than by its class.
        Intent check = new Intent("ACTION_START_IGNORE_APP_CHECKER");
        assertTrue(registeredReceiverClasses().contains(VolumeEventReceiver.class));
        assertTrue(registeredReceiverClasses().contains(NotificationActionReceiver.class));
        assertTrue(shadowOf(app).hasReceiverForIntent(check));
        // Destroying the service unregisters all three.
        controller.destroy();
        assertFalse(registeredReceiverClasses().contains(VolumeEventReceiver.class));
        assertFalse(registeredReceiverClasses().contains(NotificationActionReceiver.class));
        assertFalse(shadowOf(app).hasReceiverForIntent(check));
    }

    /** While an ignored app is in front the checker re-checks every 30 s, then lowers the stream once it leaves. */
    @Test
    public void checkerLowersStreamAfterIgnoredAppLeaves() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A limit of 5 and a level of 12 make any limiting check visible as a drop to 5.
        PreferenceStore.setItemMaxMusicValue(app, 5);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        IgnoredAppsTable.getSharedInstance().addApp(new AppItem("Game", GAME));
        shadowOf(usm).addEvent(GAME, System.currentTimeMillis() - 2000, UsageEvents.Event.ACTIVITY_RESUMED);
        startService();
        // The volume broadcast meets the ignored game in front, so nothing is lowered and the
        // checker takes over.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        // Timeline: at 30 s the check still sees the game and leaves 12, then the launcher takes
        // the front. At 59 s no new check has run, and at 60 s the next check lowers music to 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(12, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(usm).addEvent("com.example.launcher", System.currentTimeMillis() - 1000,
                UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(12, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** startLimiter starts and stopLimiter stops the service. */
    @Test
    public void startAndStopLimiter() {
        // Each helper call is recorded by the shadow application as a start or a stop of the
        // service.
        VolumeLimiterService.startLimiter(app);
        assertEquals(VolumeLimiterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        VolumeLimiterService.stopLimiter(app);
        assertEquals(VolumeLimiterService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** After boot the limiter starts when use is on, not when it is off. */
    @Test
    public void bootStartsLimiterOnlyWhenUseOn() {
        // Use is on by default, so boot completion starts the limiter.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VolumeLimiterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        // With use off, the boot broadcast starts nothing.
        PreferenceStore.setUseApp(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
