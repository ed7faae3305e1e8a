/*
 * Inflates activity_main inside a bare host activity and checks one CustomCheckbox end to end: the
 * label it takes from its string reference, the box drawable resource it shows, and the checked
 * state and listener calls after each tap.
 */
package com.oh1000.limitedvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxTest {

    /** A CustomCheckbox from activity_main takes its label from the string reference; a tap toggles the box image and notifies the listener. */
    @Test
    public void labelFromStringAndTapTogglesAndNotifies() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflated with a null parent into a plain Activity, so only the layout and the view's own
        // code are exercised, not MainActivity's setup.
        View main = LayoutInflater.from(activity).inflate(R.layout.activity_main, null);
        CustomCheckbox box = main.findViewById(R.id.notice_limit_volume);
        ImageView image = box.findViewById(R.id.custom_checkbox_boximage);
        assertEquals(activity.getString(R.string.notice_limit_volume),
                ((TextView) box.findViewById(R.id.custom_checkbox_text)).getText().toString());
        assertFalse(box.getIsChecked());
        // getCreatedFromResId on the drawable's shadow tells which drawable resource the image was
        // loaded from.
        assertEquals(R.drawable.checkbox_n, shadowOf(image.getDrawable()).getCreatedFromResId());

        List<Boolean> seen = new ArrayList<>();
        // The listener records every state it is told about, and assertSame shows it receives the
        // box itself as the view.
        box.setOnCheckedListener((view, checked) -> {
            assertSame(box, view);
            seen.add(checked);
        });
        box.performClick();
        assertTrue(box.getIsChecked());
        assertEquals(R.drawable.checkbox_y, shadowOf(image.getDrawable()).getCreatedFromResId());
        box.performClick();
        assertFalse(box.getIsChecked());
        // Two taps give exactly two calls in order, true then false, so each call carries the
        // state after that tap.
        assertEquals(List.of(true, false), seen);
    }
}
