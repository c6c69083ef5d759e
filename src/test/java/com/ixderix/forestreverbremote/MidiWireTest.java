/*
 * Checks MidiWire, which carries JSON bytes as MIDI SysEx frames and rebuilds them from an
 * incoming byte stream. The static encode splits a message into frames, and crc computes their
 * checksum. On an instance, append feeds raw bytes together with a timestamp and returns the
 * messages completed so far. The frame method takes one frame at a time and returns null when the
 * frame does not finish a message. The tests cover stray and real-time bytes, frames split across
 * writes, damaged frames, out-of-order or late chunks, and size limits.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** MidiWire: SysEx framing of JSON, reassembly, bad frames and the CRC. */
public class MidiWireTest {
    /**
     * Builds a UTF-8 JSON object with one long string that ends in a two-byte character, so
     * multi-byte text crosses the 7-bit encoding. For example, json(1000) stops the loop at 998
     * characters, then adds 3 more, giving 1001 characters and 1002 bytes.
     */
    private static byte[] json(int size) {
        StringBuilder text = new StringBuilder("{\"a\":\"");
        while (text.length() < size - 2) text.append((char) ('a' + text.length() % 26));
        return text.append("é\"}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Concatenates the frames into one byte stream, as a port would deliver them back to back.
     */
    private static byte[] joined(List<byte[]> frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] frame : frames) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    @Test public void crcIsCcittFalse() {
        // 0x29B1 is the published check value of CRC-16/CCITT-FALSE for the ASCII digits 1 to 9.
        assertEquals(0x29B1, MidiWire.crc("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test public void chunkedMessageRoundTripsThroughRealtimeBytesAndSplitWrites() {
        byte[] message = json(1000);
        List<byte[]> frames = MidiWire.encode(message, 3, 99);
        assertEquals(3, frames.size());
        // Only the first and last bytes of a frame (the SysEx start and end) may have the high bit
        // set. Every byte between them must be a 7-bit MIDI data byte.
        for (byte[] frame : frames) for (int i = 1; i < frame.length - 1; i++) assertTrue((frame[i] & 0xFF) < 0x80);
        byte[] stream = joined(frames);
        ByteArrayOutputStream noisy = new ByteArrayOutputStream();
        // A stray data byte before the first frame lies outside any SysEx and must be skipped.
        noisy.write(0x42);
        for (int i = 0; i < stream.length; i++) {
            noisy.write(stream[i]);
            // 0xF8 is the MIDI timing clock. Real-time bytes like this may appear inside a SysEx,
            // so the decoder must ignore it without ending the frame.
            if (i == 30) noisy.write(0xF8);
        }
        byte[] bytes = noisy.toByteArray();
        MidiWire wire = new MidiWire();
        // The first 200 bytes hold no complete message. The rest, fed later with a newer
        // timestamp, must join the part already buffered.
        assertEquals(0, wire.append(bytes, 0, 200, 0).size());
        List<byte[]> done = wire.append(bytes, 200, bytes.length - 200, 10);
        assertEquals(1, done.size());
        assertArrayEquals(message, done.get(0));
        // Feeding the whole identical stream again returns nothing, because the decoder recognises
        // the message it has already delivered.
        assertEquals("a repeated message is suppressed", 0, wire.append(bytes, 0, bytes.length, 20).size());
    }

    @Test public void badFramesAreDropped() {
        byte[] message = json(100);
        byte[] frame = MidiWire.encode(message, 1, 5).get(0);
        MidiWire wire = new MidiWire();
        byte[] wrongCrc = frame.clone();
        // Flipping one bit here must make the checksum fail, so the frame yields no message.
        wrongCrc[17] ^= 1;
        assertEquals(0, wire.append(wrongCrc, 0, wrongCrc.length, 0).size());
        byte[] wrongMarker = frame.clone();
        wrongMarker[3] = 0x53;
        assertEquals(0, wire.append(wrongMarker, 0, wrongMarker.length, 0).size());
        byte[] highBit = frame.clone();
        // 0x90 has the high bit set, so a data position holds a status byte and the frame is
        // invalid.
        highBit[25] = (byte) 0x90;
        assertEquals(0, wire.append(highBit, 0, highBit.length, 0).size());
        // The intact frame still decodes after the three bad ones, so dropped frames leave no
        // state that blocks later input.
        assertEquals(1, wire.append(frame, 0, frame.length, 0).size());
    }

    @Test public void chunksOutOfOrderOrTooLateAreDiscarded() {
        // A 900-character message gives at least three frames here, since the test reads index 2.
        List<byte[]> frames = MidiWire.encode(json(900), 2, 7);
        MidiWire wire = new MidiWire();
        assertNull("a chunk before its first is dropped", wire.frame(frames.get(1), 0));
        wire.frame(frames.get(0), 0);
        // The first chunk arrived at time 0. Its second chunk at 5000 finds the assembly stale,
        // and the third chunk then has nothing to join.
        assertNull("the assembly went stale", wire.frame(frames.get(1), 5_000));
        assertNull(wire.frame(frames.get(2), 5_000));
        // Both an empty message and one larger than MAX_BYTES encode to no frames at all.
        assertTrue(MidiWire.encode(new byte[0], 1).isEmpty());
        assertTrue(MidiWire.encode(new byte[MidiWire.MAX_BYTES + 1], 1).isEmpty());
    }
}
