package com.elvodor.l4d2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Artwork read out of the NXE package in the game directory (game/nxeart)
 * and cached under the app's files/art directory.
 */
final class GameArt {

    private static final String STAMP = "stamp.txt";

    /* Pixel rects cut from nxebg.jpg: the wordmark and the backdrop scene. */
    private static final Rect LOGO = new Rect(1285, 78, 1590, 212);
    private static final Rect SCENE = new Rect(0, 104, 1272, 820);

    private GameArt() {}

    private static File artDir(Context ctx) {
        return new File(ctx.getFilesDir(), "art");
    }

    private static File nxeart(Context ctx) {
        return new File(GameImporter.gameDir(ctx), "nxeart");
    }

    /** Ready when the cached art carries the package's current stamp (path,
     *  size and mtime), or when there is neither a package nor a cache. */
    static boolean isReady(Context ctx) {
        File np = nxeart(ctx);
        if (!np.isFile()) {
            // With no package, any leftover art directory makes this false, so prepare() will
            // delete it.
            return !artDir(ctx).exists();
        }
        return stampOf(np).equals(readStamp(ctx));
    }

    private static String stampOf(File np) {
        // Any change to this string, including the ":v1" suffix, makes every existing cache
        // rebuild.
        return np.getAbsolutePath() + ":" + np.length() + ":" + np.lastModified() + ":v1";
    }

    private static String readStamp(Context ctx) {
        File f = new File(artDir(ctx), STAMP);
        try (FileInputStream fin = new FileInputStream(f)) {
            byte[] buf = new byte[1024];
            int n = fin.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** Drops the cached typefaces and has UiKit reload its fonts. */
    static synchronized void forgetFonts() {
        fonts.clear();
        UiKit.reloadFonts();
    }

    /** Rebuilds the art cache when the package changed: extracts the two
     *  images, cuts the scene and logo, and records the stamp. Without a
     *  package the cache is deleted. Failures are written to the crash log. */
    static void prepare(Context ctx) {
        File np = nxeart(ctx);
        File out = artDir(ctx);
        if (!np.isFile()) {
            GameImporter.deleteRecursive(out);
            return;
        }
        String stamp = stampOf(np);
        if (stamp.equals(readStamp(ctx))) {
            return;
        }
        // The old cache is cleared first so files from an earlier package never mix with the new
        // ones.
        GameImporter.deleteRecursive(out);
        out.mkdirs();
        try (FileInputStream fin = new FileInputStream(np);
             FileChannel ch = fin.getChannel()) {
            /* Only the background sheet and the survivor slot image are kept. */
            StfsPackage pkg = new StfsPackage(ch);
            for (StfsPackage.Entry e : pkg.entries) {
                if (e.isDir) continue;
                String name = e.name.toLowerCase(Locale.ROOT);
                // Files are saved under the lowercased name, which is the name cutScene() and
                // survivors() look for.
                if (name.equals("nxebg.jpg") || name.equals("nxeslot.jpg")) {
                    try (OutputStream dst = new FileOutputStream(new File(out, name))) {
                        pkg.extract(e, dst);
                    }
                }
            }
            cutScene(out);
            // The stamp is written last, so a run that throws leaves no stamp and the next
            // prepare() starts over.
            write(new File(out, STAMP), stamp);
        } catch (Throwable t) {
            // Catching Throwable also covers decode failures such as running out of memory.
            CrashLog.write(ctx, "art", t);
        }
    }

    /** Cuts the scene and the keyed logo out of nxebg.jpg, then deletes the
     *  sheet. Leaves everything as is if the sheet is missing or too small. */
    private static void cutScene(File out) throws IOException {
        Bitmap sheet = BitmapFactory.decodeFile(new File(out, "nxebg.jpg").getAbsolutePath());
        // Checking width against the logo's right edge and height against the scene's bottom
        // covers both cuts, since the scene ends at x=1272 and the logo ends at y=212.
        if (sheet == null || sheet.getWidth() < LOGO.right
                || sheet.getHeight() < SCENE.bottom) {
            return;
        }
        Bitmap scene = Bitmap.createBitmap(sheet, SCENE.left, SCENE.top,
                SCENE.width(), SCENE.height());
        try (OutputStream d = new FileOutputStream(new File(out, "scene.jpg"))) {
            scene.compress(Bitmap.CompressFormat.JPEG, 90, d);
        }
        Bitmap logo = keyLogo(Bitmap.createBitmap(sheet, LOGO.left, LOGO.top,
                LOGO.width(), LOGO.height()));
        try (OutputStream d = new FileOutputStream(new File(out, "logo.png"))) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, d);
        }
        new File(out, "nxebg.jpg").delete();
    }

    /** Keys the wordmark off its background: light pixels become off-white,
     *  strongly red ones red, each with an alpha from how strongly it matches. */
    private static Bitmap keyLogo(Bitmap in) {
        int w = in.getWidth(), h = in.getHeight();
        int[] px = new int[w * h];
        in.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            float white = ramp(Math.min(r, Math.min(g, b)), 85, 175);
            // Red only counts when the red channel is above 110. For example, 200,80,60 has a
            // margin of 120 over the larger other channel, which gives full red.
            float red = r > 110 ? ramp(r - Math.max(g, b), 60, 120) : 0f;
            // Ties go to off-white.
            int rgb = white >= red ? 0xF2F0E6 : 0xC8191B;
            // Alpha is the stronger of the two scores scaled to 0..255 in the top byte, so
            // background pixels come out transparent. For example, a grey pixel at 130,130,130 has
            // a white score of 0.5 and becomes off-white at alpha 128.
            px[i] = (Math.round(Math.max(white, red) * 255f) << 24) | rgb;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static float ramp(int v, int lo, int hi) {
        return Math.max(0f, Math.min(1f, (float) (v - lo) / (hi - lo)));
    }

    private static Bitmap decode(File f, int sample) {
        if (!f.isFile()) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A sample of 2 decodes the 1272x716 scene at 636x358.
        o.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void write(File f, String s) throws IOException {
        try (OutputStream o = new FileOutputStream(f)) {
            o.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Wordmark and survivor portrait at full size; null until prepare()
     *  has produced them. */
    static Bitmap logo(Context ctx) {
        return decode(new File(artDir(ctx), "logo.png"), 1);
    }

    static Bitmap survivors(Context ctx) {
        return decode(new File(artDir(ctx), "nxeslot.jpg"), 1);
    }

    /** The backdrop scene, decoded at the requested sample size. Empty when
     *  it is missing or can't be decoded. */
    static List<Bitmap> backdrops(Context ctx, int sample) {
        List<Bitmap> out = new ArrayList<>();
        Bitmap scene = decode(new File(artDir(ctx), "scene.jpg"), sample);
        if (scene != null) {
            out.add(scene);
        }
        return out;
    }

    /** Typefaces by file name from the game's left4dead2/resource folder,
     *  cached including misses; null when the file is missing or unreadable. */
    private static final Map<String, Typeface> fonts = new HashMap<>();

    static synchronized Typeface font(Context ctx, String name) {
        // containsKey is used so a cached null (a missing font) is returned without retrying the
        // file.
        if (fonts.containsKey(name)) return fonts.get(name);
        Typeface tf = null;
        File f = new File(GameImporter.gameDir(ctx), "left4dead2/resource/" + name);
        if (f.isFile()) {
            try {
                tf = Typeface.createFromFile(f);
            } catch (Throwable t) {
                tf = null;
            }
        }
        fonts.put(name, tf);
        return tf;
    }
}
