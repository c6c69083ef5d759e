/*
 * Rewrites a resource package zip entry by entry: main hands resources.arsc to table and each .xml
 * entry to xml, then writes the entry back. table passes each package chunk to pack, which
 * rebuilds the type-name pool with dropFirst, drops type-1 chunks, decrements the other type ids
 * and lets entries patch values. Every id change goes through ref, so the table and the XML get
 * one mapping.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: Debian's aapt (v1) always gives type 0x01 to attr, so res/values/public.xml pins the
 * app's types one higher than R.java. This drops the empty attr type from resources.arsc, moves
 * every other type down by one (type chunks, type-name pool, own-package references) and does the
 * same for the references in the package's binary XML, so that the package's ids equal R.java's.
 * Usage: java ShiftResourceIds.java in.ap_ out.ap_
 */
public final class ShiftResourceIds {
    public static void main(String[] args) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            // A fresh ZipEntry is built so that the input's recorded sizes and CRC, which may no
            // longer match the data, are not carried over.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] data = in.readAllBytes();
                // The table shrinks, so table returns a new array; XML keeps its length and is
                // patched in place.
                if (entry.getName().equals("resources.arsc")) data = table(data);
                else if (entry.getName().endsWith(".xml")) xml(data);
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                // ZipOutputStream needs the CRC and both sizes before a STORED entry is written;
                // deflated entries get them while writing.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setCrc(crc.getValue());
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static ByteBuffer le(byte[] data) { return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN); }

    static int ref(int value) {
        // Only package-0x7f ids with type 2 or more move down, e.g. 0x7f030005 becomes 0x7f020005;
        // 0x7f01xxxx and other packages pass unchanged.
        return value >>> 24 == 0x7f && ((value >> 16) & 0xff) >= 2 ? value - 0x10000 : value;
    }

    /** Res_value at offset: size u16, res0 u8, dataType u8, data u32. */
    static void value(ByteBuffer b, int offset) {
        // Byte 3 is dataType; only the reference (0x01) and dynamic-reference (0x07) kinds hold an
        // id in data.
        int type = b.get(offset + 3) & 0xff;
        if (type == 0x01 || type == 0x07) b.putInt(offset + 4, ref(b.getInt(offset + 4)));
    }

    static void xml(byte[] data) {
        ByteBuffer b = le(data);
        // Anything but a binary XML document (0x0003), such as plain-text XML, is left alone.
        if (b.getShort(0) != 0x0003) return;
        // Chunks are stepped by their own size field, so the continue below still advances.
        for (int at = b.getShort(2) & 0xffff; at < data.length; at += b.getInt(at + 4)) {
            if (b.getShort(at) != 0x0102) continue;
            // attributeStart, attributeSize and attributeCount sit at 8, 10 and 12 of the
            // extension; each attribute's typed value lies 12 bytes in.
            int ext = at + (b.getShort(at + 2) & 0xffff);
            int start = b.getShort(ext + 8) & 0xffff, size = b.getShort(ext + 10) & 0xffff;
            int count = b.getShort(ext + 12) & 0xffff;
            for (int i = 0; i < count; i++) value(b, ext + start + i * size + 12);
        }
    }

    static byte[] table(byte[] data) {
        ByteBuffer b = le(data);
        int header = b.getShort(2) & 0xffff;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, header);
        for (int at = header; at < data.length; at += b.getInt(at + 4)) {
            int size = b.getInt(at + 4);
            byte[] chunk = new byte[size];
            System.arraycopy(data, at, chunk, 0, size);
            if (b.getShort(at) == 0x0200) chunk = pack(chunk);
            out.write(chunk, 0, chunk.length);
        }
        byte[] result = out.toByteArray();
        // The outer size at offset 4 must match the length after the package shrank.
        le(result).putInt(4, result.length);
        return result;
    }

    static byte[] pack(byte[] data) {
        ByteBuffer b = le(data);
        int header = b.getShort(2) & 0xffff;
        // Package header offsets: 268 type-string pool, 272 last public type, 276 key-string pool,
        // all relative to the package start.
        int typeStrings = b.getInt(268), keyStrings = b.getInt(276), movedKeys = keyStrings;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, header);
        for (int at = header; at < data.length; at += b.getInt(at + 4)) {
            int size = b.getInt(at + 4), type = b.getShort(at);
            byte[] chunk = new byte[size];
            System.arraycopy(data, at, chunk, 0, size);
            // at walks the input, so it matches the original pool offset.
            if (at == typeStrings) chunk = dropFirst(chunk);
            else if (type == 0x0201 || type == 0x0202) {
                // Byte 8 is the type id in both typeSpec (0x0202) and type (0x0201) chunks.
                if (chunk[8] == 1) continue;
                chunk[8]--;
                if (type == 0x0201) entries(chunk);
            }
            // The key pool lands after the shrunken type pool; out counts from the package start,
            // so its size is the new offset.
            if (at == keyStrings) movedKeys = out.size();
            out.write(chunk, 0, chunk.length);
        }
        byte[] result = out.toByteArray();
        ByteBuffer r = le(result);
        r.putInt(4, result.length);
        r.putInt(276, movedKeys);
        // One type fewer, so the last public type drops by one, e.g. 5 to 4.
        r.putInt(272, r.getInt(272) - 1);
        return result;
    }

    /** Rebuilds a string pool without its first string ("attr"). */
    static byte[] dropFirst(byte[] pool) {
        ByteBuffer b = le(pool);
        int header = b.getShort(2) & 0xffff, count = b.getInt(8), stringsStart = b.getInt(20);
        int stylesStart = b.getInt(24), end = stylesStart == 0 ? pool.length : stylesStart;
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        int[] offsets = new int[count - 1];
        // Each string runs up to the next one's offset, or to the end for the last, so strings
        // must lie in index order.
        for (int i = 1; i < count; i++) {
            int from = stringsStart + b.getInt(header + i * 4);
            int to = i + 1 < count ? stringsStart + b.getInt(header + (i + 1) * 4) : end;
            offsets[i - 1] = strings.size();
            strings.write(pool, from, to - from);
        }
        while (strings.size() % 4 != 0) strings.write(0);
        // Example: a 28-byte header and four strings give three offsets, so data starts at 28 + 12
        // = 40.
        int start = header + offsets.length * 4;
        byte[] result = new byte[start + strings.size()];
        System.arraycopy(pool, 0, result, 0, header);
        ByteBuffer r = le(result);
        r.putInt(4, result.length);
        r.putInt(8, count - 1);
        // Styles are not carried over; the copied header keeps flags such as the UTF-8 bit.
        r.putInt(12, 0);
        r.putInt(20, start);
        r.putInt(24, 0);
        for (int i = 0; i < offsets.length; i++) r.putInt(header + i * 4, offsets[i]);
        System.arraycopy(strings.toByteArray(), 0, result, start, strings.size());
        return result;
    }

    /** Fixes the references inside a ResTable_type's entries, simple and complex. */
    static void entries(byte[] chunk) {
        ByteBuffer b = le(chunk);
        int header = b.getShort(2) & 0xffff, count = b.getInt(12), start = b.getInt(16);
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(header + i * 4);
            // -1 marks an entry absent from this configuration.
            if (offset == -1) continue;
            int entry = start + offset, size = b.getShort(entry) & 0xffff;
            // Flag bit 1 clear means a simple entry with one Res_value right after its header.
            if ((b.getShort(entry + 2) & 1) == 0) {
                value(b, entry + size);
                continue;
            }
            // A map entry holds its parent id at 8 and map count at 12; each 12-byte map is an
            // attribute-name id followed by its Res_value.
            b.putInt(entry + 8, ref(b.getInt(entry + 8)));
            int maps = b.getInt(entry + 12);
            for (int m = 0; m < maps; m++) {
                int map = entry + size + m * 12;
                b.putInt(map, ref(b.getInt(map)));
                value(b, map + 4);
            }
        }
    }
}
