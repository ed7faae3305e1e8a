/*
 * Builds, fills and shows a styled popup dialog from a layout resource, with an optional title, a
 * body text with a small bracket markup, an optional checkbox and up to two buttons.
 * createDefaultDialog and createDialog both end in createCheckboxDialog: the first picks the
 * default layout, and the second hides the checkbox. createCheckboxDialog returns null without
 * building anything when the Activity is finishing or destroyed. It also returns null when any
 * step throws, for example a view id missing from the layout. Otherwise it returns the dialog,
 * which it has already shown if the context is a live Activity.
 */
package com.oh1000.limitedvolume.limiter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oh1000.limitedvolume.R;

public final class DialogHelper {


    /**
     * Passes false, false and null for every checkbox argument, so the checkbox in the layout is
     * always set to GONE.
     */
    public static Dialog createDialog(Context context, int layout,
                                      final boolean cancelable, final boolean centerText,
                                      final String title, final String body,
                                      final String button1Text,
                                      final DialogInterface.OnClickListener button1Listener,
                                      final String button2Text,
                                      final DialogInterface.OnClickListener button2Listener) {

        return createCheckboxDialog(context,layout,cancelable,centerText, title, body, button1Text, button1Listener, button2Text, button2Listener,false,false,null,null);
    }
    public static Dialog createCheckboxDialog(Context context,int layout,
                                             final boolean cancelable,final boolean centerText,
                                             final String title, final String body,
                                             final String button1Text,
                                             final DialogInterface.OnClickListener button1Listener,
                                             final String button2Text,
                                             final DialogInterface.OnClickListener button2Listener,
                                             final boolean showCheckbox, boolean isCheckboxChecked,
                                             final String checkboxText,CompoundButton.OnCheckedChangeListener onCheckedChangedLisntener) {
        try {
            // isDestroyed exists only from API 17, so older devices check isFinishing alone;
            // returning early avoids attaching a window to a dead Activity.
            if (context != null && context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())
                        return null;
                } else {
                    if (((Activity) context).isFinishing())
                        return null;
                }
            }
            // A non-Activity context still gets a dialog built and returned, but it is never shown
            // (see the show check at the end).
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The layout must contain the checkbox and both button ids, because they are looked up
            // unconditionally; a missing one causes a NullPointerException, which the catch turns
            // into a null return.
            dialog.setContentView(layout);
            if (title != null) {
                TextView titleText = (TextView) dialog
                        .findViewById(R.id.default_dialog_popup_title);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
                View titleLine =  dialog
                        .findViewById(R.id.default_dialog_popup_title_line);
                titleLine.setVisibility(View.VISIBLE);
            }

            if (body != null) {
                TextView bodyText = (TextView) dialog
                        .findViewById(R.id.default_dialog_popup_msg);
                // When centerText is true, the gravity is left as the layout defines it.
                if(!centerText)
                    bodyText.setGravity(Gravity.TOP | Gravity.LEFT);
                bodyText.setVisibility(View.VISIBLE);
                // Turns the bracket markup into HTML for Html.fromHtml; for example "Hi [b]you[b
                // end]\nok" becomes "Hi <b>you</b><br>ok", and "[font color=]" always opens the
                // same fixed colour.
                String bdy = body.replace("\n", "<br>");
                bdy = bdy.replace("[font end]", "</font>");
                bdy = bdy.replace("[font color=]",
                        "<font color=\"#ff0000\">");
                bdy = bdy.replace("[b end]", "</b>");
                bdy = bdy.replace("[b]", "<b>");
                bodyText.setText(Html.fromHtml(bdy));
            }
            final CheckBox showCheckboxChk = (CheckBox) dialog
                    .findViewById(R.id.default_dialog_popup_checkbox);
            if(showCheckbox)
            {
                showCheckboxChk.setVisibility(View.VISIBLE);
                showCheckboxChk.setChecked(isCheckboxChecked);
                showCheckboxChk.setText(checkboxText);
                showCheckboxChk.setOnCheckedChangeListener(onCheckedChangedLisntener);
            }
            else
                showCheckboxChk.setVisibility(View.GONE);

            final Button leftButton = (Button) dialog
                    .findViewById(R.id.default_dialog_popup_left_button);
            final Button rightButton = (Button) dialog
                    .findViewById(R.id.default_dialog_popup_right_button);

            // The first button's text and listener go to the right-hand view, shown only when both
            // are non-null; a click calls the listener with which = 0, then dismisses.
            if (button1Listener != null && button1Text != null) {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(button1Text);
                rightButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        button1Listener.onClick(dialog, 0);
                        dialog.dismiss();
                    }
                });
                // With no second button, the right button's weight is raised to 2, so it takes
                // more of the row; the cast requires its parent to be a LinearLayout.
                if (button2Text == null && button2Listener == null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rightButton.getLayoutParams();
                    params.weight = 2.0f;
                    rightButton.requestLayout();
                }
            }

            // The second button fills the left-hand view; its listener also receives which = 0, so
            // callers cannot tell the buttons apart through that argument.
            if(button2Listener != null && button2Text != null)
            {
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setText(button2Text);
                leftButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        button2Listener.onClick(dialog, 0);
                        dialog.dismiss();
                    }
                });
            }

            dialog.setOnKeyListener(new Dialog.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    // For BACK or MENU, returning true consumes the key so the dialog's default
                    // handling does not run, and returning false passes the key on; all other keys
                    // are passed on.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            || keyCode == KeyEvent.KEYCODE_MENU) {
                        if (cancelable) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    return false;
                }
            });

            // Touches outside the window are turned off as a cancel path only when cancelable is
            // true; otherwise the platform default stays.
            if(cancelable)
                dialog.setCanceledOnTouchOutside(false);
            // Dims whatever is behind the dialog to 60% darkness.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount=0.60f;
            dialog.getWindow().setAttributes(lp);
            // Shows the dialog only for an Activity that is not finishing, re-checked here after
            // the views were built.
            if (context != null && context instanceof Activity && !((Activity) context).isFinishing())
                dialog.show();
            return dialog;
        }  catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Same as createDialog with the default_dialog_popup layout, whose ids match those looked up
     * above.
     */
    public static Dialog createDefaultDialog(
            Context context, final boolean cancelable,final boolean centerText,
            final String title, final String body,
            final String button1Text,
            final DialogInterface.OnClickListener button1Listener,
            final String button2Text,
            final DialogInterface.OnClickListener button2Listener) {
        return createDialog(context,R.layout.default_dialog_popup,cancelable,centerText, title, body, button1Text,button1Listener,button2Text,button2Listener);
    }
}
