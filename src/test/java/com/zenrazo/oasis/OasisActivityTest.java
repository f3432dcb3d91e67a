package com.zenrazo.oasis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class OasisActivityTest extends OasisTestBase {

    @Test
    public void launchExtractsStartsNodeAndShowsThePageOnceItCommits() throws Exception {
        launchToPage();
        File dir = project();
        assertEquals("1.0.1", read(new File(dir, ".version")));
        assertEquals("1.0", new JSONObject(read(new File(dir, ".android.json"))).getString("versionName"));
        assertTrue(Integer.parseInt(read(new File(dir, ".audio_bridge"))) > 0);
        assertEquals("0", read(new File(dir, ".audio_speaker")));
        assertEquals(OasisService.class.getName(), startedService(null).getComponent().getClassName());
        assertEquals("Calls", app.getSystemService(NotificationManager.class).getNotificationChannel("oasis-calls").getName());
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        assertEquals(View.VISIBLE, splash().getVisibility());
        client().onPageCommitVisible(webView(), SERVER);
        assertEquals(View.GONE, splash().getVisibility());

        // A rotation recreates the activity in the same process: Node and the bridge keep running.
        String port = read(new File(dir, ".audio_bridge"));
        activity = controller.recreate().get();
        waitFor("page again", () -> webView().getVisibility() == View.VISIBLE);
        Thread.sleep(500);
        assertEquals(port, read(new File(dir, ".audio_bridge")));
    }

    @Test
    public void updateReextractsAndKeepsUserSettings() throws Exception {
        File configs = new File(project(), "src/configs");
        write(new File(project(), ".version"), "0.9.1");
        write(new File(configs, "oasis-config.json"), "{\"wallet\":{\"id\":\"w1\"},\"language\":\"es\",\"theme\":\"old\"}");
        write(new File(configs, "contacts.json"), "[1]");
        launch(null);
        waitFor("new version", () -> readQuietly(new File(project(), ".version")).equals("1.0.1"));
        JSONObject config = new JSONObject(read(new File(configs, "oasis-config.json")));
        assertEquals("w1", config.getJSONObject("wallet").getString("id"));
        assertEquals("es", config.getString("language"));
        assertEquals("Dark-SNH", config.getString("theme"));
        assertEquals("[1]", read(new File(app.getFilesDir().getParentFile(), ".ssb/contacts.json")));
        assertTrue(new File(project(), "main.js").isFile());
    }

    @Test
    public void zipEntryOutsideTheTargetAbortsTheExtraction() throws Exception {
        // The host's package gains an asset zip with an entry that climbs out of the files folder.
        File apk = new File(app.getCacheDir(), "evil.apk");
        try (ZipOutputStream outer = new ZipOutputStream(new FileOutputStream(apk))) {
            outer.putNextEntry(new ZipEntry("assets/nodejs-project.zip"));
            ZipOutputStream zip = new ZipOutputStream(outer);
            zip.putNextEntry(new ZipEntry("nodejs-project/main.js"));
            zip.write("1".getBytes());
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write("2".getBytes());
            zip.finish();
        }
        android.content.res.AssetManager assets = app.getAssets();
        android.content.res.ApkAssets[] shipped = assets.getApkAssets();
        assets.addAssetPath(apk.getAbsolutePath());
        try {
            launch(null);
            waitFor("first entry", () -> new File(project(), "main.js").exists());
            Thread.sleep(500);
        } finally {
            assets.setApkAssets(shipped, true);
        }
        assertFalse(new File(app.getFilesDir().getParentFile(), "evil.txt").exists());
        assertFalse(new File(project(), ".version").exists());
        assertFalse(new File(project(), ".audio_bridge").exists());
    }

    @Test
    public void queuedEntriesBecomeNotificationsThatOpenTheirRoute() throws Exception {
        launchToPage();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        File queue = new File(project(), ".notifications.json");
        write(queue, "[{\"keyword\":");
        waitFor("bad batch dropped", () -> readQuietly(queue).equals("[]"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        write(queue, "[{\"keyword\":\"Mention\",\"body\":\"Hi\",\"route\":\"/inbox\"}]");
        waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Mention", n.extras.getString(Notification.EXTRA_TITLE));
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        waitFor("route", () -> (SERVER + "/inbox").equals(shadowOf(webView()).getLastLoadedUrl()));
        // A route without its leading slash would run into the server's port.
        controller.newIntent(new Intent().putExtra("oasisRoute", "outbox"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(SERVER + "/inbox", shadowOf(webView()).getLastLoadedUrl());
    }

    /** The host's Downloads: the resolver numbers inserted rows from 1 and takes the bytes. */
    private static ByteArrayOutputStream expectDownload(ShadowContentResolver resolver) {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        return saved;
    }

    @Test
    public void linksStayInsideOpenOutsideOrDownloadApks() throws Exception {
        int port = serve(0, exchange -> reply(exchange, 200, "application/octet-stream", null, "APK")).getAddress().getPort();
        launchToPage();
        assertFalse(client().shouldOverrideUrlLoading(webView(), SERVER + "/inbox"));
        assertTrue(client().shouldOverrideUrlLoading(webView(), "https://example.org/page"));
        Intent view = shadowOf(app).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(view.getAction())) view = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.org/page", view.getDataString());

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = expectDownload(resolver);
        assertTrue(client().shouldOverrideUrlLoading(webView(), "http://127.0.0.1:" + port + "/get/Oasis%20App.APK?x=1"));
        waitFor("apk saved", () -> "Saved to Downloads: Oasis_App.APK".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("APK", saved.toString());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("application/vnd.android.package-archive", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void downloadsSaveAttachmentsAndRefuseHtmlPages() throws Exception {
        int port = serve(0, exchange -> {
            if (exchange.getRequestURI().getPath().equals("/file")) {
                reply(exchange, 200, "application/pdf; charset=x", "attachment; filename=\"my%2Freport+1.pdf\"", "PDF");
            } else {
                reply(exchange, 200, "text/html", null, "<p>no such key</p>");
            }
        }).getAddress().getPort();
        launchToPage();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = expectDownload(resolver);
        String base = "http://127.0.0.1:" + port;
        shadowOf(webView()).getDownloadListener().onDownloadStart(base + "/file", "ua", null, "application/pdf", 3);
        waitFor("saved", () -> "Saved to Downloads: my_report 1.pdf".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("PDF", saved.toString());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));

        shadowOf(webView()).getDownloadListener().onDownloadStart(base + "/page", "ua", null, "text/html", 18);
        waitFor("refused", () -> ShadowToast.getTextOfLatestToast().startsWith("Download failed (wrong key"));
        assertEquals(1, resolver.getInsertStatements().size());
    }

    private static WebChromeClient.FileChooserParams params(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    /** The next picker that the activity started for a result, past its permission prompts. */
    private Intent picker() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
            next = shadow.getNextStartedActivityForResult();
        }
        return next.intent;
    }

    @Test
    public void fileChooserFiltersRoutesAndHandsBackCachedCopies() throws Exception {
        launchToPage();
        List<Uri[]> answers = new ArrayList<Uri[]>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        File stale = new File(app.getCacheDir(), "uploads/1");
        stale.mkdirs();
        stale.setLastModified(System.currentTimeMillis() - 7L * 60 * 60 * 1000);

        assertTrue(chrome.onShowFileChooser(webView(), callback, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".pdf,image/png", ".asc")));
        Intent documents = picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.getAction());
        assertArrayEquals(new String[] { "application/pdf", "image/png", "application/pgp-keys" },
            documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        File picked = new File(app.getFilesDir(), "notes.txt");
        write(picked, "hello");
        shadowOf(activity).receiveResult(documents, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("answer", () -> !answers.isEmpty());
        Uri copy = answers.get(0)[0];
        assertEquals("com.zenrazo.oasis.fileprovider", copy.getAuthority());
        assertEquals("hello", new String(app.getContentResolver().openInputStream(copy).readAllBytes()));
        assertFalse(stale.exists());

        assertTrue(chrome.onShowFileChooser(webView(), callback, params(0, "video/mp4")));
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] { Manifest.permission.READ_MEDIA_VIDEO }, new int[] { PackageManager.PERMISSION_DENIED });
        Intent photos = picker();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, photos.getAction());
        assertEquals("video/*", photos.getType());
        shadowOf(activity).receiveResult(photos, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void backUsesHistoryThenTheTrailThenLeaves() throws Exception {
        launchToPage();
        for (int i = 0; i < 70; i++) {
            client().onPageFinished(webView(), SERVER + "/p" + i);
            client().onPageFinished(webView(), SERVER + "/p" + i);
        }
        shadowOf(webView()).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        shadowOf(webView()).setCanGoBack(false);
        for (int i = 0; i < 58; i++) activity.onBackPressed();
        assertEquals(SERVER + "/p10", shadowOf(webView()).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void liveFullRoutesGoFullscreenWithoutInsetPadding() throws Exception {
        launchToPage();
        WindowInsets insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 60)).build();
        container().dispatchApplyWindowInsets(insets);
        assertEquals(40, container().getPaddingTop());
        assertEquals(60, container().getPaddingBottom());
        android.view.WindowInsetsController bars = activity.getWindow().getInsetsController();
        client().doUpdateVisitedHistory(webView(), SERVER + "/#live-room-full", false);
        container().dispatchApplyWindowInsets(insets);
        assertEquals(0, container().getPaddingTop());
        assertEquals(0, container().getPaddingBottom());
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        client().doUpdateVisitedHistory(webView(), SERVER + "/rooms", false);
        container().dispatchApplyWindowInsets(insets);
        assertEquals(40, container().getPaddingTop());
        assertEquals(WindowInsets.Type.systemBars(), bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }

    @Test
    public void rendererCrashRebuildsTheWebViewOnTheSamePage() throws Exception {
        launchToPage();
        WebView crashed = webView();
        crashed.loadUrl(SERVER + "/inbox");
        assertTrue(client().onRenderProcessGone(crashed, null));
        assertNotSame(crashed, webView());
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertEquals(SERVER + "/inbox", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView().getVisibility());
    }

    @Test
    public void returnAfterAnAbsenceReloadsAnIdlePageAndStateIsRestored() throws Exception {
        launchToPage();
        webView().loadUrl(SERVER + "/inbox");
        controller.pause().resume();
        assertNull(shadowOf(webView()).getLastEvaluatedJavascript());
        controller.pause();
        Thread.sleep(3100);
        controller.resume();
        assertNotNull(shadowOf(webView()).getLastEvaluatedJavascript());
        // The page moves on while the check runs; the reload goes to the page that was checked.
        webView().loadUrl(SERVER + "/elsewhere");
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"idle\"");
        assertEquals(SERVER + "/inbox", shadowOf(webView()).getLastLoadedUrl());

        shadowOf(webView()).pushEntryToHistory(SERVER + "/inbox");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        activity = Robolectric.buildActivity(OasisActivity.class).setup(state).get();
        waitFor("restored", () -> webView().getVisibility() == View.VISIBLE);
        assertEquals(SERVER + "/inbox", shadowOf(webView()).getLastLoadedUrl());
    }
}
