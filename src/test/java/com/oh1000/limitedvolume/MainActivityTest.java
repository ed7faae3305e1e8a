/*
 * Robolectric tests that drive MainActivity and its helper screens through real views. Each test
 * then checks the outcome in PreferenceStore values, in the services and activities the shadow
 * application recorded, in the dialogs and toasts shown, and in log lines. The helpers share one
 * pattern: start builds a fully set-up activity and clears the services queued while it started,
 * so each later assertLimiterStarted pops only a start caused by the action under test. Work
 * posted to the main looper runs only when a test idles the looper, so the tests idle before
 * asserting on it. That work includes dialog callbacks, delayed permission requests and
 * broadcasts.
 */
package com.oh1000.limitedvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Lifecycling;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.SingleGeneratedAdapterObserver;
import androidx.startup.InitializationProvider;

import com.oh1000.limitedvolume.limiter.LimiterDatabase;
import com.oh1000.limitedvolume.limiter.PermissionHelper;
import com.oh1000.limitedvolume.patternlock_util.PatternLockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application; its shadow queues every started or stopped service and every
     * started activity, and the tests read them back in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume. The services queued meanwhile
     * are then cleared, so a later getNextStartedService sees only starts caused by the test's own
     * clicks.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        return activity;
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock; delayed tasks need
     * idleFor instead.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedService removes the intent it returns, so each call matches exactly one start;
     * with none queued it returns null and the chained call fails the test.
     */
    private void assertLimiterStarted() {
        assertEquals(VolumeLimiterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void slide(Activity activity, int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
    }

    /**
     * True once any message logged under the "MainActivity" tag contains the given text; used to
     * spot the outcome of an ad load.
     */
    private boolean logged(String text) {
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Counts "not ready" messages under the "AppOpenAdManager" tag. One is logged each time the
     * app-open ad path runs without a loaded ad, so the count tells how often the activity checked
     * for an ad.
     */
    private long adChecks() {
        return ShadowLog.getLogsForTag("AppOpenAdManager").stream().filter(l -> l.msg.contains("not ready")).count();
    }

    /** InitApp opens the database, creates the channel, joins the process lifecycle; the launcher shows the version and starts the limiter. */
    @Test
    public void start_opensDatabaseChannelLifecycleAndMainScreen() {
        // The application is created before the test body runs, so the ignored-apps table must
        // already exist in sqlite_master and the notification channel must already be registered,
        // with no activity started.
        assertEquals(1, DatabaseUtils.longForQuery(LimiterDatabase.getInstance().getDatabase(),
                "select count(*) from sqlite_master where name = 'KEY_TABLE_IGNORE_APPS'", null));
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.noti_channel_1_id)));

        // Running the androidx startup provider under its authority lets its initializers, such as
        // the process lifecycle one, run as they would at app launch.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.oh1000.limitedvolume.androidx-startup");
        // The launch intent carries the MAIN action and LAUNCHER category, unlike the bare intent
        // used by start(); the ad test shows such an intent skips the ad check.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();

        // The version label is expected to read "v.1.0".
        assertEquals("v.1.0", text(activity, R.id.version));
        assertLimiterStarted();
        // With an activity resumed, the process lifecycle has reached at least STARTED.
        LifecycleRegistry lifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        assertTrue(lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        // Lifecycling returns SingleGeneratedAdapterObserver only when one generated adapter
        // exists for the class, so the application is observed through generated lifecycle code.
        assertTrue(Lifecycling.lifecycleEventObserver(app) instanceof SingleGeneratedAdapterObserver);
        // Removing the application as an observer drops the count by one, which proves it had been
        // added to the process lifecycle.
        int observers = lifecycle.getObserverCount();
        lifecycle.removeObserver((InitApp) app);
        assertEquals(observers - 1, lifecycle.getObserverCount());
    }

    /** The main switch covers/uncovers, stops/starts the limiter, stores use, loads an interstitial on off->on, and asks for the pattern (1005). */
    @Test
    public void mainSwitch_togglesLimiterAndAsksPatternWhenLocked() {
        MainActivity activity = start();
        View toggle = activity.findViewById(R.id.app_use_on_off_switch);
        View cover = activity.findViewById(R.id.setting_main_layout_disable_cover);
        // No interstitial load has been attempted yet, so no failure with code 3 is logged before
        // the switch is turned back on.
        assertFalse(logged("code: 3"));

        // Use is on after start, so the first click turns it off: the cover blocks the settings,
        // the limiter service is stopped and use is stored as false.
        toggle.performClick();
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(VolumeLimiterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(PreferenceStore.getUseApp(app));

        // The second click is the off-to-on case: the cover hides, the limiter starts again, and
        // an interstitial load is attempted, seen here only through its logged failure with code
        // 3.
        toggle.performClick();
        assertEquals(View.GONE, cover.getVisibility());
        assertLimiterStarted();
        assertTrue(PreferenceStore.getUseApp(app));
        assertTrue(logged("domain: com.google.android.gms.ads, code: 3"));

        // Storing a pattern hash under "PREF_PATTERN_HASH" in the "patternlock" preferences turns
        // the lock on for the next click.
        app.getSharedPreferences("patternlock", 0).edit().putString("PREF_PATTERN_HASH", "x").commit();
        // With the lock on, the click does not change use. It starts PatternLockActivity for
        // result with request code 1005, and use stays true until that result arrives.
        toggle.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1005, ask.requestCode);
        assertEquals(PatternLockActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertTrue(PreferenceStore.getUseApp(app));
        // Feeding RESULT_OK back for the pattern request completes the switch-off the click asked
        // for: the cover is shown and use is stored as false.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertFalse(PreferenceStore.getUseApp(app));
    }

    /** Sliders store limits, show n/max and lower louder streams; play sound warns, Cancel unchecks, Confirm stores and previews. */
    @Test
    public void volumeLimits_storeShowLowerAndWarnBeforeSound() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Both streams start above the limits about to be set, so moving the sliders must lower
        // them.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        MainActivity activity = start();

        // Each slider stores its limit and shows it over the stream's maximum, here music 8 over
        // 15 and ring 3 over 7. The streams drop from 12 to 8 and from 6 to 3.
        slide(activity, R.id.seek_volume_music, 8);
        slide(activity, R.id.seek_violume_ring, 3);
        assertEquals(8, PreferenceStore.getItemMaxMusicValue(app));
        assertEquals(3, PreferenceStore.getItemMaxRingValue(app));
        assertEquals("8/15", text(activity, R.id.media_value_text));
        assertEquals("3/7", text(activity, R.id.ringtone_value_text));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));

        CustomCheckbox playSound = activity.findViewById(R.id.checkbox_is_play_sound);
        // Clicking play sound first shows the ear warning dialog instead of checking the box at
        // once.
        playSound.performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.poppup_waring_ear_msg), shadowOf(warning).getMessage().toString());
        // Cancel leaves the box unchecked and the flag false; idling runs any work the button
        // posted before the asserts.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(playSound.getIsChecked());
        assertFalse(PreferenceStore.getEnablePlaySound(app));

        // A second click reopens the warning, and Confirm checks the box and stores the flag.
        playSound.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(playSound.getIsChecked());
        assertTrue(PreferenceStore.getEnablePlaySound(app));
        // Registers media info for the default ringtone URI, a 5000 ms duration with no
        // preparation delay, so ShadowMediaPlayer can prepare and play the preview.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // With play sound on, moving the music slider sets the stream to the new limit and also
        // plays the preview through the activity's mediaPlayer field.
        slide(activity, R.id.seek_volume_music, 10);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    /** Each limit mode radio stores its code and refreshes the notification, Off shows the cover, and a new screen restores the mode. */
    @Test
    public void limitMode_storesCodeCoversOffAndRestores() {
        MainActivity activity = start();
        View cover = activity.findViewById(R.id.radio_max_volume_disable_cover_view);
        // Pairs each radio id with the mode code it stores: not use 3, always 0, connected headset
        // 1, unconnected headset 2, connected Bluetooth 4. Not use comes first, so the loop sees
        // the cover both shown and hidden.
        int[][] radios = {
                {R.id.radio_max_volume_limit_opt_not_use, 3}, {R.id.radio_max_volume_limit_opt_always, 0},
                {R.id.radio_max_volume_limit_opt_connected_headset, 1},
                {R.id.radio_max_volume_limit_opt_unconnected_headset, 2},
                {R.id.radio_max_volume_limit_opt_connected_bluetooth, 4}};
        for (int[] radio : radios) {
            activity.findViewById(radio[0]).performClick();
            assertEquals(radio[1], PreferenceStore.getVolumeCheckMode(app));
            assertEquals(radio[1] == 3 ? View.VISIBLE : View.GONE, cover.getVisibility());
            // Every radio click starts the limiter again, and each loop pass pops exactly that
            // start.
            assertLimiterStarted();
        }
        // A new activity reads the stored mode, 4 from the last radio, and checks the Bluetooth
        // radio.
        MainActivity again = start();
        assertEquals(R.id.radio_max_volume_limit_opt_connected_bluetooth,
                ((RadioGroup) again.findViewById(R.id.radio_group_checkmode)).getCheckedRadioButtonId());
    }

    /** Freeze now captures music/ring levels, screen off and off store their modes, off covers, the stream checkboxes store flags. */
    @Test
    public void freezeMode_storesModeCapturesLevelsAndStreamFlags() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // These are the levels that freeze now should capture.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        MainActivity activity = start();
        View cover = activity.findViewById(R.id.freeze_volume_disable_cover_view);
        // Freeze starts off, so its settings are covered.
        assertEquals(View.VISIBLE, cover.getVisibility());

        // Freeze now stores mode 0, copies the current music 9 and ring 4 as the frozen levels,
        // and uncovers the settings.
        activity.findViewById(R.id.radio_freeze_volume_opt_now).performClick();
        assertEquals(0, PreferenceStore.getEnableFreezeMode(app));
        assertEquals(9, PreferenceStore.getFreezeVolumeValueNowMusic(app));
        assertEquals(4, PreferenceStore.getFreezeVolumeValueNowRing(app));
        assertEquals(View.GONE, cover.getVisibility());
        // Screen off stores mode 1, and not use stores mode 2, which covers the settings again.
        activity.findViewById(R.id.radio_freeze_volume_opt_when_screen_off).performClick();
        assertEquals(1, PreferenceStore.getEnableFreezeMode(app));
        activity.findViewById(R.id.radio_freeze_volume_opt_not_use).performClick();
        assertEquals(2, PreferenceStore.getEnableFreezeMode(app));
        assertEquals(View.VISIBLE, cover.getVisibility());

        // Each click flips a stream flag: music starts enabled and ends disabled, ring starts
        // disabled and ends enabled.
        activity.findViewById(R.id.freeze_volume_use_music).performClick();
        activity.findViewById(R.id.freeze_volume_use_ring).performClick();
        assertFalse(PreferenceStore.getFreezeVolumeMusic(app));
        assertTrue(PreferenceStore.getFreezeVolumeRing(app));
    }

    /** The limit-alert checkbox stores the alert, a limited volume then toasts once per 3 s; the status-bar checkbox is hidden. */
    @Test
    public void notices_alertToastsOncePerThreeSecondsAndStatusBarHidden() {
        MainActivity activity = start();
        // The status-bar notice checkbox is hidden, so it is never offered.
        assertEquals(View.GONE, activity.findViewById(R.id.notice_always_notice_bar).getVisibility());
        activity.findViewById(R.id.notice_limit_volume).performClick();
        assertTrue(PreferenceStore.getAlertPopup(app));

        AudioManager audio = app.getSystemService(AudioManager.class);
        // The music limit is 5. Each loop pass raises music to 12 and sends the volume broadcast,
        // which lowers it back to 5.
        slide(activity, R.id.seek_volume_music, 5);
        // Toasts are limited to one per 3 s. Pass 0 toasts, giving count 1. Pass 1 comes with no
        // time passed, so the count stays 1. Pass 2 first advances 3 s, so a second toast appears
        // and the count is 2.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(i == 2 ? 3 : 0));
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
            idle();
            assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(i < 2 ? 1 : 2, ShadowToast.shownToastCount());
        }
        // The toast text joins the app name and the volume limit string with " : ".
        assertEquals(app.getString(R.string.app_name) + " : " + app.getString(R.string.volume_limit), ShadowToast.getTextOfLatestToast());
    }

    /** The privacy button opens the terms page, which loads the secondary URL in English and the primary one in Korean; close finishes. */
    @Test
    public void privacyPolicy_opensLocalizedPageAndCloses() {
        // The privacy button starts TermsDetailActivity, and its intent is then used to build the
        // page directly.
        start().findViewById(R.id.setting_main_show_privacy).performClick();
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(TermsDetailActivity.class.getName(), terms.getComponent().getClassName());
        TermsDetailActivity page = Robolectric.buildActivity(TermsDetailActivity.class, terms).setup().get();
        WebView web = page.findViewById(R.id.terms_item_view_body_webView);
        // In the default English locale the page loads the secondary URL.
        assertEquals("https://policy.example/page-p", shadowOf(web).getLastLoadedUrl());
        // Close finishes the page.
        page.findViewById(R.id.terms_detail_view_close_button).performClick();
        assertTrue(page.isFinishing());

        // Switching the resource qualifiers to Korean makes the next page built from the same
        // intent load the primary URL.
        RuntimeEnvironment.setQualifiers("ko");
        page = Robolectric.buildActivity(TermsDetailActivity.class, terms).setup().get();
        web = page.findViewById(R.id.terms_item_view_body_webView);
        assertEquals("https://policy.example/page", shadowOf(web).getLastLoadedUrl());
    }

    /** 300 ms after create the notification permission is requested (1006); the result restarts the limiter. */
    @Test
    public void notificationPermission_requestedAfterStartAndResultRestartsLimiter() {
        MainActivity activity = start();
        // No permission request is made during create itself.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Advancing the clock 300 ms runs the delayed request for POST_NOTIFICATIONS with request
        // code 1006.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1006, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // Even a denied result starts the limiter again once the looper idles.
        activity.onRequestPermissionsResult(1006, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertLimiterStarted();
    }

    /** A rationale shows the popup whose Confirm requests; a permanently denied permission opens app settings. */
    @Test
    public void permissionHelper_rationalePopupAndSettingsWhenDenied() {
        MainActivity activity = start();
        String[] perms = PermissionHelper.permissions;
        // With no list in the third argument and the message "Why", the helper shows its popup
        // with that message and requests nothing yet.
        PermissionHelper.requestPermissionsWithRationale(activity, perms, null, 1006, "Why", null, "");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Why", ((TextView) popup.findViewById(R.id.default_dialog_popup_msg)).getText().toString());
        // The popup's right button is the Confirm that makes the actual request under code 1006.
        popup.findViewById(R.id.default_dialog_popup_right_button).performClick();
        assertEquals(1006, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Passing the same list as the third argument takes the permanently denied path. Instead
        // of asking, the helper opens this app's details screen in Settings for result with code
        // 1006, addressed by a package: URI.
        PermissionHelper.requestPermissionsWithRationale(activity, perms, perms, 1006, "", null, "");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1006, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
    }

    /** A start without action and a new intent show the app-open ad if available; with none the callback runs at once. */
    @Test
    public void appOpenAd_checkedOnStartWithoutActionAndOnNewIntent() {
        // Building with no intent action counts as a start without action, so one ad check is
        // logged.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, adChecks());
        // A new intent triggers a second check.
        controller.newIntent(new Intent(app, MainActivity.class));
        assertEquals(2, adChecks());
        // A launcher intent starts the activity without an ad check, so the count stays 2.
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        assertEquals(2, adChecks());
        // A one-element array lets the lambda record that it ran.
        boolean[] finished = {false};
        // No ad is loaded in the test, so showAdIfAvailable runs the callback before it returns.
        InitApp.getInstance().showAdIfAvailable(controller.get(), () -> finished[0] = true);
        assertTrue(finished[0]);
    }
}
