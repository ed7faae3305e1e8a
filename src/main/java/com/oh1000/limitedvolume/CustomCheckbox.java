/*
 * Implements a checkbox as a LinearLayout that inflates an image and a label, flips its checked
 * state on each click and swaps the box drawable to match. State lives in the checked field.
 * setChecked is the single path that updates it, redraws the image and notifies the listener, so
 * toggle, the constructor's reset and the XML "checked" attribute all go through it. The initial
 * text and state come from scanning the raw XML attributes during construction.
 */
package com.oh1000.limitedvolume;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomCheckbox extends LinearLayout {
    public interface OnCheckedChangeListener{
        public void onCheckedChanged(View view, boolean isChecked);
    }

    /**
     * Assigned only after construction, so the setChecked calls made inside initialize notify
     * nobody.
     */
    private OnCheckedChangeListener checkedListener = null;

    private boolean checked = false;
    private ImageView boxImage = null;
    private TextView label = null;

    public CustomCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void toggle() {
        setChecked (!checked);
    }

    public void initialize(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_checkbox, this);

        boxImage = (ImageView) findViewById(R.id.custom_checkbox_boximage);
        label = (TextView) findViewById(R.id.custom_checkbox_text);
        setChecked(false);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });

        // Attributes are read raw from the AttributeSet by name, so a text value arrives as a
        // resource reference string rather than resolved text.
        for (int i = 0;  i < attrs.getAttributeCount();  ++i) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);

            if (name.equals("text")) {
                // Drops the leading character of a value such as "@2131689500" and parses the rest
                // as a resource id; a plain literal such as "Hello" makes Integer.valueOf throw
                // NumberFormatException.
                int resId = Integer.valueOf(value.substring(1));
                this.setText(getContext().getString(resId));
            }

            if (name.equals("checked")) {
                // Only the exact string "true" checks the box; any other value keeps the false set
                // earlier.
                if (value.equals("true")) {
                    this.setChecked(true);
                }
            }
        }
    }

    public boolean getIsChecked() {
        return checked;
    }

    public void setChecked(boolean isChecked) {
        checked = isChecked;
        // getDrawable(int, Theme) exists only from Lollipop on, so older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            boxImage.setImageDrawable(getContext().getResources().getDrawable((isChecked == false)? R.drawable.checkbox_n: R.drawable.checkbox_y));
        } else {
            boxImage.setImageDrawable(getContext().getResources().getDrawable((isChecked == false)? R.drawable.checkbox_n: R.drawable.checkbox_y, null));
        }

        if (checkedListener != null) {
            checkedListener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedListener (OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    public void setText(String text){
        label.setText(text);
    }
}
