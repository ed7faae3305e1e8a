/*
 * Checks how PreferenceStore remembers the last real limit and freeze modes when they are switched
 * off, and how a disabled feature overrides the stored limit mode.
 */
package com.oh1000.limitedvolume;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    /** Mode 3 / freeze mode 2 keep the last mode, and a disabled feature reads as mode 3. */
    @Test
    public void lastModeRules() {
        Context context = RuntimeEnvironment.getApplication();
        // Storing 3 after 4 turns limiting off but keeps 4 as the last limit mode.
        PreferenceStore.setVolumeCheckMode(context, 4);
        PreferenceStore.setVolumeCheckMode(context, 3);
        assertEquals(3, PreferenceStore.getVolumeCheckMode(context));
        assertEquals(4, PreferenceStore.getLastLimitVolumeMode(context));
        // Freeze works the same way: storing 2 after 1 keeps 1 as the last freeze mode.
        PreferenceStore.setEnableFreezeMode(context, 1);
        PreferenceStore.setEnableFreezeMode(context, 2);
        assertEquals(2, PreferenceStore.getEnableFreezeMode(context));
        assertEquals(1, PreferenceStore.getLastFreezeVolumeMode(context));
        PreferenceStore.setVolumeCheckMode(context, 1);
        // PREF_ENABLE_FEATURE set to false in the "limitedvolume" preferences makes the getter
        // return 3 although 1 is stored.
        context.getSharedPreferences("limitedvolume", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_ENABLE_FEATURE", false).commit();
        assertEquals(3, PreferenceStore.getVolumeCheckMode(context));
    }
}
