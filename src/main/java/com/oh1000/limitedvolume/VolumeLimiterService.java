/*
 * Keeps volume ceilings enforced while running. On each start it goes foreground on Android O and
 * later, then registers three receivers: one for volume changes, one for notification actions, and
 * one for an internal "ACTION_START_IGNORE_APP_CHECKER" broadcast. That broadcast queues a check
 * 30 seconds later, which calls VolumeLimiter.applyVolumeLimits when music or ring is above its
 * stored ceiling. If an ignored app is in the foreground, the check retries every 30 seconds
 * instead. onDestroy releases the receivers and any pending check, and START_STICKY asks the
 * system to recreate the service after it is killed.
 */
package com.oh1000.limitedvolume;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.oh1000.limitedvolume.limiter.VolumeLimiter;

public class VolumeLimiterService extends Service {
    /**
     * Null until registerReceivers creates them and reset to null by unregisterReceivers, so the
     * null checks act as registered flags.
     */
    private NotificationActionReceiver notibarActionReceiver = null;
    private VolumeEventReceiver volumeChangeReceiver = null;

    // Returns true when the check should be repeated later.
    private boolean checkVolume(Context context){

        try {
            if (PreferenceStore.getVolumeCheckMode(context) == PreferenceStore.ENABLE_FEATURE_NO) {
                return false;
            }

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            int limitiedVolumeMusicResult = PreferenceStore.getItemMaxMusicValue(context);
            int limitiedVolumeRingResult = PreferenceStore.getItemMaxRingValue(context);

            // Set when either stream is above its ceiling; a ceiling of -1 is skipped. Example:
            // music ceiling 7 with the stream at 9 sets it, and a ring ceiling of -1 is ignored.
            boolean volumeCheckResult = false;

            if (limitiedVolumeMusicResult > -1) {
                if (am.getStreamVolume(AudioManager.STREAM_MUSIC) > limitiedVolumeMusicResult) {
                    volumeCheckResult = true;
                }
            }

            if (limitiedVolumeRingResult > -1) {
                if (am.getStreamVolume(AudioManager.STREAM_RING) > limitiedVolumeRingResult) {
                    volumeCheckResult = true;
                }
            }

            if (volumeCheckResult == true) {

                VolumeLimiter limit = new VolumeLimiter();
                // An ignored app in front postpones enforcement: returning true makes
                // scheduleVolumeCheck queue another check in 30 seconds instead of lowering volume
                // now.
                if (limit.isIgnoredAppForeground(VolumeLimiterService.this) == true) {
                    return true;
                }

                limit.applyVolumeLimits(am, context, limitiedVolumeMusicResult, limitiedVolumeRingResult);
            }
        } catch (Exception except) {
            except.printStackTrace();
        } catch(OutOfMemoryError error) {
            error.printStackTrace();
        }

        // Reached after limits are applied, when no stream is over its ceiling, or after a caught
        // error, so none of these schedules a retry.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On O and later startForegroundService requires the service to call startForeground soon
     * after starting; onStartCommand does this first.
     */
    public static void startLimiter (Context context) {
        Intent i = new Intent(context, VolumeLimiterService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    /**
     * stopService leads to onDestroy, which unregisters the receivers and drops any queued check.
     */
    public static void stopLimiter(Context context) {
        Intent serviceIntent = new Intent(context, VolumeLimiterService.class);
        context.stopService(serviceIntent);
    }

    public void startForegroundNotification(Context context) {
        Notification notification = NotificationHelper.buildNotification(this, true);
        // Every start reuses the same notification id, so the earlier notification is replaced
        // rather than duplicated.
        startForeground(200917, notification);
    }

    BroadcastReceiver ignoreAppCheckerReceiver = null;
    void createIgnoreAppCheckerReceiver() {
        this.ignoreAppCheckerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.getAction().equalsIgnoreCase("ACTION_START_IGNORE_APP_CHECKER")) {
                        // If a check is already queued, scheduleVolumeCheck returns without adding
                        // another.
                        VolumeLimiterService.this.scheduleVolumeCheck();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    void registerReceivers() {
        // 볼륨 변화 감지부, IntentFilter 등록
        if (volumeChangeReceiver == null) {
            // Created and registered only on the first onStartCommand; later starts take the else
            // branch.
            volumeChangeReceiver = new VolumeEventReceiver ();
            IntentFilter intentFilter = volumeChangeReceiver.createIntentFilter();
            registerReceiver(volumeChangeReceiver, intentFilter);
        } else { // 열려져있는경우엔 callback 한번 날려줌.
            try {
                AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                volumeChangeReceiver.handleVolumeEvent(VolumeLimiterService.this, null, am);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 노티바액션 receiver.
        if (notibarActionReceiver == null) {
            notibarActionReceiver = new NotificationActionReceiver();
            IntentFilter intentFilter = notibarActionReceiver.createIntentFilter();
            registerReceiver(notibarActionReceiver, intentFilter);
        }

        // ignoreAppRecevier.
        if (ignoreAppCheckerReceiver == null) {
            createIgnoreAppCheckerReceiver();
            // The filter action is the same string the receiver compares against, ignoring case.
            IntentFilter intentFilter = new IntentFilter("ACTION_START_IGNORE_APP_CHECKER");
            registerReceiver(ignoreAppCheckerReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Going foreground comes before registration, so an exception while registering cannot
            // prevent the startForeground call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundNotification(this);
            }

            registerReceivers();

        } catch(Exception e) {
            e.printStackTrace();
        }

        // START_STICKY is returned even when setup threw.
        return START_STICKY;
    }

    Handler handler = null;
    /**
     * handler doubles as a pending flag: while it is non-null a check is queued, so further
     * broadcasts within the 30 seconds add nothing. It is cleared before rescheduling so the
     * recursive call is not rejected. Example: broadcasts at 0 s and 10 s give one check at 30 s;
     * if that check returns true, the next runs at 60 s.
     */
    void scheduleVolumeCheck() {
        if (handler != null) return;
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    boolean rescheduleNeeded = checkVolume(VolumeLimiterService.this);
                    if (rescheduleNeeded == true) {
                        handler = null;
                        scheduleVolumeCheck();
                    } else {
                        handler = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 30000);
    }

    void unregisterReceivers() {
        // All three unregister calls share one try, so an exception from an earlier call leaves
        // the later receivers registered and all three fields unchanged.
        try {
            if (volumeChangeReceiver != null) {
                unregisterReceiver (volumeChangeReceiver);
            }

            if (notibarActionReceiver != null) {
                unregisterReceiver(notibarActionReceiver);
            }

            if (ignoreAppCheckerReceiver != null) {
                unregisterReceiver(ignoreAppCheckerReceiver);
            }

            volumeChangeReceiver = null;
            notibarActionReceiver = null;
            ignoreAppCheckerReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
        // Removes any queued check so it cannot run after the service is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
