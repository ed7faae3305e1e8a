/*
 * On each broadcast it receives, restarts limiting when the use-app preference is on, by posting
 * the notification and starting VolumeLimiterService.
 */
package com.oh1000.limitedvolume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // getUseApp defaults to true, so with no stored value the limiter still starts.
            if (PreferenceStore.getUseApp(context) == true) {
                NotificationHelper.showNotification(context);
                VolumeLimiterService.startLimiter(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
