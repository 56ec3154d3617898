/*
 * Records uncaught Java exceptions in launcher.log, then passes each one on to the default handler
 * that was installed before. install() chains the handlers, and write() appends a timestamped
 * block with the location, device, app version and stack trace. Other code, such as CpuMonitor,
 * also calls write() directly.
 */
package com.elvodor.l4d2;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Appends an uncaught crash to launcher.log in the app's external files dir (or the internal files dir)
 *  before handing it on to the previous default handler. Plain Java stacks only. */
final class CrashLog {

    private CrashLog() {}

    static void install(Context ctx) {
        Context app = ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is called after logging, so the normal crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            write(app, "uncaught on " + t.getName(), e);
            if (previous != null) previous.uncaughtException(t, e);
        });
    }

    static void write(Context ctx, String where, Throwable e) {
        try {
            File dir = ctx.getExternalFilesDir(null);
            // Falls back to internal storage when no external files dir is available.
            if (dir == null) dir = ctx.getFilesDir();
            File out = new File(dir, "launcher.log");
            // Append mode keeps the entries from earlier crashes.
            try (PrintWriter w = new PrintWriter(new FileOutputStream(out, true))) {
                SimpleDateFormat sdf =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                w.println("==== " + sdf.format(new Date()) + " " + where);
                String version;
                // If the version lookup fails, "?" is printed instead and the entry is still
                // written.
                try {
                    version = ctx.getPackageManager().getPackageInfo(
                            ctx.getPackageName(), 0).versionName;
                } catch (Throwable t) { version = "?"; }
                w.println("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                        + "), " + Build.MANUFACTURER + " " + Build.MODEL + ", app " + version);
                e.printStackTrace(w);
            }
        } catch (Throwable ignored) {
            // nowhere left to report from
        }
    }
}
