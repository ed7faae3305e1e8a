/*
 * Reads and writes the app's settings through static helpers over one private SharedPreferences
 * file. Each call opens the file by name and writes with commit, which blocks until the value is
 * stored. Readers fall back to fixed defaults when a key is absent: -1 for stored volume levels,
 * meaning no value, and ENABLE_FEATURE_DEFAULT for modes. The two mode setters also record the
 * last mode that is not their off value under a separate key, and getVolumeCheckMode folds a
 * boolean enable key into the mode it reports.
 */
package com.oh1000.limitedvolume;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class PreferenceStore {

    /**
     * These strings are the stored key names; renaming one drops any value already saved under it.
     */
    final static String PREF_VOLUME_CHECK_MODE = "PREF_VOLUME_CHECK_MODE";
    final static String PREF_ENABLE_FEATURE = "PREF_ENABLE_FEATURE";
    final static String PREF_ITEM_MAX_MUSIC_VALUE = "PREF_ITEM_MAX_MUSIC_VALUE";
    final static String PREF_ITEM_MAX_RING_VALUE = "PREF_ITEM_MAX_RING_VALUE";
    final static String PREF_ENABLE_PLAY_SOUND = "PREF_ENABLE_PLAY_SOUND";
    final static String PREF_VISIBLE_NOTI_BAR = "PREF_VISIBLE_NOTI_BAR";
    final static String PREF_USE_APP = "PREF_USE_APP";
    final static String PREF_SET_LAST_LIMIT_VOLUME_MODE = "PREF_SET_LAST_LIMIT_VOLUME_MODE";
    final static String PREF_ALERT_POPUP= "PREF_ALERT_POPUP";
    final static String PREF_ENABLE_FREEZE_MODE = "PREF_ENABLE_FREEZE_MODE";
    final static String PREF_SET_LAST_FREEZE_VOLUME_MODE = "PREF_SET_LAST_FREEZE_VOLUME_MODE";
    final static String PREF_FREEZE_VOLUME_VALUE_MUSIC = "PREF_FREEZE_VOLUME_VALUE_MUSIC";
    final static String PREF_FREEZE_VOLUME_VALUE_NOW_MUSIC = "PREF_FREEZE_VOLUME_VALUE_NOW_MUSIC";
    final static String PREF_FREEZE_VOLUME_RING = "PREF_FREEZE_VOLUME_RING";
    final static String PREF_FREEZE_VOLUME_VALUE_NOW_RING = "PREF_FREEZE_VOLUME_VALUE_NOW_RING";
    final static String PREF_FREEZE_VOLUME_MUSIC = "PREF_FREEZE_VOLUME_MUSIC";

    /**
     * Name passed to getSharedPreferences; changing it starts from an empty store.
     */
    final static String PREF_FILE_NAME = "limitedvolume";

    /**
     * ENABLE_FEATURE_NO marks the limit check as off and is never recorded as the last limit mode.
     */
    public final static int ENABLE_FEATURE_DEFAULT = 0;
    public final static int ENABLE_FEATURE_NO = 3;

    /**
     * BootCompletedReceiver reads this flag at boot to decide whether to restart the limiter.
     */
    public static void setUseApp(Context context, boolean use) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(PREF_USE_APP, use);
        editor.commit();
    }

    public static void setVisibleNotiBar(Context context, boolean visible) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(PREF_VISIBLE_NOTI_BAR, visible);
        editor.commit();
    }

    public static boolean getAlertPopup(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getBoolean(PREF_ALERT_POPUP, false);
    }

    /**
     * Defaults to true, while the ring counterpart in getFreezeVolumeRing defaults to false.
     */
    public static boolean getFreezeVolumeMusic(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getBoolean(PREF_FREEZE_VOLUME_MUSIC, true);
    }

    /**
     * -1 means no current music level has been saved.
     */
    public static int getFreezeVolumeValueNowMusic(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getInt(PREF_FREEZE_VOLUME_VALUE_NOW_MUSIC, -1);
    }

    public static int getFreezeVolumeValueNowRing(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getInt(PREF_FREEZE_VOLUME_VALUE_NOW_RING, -1);
    }

    public static boolean getFreezeVolumeRing(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getBoolean(PREF_FREEZE_VOLUME_RING, false);
    }

    /**
     * Defaults to 2, the one value that setEnableFreezeMode does not copy into the last-mode key.
     */
    public static int getEnableFreezeMode(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getInt(PREF_ENABLE_FREEZE_MODE, 2);
    }

    public static int getFreezeVolumeValueMusic(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getInt(PREF_FREEZE_VOLUME_VALUE_MUSIC, -1);
    }

    /**
     * Returns the most recent freeze mode other than 2, or ENABLE_FEATURE_DEFAULT if none was
     * saved.
     */
    public static int getLastFreezeVolumeMode(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getInt(PREF_SET_LAST_FREEZE_VOLUME_MODE, ENABLE_FEATURE_DEFAULT);
    }

    /**
     * Returns the most recent check mode other than ENABLE_FEATURE_NO, or ENABLE_FEATURE_DEFAULT
     * if none was saved.
     */
    public static int getLastLimitVolumeMode(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getInt(PREF_SET_LAST_LIMIT_VOLUME_MODE, ENABLE_FEATURE_DEFAULT);
    }

    /**
     * -1 means no music ceiling, and VolumeLimiterService.checkVolume then skips the music stream
     * entirely.
     */
    public static int getItemMaxMusicValue(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getInt(PREF_ITEM_MAX_MUSIC_VALUE, -1);
    }

    public static int getItemMaxRingValue(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getInt(PREF_ITEM_MAX_RING_VALUE, -1);
    }

    /**
     * The enable flag overrides the stored mode. With PREF_ENABLE_FEATURE false, it returns
     * ENABLE_FEATURE_NO (3) whatever mode is saved. With the flag absent, it counts as true, and
     * the saved mode, or 0, is returned.
     */
    public static int getVolumeCheckMode(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        if (pref.getBoolean(PREF_ENABLE_FEATURE, true) == false)
            return PreferenceStore.ENABLE_FEATURE_NO;

        return pref.getInt(PREF_VOLUME_CHECK_MODE, ENABLE_FEATURE_DEFAULT);
    }

    public static boolean getEnablePlaySound(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getBoolean(PREF_ENABLE_PLAY_SOUND, false);
    }

    /**
     * From Android O on this returns true regardless of the stored flag, matching
     * VolumeLimiterService, which on those releases always posts its notification through
     * startForeground.
     */
    public static boolean getVisibleNotiBar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }

        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getBoolean(PREF_VISIBLE_NOTI_BAR, true);
    }

    /**
     * Returns a boxed Boolean that defaults to true when never set; callers comparing with == true
     * unbox it.
     */
    public static Boolean getUseApp(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        return pref.getBoolean(PREF_USE_APP, true);
    }

    public static void setAlertPopup(Context context, boolean alerts) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(PREF_ALERT_POPUP, alerts);

        editor.commit();
    }

    public static void setFreezeVolumeMusic(Context context, boolean use) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(PREF_FREEZE_VOLUME_MUSIC, use);

        editor.commit();
    }

    /**
     * Overwrites the saved current music level; storing -1 makes the getter report no value again.
     */
    public static void setFreezeVolumeValueNowMusic(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(PREF_FREEZE_VOLUME_VALUE_NOW_MUSIC, value);

        editor.commit();
    }

    /**
     * Overwrites the saved current ring level; storing -1 makes the getter report no value again.
     */
    public static void setFreezeVolumeValueNowRing(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(PREF_FREEZE_VOLUME_VALUE_NOW_RING, value);

        editor.commit();
    }

    public static void setFreezeVolumeRing(Context context, boolean use) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(PREF_FREEZE_VOLUME_RING, use);

        editor.commit();
    }

    /**
     * Example: setEnableFreezeMode(1) stores 1 under both keys; a later setEnableFreezeMode(2)
     * stores 2 only under PREF_ENABLE_FREEZE_MODE, so getLastFreezeVolumeMode still returns 1.
     */
    public static void setEnableFreezeMode(Context context, int mode) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(PREF_ENABLE_FREEZE_MODE, mode);
        if (2 != mode)
            editor.putInt(PREF_SET_LAST_FREEZE_VOLUME_MODE, mode);

        editor.commit();
    }

    public static void setFreezeVolumeValueMusic(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(PREF_FREEZE_VOLUME_VALUE_MUSIC, value);

        editor.commit();
    }

    /**
     * Stored values are compared directly with AudioManager stream levels in checkVolume; -1 turns
     * the music ceiling off.
     */
    public static void setItemMaxMusicValue(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(PREF_ITEM_MAX_MUSIC_VALUE, value);

        editor.commit();
    }

    /**
     * Stored values are compared directly with AudioManager stream levels in checkVolume; -1 turns
     * the ring ceiling off.
     */
    public static void setItemMaxRingValue(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(PREF_ITEM_MAX_RING_VALUE, value);

        editor.commit();
    }

    /**
     * Example: after setVolumeCheckMode(1) and then setVolumeCheckMode(3), the current mode is 3
     * while getLastLimitVolumeMode still returns 1.
     */
    public static void setVolumeCheckMode(Context context, int mode) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(PREF_VOLUME_CHECK_MODE, mode);
        if (PreferenceStore.ENABLE_FEATURE_NO != mode)
            editor.putInt(PREF_SET_LAST_LIMIT_VOLUME_MODE, mode);

        editor.commit();
    }

    public static void setEnablePlaySound(Context context, boolean use) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(PREF_ENABLE_PLAY_SOUND, use);

        editor.commit();
    }
}
