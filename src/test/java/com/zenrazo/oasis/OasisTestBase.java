/*
 * A shared base for the Robolectric tests that surrounds the app the way its host would. It
 * launches OasisActivity and runs the main looper by polling through waitFor. It also serves
 * loopback HTTP on the port the app loads its page from, and reads the queues of started services
 * and activities that Robolectric records instead of running. After each test it stops the
 * servers, ends child processes and resets the activity's static Node flag, so every test starts
 * as a fresh process would.
 */
package com.zenrazo.oasis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the host's part: launches the app, runs its main looper, serves loopback HTTP. */
@RunWith(RobolectricTestRunner.class)
public abstract class OasisTestBase {
    /**
     * This is the page address the WebView is expected to load; serveInsteadOfNode binds the same
     * port.
     */
    static final String SERVER = "http://127.0.0.1:3000";

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<OasisActivity> controller;
    /**
     * Tests may replace this without touching controller, as the relaunch test does when it builds
     * its own activity.
     */
    OasisActivity activity;
    /**
     * Holds every server started through serve, so teardown can stop them all.
     */
    final List<HttpServer> servers = new ArrayList<HttpServer>();
    /** "METHOD path" of every request that the test's server answered. */
    final List<String> requests = new CopyOnWriteArrayList<String>();

    @After
    public void stopNodeAndServer() throws Exception {
        // stop(0) closes each server at once, without waiting for exchanges in flight.
        for (HttpServer s : servers) s.stop(0);
        // The children are copied into an array before any is destroyed, and each is awaited for
        // at most ten seconds; onExit().get throws TimeoutException if one outlives that, which
        // fails the teardown.
        for (ProcessHandle child : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
            child.destroy();
            child.onExit().get(10, TimeUnit.SECONDS);
        }
        // The next test plays a new process, in which Node has not started.
        java.lang.reflect.Field nodeStarted = OasisActivity.class.getDeclaredField("nodeStarted");
        // setAccessible lets the test write the static field regardless of its declared access.
        nodeStarted.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) nodeStarted.get(null)).set(false);
    }

    /**
     * Builds a launcher intent, merges any extras into it, and runs the activity through setup
     * (create, start, resume, visible), replacing both controller and activity.
     */
    OasisActivity launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) intent.putExtras(extras);
        controller = Robolectric.buildActivity(OasisActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches and waits until the WebView shows the server's page. */
    OasisActivity launchToPage() {
        launch(null);
        // The WebView shadow records the loaded URL without any network access, so this wait
        // passes even when nothing answers on the port.
        waitFor("page", () -> SERVER.equals(shadowOf(webView()).getLastLoadedUrl()));
        return activity;
    }

    /** Stands in for Node's web server on port 3000, answering 200 and recording requests. */
    void serveInsteadOfNode() throws Exception {
        // Every path answers 200 with a small HTML body; the requests list is how tests see what
        // the app sent.
        serve(3000, exchange -> reply(exchange, 200, "text/html", null, "<p>ok</p>"));
    }

    HttpServer serve(int port, HttpHandler handler) throws Exception {
        // The server binds the loopback address only, with a backlog of 8 pending connections.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 8);
        s.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // The request body is drained before the handler runs, so handlers need not read it.
            exchange.getRequestBody().readAllBytes();
            handler.handle(exchange);
        });
        s.start();
        servers.add(s);
        return s;
    }

    static void reply(HttpExchange exchange, int code, String type, String disposition, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        if (disposition != null) exchange.getResponseHeaders().add("Content-Disposition", disposition);
        // The length must be sent before the body; bytes.length is the UTF-8 byte count, not the
        // character count, so non-ASCII bodies are framed correctly.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Runs the main looper in small steps of real and looper time until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The limit is twenty seconds of wall time, checked before each step. Each step advances
        // the looper by 20 ms and then sleeps 20 ms of real time, so delayed main-thread tasks
        // come due while background threads make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    File project() {
        return new File(app.getFilesDir(), "nodejs-project");
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The file's text, or "" while it can't be read. */
    static String readQuietly(File f) {
        // Any failure, including a missing file, reads as "".
        try { return read(f); } catch (Exception e) { return ""; }
    }

    static void write(File f, String text) throws Exception {
        // Missing parent directories are created first, then the file's contents are replaced.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    ViewGroup container() {
        // The activity's own root view is the first child of the content frame.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    WebView webView() {
        ViewGroup c = container();
        for (int i = 0; i < c.getChildCount(); i++) {
            if (c.getChildAt(i) instanceof WebView) return (WebView) c.getChildAt(i);
        }
        // Returns null when the container holds no WebView.
        return null;
    }

    View splash() {
        // The splash is taken to be the container's last child.
        return container().getChildAt(container().getChildCount() - 1);
    }

    WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    /** The next started service intent with this action (null action for the plain start). */
    Intent startedService(String action) {
        // Intents ahead of the first match are removed as they are peeked, so later calls cannot
        // see them; the return line removes the match itself. Objects.equals lets a null action
        // match the plain start.
        waitFor("service " + action, () -> {
            Intent next;
            while ((next = shadowOf(app).peekNextStartedService()) != null) {
                if (java.util.Objects.equals(action, next.getAction())) return true;
                shadowOf(app).getNextStartedService();
            }
            return false;
        });
        return shadowOf(app).getNextStartedService();
    }

    /** The next started activity intent for this class, skipping others such as permission prompts. */
    Intent startedActivity(Class<?> target) {
        // As with services, non-matching starts are dropped from the queue; an intent without an
        // explicit component never matches.
        waitFor("activity " + target.getSimpleName(), () -> {
            Intent next;
            while ((next = shadowOf(app).peekNextStartedActivity()) != null) {
                if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) return true;
                shadowOf(app).getNextStartedActivity();
            }
            return false;
        });
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens a bridge connection in the given mode, once the bridge has written its port. */
    Socket bridge(char mode) throws Exception {
        File marker = new File(project(), ".audio_bridge");
        // The file's length stays 0 while it is absent or empty, so the wait lasts until a port
        // has been written.
        waitFor("bridge", () -> marker.length() > 0);
        // The text is trimmed before parsing, so a trailing newline in the file is accepted.
        Socket s = new Socket("127.0.0.1", Integer.parseInt(read(marker).trim()));
        // write(int) sends only the low eight bits of the mode char, as one byte.
        s.getOutputStream().write(mode);
        return s;
    }

    /**
     * Reads until the peer closes its side, so the call blocks for as long as the session stays
     * open.
     */
    static byte[] readAll(Socket s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = s.getInputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
