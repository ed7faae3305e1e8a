/*
 * Drives the kids-lock flow through MainActivity and PatternLockActivity without a real back
 * stack: each started-for-result intent is taken from the shadow, a PatternLockActivity is built
 * from it, and its result is fed back by hand with receiveResult. The helpers draw cells and press
 * Done, read the message, confirm the request code and answer the checkbox confirmation. Request
 * codes seen from MainActivity are 1002 to set, 1004 to ask on resume and 1003 to clear.
 */
package com.oh1000.limitedvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oh1000.limitedvolume.patternlock_util.PatternLockActivity;
import com.oh1000.limitedvolume.patternlock_util.PatternLockState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KidsLockTest {

    /**
     * One call is one full drawing ending with Done; cells are grid child indexes, so 0, 1, 2, 5
     * reaches the screen as "0125".
     */
    private static void draw(PatternLockActivity screen, int... cells) {
        ViewGroup grid = screen.findViewById(R.id.pattern_grid);
        for (int cell : cells) {
            grid.getChildAt(cell).performClick();
        }
        screen.findViewById(R.id.pattern_done_button).performClick();
    }

    private static String message(PatternLockActivity screen) {
        return ((TextView) screen.findViewById(R.id.pattern_message)).getText().toString();
    }

    /**
     * Built from the captured intent so its extras, such as set_pattern, reach the screen just as
     * a real start would deliver them.
     */
    private static PatternLockActivity open(ShadowActivity.IntentForResult request, int requestCode) {
        assertEquals(requestCode, request.requestCode);
        return Robolectric.buildActivity(PatternLockActivity.class, request.intent).setup().get();
    }

    /**
     * The expected message tells set and clear apart; accepting the confirmation starts the
     * pattern screen, which the returned request captures.
     */
    private static ShadowActivity.IntentForResult tapKidsLock(MainActivity main, int message) {
        main.findViewById(R.id.for_kids_set_lock_unlock).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click work is posted, so the looper is drained before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Set a pattern (1002), cancelling the resume prompt (1004) closes the app, unlock on reopen, clear (1003). */
    @Test
    public void kidsLockSetsAsksOnResumeAndClears() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        CustomCheckbox box = main.findViewById(R.id.for_kids_set_lock_unlock);
        assertFalse(box.getIsChecked());
        ShadowActivity.IntentForResult set = tapKidsLock(main, R.string.poppup_for_kids_are_you_set_pattern_lock);
        PatternLockActivity screen = open(set, 1002);
        // The same four cells twice: the first drawing is kept, the second matches it, so the hash
        // is saved and the screen finishes with RESULT_OK.
        draw(screen, 0, 1, 2, 5);
        draw(screen, 0, 1, 2, 5);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result must be delivered by hand; only after it does the checkbox show checked.
        shadowOf(main).receiveResult(set.intent, Activity.RESULT_OK, null);
        assertTrue(box.getIsChecked());
        assertTrue(PatternLockState.hasPattern(main));

        // With a pattern stored, pause then resume makes MainActivity ask for the unlock under
        // 1004.
        first.pause().resume();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        screen = open(ask, 1004);
        // No result is set before Back, so RESULT_CANCELED comes back, and receiving it finishes
        // MainActivity.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());

        // A fresh MainActivity sees the stored pattern at setup: the box starts checked and the
        // unlock is asked for at once.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        box = main.findViewById(R.id.for_kids_set_lock_unlock);
        assertTrue(box.getIsChecked());
        ask = shadowOf(main).getNextStartedActivityForResult();
        screen = open(ask, 1004);
        // A wrong drawing only changes the message; the screen stays open and the next drawing is
        // checked afresh.
        draw(screen, 0, 3, 6, 7);
        assertEquals(main.getString(R.string.pattern_wrong), message(screen));
        assertFalse(screen.isFinishing());
        draw(screen, 0, 1, 2, 5);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());

        // Clearing opens the screen without the set extra, so drawing the stored pattern ends with
        // RESULT_OK.
        ShadowActivity.IntentForResult clear = tapKidsLock(main, R.string.poppup_for_kids_are_you_clear_pattern_lock);
        screen = open(clear, 1003);
        draw(screen, 0, 1, 2, 5);
        // The screen's own result code is passed through, so the checkbox and stored pattern are
        // cleared on what the screen actually returned.
        shadowOf(main).receiveResult(clear.intent, shadowOf(screen).getResultCode(), null);
        assertFalse(box.getIsChecked());
        assertFalse(PatternLockState.hasPattern(main));
    }

    /** Setting a pattern needs at least 4 cells and the same pattern twice; a mismatch starts over. */
    @Test
    public void patternScreenRejectsShortAndMismatchedPatterns() {
        // Any activity can host the request; code 7 shows requestSetPattern returns under the
        // caller's code.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PatternLockState.requestSetPattern(host, 7);
        PatternLockActivity screen = open(shadowOf(host).getNextStartedActivityForResult(), 7);
        assertEquals(host.getString(R.string.pattern_draw_new), message(screen));
        // Three cells are too short, and nothing is kept as a first drawing.
        draw(screen, 0, 1, 2);
        assertEquals(host.getString(R.string.pattern_too_short), message(screen));
        draw(screen, 0, 1, 2, 5);
        assertEquals(host.getString(R.string.pattern_draw_again), message(screen));
        // 0124 does not match 0125, so the first drawing is reset; the next 0124 then counts as a
        // new first drawing and only its repeat saves it.
        draw(screen, 0, 1, 2, 4);
        assertEquals(host.getString(R.string.pattern_mismatch), message(screen));
        draw(screen, 0, 1, 2, 4);
        assertEquals(host.getString(R.string.pattern_draw_again), message(screen));
        assertFalse(screen.isFinishing());
        // Nothing is saved until the second matching drawing.
        assertFalse(PatternLockState.hasPattern(host));
        draw(screen, 0, 1, 2, 4);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(PatternLockState.hasPattern(host));
    }
}
