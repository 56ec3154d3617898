/*
 * Tracks the last game run through a one-word state file and builds plain-text failure reports for
 * the player. markStarted and markRunning write "started" and "running". takeRanSession and
 * takeFailure each consume one of these states by overwriting it, so each outcome is reported at
 * most once. Reports combine device details with the last error lines of l4d2.log, or, from API
 * 30, with the newest native crash of the ":game" process; that crash's trace and summary are
 * saved beside the log. File errors are swallowed throughout and show up as empty or missing data.
 */
package com.elvodor.l4d2;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class LaunchReport {
    private static final String STATE_FILE = "launch_state";
    private static final int MAX_LINES = 14;

    private LaunchReport() {
    }

    static File dir(Context c) {
        // External app storage can be unavailable, in which case internal files are used. Every
        // file here lives in this one directory.
        File dir = c.getExternalFilesDir(null);
        return dir != null ? dir : c.getFilesDir();
    }

    static File gameLog(Context c) {
        return new File(dir(c), "l4d2.log");
    }

    // State machine: started -> running -> checked | reported.
    // "started" still present at the next check => the previous game run failed.
    static void markStarted(Context c) {
        write(c, "started");
    }

    // The game session got running.
    static void markRunning(Context c) {
        write(c, "running");
    }

    static boolean takeRanSession(Context c) {
        File f = new File(dir(c), STATE_FILE);
        // Only the exact word "running" counts. It is replaced by "checked" so the next call
        // returns false.
        if (!f.exists() || !read(f).trim().equals("running")) return false;
        write(c, "checked");
        return true;
    }

    private static final Pattern CRASH_LINE = Pattern.compile(
        "sub_[0-9A-Fa-f]{8}|lib\\w+\\.so|SIG[A-Z]+|SEGV_|BUS_|fault addr|Abort message|rex::|__imp__|std::");
    private static final String CRASH_TS_FILE = "last_native_crash";

    static int pipelineFailures(Context c) {
        File log = gameLog(c);
        if (!log.exists()) return 0;
        int n = 0;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8))) {
            // Only failures since the last Vulkan instance creation count.
            String line;
            while ((line = r.readLine()) != null) {
                // e.g. the lines fail, instance, fail, fail give 2, because each instance line
                // resets the count.
                if (line.contains("Vulkan instance API version")) n = 0;
                else if (line.contains("vkCreateGraphicsPipelines failed")) n++;
            }
        } catch (Throwable t) {
        }
        return n;
    }

    // Returns the failure block to show the player, or null when the last run
    // is acceptable. Consumes the started marker.
    static String takeFailure(Context c) {
        File f = new File(dir(c), STATE_FILE);
        // A run that never reached markRunning leaves "started". Overwriting it with "reported"
        // makes the next call return null.
        if (!f.exists() || !read(f).trim().equals("started")) return null;
        write(c, "reported");

        StringBuilder sb = new StringBuilder();
        sb.append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
          .append(", Android ").append(Build.VERSION.RELEASE)
          .append(", ").append(Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE)
          .append('\n');
        sb.append("GPU: ").append(GpuInfo.renderer(c)).append("\n\n");

        String tail = interestingLogLines(gameLog(c));
        // With no matching log lines, the failure is labelled a native crash.
        sb.append(tail.isEmpty() ? "(l4d2.log has no errors: native crash)" : tail);
        return sb.toString().trim();
    }

    // Report of the game process's last native crash, once per crash.
    // Saves the trace as crash-*.tombstone and the summary as crash-*.txt.
    static String takeNativeCrash(Context c) {
        // getHistoricalProcessExitReasons needs API 30. Any later error also yields null instead
        // of a report.
        if (Build.VERSION.SDK_INT < 30) return null;
        try {
            return takeNativeCrashApi30(c);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String takeNativeCrashApi30(Context c) throws Exception {
        ActivityManager am = c.getSystemService(ActivityManager.class);
        List<ApplicationExitInfo> exits =
            am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 10);

        long lastSeen;
        try {
            // A missing file reads as an empty string, which fails to parse and leaves lastSeen at
            // 0, so every listed crash counts as new.
            lastSeen = Long.parseLong(read(new File(dir(c), CRASH_TS_FILE)).trim());
        } catch (NumberFormatException e) {
            lastSeen = 0;
        }

        ApplicationExitInfo best = null;
        for (ApplicationExitInfo e : exits) {
            String proc = e.getProcessName();
            // Picks the newest native crash newer than the last reported one, from a process whose
            // name ends in ":game". Other processes and other exit reasons are ignored.
            if (e.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                    && proc != null && proc.endsWith(":game")
                    && e.getTimestamp() > lastSeen
                    && (best == null || e.getTimestamp() > best.getTimestamp())) {
                best = e;
            }
        }
        if (best == null) return null;
        // The timestamp is stored before the trace is read, so a crash is reported only once even
        // if later steps fail.
        writeFile(new File(dir(c), CRASH_TS_FILE), Long.toString(best.getTimestamp()).getBytes(StandardCharsets.UTF_8));

        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT);
        String name = fmt.format(new Date(best.getTimestamp()));

        byte[] tombstone = new byte[0];
        try (InputStream in = best.getTraceInputStream()) {
            if (in != null) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                // Copies the trace in 64 KiB chunks until read returns 0 or -1.
                for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                tombstone = os.toByteArray();
            }
        }

        if (tombstone.length > 0) {
            writeFile(new File(dir(c), "crash-" + name + ".tombstone"), tombstone);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
          .append(", Android ").append(Build.VERSION.RELEASE).append('\n');
        sb.append("Native crash at ").append(name)
          .append(", signal ").append(best.getStatus());
        if (best.getDescription() != null) sb.append(" (").append(best.getDescription()).append(')');
        sb.append('\n');

        int kept = 0;
        // Scans the trace's printable runs of at least 5 characters and keeps up to 60 that match
        // backtrace or signal patterns.
        for (String ln : printableRuns(tombstone, 5)) {
            if (CRASH_LINE.matcher(ln).find()) {
                sb.append(ln).append('\n');
                if (++kept >= 60) break;
            }
        }
        if (kept == 0) {
            sb.append("(no readable backtrace; see crash-").append(name).append(".tombstone)\n");
        }
        String result = sb.toString().trim();
        writeFile(new File(dir(c), "crash-" + name + ".txt"),
                  result.getBytes(StandardCharsets.UTF_8));
        return result;
    }

    // Minimal Unix `strings` replacement: runs of printable ASCII >= minLen chars.
    private static List<String> printableRuns(byte[] data, int minLen) {
        List<String> out = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        for (byte b : data) {
            int ch = b & 0xff;
            if (ch >= 0x20 && ch < 0x7f) {
                run.append((char) ch);
            } else {
                if (run.length() >= minLen) out.add(run.toString());
                run.setLength(0);
            }
        }
        if (run.length() >= minLen) out.add(run.toString());
        return out;
    }

    private static void writeFile(File f, byte[] data) {
        // Overwrites the file. Failures are ignored.
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(data);
        } catch (Throwable ignored) {
        }
    }

    private static String interestingLogLines(File log) {
        ArrayDeque<String> lines = new ArrayDeque<>();
        if (!log.exists()) return "";
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String lower = line.toLowerCase(Locale.ROOT);
                // Keeps error and critical lines, plus warnings that mention vulkan or support,
                // matched case-insensitively.
                boolean keep = lower.contains("[error]") || lower.contains("[critical]")
                        || (lower.contains("[warn") && (lower.contains("vulkan") || lower.contains("support")));
                if (!keep) continue;
                // Drop the leading "[tag] " prefix.
                int tag = line.indexOf("] ");
                // Only the first bracketed tag is dropped: "[gpu] [error] boom" becomes "[error]
                // boom".
                if (tag > 0 && line.startsWith("[")) line = line.substring(tag + 2);
                lines.addLast(line);
                // Keeps only the last 14 matching lines, dropping the oldest.
                if (lines.size() > MAX_LINES) lines.removeFirst();
            }
        } catch (Throwable t) {
        }
        return String.join("\n", lines);
    }

    private static void write(Context c, String state) {
        try (FileOutputStream os = new FileOutputStream(new File(dir(c), STATE_FILE))) {
            os.write(state.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }

    private static String read(File f) {
        try (FileInputStream is = new FileInputStream(f)) {
            // Reads at most 64 bytes in one call, enough for the state words and a millisecond
            // timestamp.
            byte[] buf = new byte[64];
            int n = is.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
        } catch (Throwable t) {
            return "";
        }
    }
}
