/*
 * Reacts to volume-change, wired-headset and Bluetooth-headset broadcasts by either putting a
 * frozen volume back or capping the music and ring volumes. onReceive defers its work through a
 * Handler and stops early when the app is disabled or both features are off. It then calls
 * restoreFrozenVolume, and handleVolumeEvent runs only when nothing was restored, so one event
 * never both restores and limits. handleVolumeEvent works out whether a headset is present and
 * asks VolumeLimiter whether the current limit mode applies. It then caps the volumes, or, when an
 * ignored app is in front, starts the service's checker instead.
 */
package com.oh1000.limitedvolume;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import com.oh1000.limitedvolume.limiter.VolumeLimiter;

/**
 * スマホからイヤフォンを抜いたときには音量・着信の音量設定を変更する
 * イヤフォンを挿してかつ大音量の際には、音量・着信設定を変更する
 * 
 *
 */

public class VolumeEventReceiver extends BroadcastReceiver {

    /**
     * Non-null from the moment an alert is shown until three seconds later, which blocks further
     * alerts in that window. It belongs to this receiver instance, so the throttle holds only
     * across events that reach the same instance.
     */
    Toast toast = null;

    /**
     * Listens for wired headset plugs, volume changes and Bluetooth headset connection changes.
     * Priority 1000 only affects the order among ordered broadcasts.
     */
    public IntentFilter createIntentFilter() {
        //フィルター
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction("musicPlayer.service.HEADSET_PLUG_CHANGE");
        filter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        filter.setPriority(1000);

        return filter;
    }

    /**
     * Returns true only when it has just written a volume back. An exception is printed and gives
     * false, which lets limiting run.
     */
    private boolean restoreFrozenVolume(final Context context, final Intent intent, AudioManager audioManager) {
        int streamType ;
        int volume ;
        int pre_volume ;
        int freezeVolume ;
        try {
            int freezeMode = PreferenceStore.getEnableFreezeMode(context);
            // 2: 音量固定オフ
            if (freezeMode == 2) {
                return false;
            }
            Bundle bundle = intent.getExtras();
            if( bundle == null) {
                return false;
            }


            // getInt gives 0 for a missing key. A broadcast without these extras, such as a
            // headset plug, yields stream 0, which is STREAM_VOICE_CALL and matches neither music
            // nor ring, so nothing is restored.
            streamType = bundle.getInt("android.media.EXTRA_VOLUME_STREAM_TYPE");
            volume = bundle.getInt("android.media.EXTRA_VOLUME_STREAM_VALUE");
            pre_volume = bundle.getInt("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE");
            // Any mode other than 1 (0 means freeze immediately) compares against the snapshot
            // saved when freezing was switched on from the notification.
            if (freezeMode != 1) {
                // 自分でボリュームを変更した場合にのみ、元の音量へ変更する
                if (PreferenceStore.getFreezeVolumeMusic(context) && streamType == AudioManager.STREAM_MUSIC) {
                    freezeVolume = PreferenceStore.getFreezeVolumeValueNowMusic(context);
                    // For example, with a snapshot of 5, raising music to 7 gives an event
                    // reporting 7, so 5 is written back. If that write raises another event, it
                    // reports 5 and is left alone.
                    if (freezeVolume != volume) {
                        volume = freezeVolume;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                        return true;
                    }
                } else if (PreferenceStore.getFreezeVolumeRing(context) && streamType == AudioManager.STREAM_RING) {
                    freezeVolume = PreferenceStore.getFreezeVolumeValueNowRing(context);
                    if (freezeVolume != volume) {
                        volume = freezeVolume;
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
                        return true;
                    }
                }
            } else {
                // 1: スクリーンオフ中に値が変わった場合のみ、元の音量設定に戻す
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Uses isScreenOn below API 20 and isInteractive from API 20. While the screen is
                // on, every event resets the stored music value to -1, so the next screen-off
                // period starts from the level then in use.
                boolean isInteractive = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT_WATCH ?
                        powerManager.isScreenOn() : powerManager.isInteractive();
                // スクリーンオフの場合
                if (!isInteractive) {
                    // Only music is restored in this mode; a ring change while the screen is off
                    // falls through to false.
                    if (PreferenceStore.getFreezeVolumeMusic(context) && streamType == AudioManager.STREAM_MUSIC) {
                        freezeVolume = PreferenceStore.getFreezeVolumeValueMusic(context);
                        // Acts only when the level actually moved and differs from the stored
                        // value. With the stored value at -1, a change from 4 to 6 writes 4 back
                        // and stores 4. A later change from 4 to 8 is compared with the stored 4
                        // and writes 4 again.
                        if (volume != pre_volume && freezeVolume != volume) {
                            if (freezeVolume != -1) {
                                pre_volume = freezeVolume;
                            }
                            audioManager.setStreamVolume(streamType, pre_volume, 0);
                            PreferenceStore.setFreezeVolumeValueMusic(context, pre_volume);
                            return true;
                        }
                        return false;
                    }
                } else {
                    // スクリーンオンの場合は保存した音量をリセットする
                    PreferenceStore.setFreezeVolumeValueMusic(context, -1);
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Caps the music and ring volumes when the current limit mode applies to the present headset
     * state. It returns at once while limiting is off.
     */
    public void handleVolumeEvent(final Context context, Intent intent, AudioManager audioManager) {
        final int nowMode =  PreferenceStore.getVolumeCheckMode(context);
        // 3: 音量制限オフ
        if (nowMode == PreferenceStore.ENABLE_FEATURE_NO) {
            return;
        }
        String action = null;
        // A null intent becomes an empty action, which falls to the final else below without
        // touching the intent.
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = "";
        }

        VolumeLimiter limiter = new VolumeLimiter();
        boolean currentHeadphoneState;
        boolean isBluetoothEvent;

        // When VolumeLimiter finds no headset, the broadcast's own extras decide, so a connect
        // event still counts as connected.
        if (!limiter.isHeadsetConnected(audioManager, context)) {
            if (action.equals("android.bluetooth.headset.action.STATE_CHANGED")) {
                // A connected legacy Bluetooth headset counts as a headset but not as a Bluetooth
                // event.
                currentHeadphoneState = intent.getIntExtra("android.bluetooth.headset.extra.STATE", -1) == BluetoothProfile.STATE_CONNECTED;
                isBluetoothEvent = false;
            } else if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED") ||
                       action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
                currentHeadphoneState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1) == BluetoothProfile.STATE_CONNECTED;
                // For the profile actions, the event counts as Bluetooth only when it reports a
                // connection.
                isBluetoothEvent = currentHeadphoneState;
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                currentHeadphoneState = intent.getIntExtra("state", -1) == 1;
                isBluetoothEvent = false;
            } else if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                currentHeadphoneState = false;
                isBluetoothEvent = false;
            } else {
                currentHeadphoneState = false;
                isBluetoothEvent = false;
            }
        } else {
            currentHeadphoneState = true;
            // A headset already present counts as connected, and the Bluetooth flag comes from
            // whether audio is currently routed over Bluetooth.
            isBluetoothEvent = limiter.isBluetoothAudioOn(audioManager, context);
        }

        // VolumeLimiter decides from the headset state, the Bluetooth flag and nowMode, which uses
        // the same mode numbers as the labels in NotificationHelper.
        boolean shouldProcess = limiter.shouldApplyLimit(currentHeadphoneState, isBluetoothEvent, nowMode);
        if (shouldProcess) {
            int limitMusicValue = PreferenceStore.getItemMaxMusicValue(context);
            int limitRingValue = PreferenceStore.getItemMaxRingValue(context);

            // While an ignored app is in the foreground, applyVolumeLimits is skipped; a stream over
            // its limit starts the service's ignore-app checker instead.
            if (limiter.isIgnoredAppForeground(context)) {
                if (limiter.isOverVolumeLimit(audioManager, context, limitMusicValue, limitRingValue)) {
                    context.sendBroadcast(new Intent("ACTION_START_IGNORE_APP_CHECKER"));
                }
            } else {
                // True when a volume was actually lowered; only then can an alert appear.
                boolean volumeChanged = limiter.applyVolumeLimits(audioManager, context, limitMusicValue, limitRingValue);
                if (volumeChanged) {
                    if (PreferenceStore.getAlertPopup(context)) {
                        String alertText = context.getString(R.string.app_name) + " : " + context.getString(R.string.volume_limit);
                        // A toast shown in the last three seconds suppresses this one. The delayed
                        // Runnable on the main looper clears the field after 3000 ms so a later
                        // alert can show.
                        if (toast == null) {
                            if (alertText != null && alertText.length() > 0) {
                                toast = Toast.makeText(context, alertText, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            // 3秒後に再度通知できるようにする
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    toast = null;
                                }
                            }, 3000);
                        }
                    }
                }
            }
        }
    }

	 @Override
	 public void onReceive( final Context context, final Intent intent) {
		// new Handler() binds to the looper of the thread that runs onReceive, so this work runs
		// after onReceive has returned.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override public void run() {
			    try {
                    // When the whole app is switched off, no event is handled.
                    if (PreferenceStore.getUseApp(context) == false) {
                        return;
                    }
                    int nowMode =  PreferenceStore.getVolumeCheckMode(context);
                    int nowFreezeMode = PreferenceStore.getEnableFreezeMode(context);
                    // 音量制限オフ(3)かつ音量固定オフ(2)の場合は何もしない
                    if( nowMode == PreferenceStore.ENABLE_FEATURE_NO &&
                            nowFreezeMode == 2) {
                        return;
                    }
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    //音量復元、音量制限は排他とする(復元時には音量制限にかからないようにする)
                    boolean needRestoreVolume = restoreFrozenVolume(context, intent, audioManager);
                    if (!needRestoreVolume) {
                        handleVolumeEvent(context, intent, audioManager);
                    }
                } catch( Exception e ) {e.printStackTrace(); }
			}
	     });
	  }
}
