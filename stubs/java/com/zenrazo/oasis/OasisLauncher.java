/*
 * Stand-in for the phone's launcher. Starts OasisActivity under Robolectric with the launcher
 * intent, lets its main looper run in real time, prints the splash's status text as it changes
 * and each URL that the WebView loads, and keeps the app running for the given number of seconds
 * so that the Node stand-in and the audio bridge can be used meanwhile.
 *
 *   mvn test -Dtest=OasisLauncher -Dseconds=30
 */
package com.zenrazo.oasis;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OasisLauncher {

    @Test
    public void launch() throws Exception {
        long seconds = Long.getLong("seconds", 30);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        OasisActivity activity = Robolectric.buildActivity(OasisActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        System.out.println("Launched OasisActivity; running for " + seconds + " s");
        String status = null;
        String url = null;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // The status line is the splash's last text; the WebView sits under the splash.
            TextView text = lastText(container.getChildAt(container.getChildCount() - 1));
            if (text != null && !text.getText().toString().equals(status)) {
                status = text.getText().toString();
                System.out.println("Splash: " + status);
            }
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (!(child instanceof WebView)) continue;
                String loaded = shadowOf((WebView) child).getLastLoadedUrl();
                if (loaded != null && !loaded.equals(url)) {
                    url = loaded;
                    System.out.println("WebView loaded: " + url);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static TextView lastText(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            TextView found = lastText(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
