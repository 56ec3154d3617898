package com.elvodor.l4d2;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Custom Vulkan drivers that the user installs from a .zip (a meta.json naming its library in
 * "libraryName", beside the library files) into files/drivers/<name>/, and the one chosen.
 */
final class DriverManager {
    private DriverManager() {}

    static final class Driver {
        final File dir;            // the installed driver's folder
        final String libraryName;  // the Vulkan library file in it

        Driver(File dir, String libraryName) {
            this.dir = dir;
            this.libraryName = libraryName;
        }
    }

    private static final String PREFS = "drivers";

    private static File root(Context c) {
        return new File(c.getFilesDir(), "drivers");
    }

    /** The driver in a folder, or null when its meta.json or library is missing. */
    private static Driver read(File dir) {
        try {
            String lib = meta(dir).optString("libraryName", "");
            return !lib.isEmpty() && new File(dir, lib).isFile() ? new Driver(dir, lib) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject meta(File dir) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, "meta.json").toPath()),
                StandardCharsets.UTF_8));
    }

    static Driver install(Context c, Uri zip) throws IOException {
        File staging = new File(root(c), ".installing");
        GameImporter.deleteRecursive(staging);
        if (!staging.mkdirs()) throw new IOException("Cannot create " + staging);
        try (InputStream in = c.getContentResolver().openInputStream(zip)) {
            if (in == null) throw new IOException(c.getString(R.string.err_open_file));
            ZipInputStream zin = new ZipInputStream(in);
            byte[] buf = new byte[65536];
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Entries are unpacked by file name only, so no path can leave the folder.
                String name = new File(e.getName()).getName();
                if (e.isDirectory() || name.isEmpty()) continue;
                try (OutputStream out = new FileOutputStream(new File(staging, name))) {
                    for (int n; (n = zin.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
        }
        JSONObject meta;
        try {
            meta = meta(staging);
        } catch (Exception e) {
            GameImporter.deleteRecursive(staging);
            throw new IOException(c.getString(R.string.err_driver_no_meta), e);
        }
        String lib = meta.optString("libraryName", "");
        if (lib.isEmpty() || !new File(staging, lib).isFile()) {
            GameImporter.deleteRecursive(staging);
            throw new IOException(c.getString(R.string.err_driver_no_lib, lib));
        }
        String name = meta.optString("name", lib).replaceAll("[^A-Za-z0-9._-]", "_");
        File dir = new File(root(c), name.startsWith(".") ? "_" + name : name);
        GameImporter.deleteRecursive(dir);
        if (!staging.renameTo(dir)) throw new IOException("Cannot create " + dir);
        return new Driver(dir, lib);
    }

    static List<Driver> installed(Context c) {
        List<Driver> out = new ArrayList<>();
        File[] dirs = root(c).listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                Driver drv = d.getName().startsWith(".") ? null : read(d);
                if (drv != null) out.add(drv);
            }
        }
        return out;
    }

    /** Keeps the choice; null goes back to the stock driver. */
    static void select(Context c, Driver driver) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("selected", driver != null ? driver.dir.getName() : null).apply();
    }

    /** The chosen driver while its library is still there, else null. */
    static Driver selected(Context c) {
        String name = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("selected", null);
        return name == null ? null : read(new File(root(c), name));
    }
}
