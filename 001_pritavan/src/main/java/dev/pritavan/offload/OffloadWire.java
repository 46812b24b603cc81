/*
 * Splits a byte message into numbered frames of at most 30,000 payload bytes and joins them back
 * together, and offers zlib deflate/inflate helpers plus a DataInputStream over a finished
 * message. The sender passes a message to frames and sends each returned array. The receiver feeds
 * every arriving array to one Assembler, which returns the whole payload once all frames of that
 * stream are present. Stream ids come from a single counter shared by every call to frames.
 */
package dev.pritavan.offload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class OffloadWire {
    public static final int PROTOCOL = 2;

    public static final byte OFFER = 1;
    public static final byte HELLO = 2;
    public static final byte WORLD = 3;
    public static final byte READY = 4;
    public static final byte BUILD = 5;
    public static final byte RESULT = 6;
    public static final byte CANCEL = 7;

    private static final int FRAME_BYTES = 30_000;
    private static final int HEADER_BYTES = 12;
    /**
     * Bounds the slot array the Assembler allocates for one stream, since it trusts the frame
     * count found in the header.
     */
    private static final int MAX_FRAMES = 4096;
    private static final AtomicInteger STREAMS = new AtomicInteger();

    private OffloadWire() {
    }

    // Each frame is: stream id, frame index, frame count (ints), then up to FRAME_BYTES of payload.
    public static List<byte[]> frames(byte[] message) {
        // The id keeps frames of interleaved messages apart; AtomicInteger wraps to negative
        // values after Integer.MAX_VALUE.
        int stream = STREAMS.incrementAndGet();
        // Ceiling division: 65,000 bytes gives (65,000 + 29,999) / 30,000 = 3 frames of 30,000,
        // 30,000 and 5,000 bytes, and an empty message still yields one header-only frame.
        int total = Math.max(1, (message.length + FRAME_BYTES - 1) / FRAME_BYTES);
        List<byte[]> out = new ArrayList<>(total);

        for (int i = 0; i < total; i++) {
            int from = i * FRAME_BYTES;
            int len = Math.min(FRAME_BYTES, message.length - from);
            ByteBuffer frame = ByteBuffer.allocate(HEADER_BYTES + len);
            frame.putInt(stream).putInt(i).putInt(total);
            frame.put(message, from, len);
            out.add(frame.array());
        }

        return out;
    }

    public static final class Assembler {
        /**
         * Maps stream id to slots indexed by frame index; plain HashMap with no locking.
         */
        private final Map<Integer, byte[][]> partial = new HashMap<>();

        // Returns the whole message once every frame of its stream has arrived, otherwise null.
        public byte[] accept(byte[] frame) {
            if (frame == null || frame.length < HEADER_BYTES) {
                return null;
            }

            ByteBuffer in = ByteBuffer.wrap(frame);
            int stream = in.getInt();
            int index = in.getInt();
            int total = in.getInt();
            if (total < 1 || total > MAX_FRAMES || index < 0 || index >= total) {
                return null;
            }

            byte[] body = new byte[frame.length - HEADER_BYTES];
            in.get(body);
            // Single-frame messages never touch the map.
            if (total == 1) {
                return body;
            }

            // Drop stale incomplete streams rather than letting them pile up.
            if (partial.size() > 8 && !partial.containsKey(stream)) {
                // With nine or more streams pending, a frame for a new id discards all of them,
                // even streams that were nearly complete.
                partial.clear();
            }

            byte[][] parts = partial.computeIfAbsent(stream, s -> new byte[total][]);
            // A frame count that disagrees with the first frame seen for this id drops the whole
            // stream.
            if (parts.length != total) {
                partial.remove(stream);
                return null;
            }

            // A repeated index silently replaces the earlier body.
            parts[index] = body;
            int size = 0;
            for (byte[] part : parts) {
                if (part == null) {
                    return null;
                }
                size += part.length;
            }

            // Removing the entry before copying frees the id, so a later stream with the same id
            // starts empty.
            partial.remove(stream);
            byte[] whole = new byte[size];
            int at = 0;
            for (byte[] part : parts) {
                System.arraycopy(part, 0, whole, at, part.length);
                at += part.length;
            }
            return whole;
        }
    }

    public static byte[] deflate(byte[] raw) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(64, raw.length / 4));
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(raw);
        }
        return bytes.toByteArray();
    }

    public static byte[] inflate(byte[] packed, int maxBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(packed.length * 3);
        try (InflaterInputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(packed))) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                // Checked before writing, so the output never grows past maxBytes; the IOException
                // is thrown instead.
                if (bytes.size() + n > maxBytes) {
                    throw new IOException("larger than a region can be");
                }
                bytes.write(buf, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    public static DataInputStream reader(byte[] message) {
        return new DataInputStream(new java.io.ByteArrayInputStream(message));
    }
}
