/*
 * Tests the notification's buttons end to end. Each test applies the content view built by
 * NotificationHelper into a real layout, clicks a button, and idles the main looper so the
 * broadcast behind the button reaches NotificationActionReceiver. Results are read from
 * PreferenceStore modes and from the activities the shadow application recorded. A pattern hash in
 * the "patternlock" preferences turns every button into one that only opens MainActivity.
 */
package com.oh1000.limitedvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the notification and inflates its content view into a fresh FrameLayout, giving views
     * whose clicks fire the notification's pending intents.
     */
    private View notificationView() {
        return NotificationHelper.buildNotification(app, true).contentView.apply(app, new FrameLayout(app));
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
        // Idling delivers the broadcast the click sent before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next started activity, so each call checks one start; with none queued the chained
     * call fails the test.
     */
    private String startedActivity() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** Limit toggles off/back to the last mode, freeze toggles on (capturing levels)/off, go-to-app opens the app. */
    @Test
    public void notificationButtons() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        am.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        // Setting freeze 1 then 2 leaves freeze off with 1 remembered as its last mode, which the
        // freeze button restores.
        PreferenceStore.setVolumeCheckMode(app, 2);
        PreferenceStore.setEnableFreezeMode(app, 1);
        PreferenceStore.setEnableFreezeMode(app, 2);
        View view = notificationView();
        // Limit toggles between off, mode 3, and the last limit mode, here 2.
        click(view, R.id.use_limit);
        assertEquals(3, PreferenceStore.getVolumeCheckMode(app));
        click(view, R.id.use_limit);
        assertEquals(2, PreferenceStore.getVolumeCheckMode(app));
        // Turning freeze on restores mode 1 and captures the current levels, music 8 and ring 4.
        click(view, R.id.use_freeze);
        assertEquals(1, PreferenceStore.getEnableFreezeMode(app));
        assertEquals(8, PreferenceStore.getFreezeVolumeValueNowMusic(app));
        assertEquals(4, PreferenceStore.getFreezeVolumeValueNowRing(app));
        click(view, R.id.use_freeze);
        assertEquals(2, PreferenceStore.getEnableFreezeMode(app));
        click(view, R.id.goto_app);
        assertEquals(MainActivity.class.getName(), startedActivity());
        // Opening the app logs a select_content analytics event as the first FirebaseAnalytics
        // entry.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("select_content"));
    }

    /** With the pattern lock on, every button only opens the app and leaves the modes unchanged. */
    @Test
    public void patternLockOnlyOpensApp() {
        // Storing a pattern hash turns the lock on.
        app.getSharedPreferences("patternlock", Context.MODE_PRIVATE).edit()
                .putString("PREF_PATTERN_HASH", "0125").commit();
        View view = notificationView();
        for (int id : new int[] {R.id.use_limit, R.id.use_freeze, R.id.goto_app}) {
            click(view, id);
            assertEquals(MainActivity.class.getName(), startedActivity());
        }
        // The modes keep their defaults: limit mode 0 and freeze mode 2.
        assertEquals(0, PreferenceStore.getVolumeCheckMode(app));
        assertEquals(2, PreferenceStore.getEnableFreezeMode(app));
    }

    /** Lock on: a headset plug opens nothing, and a refused close-dialogs broadcast still leaves the modes alone. */
    @Test
    public void patternLockIgnoresHeadsetAndHoldsWhenCloseRefused() {
        app.getSharedPreferences("patternlock", Context.MODE_PRIVATE).edit()
                .putString("PREF_PATTERN_HASH", "0125").commit();
        NotificationActionReceiver receiver = new NotificationActionReceiver();
        // Calling onReceive directly with a headset plug action while locked starts no activity.
        receiver.onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A context whose sendBroadcast always throws SecurityException, as a refused
        // close-system-dialogs broadcast does. The receiver must still open the app through the
        // wrapped application and leave the mode at 0.
        Context refusing = new ContextWrapper(app) {
            @Override
            public void sendBroadcast(Intent intent) {
                throw new SecurityException("close system dialogs refused");
            }
        };
        receiver.onReceive(refusing, new Intent("com.oh1000.LimitedVolume.noti_action_limit"));
        assertEquals(MainActivity.class.getName(), startedActivity());
        assertEquals(0, PreferenceStore.getVolumeCheckMode(app));
    }
}
