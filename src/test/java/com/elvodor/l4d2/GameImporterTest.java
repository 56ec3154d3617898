/*
 * Imports a game from a document tree served by an in-test ContentProvider over plain folders, and
 * from generated XDVDFS disc images. The tests check copying, the skipping of story videos,
 * progress reports, content checks on required files, the free-space check, the switch from a
 * sideloaded tree to the imported one, and the cleaning of imported settings. The disc helpers
 * write a volume descriptor and directory sectors in the layout XdvdfsImage parses. assertFails
 * backs each error case by matching part of the thrown message.
 */
package com.elvodor.l4d2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GameImporterTest {
    /**
     * This is the authority under which FolderProvider is registered; tree URIs built in the tests
     * must use it.
     */
    static final String AUTH = "test.docs";
    static final byte[] XEX = "default.xex data".getBytes(StandardCharsets.US_ASCII);
    static final byte[] MEDIA = "media data".getBytes(StandardCharsets.US_ASCII);
    /**
     * "story video data" is 16 ASCII bytes, which is where the "16 B" in the expected messages
     * comes from.
     */
    static final byte[] STORY = "story video data".getBytes(StandardCharsets.US_ASCII);

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> progress = new ArrayList<>();
    private Uri tree;

    @Before
    public void setUp() throws IOException {
        // The arguments are a block count, then free and available block counts; a million of each
        // leaves plenty of room. importFailsEarlyWithoutSpace later shrinks them to 10.
        ShadowStatFs.registerStats(ctx.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        Robolectric.buildContentProvider(FolderProvider.class).create(AUTH);
        tree = gameFolder();
    }

    /** A document tree over plain folders: document ids are absolute paths. */
    public static class FolderProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // Document ids are absolute paths, so listing a document is just listing that folder
            // on disk.
            File[] kids = new File(DocumentsContract.getDocumentId(uri)).listFiles();
            for (File f : kids) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    switch (projection[i]) {
                        case DocumentsContract.Document.COLUMN_DOCUMENT_ID: row[i] = f.getAbsolutePath(); break;
                        case DocumentsContract.Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
                        case DocumentsContract.Document.COLUMN_MIME_TYPE: row[i] = f.isDirectory()
                                ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                        // Any column not handled above gets the file length, which serves the size
                        // column.
                        default: row[i] = f.length();
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Documents are only ever opened read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static File write(File f, byte[] data) throws IOException {
        // Parent folders are created first, so callers can write nested paths such as media/x.bin
        // in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** A user's folder that holds the game one level down, as granted through the picker. */
    private Uri gameFolder() throws IOException {
        // The granted folder holds the game inside "My Game", one level down, so the importer has
        // to look below the tree root to find it.
        File grant = new File(ctx.getCacheDir(), "grant");
        File game = new File(grant, "My Game");
        write(new File(game, "default.xex"), XEX);
        write(new File(game, "media/x.bin"), MEDIA);
        write(new File(game, "left4dead2_intro.bik"), STORY);
        return DocumentsContract.buildTreeDocumentUri(AUTH, grant.getAbsolutePath());
    }

    private GameImporter.Result importFolder(boolean story) throws Exception {
        // Each progress callback is recorded as "done/total name" so a test can compare the whole
        // sequence of reports.
        return GameImporter.importFolder(ctx, tree, story,
                (done, total, name) -> progress.add(done + "/" + total + " " + name));
    }

    private File game(String path) {
        return new File(ctx.getFilesDir(), "game/" + path);
    }

    @Test
    public void folderImportCopiesVerifiesAndSkipsStoryVideos() throws Exception {
        GameImporter.Result r = importFolder(false);
        // Only default.xex and media/x.bin count as imported; the 16-byte intro video is skipped
        // and reported in the message.
        assertEquals(2, r.imported);
        assertEquals(0, r.missing);
        assertTrue(r.message, r.message.contains(ctx.getString(R.string.import_story_skipped, "16 B")));
        assertArrayEquals(MEDIA, Files.readAllBytes(game("media/x.bin").toPath()));
        assertFalse(game("left4dead2_intro.bik").exists());
        // The final report has done equal to total and an empty name.
        assertEquals(Arrays.asList("0/2 default.xex", "1/2 media/x.bin", "2/2 "), progress);
        assertTrue(GameImporter.isImported(ctx));
        assertTrue(GameImporter.storyVideosSkipped(ctx));
        assertEquals(16, GameImporter.storyVideoBytes(ctx));

        // Importing again with story videos on brings in the intro and clears the skipped flag.
        importFolder(true);
        assertTrue(game("left4dead2_intro.bik").isFile());
        assertFalse(GameImporter.storyVideosSkipped(ctx));
    }

    @Test
    public void folderWithoutGameOrWithWrongFilesFails() throws Exception {
        File empty = new File(ctx.getCacheDir(), "empty");
        write(new File(empty, "sub/readme.txt"), XEX);
        // A folder with no game files, even one level down, is rejected as not being the game.
        assertFails(ctx.getString(R.string.err_not_game_pkg), () -> GameImporter.importFolder(ctx,
                DocumentsContract.buildTreeDocumentUri(AUTH, empty.getAbsolutePath()), true, (d, t, n) -> { }));

        File media = new File(ctx.getCacheDir(), "grant/My Game/media/x.bin");
        // media/x.bin now holds the wrong bytes, so the import must fail on its content check;
        // after deletion it must fail as missing instead.
        write(media, XEX);
        assertFails(ctx.getString(R.string.err_core_mismatch, "media/x.bin"), () -> importFolder(true));
        media.delete();
        assertFails(ctx.getString(R.string.err_core_missing, "media/x.bin"), () -> importFolder(true));
        write(new File(ctx.getCacheDir(), "grant/My Game/default.xex"), MEDIA);
        // default.xex with the wrong bytes fails on its SHA-256 check.
        assertFails(ctx.getString(R.string.err_not_cc, "default.xex SHA-256"), () -> importFolder(true));
        assertFalse(GameImporter.isImported(ctx));
        // After every failure the game stays not imported and the game.importing folder is gone.
        assertFalse(new File(ctx.getFilesDir(), "game.importing").exists());
    }

    @Test
    public void importFailsEarlyWithoutSpace() throws Exception {
        File side = new File(ctx.getExternalFilesDir(null), "game/default.xex");
        write(side, MEDIA);
        // With 1000 blocks of which only 10 are free and available, there is too little room for
        // the import.
        ShadowStatFs.registerStats(ctx.getFilesDir(), 1000, 10, 10);
        assertFails(ctx.getString(R.string.err_no_space_story, "16 B"), () -> importFolder(true));
        // The space check fails before anything is replaced, so the sideloaded copy is left in
        // place.
        assertTrue("the sideloaded tree stays", side.isFile());
    }

    @Test
    public void sideloadedTreeRunsUntilAnImportReplacesIt() throws Exception {
        File side = new File(ctx.getExternalFilesDir(null), "game");
        write(new File(side, "default.xex"), MEDIA);
        assertTrue(GameImporter.isSideloaded(ctx));
        // A sideloaded default.xex under external files counts as an imported game and serves as
        // the game folder.
        assertTrue(GameImporter.isImported(ctx));
        assertEquals(side, GameImporter.gameDir(ctx));

        importFolder(false);
        assertFalse(GameImporter.isSideloaded(ctx));
        // After an import, the internal game folder takes over as the game folder.
        assertEquals(game(""), GameImporter.gameDir(ctx));
        assertTrue("the sideloaded tree stays", new File(side, "default.xex").isFile());
    }

    @Test
    public void settingsFileIsImportedWithoutPathKeys() throws Exception {
        File f = write(new File(ctx.getCacheDir(), "s.toml"),
                "# mine\nlog_file = \"/x\"\n[gpu]\n  game_data_root=/y\nresolution_scale = 2\n".getBytes());
        GameImporter.importSettings(ctx, Uri.fromFile(f));
        assertEquals("# mine\n[gpu]\nresolution_scale = 2\n", GameImporter.readConfig(ctx));
        // One byte over 1 MiB is just past the size limit for a settings file.
        File big = write(new File(ctx.getCacheDir(), "big.toml"), new byte[(1 << 20) + 1]);
        assertFails(ctx.getString(R.string.err_config_too_big),
                () -> GameImporter.importSettings(ctx, Uri.fromFile(big)));
        // The rejected file leaves the settings imported before it unchanged.
        assertEquals(2, ConfigToml.getInt(ctx, "resolution_scale", 1));
    }

    // ---------- disc images ----------

    private static final int SECTOR = 2048;

    /** A directory sector: entry 0 points left to entry 1 and right to entry 2, the rest chain right. */
    private static byte[] dir(Object[]... entries) {
        // Bytes left unused stay 0xFF, which XdvdfsImage skips as padding wherever a left and
        // right pair of 0xFFFF is read.
        ByteBuffer b = ByteBuffer.allocate(SECTOR).order(ByteOrder.LITTLE_ENDIAN);
        Arrays.fill(b.array(), (byte) 0xff);
        int[] at = new int[entries.length + 1];
        for (int i = 0; i < entries.length; i++)
            at[i + 1] = at[i] + (14 + ((String) entries[i][0]).length() + 3) / 4 * 4;
        for (int i = 0; i < entries.length; i++) {
            String name = (String) entries[i][0];
            // Links are stored as byte offsets divided by 4; only entry 0 has a left child, which
            // is entry 1.
            int left = i == 0 && entries.length > 1 ? at[1] / 4 : 0;
            // Entry 0 links right to entry 2, each entry from 2 on links right to the one after
            // it, and entry 1 has no children.
            int right = i == 0 ? (entries.length > 2 ? at[2] / 4 : 0)
                    : i >= 2 && i + 1 < entries.length ? at[i + 1] / 4 : 0;
            b.position(at[i]);
            b.putShort((short) left).putShort((short) right)
                    .putInt((Integer) entries[i][1]).putInt((Integer) entries[i][2])
                    .put((byte) (entries[i].length > 3 ? 0x10 : 0x20)).put((byte) name.length())
                    .put(name.getBytes(StandardCharsets.US_ASCII));
        }
        return b.array();
    }

    /** Writes a disc image whose game partition starts at base; withXex false leaves default.xex out. */
    static File image(File f, long base, boolean withXex) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            ByteBuffer vd = ByteBuffer.allocate(SECTOR).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
            // The 20-byte magic ends at 0x14, so the root directory sector, 33, and its size, one
            // sector, land at 0x14 and 0x18, where XdvdfsImage reads them.
            vd.put(magic).putInt(33).putInt(SECTOR).position(SECTOR - magic.length);
            vd.put(magic);
            Object[][] root = {
                    { withXex ? "default.xex" : "other.xex", 36, XEX.length },
                    { "media", 34, SECTOR, "dir" },
                    { "$SystemUpdate", 35, SECTOR, "dir" },
                    { "left4dead2_intro.bik", 39, STORY.length } };
            // Sectors go out in order from sector 32: the descriptor at 32, the root at 33, media
            // at 34, $SystemUpdate at 35, then the data at 36 to 39, which matches the sector
            // numbers in the entries.
            byte[][] sectors = { vd.array(), dir(root),
                    dir(new Object[] { "x.bin", 37, MEDIA.length }),
                    dir(new Object[] { "su.bin", 38, 5 }), XEX, MEDIA, "su.bin".getBytes(), STORY };
            for (int i = 0; i < sectors.length; i++) {
                // XdvdfsImage looks for the descriptor at a partition start plus 32 sectors, so
                // base must be one of its partition offsets.
                raf.seek(base + (32L + i) * SECTOR);
                raf.write(sectors[i]);
            }
        }
        return f;
    }

    private GameImporter.Result importIso(File f) throws Exception {
        // Progress keeps only the names, with story videos included.
        return GameImporter.importIso(ctx, Uri.fromFile(f), true, (d, t, n) -> progress.add(n));
    }

    @Test
    public void discImageImportCopiesGameAndLeavesSystemUpdateOut() throws Exception {
        GameImporter.Result r = importIso(image(new File(ctx.getCacheDir(), "game.iso"), 0xFD90000L, true));
        // The three imported files are default.xex, the intro video and media/x.bin; su.bin under
        // $SystemUpdate is not counted.
        assertEquals(3, r.imported);
        assertEquals(0, r.missing);
        assertArrayEquals(XEX, Files.readAllBytes(game("default.xex").toPath()));
        assertArrayEquals(MEDIA, Files.readAllBytes(game("media/x.bin").toPath()));
        assertFalse(game("$SystemUpdate").exists());
        // XdvdfsImage pops entry 0 and then pushes left 1 and right 2, so it visits $SystemUpdate,
        // then the intro, then media. That makes the file order default.xex, $SystemUpdate/su.bin,
        // the intro, media/x.bin, and the progress shows the same order without su.bin.
        assertEquals(Arrays.asList("default.xex", "left4dead2_intro.bik", "media/x.bin", ""), progress);
    }

    @Test
    public void notAnImageOrNoGameOnItFails() throws Exception {
        // Forty zeroed sectors hold no magic at offset 0, and the other partition offsets lie past
        // the end and read as zeros, so no descriptor is found.
        File junk = write(new File(ctx.getCacheDir(), "junk.iso"), new byte[40 * SECTOR]);
        assertFails(ctx.getString(R.string.err_not_iso), () -> importIso(junk));
        // The image is well formed but names other.xex instead of default.xex, so the failure is
        // about the game, not the image.
        File other = image(new File(ctx.getCacheDir(), "other.iso"), 0, false);
        assertFails(ctx.getString(R.string.err_not_cc, "default.xex"), () -> importIso(other));
    }

    interface Step { void run() throws Exception; }

    static void assertFails(String message, Step step) {
        try {
            step.run();
            // fail throws an AssertionError, which is not an Exception, so it escapes the catch
            // below and the test fails when no error is thrown.
            fail("no error");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
