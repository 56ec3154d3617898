package com.elvodor.l4d2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.text.format.Formatter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies the user's game data from a SAF folder tree URI or a disc image into the layout the
 * engine runs from:
 *
 *   game/   = game content
 *   user/   = user data + the .toml config
 *
 * Each file's SHA-256 is checked against import-manifest.json; default.xex and the core files
 * must match. Game assets are never bundled in this APK.
 */
final class GameImporter {

    /**
     * SharedPreferences file for import choices; only the "story_videos" flag is stored in it.
     */
    private static final String PREFS = "import";

    /**
     * Called before each item with the number already finished, then once more at the end with
     * done == total and an empty name.
     */
    interface Progress { void onProgress(int done, int total, String name); }

    /**
     * Each source provides its items (path + size + an opaque ref) and knows how to stream one
     * item's bytes into a stream. The digests + manifest check stay in one importItems path.
     */
    private interface Copier { void copy(Item it, OutputStream out, byte[] buf, MessageDigest md) throws IOException; }

    /**
     * One file to copy. path is relative to the game root and uses "/" separators; ref is whatever
     * the source's Copier needs: a document ID string for folders, an XdvdfsImage.Entry for disc
     * images.
     */
    private static final class Item {
        final String path; final long size; final Object ref;
        Item(String path, long size, Object ref) { this.path = path; this.size = size; this.ref = ref; }
    }

    /**
     * Counts for one finished import; missing leaves out story videos the user chose to skip.
     */
    static final class Result {
        int imported;     // matched the manifest SHA-256
        int mismatched;   // non-core entries with a different or unknown hash
        int missing;      // manifest entries absent from the source
        String message;
    }

    /**
     * The internal copy is used only when it carries the completion marker. Otherwise a sideloaded
     * tree wins if present, and failing both the internal path is still returned, so callers
     * always get a directory.
     */
    static File gameDir(Context c) {
        File local = new File(c.getFilesDir(), "game");
        if (!isImportedInto(local)) {
            File side = sideloadDir(c);
            if (side != null) return side;
        }
        return local;
    }

    /** user/ (home) folder: holds user data and the .toml config. */
    static File userDir(Context c) {
        return new File(c.getFilesDir(), "user");
    }

    /**
     * "Sideload" mode: if a game/ tree is placed directly in the app's external-files dir
     * via adb or a file manager, use it as-is instead of the internal copy. Returns null when
     * the folder doesn't exist or has no default.xex - fall back to the internal game/.
     */
    static File sideloadDir(Context c) {
        File ext = c.getExternalFilesDir(null);
        if (ext == null) return null;
        File d = new File(ext, "game");
        // Only default.xex is checked here; a sideloaded tree needs no .import-ok marker.
        return new File(d, "default.xex").isFile() ? d : null;
    }

    private static boolean isImportedInto(File d) {
        // default.xex alone isn't proof of a complete import: an interrupted copy leaves a
        // partial tree behind. Only the .import-ok marker is written after a successful finish.
        return new File(d, "default.xex").isFile()
            && new File(d, ".import-ok").isFile();
    }

    static boolean isImported(Context c) {
        return isImportedInto(new File(c.getFilesDir(), "game")) || sideloadDir(c) != null;
    }

    /** True when the game runs from an adb/file-manager-placed external folder, not the internal copy. */
    static boolean isSideloaded(Context c) {
        // A complete internal import takes precedence, so this is false even when the external
        // folder also exists.
        return !isImportedInto(new File(c.getFilesDir(), "game")) && sideloadDir(c) != null;
    }

    /** Optional files: names starting with left4dead2_, avatarassetpack or avatarawards. */
    static boolean isStoryVideo(String path) {
        // Matched from the start of the whole path, so only top-level files qualify:
        // "Left4Dead2_x" matches, "sub/left4dead2_x" does not.
        String p = path.toLowerCase(Locale.ROOT);
        return p.startsWith("left4dead2_")
            || p.startsWith("avatarassetpack") || p.startsWith("avatarawards");
    }

    /**
     * Cached manifest total; -1 means not computed yet. Written only inside the synchronized
     * storyVideoBytes(Context).
     */
    private static long storyVideoBytes = -1;

    static boolean wantStoryVideos(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("story_videos", true);
    }

    static void setWantStoryVideos(Context c, boolean want) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("story_videos", want).apply();
    }

    /** Did the current import skip the story videos (marker written by importItems)? */
    static boolean storyVideosSkipped(Context c) {
        // gameDir may be the sideload folder, which usually has no marker; then this answers
        // false.
        File f = new File(gameDir(c), ".import-ok");
        try (InputStream in = new FileInputStream(f)) {
            // The marker holds two short lines, so one 256-byte read covers it.
            byte[] b = new byte[256];
            int n = in.read(b);
            return n > 0 && new String(b, 0, n, StandardCharsets.UTF_8).contains("story_videos=0");
        } catch (IOException e) {
            return false;
        }
    }

    /** Total size of the story videos on the manifest - for the import-screen checkbox. */
    static synchronized long storyVideoBytes(Context c) {
        // The manifest is a bundled asset, so the first result is kept for the process lifetime; a
        // parse failure caches 0.
        if (storyVideoBytes >= 0) return storyVideoBytes;
        long total = 0;
        try {
            JSONObject files = loadManifest(c).getJSONObject("files");
            for (Iterator<String> it = files.keys(); it.hasNext();) {
                String path = it.next();
                if (isStoryVideo(path)) total += files.getJSONObject(path).optLong("size");
            }
        } catch (Exception ignored) {
            total = 0;
        }
        return storyVideoBytes = total;
    }

    // ---------- folder source ----------

    static Result importFolder(Context c, Uri treeUri, boolean withStoryVideos, Progress pg) throws Exception {
        ContentResolver cr = c.getContentResolver();
        // The game folder is auto-detected: the user may grant the folder itself or the one
        // directly containing it.
        String docTreeId = findGameRoot(cr, treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        // Neither the grant nor any of its direct subfolders holds default.xex.
        if (docTreeId == null) {
            throw new IOException(c.getString(R.string.err_not_game_pkg));
        }

        ArrayList<Item> items = new ArrayList<>();
        walk(cr, treeUri, docTreeId, "", items);

        return importItems(c, items, withStoryVideos, (it, out, buf, md) -> {
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(treeUri, (String) it.ref);
            try (InputStream in = cr.openInputStream(doc)) {
                if (in == null) throw new IOException(c.getString(R.string.err_open_file) + " " + it.path);
                int n;
                // Hashing and writing share one pass, so each file is read only once.
                while ((n = in.read(buf)) > 0) { md.update(buf, 0, n); out.write(buf, 0, n); }
            }
        }, pg);
    }

    /**
     * Auto-detect the game folder: default.xex directly under the grant, or directly inside
     * one of its subfolders.
     */
    private static String findGameRoot(ContentResolver cr, Uri tree, String startId) {
        // Searches one level down only; a game folder nested deeper is not found.
        List<String[]> dirs = new ArrayList<>(); // {docId, name}
        try (Cursor cs = cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, startId),
                new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null)) {
            while (cs != null && cs.moveToNext()) {
                String name = cs.getString(1);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cs.getString(2))) {
                    dirs.add(new String[] { cs.getString(0), name });
                } else if ("default.xex".equalsIgnoreCase(name)) {
                    // Returns at once; subfolders collected so far are not searched.
                    return startId; // the grant itself contains default.xex
                }
            }
        }
        for (String[] d : dirs) {
            try (Cursor cs = cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, d[0]),
                    new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
                while (cs != null && cs.moveToNext()) {
                    if ("default.xex".equalsIgnoreCase(cs.getString(0))) return d[0];
                }
            }
        }
        return null;
    }

    // ---------- disc image source ----------

    static Result importIso(Context c, Uri isoUri, boolean withStoryVideos, Progress pg) throws Exception {
        try (ParcelFileDescriptor fd = c.getContentResolver().openFileDescriptor(isoUri, "r");
             FileInputStream fis = new FileInputStream(fd.getFileDescriptor());
             FileChannel fc = fis.getChannel()) {
            XdvdfsImage img = openImage(c, fc);

            List<Item> items = new ArrayList<>();
            boolean hasDefault = false;
            for (XdvdfsImage.Entry e : img.files) {
                // Entries under $SystemUpdate/ never reach the copy or the manifest check.
                if (e.path.startsWith("$SystemUpdate/")) continue;
                // Exact, case-sensitive match at the image root, unlike the folder search, which
                // ignores case.
                hasDefault |= e.path.equals("default.xex");
                items.add(new Item(e.path, e.size, e));
            }
            if (!hasDefault) throw new IOException(c.getString(R.string.err_not_cc, "default.xex"));

            return importItems(c, items, withStoryVideos, (it, out, buf, md) ->
                img.extract((XdvdfsImage.Entry) it.ref, out, buf, md), pg);
        }
    }

    /** Wraps an image parse failure with the "not a valid image" hint. */
    private static XdvdfsImage openImage(Context c, FileChannel fc) throws IOException {
        try {
            return new XdvdfsImage(fc);
        } catch (IOException e) {
            // Keeps the parser's message after the hint and the original exception as the cause.
            throw new IOException(c.getString(R.string.err_not_iso) + "\n" + e.getMessage(), e);
        }
    }

    // ---------- shared copy+verify ----------

    private static Result importItems(Context c, List<Item> items, boolean withStoryVideos, Copier copier, Progress pg) throws Exception {
        JSONObject manifest = loadManifest(c);
        JSONObject files = manifest.getJSONObject("files");
        JSONArray coreFiles = manifest.getJSONArray("core_files");

        Set<String> coreSet = new HashSet<>();
        for (int i = 0; i < coreFiles.length(); i++) coreSet.add(coreFiles.getString(i));

        // story videos are user-optional: dropped from the copy list unless selected
        long skipped = 0;
        // skipped totals story videos whether or not they are dropped; with videos selected it
        // feeds the "skip them to save space" hint.
        for (Iterator<Item> it = items.iterator(); it.hasNext();) {
            Item itm = it.next();
            if (isStoryVideo(itm.path)) {
                skipped += itm.size;
                if (!withStoryVideos) it.remove();
            }
        }
        // default.xex first, the rest by path
        items.sort((a, b) -> a.path.equals("default.xex") ? -1 : b.path.equals("default.xex") ? 1 : a.path.compareTo(b.path));

        // free-space sanity check: game size plus headroom. Fails NOW with a clear message
        // instead of dying mid-copy with ENOSPC.
        long needed = 0;
        // Sum of sizes reported by the source; folder entries without a size count as 0.
        for (Item itm : items) needed += itm.size;
        File staging = new File(c.getFilesDir(), "game.importing");
        // Cleared before measuring free space, so leftovers don't count against it.
        deleteRecursive(staging); // leftovers from an interrupted run
        long free = new StatFs(c.getFilesDir().getPath()).getAvailableBytes();
        // 64 MiB on top of the data: 7 GiB of items needs 7 GiB + 64 MiB available.
        long headroom = 64L << 20;
        if (needed + headroom > free) {
            // the previous import is about to be replaced anyway: reclaim its space
            deleteRecursive(new File(c.getFilesDir(), "game"));
            free = new StatFs(c.getFilesDir().getPath()).getAvailableBytes();
            if (needed + headroom > free) {
                String msg = c.getString(R.string.err_no_space,
                        Formatter.formatFileSize(c, needed), Formatter.formatFileSize(c, free));
                if (withStoryVideos && skipped > 0)
                    msg += "\n\n" + c.getString(R.string.err_no_space_story,
                            Formatter.formatShortFileSize(c, skipped));
                throw new IOException(msg);
            }
        }

        // copy into a staging dir and only swap it in when everything verified, so a
        // half-copied game can never be launched.
        if (!staging.mkdirs()) throw new IOException("Cannot create " + staging);
        Result r = new Result();
        Set<String> seen = new HashSet<>();
        // One 1 MiB buffer is shared by every item; a Copier must not keep it beyond its call.
        byte[] buf = new byte[1 << 20];
        int total = items.size(), done = 0;
        for (Item item : items) {
            // Progress counts items started, not bytes.
            pg.onProgress(done++, total, item.path);

            File dest = new File(staging, item.path);
            // A source path containing ".." could resolve outside staging; the canonical check
            // rejects it before any file is created there.
            if (!isInside(staging, dest)) {
                deleteRecursive(staging);
                throw new IOException("Invalid path " + item.path);
            }
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The stream is closed, and so flushed, before the digest is compared.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dest), 1 << 20)) {
                copier.copy(item, out, buf, md);
            }
            String sha = hex(md.digest());
            seen.add(item.path);

            JSONObject m = files.optJSONObject(item.path);
            // An entry absent from the manifest, or with another hash, falls through to the checks
            // below.
            if (m != null && m.getString("sha256").equalsIgnoreCase(sha)) {
                r.imported++;
            } else if (item.path.equals("default.xex")) {
                // the one mandatory file: only this exact executable is accepted
                deleteRecursive(staging);
                throw new IOException(c.getString(R.string.err_not_cc,
                        "default.xex SHA-256 " + sha.substring(0, 16) + "\u2026"));
            } else if (coreSet.contains(item.path)) {
                // a core file not matching means wrong or corrupted data - fail early
                deleteRecursive(staging);
                throw new IOException(c.getString(R.string.err_core_mismatch, item.path));
            } else {
                r.mismatched++; // non-core files may differ
            }
        }
        pg.onProgress(total, total, "");

        // Every core file must have been seen; this check runs after the copy phase.
        for (String cf : coreSet) {
            // A core file that never appeared in the source fails the whole import, even if every
            // copied file matched.
            if (!seen.contains(cf)) {
                deleteRecursive(staging);
                throw new IOException(c.getString(R.string.err_core_missing, cf));
            }
        }
        // manifest entries not copied, not counting story videos the user skipped
        for (Iterator<String> it = files.keys(); it.hasNext();) {
            String p = it.next();
            // Manifest paths never copied; skipped story videos are not counted as missing.
            if (!seen.contains(p) && (withStoryVideos || !isStoryVideo(p))) r.missing++;
        }

        // Written only after every check passed; isImportedInto treats a tree as complete only
        // when this file exists. Content is "imported=N" and "story_videos=0" or "1", one per
        // line.
        File marker = new File(staging, ".import-ok");
        try (OutputStream out = new FileOutputStream(marker)) {
            out.write(("imported=" + r.imported + "\nstory_videos="
                + (withStoryVideos ? 1 : 0) + "\n").getBytes(StandardCharsets.UTF_8));
        }

        File dest = new File(c.getFilesDir(), "game");   // never a sideloaded tree
        // The old tree goes only now, after the new one is fully verified.
        deleteRecursive(dest); // the complete new tree replaces the old one
        // If the rename fails, staging stays behind and is cleared at the start of the next
        // import.
        if (!staging.renameTo(dest)) throw new IOException("Cannot move imported data into place");

        r.message = c.getString(R.string.import_result, r.imported, r.mismatched, r.missing);
        if (!withStoryVideos && skipped > 0)
            r.message += "\n" + c.getString(R.string.import_story_skipped,
                Formatter.formatShortFileSize(c, skipped));
        return r;
    }

    /**
     * Depth-first walk; each directory name plus "/" is prepended, so item paths mirror the tree
     * below the game root.
     */
    private static void walk(ContentResolver cr, Uri tree, String docId, String prefix, List<Item> out) {
        try (Cursor cs = cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId),
            new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE }, null, null, null)) {
            while (cs != null && cs.moveToNext()) {
                String id = cs.getString(0), name = cs.getString(1), mime = cs.getString(2);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    walk(cr, tree, id, prefix + name + "/", out);
                } else {
                    // An unknown size only affects the space estimate and the skipped total; the
                    // copy streams the real bytes.
                    long size = cs.isNull(3) ? 0 : cs.getLong(3);
                    out.add(new Item(prefix + name, size, id));
                }
            }
        }
    }

    // ---------- settings importer (user/) ----------

    static void importSettings(Context c, Uri uri) throws IOException {
        File home = userDir(c);
        if (!home.isDirectory() && !home.mkdirs()) throw new IOException("Cannot create " + home);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(c.getString(R.string.err_open_file));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
                // Checked after each chunk, so up to one 8 KiB buffer past 1 MiB is read before
                // failing; the config file is not touched.
                if (bos.size() > 1 << 20) throw new IOException(c.getString(R.string.err_config_too_big));
            }
        }
        // saved like the editor does, with path keys stripped
        writeConfig(c, bos.toString("UTF-8"));
    }

    /** The user TOML in user/. */
    static File configFile(Context c) {
        return new File(userDir(c), "l4d2.toml");
    }

    static String readConfig(Context c) throws IOException {
        File f = configFile(c);
        // A missing config reads as an empty string, not an error.
        if (!f.isFile()) return "";
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        }
    }

    static void writeConfig(Context c, String text) throws IOException {
        File home = userDir(c);
        if (!home.isDirectory() && !home.mkdirs()) throw new IOException("Cannot create " + home);
        // Overwrites the whole file in place.
        try (OutputStream out = new FileOutputStream(configFile(c))) {
            out.write(stripPathKeys(text).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Path keys never get saved into the user TOML. */
    private static final Set<String> PATH_KEYS = new HashSet<>(Arrays.asList(
        "game_data_root", "user_data_root", "update_data_root", "cache_root", "metadata_root",
        "log_file", "gpu_plugin", "gpu_driver_dir", "gpu_driver_lib", "gpu_hook_lib_dir"));

    /** Drop assignments of path keys: other lines, comments included, are kept. */
    static String stripPathKeys(String text) {
        StringBuilder b = new StringBuilder();
        // Limit -1 keeps trailing empty strings, so blank lines survive the split.
        for (String line : text.split("\r?\n", -1)) {
            // The key is the trimmed text before the first "=": "  log_file = x" is dropped, a
            // bare "cache_root" line is dropped too, and "# log_file = x" is kept because its key
            // starts with "#".
            String key = line.trim().split("=", 2)[0].trim();
            if (PATH_KEYS.contains(key)) continue;
            b.append(line).append('\n');
        }
        // re-join with a single trailing newline
        return b.toString().replaceAll("\n+$", "\n");
    }

    // ---------- misc ----------

    private static JSONObject loadManifest(Context c) throws Exception {
        try (InputStream in = c.getAssets().open("import-manifest.json")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new JSONObject(bos.toString("UTF-8"));
        }
    }

    private static boolean isInside(File base, File f) throws IOException {
        // The trailing separator keeps a sibling like "game.importing2" from passing as inside
        // "game.importing", and excludes base itself.
        String b = base.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(b);
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        // Formats a byte as two lowercase unsigned hex digits, e.g. -1 gives "ff"; the manifest
        // comparison ignores case anyway.
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static void deleteRecursive(File f) {
        // Missing files and failed deletes are ignored.
        if (f.isDirectory()) { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) deleteRecursive(k); }
        f.delete();
    }

    private GameImporter() {}
}
