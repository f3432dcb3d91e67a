package com.zenrazo.oasis;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

/*
 * Bridge modes 'M' and 'D'. After the mode byte the peer sends one line naming the media: a file
 * path or an http(s) URL.
 *   'M' plays it once as media (music) audio, not on the call route, until it ends, fails or the
 *       peer closes the socket.
 *   'D' answers its duration in milliseconds as one decimal line, "0" when it can't be read.
 */
final class OasisMediaPlayback {
    private static final String TAG = "OasisMedia";
    private static final int MAX_LINE = 4096;

    private OasisMediaPlayback() {}

    /* Reads one UTF-8 request line, up to '\n' and MAX_LINE bytes at most. */
    static String readLine(Socket sock) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        InputStream in = sock.getInputStream();
        while (true) {
            int b = in.read();
            if (b == -1 || b == '\n' || line.size() >= MAX_LINE) break;
            line.write(b);
        }
        return line.toString("UTF-8").trim();
    }

    static void probe(Socket sock) throws Exception {
        String source = readLine(sock);
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (ms != null) duration = Long.parseLong(ms.trim());
        } catch (Throwable t) {
            Log.w(TAG, "Duration probe failed: " + source, t);
        } finally {
            try { retriever.release(); } catch (Throwable t) {}
        }
        OutputStream out = sock.getOutputStream();
        out.write((duration + "\n").getBytes("UTF-8"));
        out.flush();
    }

    /* Blocks on the socket until the peer closes it; the end of the media or an error closes it
     * from this side. The player is released and the socket closed either way. */
    static void play(Context ctx, final Socket sock) throws Exception {
        String source = readLine(sock);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    try { sock.close(); } catch (Throwable t) {}
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try { sock.close(); } catch (Throwable t) {}
                    return true;
                }
            });
            player.setDataSource(source);
            player.prepare();
            player.start();
            Log.i(TAG, "Playing " + source);
            InputStream in = sock.getInputStream();
            while (!sock.isClosed() && in.read() != -1) {}
        } catch (Throwable t) {
            if (!sock.isClosed()) Log.e(TAG, "Media playback failed: " + source, t);
        } finally {
            try { player.stop(); } catch (Throwable t) {}
            player.release();
            try { sock.close(); } catch (Throwable t) {}
        }
    }
}
