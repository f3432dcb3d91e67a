/*
 * Drives the app's loopback bridge from the test side and checks what each mode character does.
 * Each test opens a connection through the base class's bridge helper, which sends one mode byte.
 * request also sends a text line, and the test then reads or writes raw bytes. When a mode refuses
 * or finishes, the bridge closes the socket, so readAll returning an empty array marks a refusal.
 * Robolectric shadows replace the microphone, audio track, camera, codecs, media player and
 * metadata retriever, and each is primed before the request so the session sees it.
 */
package com.zenrazo.oasis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class OasisAudioBridgeTest extends OasisTestBase {

    /**
     * Launches the activity only when none is running yet, then sends line as UTF-8 with a
     * trailing newline right after the mode byte.
     */
    private Socket request(char mode, String line) throws Exception {
        if (activity == null) launch(null);
        Socket s = bridge(mode);
        s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        return s;
    }

    /**
     * Collects the text of every TextView under view in depth-first child order, so a splash with
     * a title above a message yields [title, message]; into is returned so callers can compare in
     * one expression.
     */
    private static List<String> texts(android.view.View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /**
     * A 'Z' request with a JSON title and message must start the relaunch screen carrying the
     * title, answer "K\n" once that screen is set up, and leave its ready file; the screen then
     * finishes and restarts the main activity, whose splash shows both texts.
     */
    @Test
    public void relaunchRequestEndsOnTheTravelScreen() throws Exception {
        Socket s = request('Z', "{\"title\":\"Travelling\",\"message\":\"Off to the new world\"}");
        Intent relaunch = startedActivity(OasisRelaunchActivity.class);
        assertEquals("Travelling", relaunch.getStringExtra("travel_title"));
        Activity screen = Robolectric.buildActivity(OasisRelaunchActivity.class, relaunch).setup().get();
        // readAll blocks until the bridge closes the socket, so the reply is only read after the
        // relaunch screen has been set up on the line above.
        assertEquals("K\n", new String(readAll(s), StandardCharsets.UTF_8));
        assertTrue(new File(relaunch.getStringExtra("ready")).exists());

        Intent again = startedActivity(OasisActivity.class);
        assertTrue(screen.isFinishing());
        activity = Robolectric.buildActivity(OasisActivity.class, again).setup().get();
        assertEquals(List.of("Travelling", "Off to the new world"), texts(splash(), new ArrayList<String>()));

        // A blank message alone makes the splash leave the travel title out, even though the title
        // extra is present.
        Intent plain = new Intent();
        plain.putExtra("travel_title", "Travelling");
        plain.putExtra("travel_message", " ");
        launch(plain);
        assertFalse(texts(splash(), new ArrayList<String>()).contains("Travelling"));
    }

    /**
     * Without RECORD_AUDIO the session still streams 320-byte blocks, but zero-filled; with the
     * permission it streams what the shadow microphone source returns, here every byte 7.
     */
    @Test
    public void recordSendsSilenceWithoutPermissionAndMicrophonePcmWithIt() throws Exception {
        Socket s = request('R', "");
        byte[] block = s.getInputStream().readNBytes(320);
        assertArrayEquals(new byte[320], block);
        s.close();

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        // A fresh connection opens a new session after the permission and the microphone source
        // are in place.
        s = bridge('R');
        byte[] expected = new byte[320];
        java.util.Arrays.fill(expected, (byte) 7);
        assertArrayEquals(expected, s.getInputStream().readNBytes(320));
        s.close();
    }

    @Test
    public void playWritesPeerPcmToAVoiceTrack() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        List<Integer> usages = new ArrayList<Integer>();
        // The listener runs on the thread that writes the track while waitFor polls on the test
        // thread, so the buffer and the usage list are touched only under the lock on played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
                usages.add(track.getAudioAttributes().getUsage());
            }
        });
        launch(null);
        Socket s = bridge('P');
        byte[] pcm = new byte[640];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        s.getOutputStream().write(pcm);
        // Half-closing gives the bridge end of input while the socket stays open; all 640 bytes
        // must still be played.
        s.shutdownOutput();
        waitFor("played pcm", () -> { synchronized (played) { return played.size() == 640; } });
        assertArrayEquals(pcm, played.toByteArray());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, (int) usages.get(0));
    }

    /**
     * Without CAMERA the 'V' session closes at once with no bytes; with the permission and a
     * front-facing camera registered as "1", it stays open.
     */
    @Test
    public void videoNeedsCameraPermissionAndThenStreamsUntilThePeerCloses() throws Exception {
        Socket s = request('V', "");
        assertEquals(0, readAll(s).length);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front);
        s = bridge('V');
        // The one-second read timeout makes "still open" checkable: a SocketTimeoutException means
        // the bridge neither sent data nor closed, while a return of -1 would mean it ended.
        s.setSoTimeout(1000);
        try {
            s.getInputStream().read();
            throw new AssertionError("video session ended without the peer");
        } catch (SocketTimeoutException expected) {
            // The session is open on the camera and waits for frames or the peer's close.
        }
        s.close();
    }

    @Test
    public void streamDecodesATrackInto8kMonoBlocks() throws Exception {
        // The fake decoder copies its input to its output unchanged, so the track's shorts reach
        // the bridge's conversion exactly as written.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 16000, 2);
        // 1000 stereo frames of 4 bytes fill the 4000-byte buffer; left is 10i and right 10i+6, so
        // the channel average of frame i is 10i+3.
        ByteBuffer samples = ByteBuffer.allocate(4000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 1000; i++) {
            samples.putShort((short) (10 * i));
            samples.putShort((short) (10 * i + 6));
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/media/song.raw"), format, samples.array());

        byte[] pcm = readAll(request('S', "/media/song.raw"));
        // 1000 input frames at half the rate give 500 output samples (1000 bytes), which are
        // padded with zeros to four whole 320-byte blocks: 1280 bytes, or 640 samples.
        assertEquals(4 * 320, pcm.length);
        ByteBuffer out = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int k = 0; k < 640; k++) {
            // Output sample k comes from input frame 2k, whose average is 20k+3, so k=0 expects 3
            // and k=499 expects 9983; samples 500 to 639 are padding and must be 0.
            assertEquals("sample " + k, k < 500 ? 20 * k + 3 : 0, out.getShort());
        }

        // A path with no registered track yields no bytes: the session closes without sending a
        // block.
        assertEquals(0, readAll(request('S', "/media/missing.raw")).length);
    }

    /** The screen-capture prompt that the activity started, past its permission prompt. */
    private static Intent capturePrompt(ShadowActivity shadow) {
        // Permission prompts are removed from the queue as they are peeked; the wait ends at the
        // first started-for-result intent with any other action, which the return line then
        // removes and returns.
        waitFor("capture prompt", () -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadow.peekNextStartedActivityForResult()) != null) {
                if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) return true;
                shadow.getNextStartedActivityForResult();
            }
            return false;
        });
        return shadow.getNextStartedActivityForResult().intent;
    }

    /**
     * A cancelled consent closes the 'C' session empty, while consent sends a PHONE_REFRESH marked
     * screen=true and holds the capture until OasisService has been started with that refresh.
     */
    @Test
    public void screenCaptureAsksConsentAndRunsOnlyOnceGiven() throws Exception {
        Socket s = request('C', "");
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(capturePrompt(shadow), Activity.RESULT_CANCELED, null);
        assertEquals(0, readAll(s).length);

        s = bridge('C');
        shadow.receiveResult(capturePrompt(shadow), Activity.RESULT_OK, new Intent());
        Intent refresh = startedService("com.zenrazo.oasis.PHONE_REFRESH");
        assertTrue(refresh.getBooleanExtra("screen", false));
        // The projection waits for the service's media-projection foreground: no closing refresh yet.
        Thread.sleep(1000);
        // A second of real time with nothing else started shows the session is waiting for the
        // service rather than closing.
        assertNull(shadowOf(app).peekNextStartedService());
        // Timing starts here, so the check below measures only the wait after the service starts
        // and not the sleep above.
        long started = System.currentTimeMillis();
        ServiceController<OasisService> service = Robolectric.buildService(OasisService.class, refresh).create().startCommand(0, 1);
        s.close();
        Intent done = startedService("com.zenrazo.oasis.PHONE_REFRESH");
        assertFalse(done.getBooleanExtra("screen", true));
        // It went on once the service held the type, well before the wait would have run out.
        assertTrue(System.currentTimeMillis() - started < 2000);
        // The host delivers the closing refresh too, which drops the type for later sessions.
        service.withIntent(done).startCommand(0, 2);
    }

    @Test
    public void mediaPlaysTheNamedFileUntilThePeerHangsUp() throws Exception {
        // MediaInfo here gives a 60000 ms duration and no preparation delay, so the player can
        // start at once; closing the socket must then stop and release it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/media/song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The listener is registered before the request so that it captures the player the 'M'
        // session creates; only the first player is checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Socket s = request('M', "/media/song.mp3");
        waitFor("playing", () -> !players.isEmpty() && players.get(0).isReallyPlaying());
        s.close();
        waitFor("released", () -> players.get(0).getState() == ShadowMediaPlayer.State.END);
    }

    /**
     * 'D' answers one line with the duration in milliseconds as text, or "0" when the file has no
     * metadata.
     */
    @Test
    public void durationAnswersMillisecondsOrZero() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/media/song.mp3"),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "183500");
        assertEquals("183500\n", new String(readAll(request('D', "/media/song.mp3")), StandardCharsets.UTF_8));
        assertEquals("0\n", new String(readAll(request('D', "/media/missing.mp3")), StandardCharsets.UTF_8));
    }
}
