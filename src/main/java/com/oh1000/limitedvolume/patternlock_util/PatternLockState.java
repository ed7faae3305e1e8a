package com.oh1000.limitedvolume.patternlock_util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.MessageDigest;

/**
 * Kids lock: keeps the hash of the unlock pattern in its own private SharedPreferences file and
 * opens PatternLockActivity to set or check it. The lock is on while a pattern is stored.
 */
public class PatternLockState {

    final static String PREF_FILE_NAME = "patternlock";
    final static String PREF_PATTERN_HASH = "PREF_PATTERN_HASH";

    public static boolean hasPattern(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getString(PREF_PATTERN_HASH, null) != null;
    }

    public static boolean isLocked(Context context) {
        return hasPattern(context);
    }

    public static void clearPattern(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        pref.edit().remove(PREF_PATTERN_HASH).commit();
    }

    /**
     * The result comes back under requestCode: RESULT_OK once a new pattern is stored.
     */
    public static void requestSetPattern(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PatternLockActivity.class);
        intent.putExtra(PatternLockActivity.EXTRA_SET_PATTERN, true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The result comes back under requestCode: RESULT_OK only when the stored pattern is drawn.
     */
    public static void requestUnlock(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PatternLockActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    static void savePattern(Context context, String pattern) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        pref.edit().putString(PREF_PATTERN_HASH, hash(pattern)).commit();
    }

    static boolean matches(Context context, String pattern) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return hash(pattern).equals(pref.getString(PREF_PATTERN_HASH, null));
    }

    /**
     * SHA-256 of the cell sequence, e.g. "0125", as hex.
     */
    static String hash(String pattern) {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pattern.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hex.toString();
    }
}
