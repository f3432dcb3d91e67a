package com.zenrazo.oasis;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/*
 * Audio/video bridge on a loopback socket. The listening port is written to
 * the marker file in the run directory.
 *
 * Protocol (per connection, first byte selects the mode):
 *   'R' Record  -- microphone PCM out (silence if RECORD_AUDIO is missing).
 *   'P' Play    -- PCM in, played as voice communication.
 *   'V' Video   -- JPEG snapshots from the camera out.
 *   'S' Stream  -- handled by OasisStreamDecoder.
 *   'C' Screen  -- handled by OasisScreenCapture.
 *   'M' Media   -- handled by OasisMediaPlayback.play.
 *   'D' Duration -- handled by OasisMediaPlayback.probe.
 *   'Z' Relaunch -- starts OasisRelaunchActivity.
 *   Audio streams are 8 kHz 16-bit mono PCM in 20 ms blocks.
 */
public class OasisAudioBridge {
    private static final String TAG = "OasisAudio";
    /**
     * Sample rate for recording, for playback and for the silence clock.
     */
    private static final int RATE = 8000;
    /**
     * 8000 samples/s × 2 bytes × 0.02 s = 320 bytes, the size of each capture read and of each
     * silence block.
     */
    private static final int FRAME_BYTES = 320;  // 20 ms of 16-bit mono
    /**
     * Upper bound on how long relaunch waits for the ready file before it acknowledges anyway.
     */
    private static final int RELAUNCH_READY_MS = 2500;

    // Speaker route state, shared with the current bridge instance.
    private static volatile boolean speaker = false;
    /**
     * Set by each constructor call, so setSpeaker acts on the most recently created bridge; while
     * it is null, setSpeaker only updates the flag.
     */
    private static volatile OasisAudioBridge instance = null;
    /**
     * Set to true by a 'Z' request and never cleared by the code here.
     */
    private static volatile boolean relaunchRequested;
    private final File speakerFile;

    private final android.content.Context ctx;
    private final File markerFile;
    private ServerSocket server;
    private Thread accepter;
    /**
     * Count of live capture and playback sessions; enterCall and leaveCall act on its 0→1 and 1→0
     * transitions, and setSpeaker only touches routing while it is above zero.
     */
    private final AtomicInteger sessions = new AtomicInteger(0);
    /**
     * Mode and speakerphone state saved by the first session and restored by the last; read and
     * written only inside the synchronized enterCall and leaveCall.
     */
    private int savedMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeaker = false;

    public OasisAudioBridge(android.content.Context c, File runDir) {
        ctx = c;
        markerFile = new File(runDir, ".audio_bridge");
        speakerFile = new File(runDir, ".audio_speaker");
        // Published before the speaker file is written, so any later setSpeaker call targets this
        // bridge.
        instance = this;
        // Writes the current static flag so the file exists from construction on, not only after
        // the first toggle.
        writeSpeakerFile();
    }

    public static boolean isSpeaker() {
        return speaker;
    }

    public static boolean isRelaunchRequested() {
        return relaunchRequested;
    }

    /* ---- Relaunch ------------------------------------------------------- */

    /* Reads one JSON line with "title" and "message", starts
     * OasisRelaunchActivity for this pid and waits up to RELAUNCH_READY_MS
     * for its ready file before acknowledging with "K\n". */
    private void relaunch(Socket sock) throws Exception {
        // Set before the request is read, so the flag is raised even if reading the line fails.
        relaunchRequested = true;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        InputStream in = sock.getInputStream();
        while (true) {
            int b = in.read();
            // Stops at end of stream, at a newline, or once 4096 bytes are buffered, so an
            // unterminated request can't grow the buffer without limit; the newline itself is not
            // kept.
            if (b == -1 || b == '\n' || line.size() >= 4096) break;
            line.write(b);
        }
        String title = "";
        String message = "";
        // Malformed or missing JSON is swallowed, which leaves title and message empty, and the
        // relaunch still goes ahead.
        try {
            JSONObject req = new JSONObject(line.toString("UTF-8"));
            title = req.optString("title", "");
            message = req.optString("message", "");
        } catch (Throwable t) {}
        File ready = new File(ctx.getCacheDir(), "relaunch.ready");
        // Removes any leftover ready file, so the wait below ends only on a file created for this
        // launch or on the timeout.
        ready.delete();
        Intent intent = new Intent(ctx, OasisRelaunchActivity.class);
        intent.putExtra("pid", android.os.Process.myPid());
        intent.putExtra("ready", ready.getAbsolutePath());
        intent.putExtra("travel_title", title);
        intent.putExtra("travel_message", message);
        // Required when an activity is started from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        long deadline = System.currentTimeMillis() + RELAUNCH_READY_MS;
        while (!ready.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        OutputStream out = sock.getOutputStream();
        out.write("K\n".getBytes("UTF-8"));
        out.flush();
        Log.i(TAG, "Relaunch scheduled for pid " + android.os.Process.myPid());
    }

    /* ---- Speaker route ------------------------------------------------- */

    /* Stores the state and, if a call is live, applies the route right away.
     * The state is always persisted, even if routing throws. */
    public static void setSpeaker(boolean on) {
        speaker = on;
        OasisAudioBridge b = instance;
        if (b == null) return;
        // With no live session only the flag changes; enterCall applies it when the next call
        // starts.
        if (b.sessions.get() > 0) {
            try {
                AudioManager am = (AudioManager) b.ctx.getSystemService(android.content.Context.AUDIO_SERVICE);
                if (am != null) b.route(am, on);
            } catch (Throwable t) {
                Log.e(TAG, "Speaker switch failed", t);
            }
        }
        // Runs outside the try, after any routing failure has been logged.
        b.writeSpeakerFile();
    }

    /* On API 31+ the communication-device API is tried first; speakerphone
     * is set in any case. */
    private void route(AudioManager am, boolean on) {
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            android.media.AudioDeviceInfo target = null;
            // If several devices match, the last one listed wins.
            for (android.media.AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                int type = d.getType();
                if (on && type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) target = d;
                if (!on && type == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) target = d;
            }
            // When setCommunicationDevice accepts the device, this returns before
            // setSpeakerphoneOn is reached.
            if (target != null && am.setCommunicationDevice(target)) return;
            // Turning the speaker off with no earpiece found, or with the switch refused, drops
            // any communication device set earlier.
            if (!on) am.clearCommunicationDevice();
        }
        // Reached below API 31, and on 31+ when no matching device was accepted.
        am.setSpeakerphoneOn(on);
    }

    /* Persists the speaker flag as "1" or "0". */
    private void writeSpeakerFile() {
        try {
            java.io.FileOutputStream f = new java.io.FileOutputStream(speakerFile);
            f.write((speaker ? "1" : "0").getBytes("UTF-8"));
            f.close();
        } catch (Throwable t) {}
    }

    public void start() {
        try {
            // Port 0 lets the system pick a free port; the backlog is 8, and binding to the
            // loopback address means only local processes can connect.
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            // The marker is written before the accept thread starts; a client that reads it early
            // has its connection held in the backlog until accept runs.
            FileOutputStream mf = new FileOutputStream(markerFile);
            mf.write(String.valueOf(server.getLocalPort()).getBytes("UTF-8"));
            mf.close();
            accepter = new Thread(new Runnable() {
                public void run() { acceptLoop(); }
            });
            accepter.setDaemon(true);
            accepter.start();
            Log.i(TAG, "Audio bridge listening on 127.0.0.1:" + server.getLocalPort());
        } catch (Throwable t) {
            Log.e(TAG, "Audio bridge failed to start", t);
            // On any failure the marker is removed, so no stale port is advertised.
            markerFile.delete();
        }
    }

    public void stop() {
        try {
            // Closing the server makes the blocked accept throw, which ends acceptLoop; sessions
            // already running keep their own sockets.
            if (server != null) server.close();
        } catch (Throwable t) {}
        markerFile.delete();
    }

    private void acceptLoop() {
        // Returns on the first accept failure, including the one that stop causes.
        while (server != null && !server.isClosed()) {
            Socket s;
            try { s = server.accept(); } catch (Throwable t) { return; }
            final Socket sock = s;
            // One daemon thread per connection, so a long capture or video session blocks no other
            // client and does not keep the process alive.
            Thread w = new Thread(new Runnable() {
                public void run() { serve(sock); }
            });
            w.setDaemon(true);
            w.start();
        }
    }

    private void serve(Socket sock) {
        try {
            // Disables Nagle's algorithm, so each PCM block or JPEG goes out without waiting for
            // more data.
            sock.setTcpNoDelay(true);
            // One byte picks the mode; -1 from a connection closed at once, or any unknown byte,
            // falls through to the close below.
            int mode = sock.getInputStream().read();
            if (mode == 'R') capture(sock);
            else if (mode == 'P') play(sock);
            else if (mode == 'V') video(sock);
            else if (mode == 'S') new OasisStreamDecoder(sock).run();
            else if (mode == 'C') OasisScreenCapture.serve(ctx, sock);
            else if (mode == 'M') OasisMediaPlayback.play(ctx, sock);
            else if (mode == 'D') OasisMediaPlayback.probe(sock);
            else if (mode == 'Z') relaunch(sock);
        } catch (Throwable t) {
            Log.e(TAG, "Audio session failed", t);
        } finally {
            // Every mode ends here, so the handlers don't need to close the socket themselves.
            try { sock.close(); } catch (Throwable t) {}
        }
    }

    /* ---- Microphone / silence ------------------------------------------- */

    private void capture(Socket sock) throws Exception {
        OutputStream out = sock.getOutputStream();
        // Null when the permission is missing or no source initializes; the peer then still gets a
        // timed 8 kHz stream of zeros.
        AudioRecord rec = openRecorder();
        if (rec == null) {
            streamSilence(out, sock);
            return;
        }
        // Entered only once a recorder exists, so the silence path never changes the audio mode.
        enterCall();
        AcousticEchoCanceler aec = null;
        NoiseSuppressor ns = null;
        AutomaticGainControl agc = null;
        try {
            // The effects are bound to this recorder's session id; each is optional and skipped
            // when unavailable or when create returns null.
            int sid = rec.getAudioSessionId();
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(sid);
                if (aec != null) aec.setEnabled(true);
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(sid);
                if (ns != null) ns.setEnabled(true);
            }
            if (AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(sid);
                if (agc != null) agc.setEnabled(true);
            }
            rec.startRecording();
            byte[] buf = new byte[FRAME_BYTES];
            // Runs until the socket is closed or the recorder reports an error; a write to a peer
            // that has gone throws and leaves through the finally.
            while (!sock.isClosed()) {
                int n = rec.read(buf, 0, buf.length);
                if (n < 0) break;
                // Zero-byte reads are skipped without writing.
                if (n > 0) out.write(buf, 0, n);
            }
        } finally {
            // stop may throw if recording never started; release, the effect releases and
            // leaveCall still run.
            try { rec.stop(); } catch (Throwable t) {}
            rec.release();
            if (aec != null) aec.release();
            if (ns != null) ns.release();
            if (agc != null) agc.release();
            // Balances the enterCall above; the no-recorder path never incremented the count.
            leaveCall();
        }
    }

    private AudioRecord openRecorder() {
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "RECORD_AUDIO not granted, sending silence");
            return null;
        }
        int min = AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive minimum is an error code, so 3200 bytes (ten frames) is used instead.
        if (min <= 0) min = FRAME_BYTES * 10;
        // Twice the minimum, but never below ten frames: a minimum of 640 gives max(1280, 3200) =
        // 3200.
        int bufSize = Math.max(min * 2, FRAME_BYTES * 10);
        // Prefer VOICE_COMMUNICATION, fall back to MIC.
        int[] sources = { MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                          MediaRecorder.AudioSource.MIC };
        for (int source : sources) {
            try {
                AudioRecord r = new AudioRecord(source, RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                // A failed construction may leave the state uninitialized without throwing; such a
                // recorder is released and the next source is tried.
                if (r.getState() == AudioRecord.STATE_INITIALIZED) return r;
                r.release();
            } catch (Throwable t) {
                Log.e(TAG, "Recorder source " + source + " failed", t);
            }
        }
        return null;
    }

    private void streamSilence(OutputStream out, Socket sock) throws Exception {
        byte[] buf = new byte[FRAME_BYTES];
        long next = System.nanoTime();
        while (!sock.isClosed()) {
            out.write(buf);
            // Each block moves the deadline on by 320 × 1e9 / 16000 = 20,000,000 ns; an absolute
            // deadline keeps slow writes from adding drift.
            next += FRAME_BYTES * 1000000000L / (RATE * 2);
            long wait = next - System.nanoTime();
            // Splits the wait into whole milliseconds and a nanosecond remainder, as Thread.sleep
            // takes them; a late loop skips the sleep and catches up.
            if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
        }
    }

    /* ---- Playback ------------------------------------------------------- */

    private void play(Socket sock) throws Exception {
        InputStream in = sock.getInputStream();
        int min = AudioTrack.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) min = FRAME_BYTES * 10;
        // Sized like the recorder's buffer: at least 3200 bytes.
        int bufSize = Math.max(min * 2, FRAME_BYTES * 10);
        AudioTrack track = new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                bufSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        // An uninitialized track is released and the session ends without entering call mode.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            return;
        }
        enterCall();
        try {
            track.play();
            // 640 bytes, two frames; a read may return any count up to that.
            byte[] buf = new byte[FRAME_BYTES * 2];
            while (!sock.isClosed()) {
                int n = in.read(buf);
                if (n < 0) break;
                int off = 0;
                // Repeats until the whole chunk is queued; if a write returns zero or an error
                // code, the rest of that chunk is abandoned.
                while (off < n) {
                    int w = track.write(buf, off, n - off);
                    if (w <= 0) break;
                    off += w;
                }
            }
        } finally {
            try { track.stop(); } catch (Throwable t) {}
            track.release();
            // Runs even after a read or write error, so the call count is always decremented.
            leaveCall();
        }
    }

    /* ---- Video ---------------------------------------------------------- */

    private static final int VIDEO_W = 320;
    private static final int VIDEO_H = 240;
    /**
     * At most one frame per 1000 / 8 = 125 ms.
     */
    private static final int VIDEO_FPS = 8;
    /**
     * JPEG quality on the 0–100 scale of compressToJpeg.
     */
    private static final int VIDEO_QUALITY = 60;
    /**
     * Single-slot guard taken with compareAndSet, and reset on every exit path after it is taken.
     */
    private final AtomicInteger videoSessions = new AtomicInteger(0);

    /* Streams JPEG snapshots from the camera (front camera preferred) until
     * the peer closes the connection. */
    private void video(final Socket sock) throws Exception {
        if (ctx.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        // Only one video session at a time.
        if (!videoSessions.compareAndSet(0, 1)) return;
        final OutputStream out = sock.getOutputStream();
        final CameraManager cm = (CameraManager) ctx.getSystemService(android.content.Context.CAMERA_SERVICE);
        String camId = null;
        int sensorOrientation = 0;
        Size size = new Size(VIDEO_W, VIDEO_H);
        try {
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                boolean front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
                // The first camera is taken provisionally; a front camera replaces it and ends the
                // search, so with no front camera the first one listed is used.
                if (camId == null || front) {
                    camId = id;
                    Integer o = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    sensorOrientation = (o == null) ? 0 : o;
                    size = pickSize(ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
                    if (front) break;
                }
            }
        } catch (Throwable t) {
            // Any failure while querying cameras ends the session as if there were no camera.
            camId = null;
        }
        // Releases the slot taken above before returning.
        if (camId == null) { videoSessions.set(0); return; }

        final HandlerThread thread = new HandlerThread("oasis-video");
        thread.start();
        // All camera, capture-session and image callbacks run on this one thread, so lastAt is
        // only touched from it.
        final Handler handler = new Handler(thread.getLooper());
        // Holds up to three images; acquireLatestImage below drops older ones, so a slow encoder
        // skips frames rather than stalling.
        final ImageReader reader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                ImageFormat.YUV_420_888, 3);
        // A one-element array, so the anonymous listener can update it.
        final long[] lastAt = {0};
        final int rot = sensorOrientation;
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            public void onImageAvailable(ImageReader r) {
                Image img = r.acquireLatestImage();
                if (img == null) return;
                try {
                    long now = System.currentTimeMillis();
                    // Throttle to VIDEO_FPS.
                    if (now - lastAt[0] < 1000L / VIDEO_FPS || sock.isClosed()) return;
                    lastAt[0] = now;
                    byte[] nv21 = toNv21(img);
                    int w = img.getWidth();
                    int h = img.getHeight();
                    // Only the quarter turns that swap axes are handled; 0 or 180 leaves the frame
                    // unrotated.
                    if (rot == 90 || rot == 270) {
                        nv21 = rotateNv21(nv21, w, h, rot);
                        int tmp = w; w = h; h = tmp;
                    }
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    new YuvImage(nv21, ImageFormat.NV21, w, h, null)
                            .compressToJpeg(new Rect(0, 0, w, h), VIDEO_QUALITY, buf);
                    // JPEGs are written back to back with no length prefix.
                    out.write(buf.toByteArray());
                    out.flush();
                } catch (Throwable t) {
                    // A failed write closes the socket, which ends the blocking read loop below.
                    try { sock.close(); } catch (Throwable t2) {}
                } finally {
                    img.close();
                }
            }
        }, handler);

        // Doubles as the lock shared by onOpened and the cleanup, so the device is closed by
        // whichever of the two runs second.
        final CameraDevice[] device = { null };
        // Set at cleanup, so a camera that opens after the peer has gone is closed at once.
        final boolean[] ended = { false };
        try {
            cm.openCamera(camId, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice d) {
                    synchronized (device) {
                        device[0] = d;
                        if (ended[0]) {
                            try { d.close(); } catch (Throwable t) {}
                            return;
                        }
                    }
                    try {
                        // A preview template whose only target is the reader's surface; the
                        // repeating request feeds onImageAvailable until the device is closed.
                        final CaptureRequest.Builder req = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        req.addTarget(reader.getSurface());
                        d.createCaptureSession(java.util.Collections.singletonList(reader.getSurface()),
                                new CameraCaptureSession.StateCallback() {
                            public void onConfigured(android.hardware.camera2.CameraCaptureSession s) {
                                try { s.setRepeatingRequest(req.build(), null, handler); }
                                catch (Throwable t) { try { sock.close(); } catch (Throwable t2) {} }
                            }
                            public void onConfigureFailed(android.hardware.camera2.CameraCaptureSession s) {
                                try { sock.close(); } catch (Throwable t) {}
                            }
                        }, handler);
                    } catch (Throwable t) { try { sock.close(); } catch (Throwable t2) {} }
                }
                // A disconnect or an error closes the socket, which unblocks the read loop and
                // triggers the cleanup.
                public void onDisconnected(CameraDevice d) { try { sock.close(); } catch (Throwable t) {} }
                public void onError(CameraDevice d, int e) { try { sock.close(); } catch (Throwable t) {} }
            }, handler);
            // Block until the peer closes the stream.
            InputStream in = sock.getInputStream();
            // Incoming bytes are discarded; the loop only watches for end of stream or a closed
            // socket.
            while (!sock.isClosed() && in.read() != -1) {}
        } catch (Throwable t) {
            Log.e(TAG, "Video session failed", t);
        } finally {
            synchronized (device) {
                ended[0] = true;
                try { if (device[0] != null) device[0].close(); } catch (Throwable t) {}
            }
            // Closed after the device; the handler thread then quits once its pending callbacks
            // finish.
            try { reader.close(); } catch (Throwable t) {}
            thread.quitSafely();
            // Frees the slot for the next video connection.
            videoSessions.set(0);
        }
    }

    private static Size pickSize(StreamConfigurationMap map) {
        Size best = null;
        if (map != null) {
            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            if (sizes != null) {
                for (Size s : sizes) {
                    // Only sizes of at least 320×240 qualify, and of those the smallest area wins:
                    // from 640×480, 352×288 and 176×144 it picks 352×288. Areas are compared as
                    // long values.
                    if (s.getWidth() < VIDEO_W || s.getHeight() < VIDEO_H) continue;
                    if (best == null || (long) s.getWidth() * s.getHeight()
                            < (long) best.getWidth() * best.getHeight()) best = s;
                }
            }
        }
        // Falls back to 320×240 when the map is missing or no size is large enough.
        return (best != null) ? best : new Size(VIDEO_W, VIDEO_H);
    }

    // YUV_420_888 -> NV21 (Y plane, then interleaved V/U), honoring strides.
    private static byte[] toNv21(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        // The Y plane plus half as much chroma: 320×240 gives 76,800 + 38,400 = 115,200 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Image.Plane[] planes = img.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int yRow = planes[0].getRowStride();
        int pos = 0;
        for (int row = 0; row < h; row++) {
            ((Buffer) y).position(row * yRow);
            y.get(nv21, pos, w);
            pos += w;
        }
        int cRow = planes[1].getRowStride();
        int cPix = planes[1].getPixelStride();
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                // The same offset, built from plane 1's row and pixel strides, is read from both
                // the V and the U buffer; V is written first, as NV21 orders them.
                int i = row * cRow + col * cPix;
                nv21[pos++] = v.get(i);
                nv21[pos++] = u.get(i);
            }
        }
        return nv21;
    }

    // Rotate an NV21 frame by 90 degrees clockwise, or by 270 for any other
    // value; the dimensions are swapped in the result.
    private static byte[] rotateNv21(byte[] src, int w, int h, int deg) {
        byte[] dst = new byte[src.length];
        // Width of the rotated image.
        int nw = h;
        // Y plane
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int si = r * w + c;
                int dr, dc;
                // For 90°, source (r, c) goes to row c, column h−1−r: with w=4 and h=2, pixel
                // (0,0) lands at index 0×2+1 = 1.
                if (deg == 90) { dr = c; dc = h - 1 - r; }
                else { dr = w - 1 - c; dc = r; } // 270
                dst[dr * nw + dc] = src[si];
            }
        }
        // interleaved VU plane (w/2 x h/2 pairs)
        int ysize = w * h;
        for (int r = 0; r < h / 2; r++) {
            for (int c = 0; c < w / 2; c++) {
                // Source chroma rows are w bytes long (w/2 VU pairs), so pair (r, c) starts at
                // ysize + r·w + 2c.
                int si = ysize + r * w + c * 2;
                int dr, dc;
                if (deg == 90) { dr = c; dc = (h / 2) - 1 - r; }
                else { dr = (w / 2) - 1 - c; dc = r; }
                // Rotated chroma rows hold h/2 pairs; each pair moves as a whole, so V stays ahead
                // of U.
                int di = ysize + (dr * (h / 2) + dc) * 2;
                dst[di] = src[si];
                dst[di + 1] = src[si + 1];
            }
        }
        return dst;
    }

    /* The first session saves the audio mode and speaker state, switches to
     * communication mode and applies the speaker route; the last one to end
     * restores the saved state. Both hold the bridge's lock, so a session that
     * starts while the last one ends saves the restored state. */
    private synchronized void enterCall() {
        // Only the 0→1 transition sets up the audio; later sessions only count.
        if (sessions.incrementAndGet() != 1) return;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (am == null) return;
            savedMode = am.getMode();
            // Saved before any change, so leaveCall can put them back.
            savedSpeaker = am.isSpeakerphoneOn();
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Applies the current static speaker flag as the call starts.
            route(am, speaker);
        } catch (Throwable t) {
            Log.e(TAG, "Audio mode failed", t);
        }
    }

    private synchronized void leaveCall() {
        // Only the drop to zero restores; the count was raised even when the setup failed, so
        // enter and leave stay balanced.
        if (sessions.decrementAndGet() > 0) return;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (am == null) return;
            // Drops any device chosen by route before the saved speakerphone state and mode come
            // back.
            if (android.os.Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
            am.setSpeakerphoneOn(savedSpeaker);
            am.setMode(savedMode);
        } catch (Throwable t) {
            Log.e(TAG, "Audio mode restore failed", t);
        }
    }
}
