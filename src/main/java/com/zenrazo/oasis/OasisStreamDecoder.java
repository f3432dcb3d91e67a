package com.zenrazo.oasis;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * Bridge mode 'S': decodes a media source into the bridge's PCM. After the mode byte the peer
 * sends one line naming the source (a file path or an http(s) URL). The first audio track is
 * decoded with MediaCodec, its 16-bit output is mixed down to mono and resampled to 8 kHz by
 * linear interpolation, and written in 20 ms blocks, the last one padded with silence, until the
 * track ends or the peer closes. A source that can't be opened or has no audio track ends at once.
 */
public class OasisStreamDecoder implements Runnable {
    private static final String TAG = "OasisStream";
    private static final int RATE = 8000;
    private static final int FRAME_BYTES = 320;  // 20 ms of 16-bit mono
    private static final long DEQUEUE_US = 10000;

    private final Socket sock;
    private OutputStream out;
    private final byte[] block = new byte[FRAME_BYTES];
    private int blockFill = 0;
    /* Mono input samples not yet passed by the resampler, and the position of the next output
     * sample among them, in input samples. */
    private short[] pending = new short[4096];
    private int pendingCount = 0;
    private double position = 0;

    public OasisStreamDecoder(Socket sock) {
        this.sock = sock;
    }

    public void run() {
        MediaExtractor extractor = null;
        MediaCodec codec = null;
        try {
            String source = OasisMediaPlayback.readLine(sock);
            extractor = new MediaExtractor();
            extractor.setDataSource(source);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                Log.w(TAG, "No audio track in " + source);
                return;
            }
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            out = sock.getOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (!sock.isClosed()) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(DEQUEUE_US);
                    if (in >= 0) {
                        int n = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        if (n < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, n, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, DEQUEUE_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat changed = codec.getOutputFormat();
                    rate = changed.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = changed.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (index >= 0) {
                    ByteBuffer pcm = codec.getOutputBuffer(index);
                    ((Buffer) pcm).position(info.offset);
                    ((Buffer) pcm).limit(info.offset + info.size);
                    addSamples(pcm.slice().order(ByteOrder.nativeOrder()), channels);
                    codec.releaseOutputBuffer(index, false);
                    boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    resample((double) rate / RATE, end);
                    if (end) {
                        if (blockFill > 0) {
                            java.util.Arrays.fill(block, blockFill, FRAME_BYTES, (byte) 0);
                            out.write(block);
                        }
                        out.flush();
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Stream decode failed", t);
        } finally {
            if (codec != null) {
                try { codec.stop(); } catch (Throwable t) {}
                codec.release();
            }
            if (extractor != null) extractor.release();
        }
    }

    /* Appends the buffer's frames as mono samples, each the average of its channels. */
    private void addSamples(ByteBuffer pcm, int channels) {
        int frames = pcm.remaining() / 2 / channels;
        if (pendingCount + frames > pending.length) {
            pending = java.util.Arrays.copyOf(pending, Math.max(pending.length * 2, pendingCount + frames));
        }
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) sum += pcm.getShort();
            pending[pendingCount++] = (short) (sum / channels);
        }
    }

    /* Emits every output sample that lies between two pending input samples, or, at the end of
     * the track, up to the last one; consumed input is then dropped. */
    private void resample(double step, boolean end) throws Exception {
        while (position < pendingCount - 1 || (end && position <= pendingCount - 1)) {
            int i = (int) position;
            double frac = position - i;
            int next = i + 1 < pendingCount ? pending[i + 1] : pending[i];
            writeSample((int) Math.round(pending[i] + (next - pending[i]) * frac));
            position += step;
        }
        int drop = Math.min((int) position, pendingCount);
        System.arraycopy(pending, drop, pending, 0, pendingCount - drop);
        pendingCount -= drop;
        position -= drop;
    }

    /* Fills the current 20 ms block little-endian and sends it once it is whole. */
    private void writeSample(int sample) throws Exception {
        block[blockFill++] = (byte) sample;
        block[blockFill++] = (byte) (sample >> 8);
        if (blockFill == FRAME_BYTES) {
            out.write(block);
            blockFill = 0;
        }
    }
}
