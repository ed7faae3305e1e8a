/*
 * Passes a volume broadcast to VolumeEventReceiver only when VolumeLimiterService is not running.
 * While it runs, the receiver instance registered by the service handles the event instead, so the
 * two do not both act on it.
 */
package com.oh1000.limitedvolume;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oh1000.limitedvolume.limiter.SystemUtils;

public class VolumeChangeReceiver_implicit extends VolumeEventReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if( SystemUtils.isServiceRunning(VolumeLimiterService.class, context) == true){
            Log.d("oh1000", "VolumeLimiterService is running ============");
            return;
        }
        Log.d("oh1000", "VolumeLimiterService is not running ============");
        super.onReceive(context, intent);
    }
}
