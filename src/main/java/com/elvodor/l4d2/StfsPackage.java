package com.elvodor.l4d2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal read-only Xbox 360 STFS package reader (CON/LIVE/PIRS). It walks the hash
 * tables to turn virtual block numbers into file offsets and reads the file table,
 * enough to extract the files a package contains. SVOD packages aren't supported.
 */
final class StfsPackage {

    /**
     * One file-table record. The parent field indexes file-table slots, and the path is filled in
     * only after the whole table has been read.
     */
    static final class Entry {
        String path;        // '/'-separated, relative to the package root
        long size;
        int startBlock;
        boolean consecutive;
        boolean isDir;
        String name;        // leaf name
        int parent;         // parent entry index
    }

    static final int BLOCK = 0x1000;
    private static final int HASH_ENTRY = 24;
    private static final int BLOCKS_PER_TABLE = 0xaa;  // blocks described by one level-0 table
    private static final int L1_SPAN = BLOCKS_PER_TABLE * BLOCKS_PER_TABLE; // 28900

    private final FileChannel ch;
    private final boolean readOnly;   // bit 0 of the block-separation byte
    private final int shift;          // 0 for read-only packages, 1 otherwise
    private final int rootActiveIndex;
    private final long dataStart;     // offset of the first data block
    private final int topLevel;       // highest hash-table level (0, 1 or 2)
    final String magic;
    final String displayName;
    final int version;
    final int titleId;
    final int contentType;
    final List<Entry> entries = new ArrayList<>();
    private final List<Entry> slots = new ArrayList<>();  // by file-table slot, null where unused

    StfsPackage(FileChannel ch) throws IOException {
        this.ch = ch;
        // read() zero-fills anything past end of file, so a truncated header yields zero fields
        // rather than an exception.
        ByteBuffer h = read(0, 0x1000);

        magic = new String(bytesAt(h, 0, 4), StandardCharsets.US_ASCII);
        boolean container = magic.equals("CON ") || magic.equals("LIVE") || magic.equals("PIRS");
        if (!container)
            throw new IOException("Not an Xbox 360 STFS package");

        // Data blocks start right after the header, rounded up to a block boundary.
        int headerSize = h.getInt(0x340);
        contentType = h.getInt(0x344);
        version = h.getInt(0x358);
        titleId = h.getInt(0x360);
        if (h.getInt(0x3a9) != 0)
            throw new IOException("SVOD packages are not supported");

        String utf16 = new String(bytesAt(h, 0x411, 0x80), StandardCharsets.UTF_16BE);
        int zero = utf16.indexOf('\0');
        displayName = (zero >= 0 ? utf16.substring(0, zero) : utf16).trim();

        // The file-table block count and start block are little-endian, unlike the big-endian ints
        // read through h.
        int fileTableBlocks = (h.get(0x37c) & 0xff) | ((h.get(0x37d) & 0xff) << 8);
        int fileTableBlock  = u24le(h, 0x37e);
        int totalAllocated  = h.getInt(0x395);

        int blockSep = h.get(0x37b) & 0xff;
        readOnly = (blockSep & 1) != 0;
        shift = readOnly ? 0 : 1;
        rootActiveIndex = (blockSep >> 1) & 1;
        // Example: 170 allocated blocks need only level 0, 171 need level 1, and 28901 need level
        // 2.
        topLevel = totalAllocated <= BLOCKS_PER_TABLE ? 0
                : totalAllocated <= L1_SPAN ? 1 : 2;

        // Rounds up to 4 KiB. Example: a header size of 0x971A gives 0xA000.
        dataStart = (headerSize + 0xfffL) & ~0xfffL;

        readFileTable(fileTableBlock, fileTableBlocks);
    }

    /**
     * Always returns a buffer whose limit is len. flip() trims the limit to the bytes actually
     * read, and limit(len) extends it again so an unread tail reads as zeros.
     */
    private ByteBuffer read(long offset, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.BIG_ENDIAN);
        while (b.hasRemaining()) {
            int n = ch.read(b, offset + b.position());
            if (n < 0) break;
        }
        ((Buffer) b).flip();
        ((Buffer) b).limit(len);
        return b;
    }

    /**
     * This reads the backing array directly, ignoring position, so it only works on heap buffers
     * such as those from read().
     */
    private static byte[] bytesAt(ByteBuffer b, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(b.array(), b.arrayOffset() + off, out, 0, len);
        return out;
    }

    private static int u24le(ByteBuffer b, int o) {
        return (b.get(o) & 0xff) | ((b.get(o + 1) & 0xff) << 8) | ((b.get(o + 2) & 0xff) << 16);
    }

    private static int u24be(ByteBuffer b, int o) {
        return ((b.get(o) & 0xff) << 16) | ((b.get(o + 1) & 0xff) << 8) | (b.get(o + 2) & 0xff);
    }

    /** Virtual block number -> file block, accounting for the interleaved hash tables. */
    private long backingBlock(long n) {
        long m = (n + BLOCKS_PER_TABLE) / BLOCKS_PER_TABLE;
        long block = n + (m << shift);
        if (n >= BLOCKS_PER_TABLE)
            block += ((n + L1_SPAN) / L1_SPAN) << shift;
        if (n >= L1_SPAN)
            block += 1L << shift;
        return block;
    }

    private long blockOffset(long n) {
        return dataStart + backingBlock(n) * BLOCK;
    }

    /** File-block number of the hash table that covers virtual block {@code n} at {@code level}. */
    private long hashTableBlock(long n, int level) {
        // The stride between level-0 tables is 170 data blocks plus one or two table blocks.
        long mult = readOnly ? 0xab : 0xac;    // 171 or 172
        long l1   = readOnly ? 0x718f : 0x723a; // 29071 or 29242
        if (level == 0) {
            if (n < BLOCKS_PER_TABLE)
                return 0;
            // Addition binds tighter than <<, so this is ((n / L1_SPAN) + 1) << shift. Example
            // with shift 1: n = 170 gives 172 + 2 = 174.
            long table = ((n / BLOCKS_PER_TABLE) * mult) + ((n / L1_SPAN) + 1 << shift);
            if (n / L1_SPAN == 0)
                return table;
            return table + (1L << shift);
        } else if (level == 1) {
            if (n < L1_SPAN)
                return mult;
            return (n / L1_SPAN) * l1 + (1L << shift);
        } else {
            return l1;
        }
    }

    /** Resolve the next file block in a chain by walking the hash tables from the top. */
    private int nextBlock(long n) throws IOException {
        boolean nonData = rootActiveIndex != 0;
        ByteBuffer blockBuf = null;
        for (int i = topLevel; i >= 0; i--) {
            long offset = dataStart + hashTableBlock(n, i) * BLOCK;
            // Writable packages keep two copies of each table. The active flag from the level
            // above, or rootActiveIndex for the top level, selects the second copy one block
            // later.
            if (!readOnly && nonData)
                offset += BLOCK;
            long div = 1;
            for (int l = 0; l < i; l++)
                div *= BLOCKS_PER_TABLE;
            // This is the record index within this level's table. Example: n = 200 gives record 1
            // at level 1 and record 30 at level 0.
            int record = (int) ((n / div) % BLOCKS_PER_TABLE);
            blockBuf = read(offset + record * (long) HASH_ENTRY, HASH_ENTRY);
            // Bit 6 of byte 0x14 chooses which copy of the next lower table is read.
            nonData = ((blockBuf.get(0x14) & 0xff) >> 6 & 1) != 0;
        }
        // the level-0 record's last three bytes hold the next block number
        return u24be(blockBuf, 0x15);
    }

    private void readFileTable(int startBlock, int blockCount) throws IOException {
        long blockNum = startBlock;
        for (int i = 0; i < blockCount; ) {
            ByteBuffer page = read(blockOffset(blockNum), BLOCK);
            // Each 4 KiB block holds 64 records of 64 bytes. A zero name length marks an unused
            // slot, and unused slots are not added to entries.
            for (int e = 0; e < 0x40; e++) {
                int o = e * 0x40;
                // The low 6 bits give the name length (at most 63). Bit 7 marks a directory, and
                // bit 6 marks consecutive blocks.
                int nameLen = page.get(o + 0x28) & 0x3f;
                if (nameLen == 0) {
                    slots.add(null);
                    continue;
                }
                Entry en = new Entry();
                en.name = new String(bytesAt(page, o, nameLen), StandardCharsets.ISO_8859_1);
                en.isDir = (page.get(o + 0x28) & 0x80) != 0;
                en.consecutive = (page.get(o + 0x28) & 0x40) != 0;
                en.startBlock = u24le(page, o + 0x2f);
                // This is a signed short, so 0xFFFF becomes -1, which stops the path walk at the
                // root.
                en.parent = page.getShort(o + 0x32);
                en.size = page.getInt(o + 0x34) & 0xffffffffL;
                entries.add(en);
                slots.add(en);
            }
            // The next block is resolved only when another block will be read, so no lookup
            // happens past the end of the chain.
            if (++i < blockCount)
                blockNum = readOnly ? blockNum + 1 : nextBlock(blockNum);
        }
        // This runs after all records are loaded because a parent may appear later in the table.
        for (Entry en : entries)
            en.path = fullPath(en);
    }

    private String fullPath(Entry e) {
        StringBuilder p = new StringBuilder(e.name);
        int parent = e.parent;
        // An out-of-range, negative or unused parent slot ends the walk. The 64-hop cap bounds it
        // if parent links form a cycle.
        for (int hops = 0; parent >= 0 && parent < slots.size() && slots.get(parent) != null
                && hops++ < 64; ) {
            Entry dir = slots.get(parent);
            p.insert(0, dir.name + "/");
            parent = dir.parent;
        }
        return p.toString();
    }

    /** Stream a file's bytes from the package into {@code out}. */
    void extract(Entry e, OutputStream out) throws IOException {
        long remaining = e.size;
        long blockNum = e.startBlock;
        // A zero-size entry writes nothing. The last block is written only up to the remaining
        // byte count.
        while (remaining > 0) {
            ByteBuffer data = read(blockOffset(blockNum), BLOCK);
            int n = (int) Math.min(BLOCK, remaining);
            out.write(data.array(), 0, n);  // heap buffer from read() => backing array is exact
            remaining -= n;
            if (remaining > 0)
                blockNum = e.consecutive ? blockNum + 1 : nextBlock(blockNum);
        }
    }
}
