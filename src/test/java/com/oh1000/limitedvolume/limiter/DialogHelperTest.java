/*
 * Robolectric tests of DialogHelper.createDefaultDialog on a bare activity. The first test checks
 * that the body markup becomes a line break, a bold span and a red span. The second checks button
 * visibility, layout weights, the optional title, and that a button click runs its listener and
 * dismisses the dialog. Argument 4 is the title and arguments 6 and 7 are the right button's text
 * and listener. Arguments 8 and 9 are the left button's text and listener, and null hides that
 * part.
 */
package com.oh1000.limitedvolume.limiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oh1000.limitedvolume.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The popup body turns "\n" into a line break, [b]..[b end] into bold and [font color=]..[font end] into red. */
    @Test
    public void body_markupBecomesLineBreakBoldAndRed() {
        Dialog dialog = DialogHelper.createDefaultDialog(activity, true, false, null,
                "Hi\n[b]loud[b end] [font color=]stop[font end]", "OK", (d, w) -> { }, null, null);
        Spanned body = (Spanned) ((TextView) dialog.findViewById(R.id.default_dialog_popup_msg)).getText();
        // The markup tags are stripped from the text, leaving only "Hi", the newline, "loud", a
        // space and "stop".
        assertEquals("Hi\nloud stop", body.toString());
        // Only the first bold and red span are checked, each covering exactly its word.
        StyleSpan bold = body.getSpans(0, body.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("loud", body.subSequence(body.getSpanStart(bold), body.getSpanEnd(bold)).toString());
        ForegroundColorSpan red = body.getSpans(0, body.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, red.getForegroundColor());
        assertEquals("stop", body.subSequence(body.getSpanStart(red), body.getSpanEnd(red)).toString());
    }

    /** One button fills the row with the right button, two buttons show both, the title shows only when given, a click calls the listener and dismisses. */
    @Test
    public void buttons_layoutTitleAndClickDismisses() {
        // Array slots let the lambdas count clicks: slot 0 counts the right button and slot 1 the
        // left.
        int[] clicks = new int[2];
        Dialog one = DialogHelper.createDefaultDialog(activity, true, false, null, "Body", "OK", (d, w) -> clicks[0]++, null, null);
        View right = one.findViewById(R.id.default_dialog_popup_right_button);
        // The dialog is already showing when createDefaultDialog returns.
        assertTrue(one.isShowing());
        assertEquals(View.GONE, one.findViewById(R.id.default_dialog_popup_title).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.default_dialog_popup_left_button).getVisibility());
        // A lone right button takes weight 2, filling the row; with two buttons it drops to weight
        // 1 (checked below).
        assertEquals(2f, ((LinearLayout.LayoutParams) right.getLayoutParams()).weight, 0f);
        right.performClick();
        assertEquals(1, clicks[0]);
        assertFalse(one.isShowing());

        Dialog two = DialogHelper.createDefaultDialog(activity, true, false, "Title", "Body",
                "OK", (d, w) -> clicks[0]++, "Cancel", (d, w) -> clicks[1]++);
        TextView title = two.findViewById(R.id.default_dialog_popup_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Title", title.getText().toString());
        TextView left = two.findViewById(R.id.default_dialog_popup_left_button);
        assertEquals("Cancel", left.getText().toString());
        View right2 = two.findViewById(R.id.default_dialog_popup_right_button);
        assertEquals(View.VISIBLE, right2.getVisibility());
        assertEquals(1f, ((LinearLayout.LayoutParams) right2.getLayoutParams()).weight, 0f);
        left.performClick();
        assertEquals(1, clicks[1]);
        // The left click leaves the right counter at 1, so each button runs only its own listener.
        assertEquals(1, clicks[0]);
        assertFalse(two.isShowing());
    }
}
