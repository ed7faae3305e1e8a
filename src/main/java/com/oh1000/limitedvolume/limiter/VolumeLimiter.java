/*
 * Enforces caps on the music and ring volumes and decides when the caps apply. shouldApplyLimit
 * combines the headset state from isHeadsetConnected, the Bluetooth state from isBluetoothAudioOn
 * and a mode number. isIgnoredAppForeground lets a caller skip limiting while an app stored in
 * IgnoredAppsTable is in front. isOverVolumeLimit tests the caps, and applyVolumeLimits lowers any
 * stream above its cap. log has an empty body, so none of the messages built here go anywhere.
 */
package com.oh1000.limitedvolume.limiter;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;

public class VolumeLimiter {
    public static final void log(Object data)
    {
    }
    /**
     * Only lowers volume and never raises it; a cap of -1 or less turns that stream's limit off.
     * For example, music at 12 with a cap of 8 is set to 8 and the method returns true, while a
     * cap of -1 leaves it as it is.
     */
    public boolean applyVolumeLimits(AudioManager audiomanager,Context context,int maxAllowedMusic,int maxAllowedRingtone)
    {
        boolean volumeLimitApplied = false;
        int curMusicVolume = audiomanager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        if (maxAllowedMusic > -1
                && curMusicVolume > maxAllowedMusic) {
            // Music uses FLAG_ALLOW_RINGER_MODES, while the ring stream is set with flags 0.
            audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    maxAllowedMusic,
                    AudioManager.FLAG_ALLOW_RINGER_MODES);
            volumeLimitApplied = true;
        }
        int curRingVolume =audiomanager
                .getStreamVolume(AudioManager.STREAM_RING);
        if(maxAllowedRingtone > -1
                && curRingVolume > maxAllowedRingtone)
        {
            audiomanager.setStreamVolume(AudioManager.STREAM_RING,
                    maxAllowedRingtone,
                    0);
            volumeLimitApplied = true;
        }
        return volumeLimitApplied;
    }
    public boolean isBluetoothAudioOn(AudioManager mAudioManager, Context context) {
        boolean blutoothAudioOn = false;
        // Either Bluetooth A2DP (media) or SCO (voice) routing counts as Bluetooth audio.
        if (mAudioManager.isBluetoothA2dpOn() || mAudioManager.isBluetoothScoOn()) {
            blutoothAudioOn = true;
            if (mAudioManager.isBluetoothA2dpOn())
                log("isBluetoothA2dpOn : ======== " + blutoothAudioOn);
            if (mAudioManager.isBluetoothScoOn())
                log("isBluetoothScoOn : ======== " + blutoothAudioOn);
        }
        return blutoothAudioOn;
    }
    public boolean isHeadsetConnected(AudioManager mAudioManager,Context context)
    {
        boolean isConnected = false;
        // Bluetooth audio, the wired-headset state and the sticky plug broadcast each count as a
        // connected headset.
        if (isBluetoothAudioOn(mAudioManager, context) || mAudioManager.isWiredHeadsetOn() || SystemUtils.isHeadsetPlugged(context.getApplicationContext())) {
            isConnected = true;
            if (mAudioManager.isWiredHeadsetOn())
                log("isWiredHeadsetOn : ======== " + isConnected);
            if (SystemUtils.isHeadsetPlugged(context.getApplicationContext()))
                log("isHeadSetPluged : ======== " + isConnected);
            log("isConnectedHeadset : ======== " + isConnected);
        } else {
            log("isConnectedHeadset : ======== " + isConnected);
        }
        return isConnected;
    }
    /**
     * Mode 1 limits only with a headset, 2 only without one, 3 never, and 4 only while Bluetooth
     * audio is connected. Any other value, including 0, always limits.
     */
    public boolean shouldApplyLimit(boolean isHeadsetConnected,boolean isBluetoothConnected,int volumeLimitMode)
    {
        switch (volumeLimitMode)
        {
            case 1:
                return isHeadsetConnected;
            case 2:
                return !isHeadsetConnected;
            case 3:
                return false;
            case 4:
                return isBluetoothConnected;
            default:
                return true;
        }
    }
    /**
     * Applies the same test as applyVolumeLimits but changes nothing, so a caller can check before
     * acting.
     */
    public boolean isOverVolumeLimit(AudioManager mAudioManager,Context context,int maxAllowedMusic,int maxAllowedRingtone)
    {
        boolean isOverVolumeLimit = false;
        int curMusicVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        if (maxAllowedMusic > -1
                && curMusicVolume > maxAllowedMusic) {
            isOverVolumeLimit = true;
        }
        int curRingVolume =mAudioManager
                .getStreamVolume(AudioManager.STREAM_RING);
        if(maxAllowedRingtone > -1
                && curRingVolume > maxAllowedRingtone)
        {
            isOverVolumeLimit = true;
        }
        return isOverVolumeLimit;
    }

    public boolean isIgnoredAppForeground(Context context)
    {
        boolean isIgnoredAppInForeground =false;
        // Reads the ignored list on every call; a null or empty list returns false at once.
        ArrayList<String> ignoredPackages = IgnoredAppsTable.getSharedInstance().getIgnoredPackageNames(context);
        if (ignoredPackages != null && ignoredPackages.size() > 0) {
            for (String packageName : ignoredPackages) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // The foreground package is looked up again for each ignored entry, which
                    // needs usage access; when no foreground event is found, "" matches nothing,
                    // and below API 21 the result is always false.
                    String runningApp = SystemUtils.getForegroundPackage(context);
                    if (runningApp != null
                            && runningApp.equalsIgnoreCase(packageName)) {
                        log(
                                "runningApp : " + runningApp);
                        return true;
                    }

                }
            }
        }
        return isIgnoredAppInForeground;
    }
}
