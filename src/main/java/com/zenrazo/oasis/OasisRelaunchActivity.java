/*
 * Started by the audio bridge's relaunch request, in a process of its own so that it outlives the
 * main process. It shows the travel screen, creates the ready file at once so that the bridge can
 * answer, waits for the old process to go and then starts OasisActivity again with the same
 * travel texts.
 */
package com.zenrazo.oasis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;

public class OasisRelaunchActivity extends Activity {

    private static final String TAG = "OasisRelaunch";
    /**
     * The old process is given this long to exit before OasisActivity is started anyway.
     */
    private static final int EXIT_WAIT_MS = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra("travel_title");
        final String message = getIntent().getStringExtra("travel_message");
        View screen;
        if (OasisTravelScreen.wanted(message)) {
            screen = OasisTravelScreen.build(this, title, message);
        } else {
            screen = new View(this);
            screen.setBackgroundColor(Color.BLACK);
        }
        setContentView(screen);

        String ready = getIntent().getStringExtra("ready");
        if (ready != null) {
            try {
                new File(ready).createNewFile();
            } catch (Exception e) {
                Log.w(TAG, "Could not create ready file", e);
            }
        }

        // The old process is watched through /proc off the main thread. Once it is gone, or the
        // wait runs out, OasisActivity starts in a fresh task and this screen finishes.
        final int pid = getIntent().getIntExtra("pid", -1);
        new Thread(new Runnable() {
            public void run() {
                long deadline = System.currentTimeMillis() + EXIT_WAIT_MS;
                while (pid > 0 && new File("/proc/" + pid).exists() && System.currentTimeMillis() < deadline) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { break; }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent i = new Intent(OasisRelaunchActivity.this, OasisActivity.class);
                        i.putExtra("travel_title", title);
                        i.putExtra("travel_message", message);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                });
            }
        }).start();
    }
}
