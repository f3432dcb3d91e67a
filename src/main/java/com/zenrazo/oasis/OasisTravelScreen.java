/*
 * The screen shown in place of the splash while the app relaunches: a black full-screen view with
 * a title in the glitch orange and a message under it, in the splash's monospace style. It has no
 * status line and no animation.
 */
package com.zenrazo.oasis;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OasisTravelScreen {

    private static final String TITLE_COLOR = "#FFA500";
    private static final String MESSAGE_COLOR = "#DDDDDD";

    /**
     * A message of blanks only, or none, keeps the normal splash.
     */
    static boolean wanted(String message) {
        return message != null && !message.trim().isEmpty();
    }

    /**
     * Centres the title over the message. A blank title is left out, so the message stands alone.
     */
    static View build(Activity activity, String title, String message) {
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout screen = new FrameLayout(activity);
        screen.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        screen.setBackgroundColor(Color.BLACK);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (24 * density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (title != null && !title.trim().isEmpty()) {
            TextView titleText = new TextView(activity);
            titleText.setText(title.trim());
            titleText.setTextColor(Color.parseColor(TITLE_COLOR));
            titleText.setTextSize(28);
            titleText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            titleText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tlp.bottomMargin = (int) (20 * density);
            titleText.setLayoutParams(tlp);
            layout.addView(titleText);
        }

        TextView messageText = new TextView(activity);
        messageText.setText(message);
        messageText.setTextColor(Color.parseColor(MESSAGE_COLOR));
        messageText.setTextSize(15);
        messageText.setTypeface(Typeface.MONOSPACE);
        messageText.setGravity(Gravity.CENTER);
        layout.addView(messageText);

        screen.addView(layout);
        return screen;
    }
}
