/*
 * Builds small STFS packages and solid-colour JPEGs on disk, then checks two things. StfsPackage
 * must resolve a file's parent through its file-table slot number. GameArt must take its logo,
 * backdrops, survivor art and fonts from an imported game folder, and the UiKit faces must follow
 * the loaded font. Both tests depend on the stfs helper's layout: the header, then the hash table,
 * then block 0 holding the file table, then each file's data.
 */
package com.elvodor.l4d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameArtTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Encodes one flat colour at JPEG quality 80; the tests only check pixel sizes, so the content
     * does not matter.
     */
    private static byte[] jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** A read-only STFS package (one level-0 hash table) holding the given files, each in consecutive blocks. */
    private static void stfs(File f, String[] names, byte[][] data) throws Exception {
        // The header fills the first 0x1000 bytes and the hash table the next 0x1000, so block 0,
        // the file table, sits at 0x2000.
        ByteBuffer h = ByteBuffer.allocate(0x1000);
        h.put("CON ".getBytes(StandardCharsets.US_ASCII));
        h.putInt(0x340, 0x1000);                 // header size: data blocks start at 0x1000
        h.put(0x37b, (byte) 1);                  // read-only
        h.put(0x37c, (byte) 1);                  // one file-table block, at block 0
        ByteBuffer table = ByteBuffer.allocate(0x1000);
        // Block 0 holds the file table, so file data begins at block 1.
        int block = 1;
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            for (int i = 0; i < names.length; i++) {
                // Each file-table entry is 0x40 bytes, so slot i starts at i * 0x40.
                int o = i * 0x40;
                table.position(o);
                table.put(names[i].getBytes(StandardCharsets.US_ASCII));
                // This byte packs 0x40 with the name length in its low bits.
                table.put(o + 0x28, (byte) (0x40 | names[i].length()));
                // The start block is written low byte first, at 0x2f and then 0x30.
                table.put(o + 0x2f, (byte) block).put(o + 0x30, (byte) (block >> 8));
                // A parent of -1 (0xFFFF) places the entry at the package root.
                table.putShort(o + 0x32, (short) -1);
                table.putInt(o + 0x34, data[i].length);
                raf.seek(0x1000L * (block + 2));  // block n is stored after the hash table
                raf.write(data[i]);
                // The block count rounds each file up to whole 0x1000 blocks; an empty file takes
                // none and shares its start block with the next file. For "", "art" and "x.jpg"
                // all three start at block 1, and block ends at 2.
                block += (data[i].length + 0xfff) / 0x1000;
            }
            // The total block count is only known after every file has been placed, so the header
            // is written last.
            h.putInt(0x395, block);
            raf.seek(0);
            raf.write(h.array());
            raf.seek(0x2000);
            raf.write(table.array());
        }
    }

    @Test
    public void parentsIndexTableSlotsPastUnusedOnes() throws Exception {
        File f = new File(ctx.getCacheDir(), "pkg");
        stfs(f, new String[] { "", "art", "x.jpg" }, new byte[][] { {}, {}, "x".getBytes() });
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // Slot 2 is x.jpg; its parent field sits at offset 0x32 inside the entry.
            raf.seek(0x2000 + 2 * 0x40 + 0x32);
            // RandomAccessFile.writeShort writes the high byte first, so the parent field is read
            // big-endian.
            raf.writeShort(1);                    // x.jpg lies in art, table slot 1
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // The nameless slot 0 gives no entry, so art is entry 0 and x.jpg entry 1, yet the
            // parent value 1 still names table slot 1; the path proves that slots, not entries,
            // are counted.
            assertEquals("art/x.jpg", new StfsPackage(raf.getChannel()).entries.get(1).path);
        }
    }

    @Test
    public void artAndFontsComeFromTheImportedGame() throws Exception {
        File game = new File(ctx.getFilesDir(), "game");
        GameImporterTest.write(new File(game, "default.xex"), GameImporterTest.XEX);
        GameImporterTest.write(new File(game, ".import-ok"), new byte[0]);
        // With default.xex and the .import-ok marker in place, and no art package yet, the game
        // counts as ready and the logo is simply absent.
        assertTrue(GameArt.isReady(ctx));
        assertNull(GameArt.logo(ctx));
        // This face is captured before any font file exists so it can be compared with the one
        // chosen later.
        android.graphics.Typeface fallback = UiKit.display(ctx);

        // A leading text file pushes the two JPEGs to later blocks, so their block offsets are
        // exercised. The 1600 by 830 image and the 200 by 300 image are what the size checks below
        // rely on.
        stfs(new File(game, "nxeart"), new String[] { "readme.txt", "NXEBG.jpg", "nxeslot.jpg" },
                new byte[][] { "x".getBytes(), jpeg(1600, 830, Color.RED), jpeg(200, 300, Color.BLUE) });
        GameImporterTest.write(new File(game, "left4dead2/resource/TGB.ttf"), new byte[64]);
        // Adding an art package and a font makes the game not ready again until prepare runs.
        assertFalse(GameArt.isReady(ctx));
        GameArt.prepare(ctx);
        // Cached fonts are dropped so that the display face is looked up again after prepare.
        GameArt.forgetFonts();
        assertTrue(GameArt.isReady(ctx));

        // The expected sizes come from GameArt's processing of the package images: a
        // 305-pixel-wide logo, a 1272-pixel-wide first backdrop and a survivor image kept at 300
        // pixels high.
        assertEquals(305, GameArt.logo(ctx).getWidth());
        assertEquals(1272, GameArt.backdrops(ctx, 1).get(0).getWidth());
        assertEquals(300, GameArt.survivors(ctx).getHeight());
        assertNotNull(GameArt.font(ctx, "TGB.ttf"));
        assertSame(GameArt.font(ctx, "TGB.ttf"), UiKit.display(ctx));
        assertNotSame(fallback, UiKit.display(ctx));
        assertSame(UiKit.display(ctx), UiKit.title(ctx));   // no Stubble-Bold.ttf: titles use the display face
    }
}
