/*
 * Runs a Node.js project bundled as an asset and shows its loopback web server in a full-screen
 * WebView. onCreate puts up a splash or travel screen. One worker thread then re-extracts the
 * project when the app version has changed, writes runtime info and blocks inside the native Node
 * start, while a second thread polls the port and reveals the WebView once anything answers. A
 * third thread reads two JSON files in the project folder every three seconds and turns them into
 * notifications and OasisService intents. The remaining methods link the page to the platform:
 * file picking, downloads, back navigation, fullscreen and a blocking screen-capture consent
 * handshake held in static fields.
 */
package com.zenrazo.oasis;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * A static reference to the live instance (current) lets static callers reach the activity in the
 * foreground. The per-instance flags below are shared between the main thread and the startup,
 * polling and download threads.
 */
public class OasisActivity extends Activity {

    private static final String TAG = "OASIS";
    /**
     * The zip is extracted into getFilesDir() itself, while every other path here looks under
     * getFilesDir()/nodejs-project. So the archive's entry names must begin with this folder, and
     * main.js must sit at its top.
     */
    private static final String NODE_PROJECT_DIR = "nodejs-project";
    private static final String ASSET_ZIP = "nodejs-project.zip";
    private static final int SERVER_PORT = 3000;
    private static final String SERVER_URL = "http://127.0.0.1:" + SERVER_PORT;
    /**
     * At 500 ms between attempts the 30-minute window allows at most 3600 probes. Each probe can
     * also spend up to 1.5 s connecting and 1.5 s reading, so in practice there are fewer.
     */
    private static final int POLL_INTERVAL_MS = 500;
    private static final int POLL_TIMEOUT_MS = 30 * 60 * 1000;
    private static final String NOTIFY_CHANNEL = "oasis-events";
    private static final String CALL_CHANNEL = "oasis-calls";
    private static final String GLITCH_BASE = "OASIS";
    /**
     * On each glitch frame, a letter of GLITCH_BASE that is replaced takes one of these 15
     * characters at random.
     */
    private static final String GLITCH_CHARS = "#%&$@*+=/\\|<>01";
    private static final String GLITCH_COLOR = "#FFA500";
    private static final String GLITCH_COLOR_ALT = "#FFDD66";
    private static final int GLITCH_INTERVAL_MS = 110;
    /**
     * Shown in a loop while the project is being extracted. The splash starts on index 0, and each
     * 1600 ms tick advances the index modulo the array length, so after the sixth message it wraps
     * back to the first.
     */
    private static final String[] CYBER_MSGS = {
        "Decompressing reality...",
        "Installing Utopia UX...",
        "Spinning up the network...",
        "Seeding the blockchain...",
        "Calibrating sovereignty...",
        "Starting revolution..."
    };

    static {
        // Loaded when the class initialises, so the native startNodeWithArguments is bound before
        // any instance can call it. If the library is missing, class initialisation fails and no
        // activity is created.
        System.loadLibrary("native-lib");
    }

    private WebView webView;
    private View splashContainer;
    private TextView statusText;
    private TextView glitchText;
    private Handler handler;
    /**
     * Process-level guard, so startNode starts Node at most once in the process, even when the
     * activity is recreated, for example after a rotation, while Node is still running.
     */
    private static final AtomicBoolean nodeStarted = new AtomicBoolean(false);
    private android.net.wifi.WifiManager.MulticastLock multicastLock;
    /**
     * Kept until the server answers, because the WebView state can only be restored at the moment
     * loadWebView first fills the view.
     */
    private Bundle savedState;
    /**
     * A trail of finished page URLs with consecutive duplicates dropped and capped at 60.
     * goBackInWebView falls back on it when the WebView has no history of its own, for example
     * after recreateWebView.
     */
    private final ArrayList<String> visitedUrls = new ArrayList<String>();
    private final Random glitchRandom = new Random();
    private boolean glitchRunning = false;
    private boolean cyberRunning = false;
    private int cyberIndex = 0;
    private boolean needsExtract = false;
    /**
     * These flags are volatile because the poller thread writes them and other threads may read
     * them.
     */
    private volatile boolean notifyPollerRunning = false;
    /** The instance whose poller runs, so that a recreated activity takes over the polling. */
    private static volatile OasisActivity pollerOwner;
    private volatile boolean callConnected = false;
    private volatile boolean callRinging = false;
    private volatile boolean mediaMic = false;
    private volatile boolean mediaCam = false;
    /**
     * Set by onPause and consumed by onResume to tell a real absence from a brief trip through
     * pause.
     */
    private boolean wasPaused = false;
    private long pausedAt = 0L;
    /**
     * Each plain notification takes the next id from 2000 upward. The same number is its
     * PendingIntent request code, so every notification keeps its own route extra and does not
     * overwrite another's.
     */
    private int notifyId = 2000;
    private OasisAudioBridge audioBridge;
    /**
     * At most one file-chooser callback is pending at a time. Every path either hands it a result
     * or calls it with null before dropping it, because WebView waits for an answer to each
     * callback.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    private static final int FILE_CHOOSER_REQUEST = 1001;

    private static final int VIDEO_PERMISSION_REQUEST = 1002;
    /**
     * Holds the chooser request while the video permission prompt is open.
     * onRequestPermissionsResult reads it once and clears it.
     */
    private WebChromeClient.FileChooserParams pendingChooserParams;

    /**
     * Activity-result code for the screen-capture prompt. onActivityResult checks for it before
     * the file-chooser code.
     */
    private static final int SCREEN_CAPTURE_REQUEST = 1003;

    /**
     * Builds a FrameLayout in code with the hidden WebView underneath and the splash on top,
     * attaches the inset handling, then starts Node and the server poll in parallel. current and
     * handler are set first because the threads and static callers started further down rely on
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        handler = new Handler(Looper.getMainLooper());
        savedState = savedInstanceState;
        // Decided before the splash is built, because buildSplash and the animation choice below
        // both depend on whether an extraction is coming.
        needsExtract = isExtractionNeeded();

        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.setBackgroundColor(Color.BLACK);

        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The WebView is hidden until loadWebView shows it. Because it is added before the splash,
        // the splash draws over it until hideSplash removes the splash.
        webView.setVisibility(View.GONE);
        configureWebView();
        container.addView(webView);

        String travelTitle = getIntent().getStringExtra("travel_title");
        String travelMessage = getIntent().getStringExtra("travel_message");
        // When OasisTravelScreen.wanted accepts the travel message from the launching intent, its
        // view replaces the normal splash.
        boolean showTravel = OasisTravelScreen.wanted(travelMessage);
        splashContainer = showTravel
                ? OasisTravelScreen.build(this, travelTitle, travelMessage)
                : buildSplash();
        container.addView(splashContainer);
        setContentView(container);

        container.setOnApplyWindowInsetsListener(new android.view.View.OnApplyWindowInsetsListener() {
            @Override
            public android.view.WindowInsets onApplyWindowInsets(android.view.View v, android.view.WindowInsets insets) {
                // Immersive mode wants content under the bars, so padding is cleared and the
                // insets are passed on untouched.
                if (OasisActivity.this.immersive) {
                    v.setPadding(0, 0, 0, 0);
                    return insets;
                }
                int left;
                int top;
                int right;
                int bottom;
                // API 30+ reads typed insets for bars and display cutout separately from the
                // keyboard. Older releases use the single system-window inset values.
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    android.graphics.Insets bars = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars() | android.view.WindowInsets.Type.displayCutout());
                    android.graphics.Insets ime = insets.getInsets(android.view.WindowInsets.Type.ime());
                    // The keyboard height is only added while bars are visible. Example:
                    // bars.bottom = 48 and ime.bottom = 800 give a bottom padding of 800, which
                    // lifts the page above the keyboard. With both bars at zero the keyboard is
                    // ignored.
                    boolean barsShown = bars.top > 0 || bars.bottom > 0;
                    left = bars.left;
                    top = bars.top;
                    right = bars.right;
                    bottom = bars.bottom;
                    // Make room for the keyboard while the system bars are shown.
                    if (barsShown) {
                        bottom = Math.max(bottom, ime.bottom);
                    }
                } else {
                    left = insets.getSystemWindowInsetLeft();
                    top = insets.getSystemWindowInsetTop();
                    right = insets.getSystemWindowInsetRight();
                    bottom = insets.getSystemWindowInsetBottom();
                }
                v.setPadding(left, top, right, bottom);
                return insets;
            }
        });
        // Asks for the first inset pass now, because the listener was attached after
        // setContentView.
        container.requestApplyInsets();

        // The travel screen has no statusText, so it is cleared to stop updateStatus from writing
        // to a view of the previous splash. An extraction shows rotating messages, and a normal
        // start shows the glitching title.
        if (showTravel) {
            statusText = null;
        } else if (needsExtract) {
            startCyberMessages();
        } else {
            startGlitchAnimation();
        }

        // The order on this thread matters. The project must be in place before the runtime info
        // is written into it and before main.js is run. startNode then occupies this thread for as
        // long as the native call keeps running. Any exception before that point is shown on the
        // splash, unless cyber messages are rotating.
        new Thread(new Runnable() {
            public void run() {
                try {
                    OasisActivity.this.copyNodeProjectIfNeeded();
                    OasisActivity.this.writeRuntimeInfo();
                    OasisActivity.this.startNode();
                } catch (Exception e) {
                    Log.e(TAG, "Startup failure", e);
                    OasisActivity.this.updateStatus("Error: " + e.getMessage());
                }
            }
        }).start();

        // Polling starts at once without waiting for extraction. The poll simply fails until Node
        // listens on the port.
        pollServerAndLoadWebView();

        // On API 33+ back gestures go through the dispatcher callback. Older releases reach
        // goBackInWebView through onKeyDown and onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            registerPredictiveBack();
        }
        acquireMulticastLock();
        setupNotifications();
        startNotificationPoller();
        handlePhoneAction(getIntent());
    }

    /**
     * Converts dp to pixels by truncation. Example: dp(96) at density 2.75 gives 264.
     */
    private int dp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Extraction is needed when .version is missing, unreadable or not equal to getAppVersion.
     * Example: versionName 1.2 with versionCode 15 must read exactly 1.2.15 after trimming. Any
     * exception counts as needed, so a doubtful install is always re-extracted.
     */
    private boolean isExtractionNeeded() {
        try {
            File versionFile = new File(new File(getFilesDir(), NODE_PROJECT_DIR), ".version");
            if (!versionFile.exists()) return true;
            String installedVersion = readFile(versionFile).trim();
            return !getAppVersion().equals(installedVersion);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns one of two layouts. During an extraction it shows a full-bleed image with status
     * text near the bottom and leaves glitchText null, so the glitch loop has nothing to animate.
     * Otherwise it shows a vertical stack of launcher icon, glitching title and small status line.
     */
    private View buildSplash() {
        FrameLayout splash = new FrameLayout(this);
        splash.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splash.setBackgroundColor(Color.BLACK);

        if (needsExtract) {
            ImageView bgImage = new ImageView(this);
            bgImage.setImageResource(R.drawable.splash_bg);
            bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bgImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            splash.addView(bgImage);

            statusText = new TextView(this);
            // Starts on the first message. The first tick of startCyberMessages then moves to
            // index 1.
            statusText.setText(CYBER_MSGS[0]);
            statusText.setTextColor(Color.parseColor("#FFB347"));
            statusText.setTextSize(15);
            statusText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            statusText.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams explp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            explp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            explp.bottomMargin = dp(150);
            explp.leftMargin = dp(24);
            explp.rightMargin = dp(24);
            statusText.setLayoutParams(explp);
            splash.addView(statusText);
            glitchText = null;
            return splash;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        int logoSize = dp(96);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(logoSize, logoSize);
        llp.bottomMargin = dp(24);
        logo.setLayoutParams(llp);
        layout.addView(logo);

        glitchText = new TextView(this);
        glitchText.setText(GLITCH_BASE);
        glitchText.setTextColor(Color.parseColor(GLITCH_COLOR));
        glitchText.setTextSize(52);
        glitchText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        glitchText.setGravity(Gravity.CENTER);
        glitchText.setLetterSpacing(0.15f);
        glitchText.setShadowLayer(14, 0, 0, Color.parseColor(GLITCH_COLOR));
        layout.addView(glitchText);

        statusText = new TextView(this);
        statusText.setText("Starting Oasis...");
        statusText.setTextColor(Color.parseColor("#888888"));
        statusText.setTextSize(13);
        statusText.setTypeface(Typeface.MONOSPACE);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(28);
        statusText.setLayoutParams(tlp);
        layout.addView(statusText);

        splash.addView(layout);
        return splash;
    }

    /**
     * Re-posts itself every 1600 ms until stopGlitchAnimation clears cyberRunning or statusText
     * goes away. While it runs, updateStatus ignores every message.
     */
    private void startCyberMessages() {
        cyberRunning = true;
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!cyberRunning || statusText == null) return;
                cyberIndex = (cyberIndex + 1) % CYBER_MSGS.length;
                statusText.setText(CYBER_MSGS[cyberIndex]);
                handler.postDelayed(this, 1600);
            }
        }, 1600);
    }

    /**
     * The first frame runs at once and the next ones every 110 ms. Each of the five letters has a
     * 25% chance of being swapped for a random GLITCH_CHARS character, and each frame has a 14%
     * chance of using the lighter colour. The loop ends on the first frame that finds
     * glitchRunning false or glitchText null.
     */
    private void startGlitchAnimation() {
        glitchRunning = true;
        handler.post(new Runnable() {
            public void run() {
                if (!glitchRunning || glitchText == null) return;
                StringBuilder sb = new StringBuilder();
                for (char c : GLITCH_BASE.toCharArray()) {
                    if (glitchRandom.nextInt(100) < 25) {
                        sb.append(GLITCH_CHARS.charAt(glitchRandom.nextInt(GLITCH_CHARS.length())));
                    } else {
                        sb.append(c);
                    }
                }
                glitchText.setText(sb.toString());
                glitchText.setTextColor(Color.parseColor(glitchRandom.nextInt(100) < 14 ? GLITCH_COLOR_ALT : GLITCH_COLOR));
                handler.postDelayed(this, GLITCH_INTERVAL_MS);
            }
        });
    }

    /**
     * Stops both splash loops. Their next scheduled frame sees the cleared flag and returns
     * without re-posting, and the title is reset to the plain word.
     */
    private void stopGlitchAnimation() {
        glitchRunning = false;
        cyberRunning = false;
        if (glitchText != null) glitchText.setText(GLITCH_BASE);
    }

    /**
     * Called from worker threads, so the text change is posted to the main thread. Messages are
     * dropped entirely while cyber messages rotate, so the extraction animation is never
     * overwritten.
     */
    private void updateStatus(final String msg) {
        if (cyberRunning) return;
        handler.post(new Runnable() {
            public void run() {
                if (statusText != null) statusText.setText(msg);
            }
        });
    }

    /**
     * Skips the work only when both the folder and a matching .version exist. Otherwise it stashes
     * the top-level config files, deletes the whole project tree, extracts the zip, restores the
     * stash and writes .version last. If any step throws, .version is absent and the next launch
     * runs the full sequence again.
     */
    private void copyNodeProjectIfNeeded() throws Exception {
        File targetDir = new File(getFilesDir(), NODE_PROJECT_DIR);
        File versionFile = new File(targetDir, ".version");
        String appVersion = getAppVersion();

        String installedVersion = versionFile.exists() ? readFile(versionFile).trim() : null;

        if (targetDir.exists() && appVersion.equals(installedVersion)) {
            Log.i(TAG, "Node project already up to date (v" + appVersion + ")");
            return;
        }

        updateStatus("Loading utopia into your device. Please wait");

        File liveConfigsDir = new File(targetDir, "src/configs");
        // The stash lives beside the project folder, not inside it, so it survives the
        // deleteRecursive of the project tree.
        File stashDir = new File(getFilesDir(), ".configs-stash");
        if (targetDir.exists()) {
            stashLegacyState(liveConfigsDir, stashDir);
            deleteRecursive(targetDir);
        }

        extractZipAsset(ASSET_ZIP, getFilesDir().getAbsolutePath());
        restoreLegacyState(stashDir, liveConfigsDir);
        writeFile(versionFile, appVersion);
        Log.i(TAG, "Node project installed (v" + appVersion + ")");
    }

    /**
     * Rewritten on every launch into the project folder as a one-line JSON object. Example:
     * {"versionName":"1.2","versionCode":15,"installer":""}. The installer is an empty string when
     * the platform returns null or the lookup throws. A failure here is only logged and does not
     * stop Node from starting.
     */
    private void writeRuntimeInfo() {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            String installer = "";
            try {
                // API 30+ uses getInstallSourceInfo, and earlier releases use
                // getInstallerPackageName.
                if (Build.VERSION.SDK_INT >= 30) {
                    String inst = pm.getInstallSourceInfo(getPackageName()).getInstallingPackageName();
                    installer = inst != null ? inst : "";
                } else {
                    String inst = pm.getInstallerPackageName(getPackageName());
                    installer = inst != null ? inst : "";
                }
            } catch (Exception ignored) {}
            String json = "{\"versionName\":\"" + info.versionName + "\","
                + "\"versionCode\":" + info.versionCode + ","
                + "\"installer\":\"" + installer + "\"}";
            writeFile(new File(new File(getFilesDir(), NODE_PROJECT_DIR), ".android.json"), json);
        } catch (Exception e) {
            Log.w(TAG, "Could not write runtime info", e);
        }
    }

    /**
     * Copies only regular files directly inside src/configs, skipping subfolders, into a freshly
     * emptied stash. Every failure is logged and swallowed, so an update still goes ahead even if
     * nothing could be stashed.
     */
    private void stashLegacyState(File liveConfigsDir, File stashDir) {
        try {
            if (!liveConfigsDir.isDirectory()) return;
            deleteRecursive(stashDir);
            if (!stashDir.mkdirs()) return;
            File[] entries = liveConfigsDir.listFiles();
            if (entries == null) return;
            for (File f : entries) {
                if (f.isFile()) copyFile(f, new File(stashDir, f.getName()));
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not stash previous state", e);
        }
    }

    /**
     * For each stashed file: if the new extraction ships a file of the same name, the new one
     * wins, except oasis-config.json, which gets the user keys merged in. A file that no longer
     * ships is handed to the .ssb folder, without replacing any file already there. The stash is
     * removed in finally whatever happens.
     */
    private void restoreLegacyState(File stashDir, File liveConfigsDir) {
        try {
            File[] saved = stashDir.listFiles();
            if (saved == null) return;

            // getFilesDir().getParentFile() is the app's data directory, so .ssb sits beside
            // files/ and outside any tree this class deletes.
            File persistentDir = new File(getFilesDir().getParentFile(), ".ssb");
            for (File old : saved) {
                if (!old.isFile()) continue;
                File fresh = new File(liveConfigsDir, old.getName());
                if (fresh.exists()) {
                    if (old.getName().equals("oasis-config.json")) {
                        mergeUserConfig(old, fresh);
                    }
                    continue;
                }
                if (persistentDir.isDirectory() || persistentDir.mkdirs()) {
                    File target = new File(persistentDir, old.getName());
                    if (!target.exists()) copyFile(old, target);
                }
            }
            Log.i(TAG, "Previous state handed over to the SSB directory");
        } catch (Exception e) {
            Log.w(TAG, "Could not restore previous state", e);
        } finally {
            deleteRecursive(stashDir);
        }
    }

    /**
     * Only wallet and language move from the old config to the new one, and every other key keeps
     * the newly shipped value. Example: old {"wallet":{...},"theme":"a"} and new {"theme":"b"}
     * give {"theme":"b","wallet":{...}}, written with 2-space indent. If either file fails to
     * parse, the new file is left unchanged.
     */
    private void mergeUserConfig(File legacy, File fresh) {
        try {
            JSONObject saved = new JSONObject(readFile(legacy));
            JSONObject merged = new JSONObject(readFile(fresh));
            String[] keep = { "wallet", "language" };
            for (String key : keep) {
                if (saved.has(key)) merged.put(key, saved.get(key));
            }
            writeFile(fresh, merged.toString(2));
            Log.i(TAG, "User settings carried over into the new config");
        } catch (Exception e) {
            Log.w(TAG, "Could not carry over user settings", e);
        }
    }

    /**
     * Copies in 8 KB chunks and closes both streams even after a failed read or write. Close
     * errors are ignored.
     */
    private static void copyFile(File from, File to) throws Exception {
        FileInputStream in = new FileInputStream(from);
        FileOutputStream out = new FileOutputStream(to);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        } finally {
            try { in.close(); } catch (Exception ignored) {}
            try { out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Builds the string stored in .version as versionName + "." + versionCode. It falls back to
     * "unknown" when package info is not available.
     */
    private String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "." + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Streams every entry of the asset zip under targetDir. Before writing, each entry's canonical
     * path must equal the target or lie below it plus a separator. Example: an entry named ../x
     * resolves outside filesDir and throws SecurityException, which aborts the whole extraction
     * before .version is written. Only file entries are counted in the log.
     */
    private void extractZipAsset(String assetName, String targetDir) throws Exception {
        String canonicalTarget = new File(targetDir).getCanonicalFile().getPath();
        ZipInputStream zis = new ZipInputStream(getAssets().open(assetName));
        ZipEntry entry;
        byte[] buf = new byte[8192];
        int count = 0;
        try {
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(targetDir, entry.getName());
                if (!outFile.getCanonicalPath().startsWith(canonicalTarget + File.separator)
                    && !outFile.getCanonicalPath().equals(canonicalTarget)) {
                    throw new SecurityException("Zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    // Entries may arrive without their directory entries, so missing parent
                    // folders are created before each file is written.
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    FileOutputStream fos = new FileOutputStream(outFile);
                    int len;
                    while ((len = zis.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.close();
                    count++;
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
        Log.i(TAG, "Extracted " + count + " files from " + assetName);
    }

    /**
     * The audio bridge and the service are started before Node. The argument array mirrors a
     * command line with "node" as the first element and the absolute path of main.js as the
     * script. If OasisAudioBridge reports a relaunch request once the native call returns, the
     * whole process is killed.
     */
    private void startNode() {
        if (nodeStarted.compareAndSet(false, true)) {
            updateStatus("🌴 Starting Oasis Networking Utopia...");
            startAudioBridge();
            startBackgroundService();
            File mainJs = new File(getFilesDir(), NODE_PROJECT_DIR + "/main.js");
            Log.i(TAG, "Starting Node.js: " + mainJs.getAbsolutePath());
            startNodeWithArguments(new String[] { "node", mainJs.getAbsolutePath() });
            if (OasisAudioBridge.isRelaunchRequested()) {
                Log.i(TAG, "Node exited for relaunch, closing process");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * The deadline is fixed on the calling thread before the worker starts. The worker probes
     * until the first success, hands the URL to loadWebView and exits. If the deadline passes
     * first, the splash is left showing a timeout message.
     */
    private void pollServerAndLoadWebView() {
        final long deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS;
        new Thread(new Runnable() {
            public void run() {
                updateStatus("Establishing federated P2P network...");
                while (System.currentTimeMillis() < deadline) {
                    if (isServerUp()) {
                        Log.i(TAG, "Server ready on port " + SERVER_PORT);
                        loadWebView(SERVER_URL);
                        return;
                    }
                    try { Thread.sleep(POLL_INTERVAL_MS); } catch (InterruptedException e) {}
                }
                updateStatus("Error: Server timeout. Please restart the app.");
            }
        }).start();
    }

    /**
     * Any HTTP status counts as up, including 3xx (redirects are not followed), 404 and 500,
     * because only a listening server matters here. getResponseCode gives -1 for a reply that is
     * not valid HTTP, and a refused or timed-out connection throws. Both count as down.
     */
    private boolean isServerUp() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(SERVER_URL + "/.well-known/oasis").openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(1500);
            conn.setInstanceFollowRedirects(false);
            return conn.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Runs on the main thread. restoreState returns null when the bundle holds no WebView state,
     * and then the server root is loaded fresh. The splash stays over the now-visible WebView
     * until one of the client callbacks calls hideSplash.
     */
    private void loadWebView(final String url) {
        handler.post(new Runnable() {
            public void run() {
                stopGlitchAnimation();
                if (savedState != null && webView.restoreState(savedState) != null) {
                    Log.i(TAG, "Restored WebView state");
                } else {
                    Log.i(TAG, "Loading WebView: " + url);
                    webView.loadUrl(url);
                }
                webView.setVisibility(View.VISIBLE);
                if (statusText != null) statusText.setText("🌴 Synchronizing...");
            }
        });
    }

    /**
     * Idempotent: later page loads and errors call it again, and it does nothing once the splash
     * is gone.
     */
    private void hideSplash() {
        if (splashContainer != null && splashContainer.getVisibility() == View.VISIBLE) {
            splashContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the WebView back/forward list into the bundle, which reaches loadWebView through
     * savedState after a recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) webView.saveState(outState);
    }

    /**
     * Used both for the first WebView and for every replacement built by recreateWebView, so all
     * behaviour of the view must be set up here. With no caching and the cache cleared, every load
     * is fetched again from the local server. Media may autoplay without a user gesture.
     */
    private void configureWebView() {
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);

        webView.setWebViewClient(new WebViewClient() {
            // The checks run in this order: speaker routes, pages of the local server, APK links,
            // other http(s) links, everything else. Returning true cancels the navigation in the
            // WebView, and returning false lets it load.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // These two URLs are commands, not pages. accept-speaker forces the speaker on and
                // posts an accept to the backend. A plain speaker URL turns the speaker on only
                // when the URL contains on=1 anywhere, e.g. /phone/speaker?on=1 turns it on and
                // ?on=0 turns it off.
                if (url.startsWith(SERVER_URL + "/phone/speaker") || url.startsWith(SERVER_URL + "/phone/accept-speaker")) {
                    boolean acceptWithSpeaker = url.startsWith(SERVER_URL + "/phone/accept-speaker");
                    OasisAudioBridge.setSpeaker(acceptWithSpeaker || url.contains("on=1"));
                    if (acceptWithSpeaker) {
                        postToBackend("/phone/accept");
                    } else {
                        // Let the service pick up the new speaker setting.
                        try {
                            android.content.Intent s = new android.content.Intent(
                                OasisActivity.this, OasisService.class);
                            s.setAction("com.zenrazo.oasis.PHONE_REFRESH");
                            if (Build.VERSION.SDK_INT >= 26) {
                                startForegroundService(s);
                            } else {
                                startService(s);
                            }
                        } catch (Throwable ignored) {}
                    }
                    // The WebView returns to the phone page after the command, waiting 900 ms
                    // after an accept and 150 ms otherwise.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (webView != null) webView.loadUrl(SERVER_URL + "/phone");
                        }
                    }, acceptWithSpeaker ? 900 : 150);
                    return true;
                }
                // Local pages are checked before the APK test, so an .apk served by the local
                // server loads in the WebView rather than through downloadApk.
                if (url.startsWith(SERVER_URL) || url.startsWith("http://localhost:" + SERVER_PORT)) return false;
                if (isApkLink(url)) {
                    final String target = url;
                    new Thread(new Runnable() {
                        public void run() { downloadApk(target); }
                    }).start();
                    return true;
                }
                // Remote web links open in an external app. A missing handler is ignored silently
                // and the navigation is still cancelled.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) {}
                    return true;
                }
                return false;
            }

            // The splash is hidden as soon as the first content paints. onPageFinished and
            // main-frame errors also hide it, so a failed load never leaves the splash covering
            // the screen.
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                hideSplash();
            }

            @Override
            public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request != null && request.isForMainFrame()) hideSplash();
            }

            // Only a URL that differs from the last entry is added, so reloads don't grow the
            // trail. Example: finishing A, B, B leaves [A, B]. Past 60 entries the oldest is
            // dropped.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideSplash();
                if (url == null || url.length() == 0) return;
                if (visitedUrls.isEmpty() || !url.equals(visitedUrls.get(visitedUrls.size() - 1))) {
                    visitedUrls.add(url);
                }
                if (visitedUrls.size() > 60) visitedUrls.remove(0);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Routes of the form #live-...-full go fullscreen; any other route leaves it.
                applyFullscreen(url != null && url.contains("#live-") && url.endsWith("-full"));
            }

            // Returning true tells WebView the crash was handled, so the app process keeps
            // running. Only the current view is rebuilt, because a view that was already replaced
            // may still report its own loss.
            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                Log.w(TAG, "WebView render process gone, recreating");
                if (view == webView) recreateWebView();
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public android.graphics.Bitmap getDefaultVideoPoster() {
                // A blank 1×1 bitmap replaces the default poster image shown before a video
                // starts.
                return android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser that is still open is answered with null first, so the older request
                // is closed before the new one is stored.
                if (fileUploadCallback != null) fileUploadCallback.onReceiveValue(null);
                fileUploadCallback = filePathCallback;
                // For a video-only request without read access, the permission prompt is shown
                // first. The chooser launch resumes in onRequestPermissionsResult with the stored
                // params.
                if (needsVideoPermission(fileChooserParams)) {
                    pendingChooserParams = fileChooserParams;
                    requestPermissions(new String[] { videoReadPermission() }, VIDEO_PERMISSION_REQUEST);
                    return true;
                }
                // If no picker can be started, the callback is dropped and false tells WebView
                // that no chooser was shown.
                if (!launchChooser(fileChooserParams)) {
                    fileUploadCallback = null;
                    return false;
                }
                return true;
            }
        });

        // Fetching a download needs the network, so each one runs on its own thread.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                new Thread(new Runnable() {
                    public void run() {
                        downloadToDownloads(url, contentDisposition, mimetype);
                    }
                }).start();
            }
        });
    }

    /**
     * Handles two request codes. The screen-capture result is stored and the waiting
     * askScreenCapture thread is released. A file-chooser result is turned into cached copies and
     * returned to WebView.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCREEN_CAPTURE_REQUEST) {
            synchronized (screenLock) {
                // Only an OK result with data counts as consent. Anything else stores null, which
                // askScreenCapture returns as a refusal.
                screenConsent = (resultCode == RESULT_OK && data != null)
                    ? new ScreenConsent(resultCode, data) : null;
                if (screenLatch != null) screenLatch.countDown();
            }
            return;
        }
        if (requestCode != FILE_CHOOSER_REQUEST) return;
        // The callback is taken and cleared before the async copy, so a chooser opened meanwhile
        // gets a fresh slot.
        final ValueCallback<Uri[]> callback = fileUploadCallback;
        fileUploadCallback = null;
        if (callback == null) return;
        final ArrayList<Uri> picked = new ArrayList<Uri>();
        // Multiple picks arrive as ClipData, a single pick as getData, and some pickers only fill
        // the data string.
        if (resultCode == RESULT_OK && data != null) {
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    picked.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                picked.add(data.getData());
            } else if (data.getDataString() != null) {
                picked.add(Uri.parse(data.getDataString()));
            }
        }
        // An empty pick, such as a cancel, answers null at once with no thread.
        if (picked.isEmpty()) {
            callback.onReceiveValue(null);
            return;
        }
        // Copying picked files can take a while, so it runs off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                // Old upload folders are pruned before new copies are made. Each source that fails
                // to copy is skipped. All picks failing answers null, and the result is delivered
                // on the main thread.
                pruneUploads();
                final ArrayList<Uri> ready = new ArrayList<Uri>();
                for (int i = 0; i < picked.size(); i++) {
                    Uri copy = copyToCache(picked.get(i));
                    if (copy != null) ready.add(copy);
                }
                handler.post(new Runnable() {
                    public void run() {
                        callback.onReceiveValue(ready.isEmpty() ? null : ready.toArray(new Uri[0]));
                    }
                });
            }
        }).start();
    }

    /**
     * Maps the bare extensions a page may list in accept to MIME types. Returning null for any
     * other extension makes buildChooserIntent drop all type filtering.
     */
    private String extensionToMime(String ext) {
        switch (ext) {
            case ".zip": return "application/zip";
            case ".pdf": return "application/pdf";
            case ".epub": return "application/epub+zip";
            case ".md": return "text/markdown";
            case ".txt": return "text/plain";
            case ".asc":
            case ".gpg":
            case ".pgp": return "application/pgp-keys";
            case ".torrent": return "application/x-bittorrent";
            default: return null;
        }
    }

    /**
     * The custom document intent is tried first. If it cannot start, WebView's own createIntent is
     * tried, and false means neither picker could be launched.
     */
    private boolean launchChooser(WebChromeClient.FileChooserParams params) {
        try {
            startActivityForResult(buildChooserIntent(params), FILE_CHOOSER_REQUEST);
            return true;
        } catch (Exception e) {
            try {
                startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    /** Permission needed to read videos for the file chooser. */
    private String videoReadPermission() {
        // API 33+ has a dedicated video permission. Older releases gate it behind general storage
        // reads.
        return Build.VERSION.SDK_INT >= 33
            ? android.Manifest.permission.READ_MEDIA_VIDEO
            : android.Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean needsVideoPermission(WebChromeClient.FileChooserParams params) {
        String[] types = null;
        try { types = params.getAcceptTypes(); } catch (Exception e) { return false; }
        if (types == null) return false;
        boolean videoOnly = true, any = false;
        for (String t : types) {
            if (t == null) continue;
            for (String part : t.split(",")) {
                String m = part.trim().toLowerCase();
                if (m.isEmpty()) continue;
                any = true;
                if (!m.startsWith("video/")) { videoOnly = false; break; }
            }
        }
        if (!videoOnly || !any) return false;
        if (checkSelfPermission(videoReadPermission()) == PackageManager.PERMISSION_GRANTED) return false;
        // Android 14+: partial access to user-selected media is enough.
        if (Build.VERSION.SDK_INT >= 34
                && checkSelfPermission(
                    android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    private Intent buildChooserIntent(WebChromeClient.FileChooserParams params) {
        ArrayList<String> mimes = new ArrayList<String>();
        boolean unknown = false;
        try {
            String[] types = params.getAcceptTypes();
            if (types != null) {
                for (String t : types) {
                    if (t == null) continue;
                    for (String part : t.split(",")) {
                        String m = part.trim().toLowerCase();
                        if (m.isEmpty() || m.equals("*/*")) continue;
                        if (m.contains("/")) mimes.add(m);
                        else {
                            String mapped = m.startsWith(".") ? extensionToMime(m) : null;
                            if (mapped != null) mimes.add(mapped);
                            else unknown = true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        if (unknown) mimes.clear();
        boolean audio = false;
        // Any audio type makes the picker open in the shared Music folder on API 26+. If that URI
        // cannot be built, the picker opens where it would by default.
        for (String m : mimes) if (m.startsWith("audio")) { audio = true; break; }
        boolean multiple;
        try {
            multiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        } catch (Exception e) { multiple = false; }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.putExtra("android.content.extra.FANCY", true);
        if (mimes.size() == 1) {
            intent.setType(mimes.get(0));
        } else {
            intent.setType("*/*");
            if (!mimes.isEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
            }
        }
        if (audio && Build.VERSION.SDK_INT >= 26) {
            try {
                Uri music = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Music");
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, music);
            } catch (Exception ignored) {}
        }
        // Routing between pickers: without a photo picker the document intent is used. Image and
        // video types only go straight to the photo picker. Other types stay with the document
        // picker. An unfiltered request shows a chooser that offers both.
        Intent photoIntent = photoPickerIntent(mimes, multiple);
        if (photoIntent == null) return intent;
        boolean mediaOnly = !mimes.isEmpty();
        for (String m : mimes) {
            if (!m.startsWith("image/") && !m.startsWith("video/")) { mediaOnly = false; break; }
        }
        if (mediaOnly) return photoIntent;
        if (!mimes.isEmpty()) return intent;
        Intent chooser = Intent.createChooser(intent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { photoIntent });
        return chooser;
    }

    /**
     * Returns null when the system photo picker is not available. It exists on API 33+, and on API
     * 30–32 when the R extension level is at least 2. The type is narrowed only when the list has
     * only images or only videos, and mixed or empty lists leave both allowed.
     */
    private Intent photoPickerIntent(java.util.List<String> mimes, boolean multiple) {
        boolean supported = Build.VERSION.SDK_INT >= 33;
        if (!supported && Build.VERSION.SDK_INT >= 30) {
            try {
                supported = android.os.ext.SdkExtensions.getExtensionVersion(
                    android.os.Build.VERSION_CODES.R) >= 2;
            } catch (Throwable ignored) {}
        }
        if (!supported) return null;
        Intent photo = new Intent(MediaStore.ACTION_PICK_IMAGES);
        boolean hasImage = false, hasVideo = false;
        for (String m : mimes) {
            if (m.startsWith("image/")) hasImage = true;
            else if (m.startsWith("video/")) hasVideo = true;
        }
        if (hasImage && !hasVideo) photo.setType("image/*");
        else if (hasVideo && !hasImage) photo.setType("video/*");
        // Multiple selection asks for the platform maximum. If the limit cannot be read, the extra
        // is left out.
        if (multiple) {
            try {
                photo.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                        MediaStore.getPickImagesMaxLimit());
            } catch (Throwable ignored) {}
        }
        return photo;
    }

    /**
     * Copies a picked URI into its own folder under cache/uploads and returns a FileProvider URI
     * for that copy. The authority is the package name plus .fileprovider, so it has to match the
     * provider declared for that authority. On any failure the folder is deleted and null is
     * returned, so the caller skips this pick.
     */
    private Uri copyToCache(Uri source) {
        if (source == null) return null;
        File uploadDir = null;
        try {
            // Example: with no display name and MIME image/jpeg, the name becomes
            // upload_<millis>.jpg. A display name containing a dot replaces it and suppresses the
            // added extension.
            String name = "upload_" + System.currentTimeMillis();
            String ext = null;
            String mimeType = getContentResolver().getType(source);
            if (mimeType != null) ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            try {
                Cursor c = getContentResolver().query(source, null, null, null, null);
                if (c != null) {
                    int nameIdx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (nameIdx >= 0 && c.moveToFirst()) {
                        String dn = c.getString(nameIdx);
                        if (dn != null && dn.contains(".")) {
                            name = dn;
                            ext = null;
                        }
                    }
                    c.close();
                }
            } catch (Exception ignored) {}
            if (ext != null) name = name + "." + ext;
            // Characters that are not allowed in file names become underscores. Example: a:b?.txt
            // becomes a_b_.txt.
            name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
            // A fresh folder per upload, named after the current nanoTime.
            uploadDir = new File(new File(getCacheDir(), "uploads"), String.valueOf(System.nanoTime()));
            // The nanoTime folder keeps two picks with the same display name from overwriting each
            // other, and gives pruneUploads one unit to age out.
            uploadDir.mkdirs();
            File outFile = new File(uploadDir, name);
            InputStream is = getContentResolver().openInputStream(source);
            if (is == null) {
                deleteRecursive(uploadDir);
                return null;
            }
            try {
                FileOutputStream os = new FileOutputStream(outFile);
                try {
                    byte[] buf = new byte[65536];
                    int len;
                    while ((len = is.read(buf)) != -1) os.write(buf, 0, len);
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
            return androidx.core.content.FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", outFile);
        } catch (Exception e) {
            Log.w(TAG, "Upload copy failed: " + source, e);
            if (uploadDir != null) deleteRecursive(uploadDir);
            return null;
        }
    }

    /**
     * Read by the inset listener and written by applyFullscreen. Both run on the main thread in
     * the shown code.
     */
    private volatile boolean immersive = false;

    /** Chrome-style immersive mode: hide both system bars and drop the
     *  padding so the web content fills the whole display. */
    private void applyFullscreen(boolean on) {
        // Does nothing when the state is unchanged, because every history update calls it. On API
        // 30+ the bars are hidden through the insets controller, and a swipe shows them briefly.
        // Older releases use sticky immersive flags.
        if (on == immersive) return;
        immersive = on;
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            android.view.WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                if (on) {
                    c.setSystemBarsBehavior(
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    c.hide(android.view.WindowInsets.Type.systemBars());
                } else {
                    c.show(android.view.WindowInsets.Type.systemBars());
                }
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(on
                ? (android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN)
                : android.view.View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Insets are requested again so the container listener recomputes its padding, which is
        // zero while immersive.
        View parent = webView != null ? (View) webView.getParent() : null;
        if (parent != null) {
            parent.requestApplyInsets();
        }
    }

    /** Replace a crashed WebView in the running activity without restarting the app. */
    private void recreateWebView() {
        // Remembers the current URL and the view's index in its parent. Index 0 keeps the new view
        // underneath the splash if the splash is still there.
        if (webView == null) return;
        String url = webView.getUrl();
        ViewGroup parent = (ViewGroup) webView.getParent();
        int index = parent == null ? -1 : parent.indexOfChild(webView);
        if (parent != null) parent.removeView(webView);
        try { webView.destroy(); } catch (Throwable ignored) {}
        // The crashed view can no longer receive files, so an open chooser request is answered
        // with null.
        if (fileUploadCallback != null) {
            fileUploadCallback.onReceiveValue(null);
            fileUploadCallback = null;
        }
        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        configureWebView();
        if (parent != null) parent.addView(webView, Math.max(index, 0));
        webView.setVisibility(View.VISIBLE);
        // Only a page of the local server is reloaded. Any other or missing URL sends the new view
        // to the server root.
        webView.loadUrl((url == null || !url.startsWith(SERVER_URL))
            ? SERVER_URL + "/" : url);
    }

    /**
     * Deletes upload folders last modified more than 6 hours ago (21,600,000 ms). It runs before
     * each batch of copies, so cached uploads never pile up for more than that span.
     */
    private void pruneUploads() {
        File uploadsDir = new File(getCacheDir(), "uploads");
        File[] entries = uploadsDir.listFiles();
        if (entries == null) return;
        long cutoff = System.currentTimeMillis() - 6L * 60 * 60 * 1000;
        for (File f : entries) {
            if (f.lastModified() < cutoff) deleteRecursive(f);
        }
    }

    /** Remembers when the activity went to the background, so that a long
     *  absence can reload an idle page on the way back. */
    @Override
    protected void onPause() {
        // This timestamp is compared in onResume against a 3000 ms threshold.
        super.onPause();
        wasPaused = true;
        pausedAt = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate has no pause before it and returns here.
        if (!wasPaused) return;
        wasPaused = false;
        // Permission dialogs and file pickers bounce us through pause too;
        // only a real absence warrants a reload.
        if (System.currentTimeMillis() - pausedAt < 3000) return;
        refreshIfIdle();
    }

    /**
     * Only a visible page of the local server is considered. The injected script reports busy when
     * any text, search, password or number input, or any textarea, holds non-blank text.
     * evaluateJavascript delivers the result JSON-encoded, so the check looks for "idle" inside
     * the string. The reload uses the URL captured before the script ran.
     */
    private void refreshIfIdle() {
        if (webView == null || webView.getVisibility() != View.VISIBLE) return;
        final String url = webView.getUrl();
        if (url == null || !url.startsWith(SERVER_URL)) return;
        try {
            webView.evaluateJavascript(
                "(function(){try{var e=document.querySelectorAll("
                + "'input[type=text],input[type=search],input[type=password],"
                + "input[type=number],textarea');for(var i=0;i<e.length;i++)"
                + "{if((e[i].value||'').trim())return 'busy';}return 'idle';"
                + "}catch(x){return 'idle';}})()",
                new ValueCallback<String>() {
                    public void onReceiveValue(String result) {
                        if (result == null || !result.contains("idle")) return;
                        webView.loadUrl(url);
                    }
                });
        } catch (Throwable ignored) {}
    }

    /**
     * Failures are caught as Throwable so that a broken audio bridge never stops Node from
     * starting on the same thread.
     */
    private void startAudioBridge() {
        try {
            audioBridge = new OasisAudioBridge(this, new File(getFilesDir(), NODE_PROJECT_DIR));
            audioBridge.start();
        } catch (Throwable e) {
            Log.e(TAG, "Audio bridge failed", e);
        }
    }

    /**
     * API 26+ needs startForegroundService for a service started from here. Failures are only
     * logged. It is also called again once the microphone permission is granted.
     */
    private void startBackgroundService() {
        try {
            Intent svc = new Intent(this, OasisService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(svc);
            } else {
                startService(svc);
            }
            Log.i(TAG, "Background service started");
        } catch (Throwable e) {
            Log.e(TAG, "Background service failed", e);
        }
    }

    /**
     * Creates each channel only if its id is missing, so channels that already exist are left as
     * they are. The call channel rings with the default ringtone and vibrates. Missing
     * notification, microphone, camera and (up to API 28) storage permissions are then requested
     * together.
     */
    private void setupNotifications() {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null && nm.getNotificationChannel(NOTIFY_CHANNEL) == null) {
                    NotificationChannel channel = new NotificationChannel(
                        NOTIFY_CHANNEL, "Oasis", NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Oasis");
                    nm.createNotificationChannel(channel);
                }
                if (nm != null && nm.getNotificationChannel(CALL_CHANNEL) == null) {
                    // Call channel: ringtone sound and vibration.
                    NotificationChannel ch = new NotificationChannel(
                        CALL_CHANNEL, getString(R.string.call_channel_name), NotificationManager.IMPORTANCE_HIGH);
                    ch.setDescription(getString(R.string.call_channel_name));
                    ch.setSound(
                        android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE),
                        new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    ch.enableVibration(true);
                    nm.createNotificationChannel(ch);
                }
            }
            java.util.ArrayList<String> perms = new java.util.ArrayList<String>();
            if (Build.VERSION.SDK_INT >= 33) {
                if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    perms.add(android.Manifest.permission.POST_NOTIFICATIONS);
                }
            }
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                perms.add(android.Manifest.permission.RECORD_AUDIO);
            }
            if (checkSelfPermission(android.Manifest.permission.CAMERA)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                perms.add(android.Manifest.permission.CAMERA);
            }
            // Downloads write straight into the public folder up to API 28.
            if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                perms.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!perms.isEmpty()) {
                // Request code 1001 has the same value as FILE_CHOOSER_REQUEST, but permission
                // results and activity results arrive through different callbacks, so the two
                // never meet.
                requestPermissions(perms.toArray(new String[0]), 1001);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Notification setup failed", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the video permission prompt the chooser is launched whatever the answer, and
        // WebView falls back to null only if no picker starts.
        if (requestCode == VIDEO_PERMISSION_REQUEST) {
            WebChromeClient.FileChooserParams params = pendingChooserParams;
            pendingChooserParams = null;
            if (params != null && fileUploadCallback != null && !launchChooser(params)) {
                fileUploadCallback.onReceiveValue(null);
                fileUploadCallback = null;
            }
            return;
        }
        if (requestCode != 1001) return;
        // Once the microphone is granted, start the background service.
        for (int i = 0; i < permissions.length; i++) {
            if (android.Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                && i < grantResults.length
                && grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                startBackgroundService();
            }
        }
    }

    /**
     * Runs on the poller thread. An entry whose meta key starts with call: is handed to
     * OasisService as a ring intent carrying caller and button labels, and the caller falls back
     * to the body text. Every other entry becomes a notification that reopens this activity on its
     * route.
     */
    private void showNotification(String title, String body, String route, org.json.JSONObject meta) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Call events are handed to the service's ringing notification.
            boolean ringing = meta != null
                && meta.optString("key", "").startsWith("call:");
            if (ringing) {
                android.content.Intent ring = new android.content.Intent(this, OasisService.class);
                ring.setAction("com.zenrazo.oasis.PHONE_RING");
                ring.putExtra("caller", meta.optString("caller", body));
                ring.putExtra("body", body);
                ring.putExtra("answerLabel", meta.optString("accept", ""));
                ring.putExtra("rejectLabel", meta.optString("reject", ""));
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(ring);
                } else {
                    startService(ring);
                }
                return;
            }
            int id = notifyId++;
            // FLAG_UPDATE_CURRENT together with the unique request code id keeps each
            // notification's own route extra.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            Intent i = new Intent(this, OasisActivity.class);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // With CLEAR_TOP and SINGLE_TOP, a tap on the notification reaches a running instance
            // through onNewIntent, which loads the route.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("oasisRoute", route != null ? route : "/");
            PendingIntent pi = PendingIntent.getActivity(this, id, i, piFlags);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new Notification.Builder(this, ringing ? CALL_CHANNEL : NOTIFY_CHANNEL);
            } else {
                builder = new Notification.Builder(this);
            }
            builder.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(ringing ? android.R.drawable.stat_sys_phone_call : android.R.drawable.stat_notify_chat)
                .setAutoCancel(true)
                .setContentIntent(pi);
            nm.notify(id, builder.build());
        } catch (Throwable e) {
            Log.e(TAG, "Notification failed", e);
        }
    }

    /** Mirrors the Node.js call and room state into the service: media
     *  access (mic/camera), the connected call and the ringing state. */
    private void pollPhoneState(File stateFile) {
        // Parses .phone_state.json every poll. A missing, near-empty (4 bytes or fewer) or
        // unparseable file reads as no call: empty phase, no microphone, no camera. From the
        // parsed state it sends edge-triggered intents to OasisService for media needs, connect,
        // hang-up and ring end.
        String phase = "";
        long answeredAt = 0;
        String peer = "";
        boolean needMic = false;
        boolean needCam = false;
        if (stateFile.exists() && stateFile.length() > 4) {
            try {
                org.json.JSONObject st = new org.json.JSONObject(readFile(stateFile));
                phase = st.optString("phase", "");
                peer = st.optString("peer", "");
                answeredAt = st.optLong("answeredAt", 0);
                // These phases count as an active call, and a room counts while joining or live.
                // Either one needs the microphone.
                boolean callActive = "calling".equals(phase) || "connecting".equals(phase)
                    || "connected".equals(phase) || "recording".equals(phase);
                // A live room needs the media too.
                org.json.JSONObject room = st.optJSONObject("room");
                String roomPhase = room != null ? room.optString("phase", "") : "";
                boolean roomActive = "joining".equals(roomPhase) || "live".equals(roomPhase);
                // room.optBoolean is reached only when roomActive is true, which needs a non-empty
                // room phase and so a non-null room.
                needMic = callActive || roomActive;
                // The camera only when the active call or room asks for it.
                needCam = (callActive && st.optBoolean("cam", false))
                    || (roomActive && room.optBoolean("cam", false));
            } catch (Throwable ignored) {}
        }
        // The media refresh is sent only when the microphone or camera need changes, not on every
        // poll.
        if (needMic != mediaMic || needCam != mediaCam) {
            android.content.Intent media = new android.content.Intent(this, OasisService.class);
            media.setAction("com.zenrazo.oasis.PHONE_REFRESH");
            media.putExtra("mic", needMic);
            media.putExtra("cam", needCam);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(media);
            } else {
                startService(media);
            }
            mediaMic = needMic;
            mediaCam = needCam;
        }
        boolean connectedNow = "connected".equals(phase);
        // Connection is edge-triggered: PHONE_CONNECTED is sent once when the phase becomes
        // connected, and PHONE_DONE is sent once when it leaves connected, with the speaker turned
        // off.
        if (connectedNow && !callConnected) {
            callConnected = true;
            android.content.Intent conn = new android.content.Intent(this, OasisService.class);
            conn.setAction("com.zenrazo.oasis.PHONE_CONNECTED");
            // Fall back to now when the answer time is unknown.
            conn.putExtra("answeredAt", answeredAt > 0 ? answeredAt : System.currentTimeMillis());
            if (!peer.isEmpty()) {
                // Peers longer than 20 characters are cut to 20 plus an ellipsis. Example: a
                // 30-character peer shows its first 20 characters followed by the ellipsis.
                conn.putExtra("caller", peer.length() > 20 ? peer.substring(0, 20) + "\u2026" : peer);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(conn);
            } else {
                startService(conn);
            }
        } else if (!connectedNow && callConnected) {
            callConnected = false;
            OasisAudioBridge.setSpeaker(false);
            android.content.Intent s = new android.content.Intent(this, OasisService.class);
            s.setAction("com.zenrazo.oasis.PHONE_DONE");
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(s);
            } else {
                startService(s);
            }
        }
        // A call that was ringing and whose phase is now empty ends with PHONE_DONE. Any non-empty
        // phase re-decides ringing, so incoming to connected clears it without this intent.
        if (phase.isEmpty() && callRinging) {
            callRinging = false;
            android.content.Intent s = new android.content.Intent(this, OasisService.class);
            s.setAction("com.zenrazo.oasis.PHONE_DONE");
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(s);
            } else {
                startService(s);
            }
        } else if (!phase.isEmpty()) {
            // Only an incoming call counts as ringing.
            callRinging = "incoming".equals(phase);
        }
        // While the call is connected, keep the phone screen fresh (idle-gated).
        if (connectedNow) refreshCallScreen();
    }

    /** Reloads the phone screen if it is showing; JS-gated like refreshIfIdle,
     *  so a page with text in flight is untouched. */
    private void refreshCallScreen() {
        // The poller thread cannot touch the WebView, so the check runs on the main thread. Only a
        // URL containing /phone is refreshed.
        handler.post(new Runnable() {
            public void run() {
                if (webView == null || webView.getVisibility() != View.VISIBLE) return;
                String url = webView.getUrl();
                if (url == null || !url.contains("/phone")) return;
                refreshIfIdle();
            }
        });
    }

    /** Inline Answer/Hang-up actions from a ringing notification. */
    private void handlePhoneAction(android.content.Intent intent) {
        // The action extra is removed once it is read, so the same intent seen again through
        // getIntent does not repeat the action. Ringing is always stopped. accept and
        // accept-speaker then post an accept, choosing the speaker, reject posts a reject, and any
        // other value only stops ringing.
        if (intent == null) return;
        String action = intent.getStringExtra("oasisPhoneAction");
        if (action == null || action.isEmpty()) return;
        intent.removeExtra("oasisPhoneAction");
        // A notification id of -1 means the intent carried none, so nothing is cancelled.
        int nid = intent.getIntExtra("oasisNotifyId", -1);
        if (nid >= 0) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(nid);
            } catch (Throwable ignored) {}
        }
        try {
            android.content.Intent stop = new android.content.Intent(this, OasisService.class);
            stop.setAction("com.zenrazo.oasis.PHONE_DONE");
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(stop);
            } else {
                startService(stop);
            }
        } catch (Throwable ignored) {}
        if ("accept".equals(action) || "accept-speaker".equals(action)) {
            OasisAudioBridge.setSpeaker("accept-speaker".equals(action));
            postToBackend("/phone/accept");
        } else if ("reject".equals(action)) {
            postToBackend("/phone/reject");
        }
    }

    /**
     * Fire-and-forget on its own thread with 5 s timeouts. Closing the output stream sends an
     * empty form body, and a status of 400 or more is logged without retry.
     */
    static void postToBackend(final String path) {
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(SERVER_URL + path).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Post as if from the local phone page.
                    conn.setRequestProperty("Referer", SERVER_URL + "/phone");
                    conn.getOutputStream().close();
                    int code = conn.getResponseCode();
                    if (code >= 400) Log.e(TAG, "Backend call rejected: " + path + " -> " + code);
                } catch (Throwable e) {
                    Log.e(TAG, "Backend call failed: " + path, e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    private void startNotificationPoller() {
        // Only one poller is started per instance. The loop runs every 3 s until its sleep is
        // interrupted or a newer instance starts its own poller, which ends this one.
        if (notifyPollerRunning) return;
        notifyPollerRunning = true;
        OasisActivity previous = pollerOwner;
        if (previous != null) previous.notifyPollerRunning = false;
        pollerOwner = this;
        final File queueFile = new File(getFilesDir(), NODE_PROJECT_DIR + "/.notifications.json");
        final File phoneFile = new File(getFilesDir(), NODE_PROJECT_DIR + "/.phone_state.json");
        new Thread(new Runnable() {
            public void run() {
                while (notifyPollerRunning) {
                    try {
                        // Anything longer than 2 bytes, more than an empty [] array, is treated as
                        // queued entries.
                        if (queueFile.exists() && queueFile.length() > 2) {
                            String raw = readFile(queueFile);
                            // The queue is emptied before parsing, so each batch is handled once.
                            // A batch that fails to parse is dropped rather than retried.
                            writeFile(queueFile, "[]");
                            org.json.JSONArray arr = new org.json.JSONArray(raw);
                            for (int i = 0; i < arr.length(); i++) {
                                org.json.JSONObject n = arr.getJSONObject(i);
                                showNotification(
                                    n.optString("keyword", "Oasis"),
                                    n.optString("body", ""),
                                    n.optString("route", "/"),
                                    n);
                            }
                        }
                    } catch (Throwable ignored) {}
                    // Phone state is polled whether or not the notification step failed.
                    try { pollPhoneState(phoneFile); } catch (Throwable ignored) {}
                    try { Thread.sleep(3000); } catch (InterruptedException e) { break; }
                }
            }
        }).start();
    }

    /**
     * setIntent makes getIntent return the newest intent. A route is appended to the server URL,
     * so one that does not start with a slash is ignored. It is loaded only once the WebView is
     * visible, and before that it is ignored.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handlePhoneAction(intent);
        final String route = intent != null ? intent.getStringExtra("oasisRoute") : null;
        if (route == null || !route.startsWith("/")) return;
        handler.post(new Runnable() {
            public void run() {
                if (webView != null && webView.getVisibility() == View.VISIBLE) {
                    webView.loadUrl(SERVER_URL + route);
                }
            }
        });
    }

    /**
     * Android filters Wi-Fi multicast packets unless an app holds a multicast lock. Without
     * reference counting, the single release in onDestroy frees it no matter how often it was
     * acquired.
     */
    private void acquireMulticastLock() {
        try {
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager)
                getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if (wifi == null) return;
            multicastLock = wifi.createMulticastLock("oasis-lan");
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
            Log.i(TAG, "LAN multicast lock acquired");
        } catch (Throwable e) {
            Log.e(TAG, "LAN multicast lock failed", e);
        }
    }

    /**
     * Looks only at the URL path, ignoring query and fragment, and ignores case. Example:
     * /get/App.APK?x=1 is an APK link.
     */
    private boolean isApkLink(String url) {
        try {
            String path = Uri.parse(url).getPath();
            return path != null && path.toLowerCase().endsWith(".apk");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: /files/My App.apk gives My_App.apk. Any character outside letters, digits, dot,
     * underscore and hyphen becomes an underscore, .apk is added when missing, and oasis.apk is
     * used when there is no path segment.
     */
    private String apkFileName(String url) {
        String name = "oasis.apk";
        try {
            String last = Uri.parse(url).getLastPathSegment();
            if (last != null && !last.trim().isEmpty()) name = last.trim();
        } catch (Exception ignored) {}
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (!name.toLowerCase().endsWith(".apk")) name = name + ".apk";
        return name;
    }

    /**
     * Runs on a worker thread and reports progress with toasts. Only a 200 response is saved, and
     * redirects are followed. The 300 s read timeout is longer than the one used for ordinary
     * downloads.
     */
    private void downloadApk(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            String fileName = apkFileName(url);
            toastUi("Downloading " + fileName);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(300000);
            conn.connect();
            int code = conn.getResponseCode();
            if (code != 200) {
                toastUi("Download failed (" + code + ")");
                return;
            }
            in = conn.getInputStream();
            saveInputToDownloads(in, fileName, "application/vnd.android.package-archive");
            toastUi("Saved to Downloads: " + fileName);
        } catch (Exception e) {
            Log.e(TAG, "APK download error", e);
            toastUi("Download error: " + e.getMessage());
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Refetches the URL WebView handed over and accepts only a 200 response. The file name and
     * MIME type come from the final response: its Content-Disposition, its Content-Type before any
     * parameters, and then WebView's MIME or application/octet-stream.
     */
    private void downloadToDownloads(String url, String contentDisposition, String mimetype) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            conn.connect();
            int code = conn.getResponseCode();
            if (code != 200) {
                toastUi("Download failed (" + code + ")");
                return;
            }
            // The final response's Content-Disposition wins over the one WebView reported.
            String realDisposition = conn.getHeaderField("Content-Disposition");
            if (realDisposition != null) contentDisposition = realDisposition;
            String contentType = conn.getContentType();
            if (contentType == null || contentType.isEmpty()) {
                contentType = (mimetype != null && !mimetype.isEmpty())
                    ? mimetype : "application/octet-stream";
            }
            String mime = contentType.contains(";")
                ? contentType.substring(0, contentType.indexOf(";")).trim() : contentType;
            // An HTML page without an attachment header is not a file.
            boolean isFile = contentDisposition != null
                && contentDisposition.toLowerCase().contains("attachment");
            // Example: an error page served as text/html without an attachment header is refused
            // instead of being saved as a file.
            if (!isFile && mime.toLowerCase().startsWith("text/html")) {
                toastUi("Download failed (wrong key or file unavailable)");
                return;
            }
            String fileName = parseContentDispositionFilename(contentDisposition);
            // Without a usable filename= value, URLUtil.guessFileName derives a name from the URL,
            // the disposition and the MIME type.
            if (fileName == null || fileName.isEmpty()) {
                fileName = URLUtil.guessFileName(url, contentDisposition, mime);
            }
            in = conn.getInputStream();
            saveInputToDownloads(in, fileName, mime);
            toastUi("Saved to Downloads: " + fileName);
        } catch (Exception e) {
            Log.e(TAG, "Download error", e);
            toastUi("Download failed");
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Takes the first filename= value, either the quoted text or the text up to the next
     * semicolon, then URL-decodes it and turns slashes into underscores. Example: attachment;
     * filename="a%2Fb.txt" gives a_b.txt. URLDecoder also turns + into a space, so a+b.pdf becomes
     * a b.pdf. An empty result gives null.
     */
    private String parseContentDispositionFilename(String disposition) {
        if (disposition == null) return null;
        try {
            String lower = disposition.toLowerCase();
            int idx = lower.indexOf("filename=");
            if (idx < 0) return null;
            String rest = disposition.substring(idx + "filename=".length()).trim();
            if (rest.startsWith("\"")) {
                int end = rest.indexOf('"', 1);
                if (end > 0) rest = rest.substring(1, end);
            } else {
                int end = rest.indexOf(';');
                if (end > 0) rest = rest.substring(0, end);
            }
            rest = rest.trim();
            try { rest = java.net.URLDecoder.decode(rest, "UTF-8"); } catch (Exception ignored) {}
            rest = rest.replaceAll("[/\\\\]", "_");
            return rest.isEmpty() ? null : rest;
        } catch (Exception e) {
            return null;
        }
    }

    private void saveInputToDownloads(InputStream in, String fileName, String mimetype) throws Exception {
        // On API 29+ the entry is inserted with IS_PENDING set to 1, so other apps don't see it
        // while bytes are written, and is then cleared to 0. Older releases write straight into
        // the public Downloads folder, where an existing file of the same name is overwritten.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new Exception("MediaStore insert failed");
            OutputStream out = getContentResolver().openOutputStream(uri);
            try { copyStream(in, out); } finally { out.close(); }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, values, null, null);
        } else {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadsDir.exists()) downloadsDir.mkdirs();
            File outFile = new File(downloadsDir, fileName);
            OutputStream out = new FileOutputStream(outFile);
            try { copyStream(in, out); } finally { out.close(); }
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        // Only flushes, and the caller closes the output stream.
        out.flush();
    }

    /**
     * Toasts need the main thread, and callers here are download threads.
     */
    private void toastUi(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() { Toast.makeText(OasisActivity.this, msg, Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * With WebView history, the last trail entry is dropped and the view goes back. Without
     * history, a trail of two or more drops the current entry and loads the one before. Example:
     * trail [A, B, C] loads B and leaves [A, B]. false tells the caller to leave the activity.
     */
    private boolean goBackInWebView() {
        if (webView == null || webView.getVisibility() != View.VISIBLE) return false;
        boolean canBack = webView.canGoBack();
        Log.i(TAG, "Back pressed: canGoBack=" + canBack + " trail=" + visitedUrls.size());
        if (canBack) {
            if (!visitedUrls.isEmpty()) visitedUrls.remove(visitedUrls.size() - 1);
            webView.goBack();
            return true;
        }
        if (visitedUrls.size() > 1) {
            visitedUrls.remove(visitedUrls.size() - 1);
            webView.loadUrl(visitedUrls.get(visitedUrls.size() - 1));
            return true;
        }
        return false;
    }

    /**
     * Set in onCreate and cleared in onDestroy only when it still points at the instance being
     * destroyed.
     */
    private static volatile OasisActivity current;

    /**
     * Guards the latch and consent slot shared between askScreenCapture on a worker thread and
     * onActivityResult on the main thread.
     */
    private static final Object screenLock = new Object();
    private static CountDownLatch screenLatch;
    private static ScreenConsent screenConsent;

    /** Opens the system screen-capture prompt on the foreground activity
     *  and waits up to {@code timeoutMs} for the answer. */
    static ScreenConsent askScreenCapture(long timeoutMs) {
        // Blocks the calling thread, so it must not run on the main thread. If it did,
        // onActivityResult could not run until the wait timed out, and the method would return
        // null. Returns null when no activity exists, the prompt cannot start, or the user
        // refuses, times out or interrupts.
        final OasisActivity activity = current;
        if (activity == null) return null;
        final CountDownLatch latch = new CountDownLatch(1);
        // A new latch and an empty slot are installed before the prompt opens, so an older answer
        // can't be mistaken for this one.
        synchronized (screenLock) {
            screenLatch = latch;
            screenConsent = null;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    MediaProjectionManager mpm = (MediaProjectionManager)
                        activity.getSystemService(MEDIA_PROJECTION_SERVICE);
                    // On API 34+ the prompt is built with a config for the default display.
                    Intent ask = Build.VERSION.SDK_INT >= 34
                        ? mpm.createScreenCaptureIntent(
                            android.media.projection.MediaProjectionConfig.createConfigForDefaultDisplay())
                        : mpm.createScreenCaptureIntent();
                    activity.startActivityForResult(ask, SCREEN_CAPTURE_REQUEST);
                } catch (Throwable t) {
                    // A prompt that fails to launch releases the waiter at once with no consent.
                    latch.countDown();
                }
            }
        });
        try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
        // The answer is taken and both static fields are cleared under the lock, ready for the
        // next request.
        synchronized (screenLock) {
            ScreenConsent c = screenConsent;
            screenConsent = null;
            screenLatch = null;
            return c;
        }
    }

    /**
     * Holds the result code and data Intent from the capture prompt, the two values
     * MediaProjectionManager.getMediaProjection takes.
     */
    static final class ScreenConsent {
        final int resultCode;
        final Intent data;
        ScreenConsent(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * On API 33+ back gestures arrive here instead of as key events. The activity finishes when
     * goBackInWebView has nowhere to go.
     */
    @android.annotation.TargetApi(33)
    private void registerPredictiveBack() {
        try {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                new android.window.OnBackInvokedCallback() {
                    public void onBackInvoked() {
                        if (!goBackInWebView()) finish();
                    }
                });
            Log.i(TAG, "Predictive back callback registered");
        } catch (Throwable e) {
            Log.e(TAG, "Predictive back registration failed", e);
        }
    }

    /**
     * Back handling on older releases. Other keys, and back with nothing left to go back to, fall
     * through to the default behaviour.
     */
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (goBackInWebView()) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackPressed() {
        if (goBackInWebView()) return;
        super.onBackPressed();
    }

    /**
     * Drops the static reference only if no newer instance has already replaced it, releases the
     * multicast lock and stops the splash loops.
     */
    protected void onDestroy() {
        if (current == this) current = null;
        try {
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        } catch (Throwable ignored) {}
        stopGlitchAnimation();
        super.onDestroy();
    }

    private native void startNodeWithArguments(String[] arguments);

    /**
     * Deletes depth-first, children before their folder. Failed deletions are ignored, and a path
     * that does not exist passes through harmlessly.
     */
    private static void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) deleteRecursive(c);
            }
        }
        f.delete();
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    private static String readFile(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = fis.read(buf)) != -1) bos.write(buf, 0, len);
        fis.close();
        return bos.toString("UTF-8");
    }

    /**
     * Creates missing parent folders, then replaces the whole file with the UTF-8 bytes of
     * content.
     */
    private static void writeFile(File f, String content) throws Exception {
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(content.getBytes("UTF-8"));
        fos.close();
    }
}
