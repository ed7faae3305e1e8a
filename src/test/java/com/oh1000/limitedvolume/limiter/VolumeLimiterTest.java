/*
 * Robolectric tests of VolumeLimiter. They check whether a limit applies for each output mode, and
 * how limits compare with and lower the music and ring stream volumes of the shadow AudioManager.
 * One limiter instance serves both tests.
 */
package com.oh1000.limitedvolume.limiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeLimiterTest {
    private final VolumeLimiter limiter = new VolumeLimiter();

    /** shouldApplyLimit per mode (0 always, 1 headset, 2 speaker, 3 never, 4 Bluetooth event, other always). */
    @Test
    public void shouldApplyLimitPerMode() {
        // The arguments are two flags and a mode. The first flag decides modes 1 and 2, the second
        // decides mode 4, mode 3 is false even with both set, and mode 7 falls back to true.
        assertTrue(limiter.shouldApplyLimit(false, false, 0));
        assertTrue(limiter.shouldApplyLimit(true, false, 1));
        assertFalse(limiter.shouldApplyLimit(false, false, 1));
        assertTrue(limiter.shouldApplyLimit(false, false, 2));
        assertFalse(limiter.shouldApplyLimit(true, false, 2));
        assertFalse(limiter.shouldApplyLimit(true, true, 3));
        assertTrue(limiter.shouldApplyLimit(true, true, 4));
        assertFalse(limiter.shouldApplyLimit(true, false, 4));
        assertTrue(limiter.shouldApplyLimit(false, false, 7));
    }

    /** applyVolumeLimits / isOverVolumeLimit lower only above a limit, and -1 means no cap. */
    @Test
    public void limitsAtAboveBelowAndNoCap() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Music starts at 8 and ring at 6; the arguments after context are the music limit, then
        // the ring limit.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        am.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        // A limit equal to the current volume is not over, so 8/6 against 8/6 changes nothing.
        assertFalse(limiter.isOverVolumeLimit(am, context, 8, 6));
        assertFalse(limiter.applyVolumeLimits(am, context, 8, 6));
        // A limit of -1 skips that stream, and a ring limit of 9 is above 6.
        assertFalse(limiter.isOverVolumeLimit(am, context, -1, 9));
        assertFalse(limiter.applyVolumeLimits(am, context, -1, -1));
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A music limit of 7 is below 8, so music drops to 7 while ring, at -1, stays at 6.
        assertTrue(limiter.isOverVolumeLimit(am, context, 7, -1));
        assertTrue(limiter.applyVolumeLimits(am, context, 7, -1));
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(limiter.isOverVolumeLimit(am, context, -1, 0));
        // Music at 7 is under its limit of 9 and stays put, while ring goes from 6 to 0.
        assertTrue(limiter.applyVolumeLimits(am, context, 9, 0));
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_RING));
    }
}
