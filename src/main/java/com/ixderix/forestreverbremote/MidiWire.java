/*
 * Carries JSON bodies inside MIDI system exclusive messages. encode splits a body into chunks of
 * up to 384 bytes, each sent as one frame with a header holding session, message id, chunk index,
 * chunk count and a 16-bit CRC, and each data byte spread into 7-bit form. On receipt, append
 * picks whole frames out of a raw MIDI byte stream and hands them to frame, which checks each one,
 * decodes it and joins chunks in order per message until the body is complete and its CRC matches.
 * Partial messages expire, the pending set is capped, and recent finished ids are kept so repeats
 * are ignored.
 */
package com.ixderix.forestreverbremote;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class MidiWire {
    /**
     * MAX_CHUNKS is the fewest 384-byte chunks that can hold MAX_BYTES: 262144/384 rounds up to
     * 683.
     */
    static final int MAX_BYTES = 256 * 1024, CHUNK = 384, MAX_CHUNKS = 683;
    private static final int MAX_PENDING_MESSAGES = 8, MAX_COMPLETED_MESSAGES = 32, MARKER = 0x52, VERSION = 2;
    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    private final Map<Long, Assembly> work = new LinkedHashMap<>();
    private final LinkedList<Long> completed = new LinkedList<>();

    /**
     * Returns the JSON bodies completed by these bytes. stream holds the current frame between
     * calls, so a frame may span several calls.
     */
    public synchronized List<byte[]> append(byte[] bytes, int offset, int count, long now) {
        ArrayList<byte[]> result = new ArrayList<>();
        for (int i = offset; i < offset + count; ++i) {
            int value = bytes[i] & 0xFF;
            // Bytes 0xF8 and above are MIDI real-time bytes, which may appear inside a frame, so
            // they are skipped without disturbing it.
            if (value >= 0xF8)
                continue;
            if (value == 0xF0) {
                stream.reset();
                stream.write(value);
            } else if (stream.size() != 0) {
                stream.write(value);
                if (value == 0xF7) {
                    byte[] frame = frame(stream.toByteArray(), now);
                    if (frame != null)
                        result.add(frame);
                    stream.reset();
                } else if (value > 0x7F || stream.size() > 461) {
                    stream.reset();
                }
            }
        }
        return result;
    }

    /**
     * Returns the whole JSON body when this frame completes a message whose CRC matches, and null
     * in every other case.
     */
    public byte[] frame(byte[] frame, long now) {
        Iterator<Assembly> stale = work.values().iterator();
        while (stale.hasNext()) {
            // Partial messages not updated for more than 3000 units of now are removed before this
            // frame is looked at.
            if (now - stale.next().updated > 3_000)
                stale.remove();
        }
        if (frame.length < 17 || frame.length > 461 ||
                (frame[0] & 0xFF) != 0xF0 || (frame[frame.length - 1] & 0xFF) != 0xF7 ||
                frame[1] != 0x7D || frame[2] != 0x46 || frame[3] != MARKER ||
                (frame[4] != 1 && frame[4] != 2)) {
            return null;
        }
        for (int i = 1; i < frame.length - 1; ++i) {
            if ((frame[i] & 0xFF) > 0x7F)
                return null;
        }
        // Version 2 frames carry six more message-id bytes, which shifts every later field six
        // places.
        int header = frame[4] == VERSION ? 6 : 0;
        // The top checksum byte may hold only two bits, since 7 + 7 + 2 make up the 16-bit CRC.
        if (frame.length < 17 + header || frame[13 + header] > 3)
            return null;
        // The key puts the two bytes after the version in its low 14 bits and any further id bytes
        // above them; for a version 2 frame from encode, that means the session sits under the
        // message id.
        long message = frame[5] | ((long)frame[6] << 7);
        for (int i = 0; i < header; ++i)
            message |= ((long)frame[7 + i]) << (14 + i * 7);
        int offset = frame[7 + header] | (frame[8 + header] << 7);
        int chunks = frame[9 + header] | (frame[10 + header] << 7);
        int checksum = frame[11 + header] | (frame[12 + header] << 7) |
                (frame[13 + header] << 14);
        // A finished message id among the recent ones is refused, so a repeated frame does not
        // deliver the body twice.
        if (chunks == 0 || chunks > MAX_CHUNKS || offset >= chunks || completed.contains(message))
            return null;
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        for (int i = 14 + header; i < frame.length - 1;) {
            int encodedHigh = frame[i++];
            int length = Math.min(7, frame.length - 1 - i);
            // Each group is a byte of high bits followed by up to seven 7-bit bytes. A group with
            // no data bytes, or with high bits set past its length, is refused.
            if (length == 0 || (encodedHigh >> length) != 0)
                return null;
            for (int bit = 0; bit < length; ++bit)
                decoded.write(frame[i++] | (((encodedHigh >> bit) & 1) << 7));
        }
        byte[] part = decoded.toByteArray();
        // Every chunk but the last must be exactly CHUNK bytes long, so a chunk's place in the
        // body follows from its index.
        if (part.length == 0 || part.length > CHUNK || (offset + 1 < chunks && part.length != CHUNK))
            return null;
        // Chunk 0 always starts a new assembly, replacing any under the same key; when eight are
        // pending, the one updated longest ago is removed first.
        if (offset == 0) {
            if (work.size() >= MAX_PENDING_MESSAGES) {
                Map.Entry<Long, Assembly> oldest = Collections.min(work.entrySet(),
                        Comparator.comparingLong(entry -> entry.getValue().updated));
                work.remove(oldest.getKey());
            }
            work.put(message, new Assembly(chunks, checksum, now));
        }
        Assembly assembly = work.get(message);
        // A chunk out of order, or one whose count or checksum differs from chunk 0, removes the
        // whole assembly.
        if (assembly == null || assembly.count != chunks || assembly.checksum != checksum ||
                assembly.next != offset || assembly.data.size() + part.length > MAX_BYTES) {
            work.remove(message);
            return null;
        }
        assembly.data.write(part, 0, part.length);
        assembly.updated = now;
        if (++assembly.next != chunks)
            return null;
        work.remove(message);
        byte[] json = assembly.data.toByteArray();
        // The CRC is checked only after the last chunk. On a mismatch the assembly is already
        // removed and the id is not recorded.
        if (crc(json) != checksum)
            return null;
        completed.add(message);
        if (completed.size() > MAX_COMPLETED_MESSAGES)
            completed.removeFirst();
        return json;
    }

    /**
     * Clears partial and finished messages and any frame in progress.
     */
    public synchronized void reset() {
        work.clear();
        completed.clear();
        stream.reset();
    }

    public static List<byte[]> encode(byte[] json, int session) {
        return encode(json, session, 0L);
    }

    /**
     * Returns no frames for an empty body or one over MAX_BYTES.
     */
    public static List<byte[]> encode(byte[] json, int session, long message) {
        ArrayList<byte[]> result = new ArrayList<>();
        if (json.length == 0 || json.length > MAX_BYTES)
            return result;
        int checksum = crc(json);
        // For a 1000-byte body this gives 3 chunks of 384, 384 and 232 bytes.
        int chunks = (json.length + CHUNK - 1) / CHUNK;
        for (int offset = 0; offset < chunks; ++offset) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // Every value is cut to 7 bits so no header byte can be read as a status byte. The
            // session takes 14 bits, the message id 42 and the CRC 16.
            int[] header = { 0xF0, 0x7D, 0x46, MARKER, VERSION, session & 0x7F, (session >> 7) & 0x7F,
                    (int)(message & 0x7F), (int)((message >> 7) & 0x7F), (int)((message >> 14) & 0x7F),
                    (int)((message >> 21) & 0x7F), (int)((message >> 28) & 0x7F),
                    (int)((message >> 35) & 0x7F), offset & 0x7F, (offset >> 7) & 0x7F,
                    chunks & 0x7F, (chunks >> 7) & 0x7F, checksum & 0x7F, (checksum >> 7) & 0x7F,
                    (checksum >> 14) & 0x03 };
            for (int byteValue : header)
                frame.write(byteValue);
            int start = offset * CHUNK;
            int end = Math.min(json.length, start + CHUNK);
            while (start < end) {
                // A full 384-byte chunk makes 55 groups and 439 bytes, so with the 20 header bytes
                // and 0xF7 the frame is 460 bytes, inside the 461 limit that append and frame
                // enforce.
                int length = Math.min(7, end - start);
                int high = 0;
                for (int i = 0; i < length; ++i)
                    high |= ((json[start + i] & 0xFF) >> 7) << i;
                frame.write(high);
                for (int i = 0; i < length; ++i)
                    frame.write(json[start + i] & 0x7F);
                start += length;
            }
            frame.write(0xF7);
            result.add(frame.toByteArray());
        }
        return result;
    }

    /**
     * A CRC-16 with polynomial 0x1021, starting at 0xFFFF and working from the high bit, with no
     * final XOR; the result always fits in 16 bits.
     */
    public static int crc(byte[] bytes) {
        int value = 0xFFFF;
        for (byte item : bytes) {
            value ^= ((item & 0xFF) << 8);
            for (int bit = 0; bit < 8; ++bit)
                value = ((value << 1) ^ ((value & 0x8000) != 0 ? 0x1021 : 0)) & 0xFFFF;
        }
        return value;
    }

    /**
     * One message being put back together: its expected chunk count and checksum, the next chunk
     * index due, the last update time and the bytes so far.
     */
    public static final class Assembly {
        int count, checksum, next;
        long updated;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        public Assembly(int count, int checksum, long updated) {
            this.count = count;
            this.checksum = checksum;
            this.updated = updated;
        }
    }
}
