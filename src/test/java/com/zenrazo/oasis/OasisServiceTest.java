/*
 * Checks how the phone flow drives OasisService. A call entry in the project's notifications file
 * leads to a PHONE_RING start and a ringing call notification. A connected state in the
 * phone-state file leads to PHONE_REFRESH and PHONE_CONNECTED starts that put the peer in the
 * foreground notification, and speaker links in the WebView write the audio route file.
 * Robolectric only records service starts, so each test builds OasisService itself with the intent
 * taken from the start queue.
 */
package com.zenrazo.oasis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class OasisServiceTest extends OasisTestBase {

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Returns null when the notification set no title.
     */
    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * The entry's "accept" text labels the first action, while the empty "reject" falls back to
     * "Reject"; the accept intent carries the notification id, which is used to cancel the ring
     * once answered.
     */
    @Test
    public void callEntryRingsAndItsAnswerActionPostsAccept() throws Exception {
        serveInsteadOfNode();
        launchToPage();
        write(new File(project(), ".notifications.json"), "[{\"keyword\":\"Call\",\"body\":\"Incoming call\","
            + "\"key\":\"call:42\",\"caller\":\"Alice\",\"accept\":\"Pick up\",\"reject\":\"\"}]");
        Intent ring = startedService("com.zenrazo.oasis.PHONE_RING");
        Robolectric.buildService(OasisService.class, ring).create().startCommand(0, 1);

        StatusBarNotification ringing = null;
        // Scanning all active notifications for the call category ignores any other notification
        // the service posts; if several match, the last one found is kept.
        for (StatusBarNotification sbn : shadowOf(notifications()).getActiveNotifications()) {
            if (Notification.CATEGORY_CALL.equals(sbn.getNotification().category)) ringing = sbn;
        }
        assertNotNull(ringing);
        Notification n = ringing.getNotification();
        assertEquals("Alice", title(n));
        assertEquals("oasis-calls", n.getChannelId());
        assertEquals("Pick up", n.actions[0].title.toString());
        assertEquals("Reject", n.actions[1].title.toString());
        Intent reject = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals("reject", reject.getStringExtra("oasisPhoneAction"));
        Intent accept = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("accept", accept.getStringExtra("oasisPhoneAction"));
        assertEquals(ringing.getId(), accept.getIntExtra("oasisNotifyId", -1));

        // Delivering accept to the running activity must post to the server, cancel the ringing
        // notification and start PHONE_DONE.
        controller.newIntent(accept);
        waitFor("accept posted", () -> requests.contains("POST /phone/accept"));
        assertNull(shadowOf(notifications()).getNotification(ringing.getId()));
        startedService("com.zenrazo.oasis.PHONE_DONE");
    }

    @Test
    public void phoneStateShowsTheConnectedCallThenThePlainNotice() throws Exception {
        launchToPage();
        // After a rotation only the new activity's poller reads the state.
        activity = controller.recreate().get();
        waitFor("page again", () -> webView().getVisibility() == android.view.View.VISIBLE);
        webView().loadUrl(SERVER + "/phone");
        File state = new File(project(), ".phone_state.json");
        write(state, "{\"phase\":\"connected\",\"peer\":\"Bob\",\"answeredAt\":1234}");
        Intent media = startedService("com.zenrazo.oasis.PHONE_REFRESH");
        // Microphone use is asked for first, through a refresh marked mic=true, before the
        // connected notice is started.
        assertTrue(media.getBooleanExtra("mic", false));
        ServiceController<OasisService> service = Robolectric.buildService(OasisService.class, media).create().startCommand(0, 1);
        // The peer name becomes the title, answeredAt becomes the notification's when, and a
        // chronometer counts from it.
        service.withIntent(startedService("com.zenrazo.oasis.PHONE_CONNECTED")).startCommand(0, 2);
        Notification call = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Bob", title(call));
        assertEquals(1234, call.when);
        assertTrue(call.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertNotNull(shadowOf(webView()).getLastEvaluatedJavascript());
        // After a little over three seconds of unchanged state, no second PHONE_CONNECTED may have
        // been started, so the connected phase is announced once rather than on each read.
        Thread.sleep(3100);
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals("com.zenrazo.oasis.PHONE_CONNECTED", next.getAction());
        }

        // Clearing the state file and delivering PHONE_DONE returns the foreground notification to
        // the plain "Oasis" notice.
        write(state, "{}");
        service.withIntent(startedService("com.zenrazo.oasis.PHONE_DONE")).startCommand(0, 3);
        assertEquals("Oasis", title(shadowOf(service.get()).getLastForegroundNotification()));
    }

    /**
     * Speaker links are intercepted rather than loaded: ?on=1 and ?on=0 write "1" or "0" to
     * .audio_speaker. accept-speaker from the ringing page also writes "1", posts the accept and
     * returns to /phone.
     */
    @Test
    public void speakerLinksSetTheRouteAndReturnToThePhonePage() throws Exception {
        serveInsteadOfNode();
        launchToPage();
        File speaker = new File(project(), ".audio_speaker");
        assertTrue(client().shouldOverrideUrlLoading(webView(), SERVER + "/phone/speaker?on=1"));
        assertEquals("1", read(speaker));
        // The route change is also announced with a PHONE_REFRESH start.
        startedService("com.zenrazo.oasis.PHONE_REFRESH");
        waitFor("phone page", () -> (SERVER + "/phone").equals(shadowOf(webView()).getLastLoadedUrl()));

        assertTrue(client().shouldOverrideUrlLoading(webView(), SERVER + "/phone/speaker?on=0"));
        assertEquals("0", read(speaker));

        webView().loadUrl(SERVER + "/phone/ringing");
        assertTrue(client().shouldOverrideUrlLoading(webView(), SERVER + "/phone/accept-speaker"));
        assertEquals("1", read(speaker));
        waitFor("accept posted", () -> requests.contains("POST /phone/accept"));
        waitFor("phone page", () -> (SERVER + "/phone").equals(shadowOf(webView()).getLastLoadedUrl()));
    }
}
