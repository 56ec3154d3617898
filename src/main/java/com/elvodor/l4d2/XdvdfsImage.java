package com.elvodor.l4d2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Read-only Xbox 360 disc image (XDVDFS) reader: finds the game partition, walks the directory
 * trees and streams files out. Sectors are 2048 bytes.
 */
final class XdvdfsImage {

    /** One file of the image; path is "/"-separated from the image root. */
    static final class Entry {
        final String path;
        final long size;
        final long sector;

        Entry(String path, long size, long sector) {
            this.path = path; this.size = size; this.sector = sector;
        }
    }

    private static final int SECTOR = 2048;
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    /** Game partition offsets: a rebuilt image, a full XGD2 disc and a full XGD3 disc. */
    private static final long[] PARTITIONS = { 0, 0xFD90000L, 0x2080000L };

    private final FileChannel ch;
    private final long partition;
    final List<Entry> files = new ArrayList<>();

    XdvdfsImage(FileChannel ch) throws IOException {
        this.ch = ch;
        ByteBuffer vd = null;
        long base = -1;
        for (long p : PARTITIONS) {
            ByteBuffer b = read(p + 32L * SECTOR, SECTOR);
            if (startsWith(b, 0) && startsWith(b, SECTOR - MAGIC.length)) {
                vd = b;
                base = p;
                break;
            }
        }
        if (vd == null) throw new IOException("No XDVDFS volume descriptor found");
        partition = base;
        walk(vd.getInt(0x14) & 0xffffffffL, vd.getInt(0x18) & 0xffffffffL, "");
    }

    private boolean startsWith(ByteBuffer b, int off) {
        for (int i = 0; i < MAGIC.length; i++)
            if (b.get(off + i) != MAGIC[i]) return false;
        return true;
    }

    /** Reads len bytes at offset; bytes past the end of the file read as zero. */
    private ByteBuffer read(long offset, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining() && ch.read(b, offset + b.position()) > 0) { }
        b.clear();
        return b;
    }

    /** Adds the files of one directory (a binary tree of entries), and of its subdirectories. */
    private void walk(long sector, long size, String prefix) throws IOException {
        if (size == 0) return;
        if (size > 64L << 20) throw new IOException("Directory too large at sector " + sector);
        ByteBuffer dir = read(partition + sector * SECTOR, (int) size);
        Deque<Integer> todo = new ArrayDeque<>();
        Set<Integer> seen = new HashSet<>();
        todo.push(0);
        while (!todo.isEmpty()) {
            int off = todo.pop();
            // 0xFF bytes pad a directory; an entry must also fit inside it.
            if (off + 14 > size || !seen.add(off)) continue;
            int left = dir.getShort(off) & 0xffff, right = dir.getShort(off + 2) & 0xffff;
            if (left == 0xffff && right == 0xffff) continue;
            int nameLen = dir.get(off + 13) & 0xff;
            if (off + 14 + nameLen > size) throw new IOException("Broken directory at sector " + sector);
            byte[] name = new byte[nameLen];
            dir.position(off + 14);
            dir.get(name);
            long start = dir.getInt(off + 4) & 0xffffffffL, len = dir.getInt(off + 8) & 0xffffffffL;
            String path = prefix + new String(name, StandardCharsets.ISO_8859_1);
            if ((dir.get(off + 12) & 0x10) != 0) walk(start, len, path + "/");
            else files.add(new Entry(path, len, start));
            if (left != 0) todo.push(left * 4);
            if (right != 0) todo.push(right * 4);
        }
    }

    /** Streams an entry's bytes into out through buf, updating md with every byte. */
    void extract(Entry e, OutputStream out, byte[] buf, MessageDigest md) throws IOException {
        long pos = partition + e.sector * SECTOR, remaining = e.size;
        while (remaining > 0) {
            ByteBuffer b = ByteBuffer.wrap(buf, 0, (int) Math.min(buf.length, remaining));
            int n = ch.read(b, pos);
            if (n <= 0) throw new IOException("Unexpected end of image in " + e.path);
            md.update(buf, 0, n);
            out.write(buf, 0, n);
            pos += n;
            remaining -= n;
        }
    }
}
