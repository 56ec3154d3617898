/*
 * Runs as a daemon thread that samples the CPU ticks of every thread in this process every ten
 * seconds, eighteen times, and appends one report per sample to perf.log. Each sample diffs
 * readThreads() against the previous map and turns the tick deltas into percent of one core. It
 * then prints the process total with the battery() reading and the ten busiest threads.
 * readThreads() also fills the static lastCpu map as a side effect, and the report reads it for
 * each thread's last CPU. Failures other than interruption go to CrashLog.write.
 */
package com.elvodor.l4d2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Background CPU diagnosis: samples per-thread CPU time every 10 seconds for 3 minutes after launch into
 *  <external files dir>/perf.log, together with battery level, temperature and current. */
final class CpuMonitor extends Thread {

    /**
     * Eighteen samples INTERVAL_MS apart cover the first three minutes after the thread starts.
     */
    private static final int SAMPLES = 18;          // 18 * 10 s = 3 min
    private static final long INTERVAL_MS = 10_000L;
    /**
     * Tick rate assumed for the /proc stat times; every percentage below divides by it.
     */
    private static final double TICKS_PER_SEC = 100.0; // sysconf(_SC_CLK_TCK)

    private final Context ctx;

    CpuMonitor(Context ctx) {
        super("CpuMonitor");
        this.ctx = ctx.getApplicationContext();
        // Daemon, so the monitor never keeps the process alive on its own.
        setDaemon(true);
    }

    @Override
    public void run() {
        File dir = ctx.getExternalFilesDir(null);
        // With no external files dir, the monitor logs nothing and ends.
        if (dir == null) return;
        File out = new File(dir, "perf.log");
        // The baseline is taken before the first sleep, so the first sample's deltas cover only
        // its own interval.
        Map<String, Long> prev = readThreads();
        // Opened in append mode, so each session adds a new header block after the earlier ones.
        try (PrintWriter w = new PrintWriter(new FileOutputStream(out, true))) {
            String header = "==== session " + new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            w.println(header
                    + " cores=" + Runtime.getRuntime().availableProcessors()
                    + " capacity=" + coreCapacities());
            for (int i = 0; i < SAMPLES; i++) {
                Thread.sleep(INTERVAL_MS);
                Map<String, Long> cur = readThreads();
                List<Map.Entry<String, Long>> top = new ArrayList<>();
                long total = 0;
                for (Map.Entry<String, Long> e : cur.entrySet()) {
                    Long p = prev.get(e.getKey());
                    // A thread missing from the previous map counts its whole cumulative total,
                    // and threads with no new ticks are dropped.
                    long d = e.getValue() - (p != null ? p : 0);
                    if (d > 0) {
                        top.add(new AbstractMap.SimpleEntry<>(e.getKey(), d));
                        total += d;
                    }
                }
                top.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
                // Converts ticks to percent of one core: 500 ticks over 10 s at 100 ticks/s gives
                // 500 * 100 / 100 / 10 = 50%, and values above 100% mean more than one core was
                // busy.
                double totalPct = total * 100.0 / TICKS_PER_SEC / (INTERVAL_MS / 1000.0);
                w.printf(Locale.US, "t=%3ds process=%5.1f%% of one core | battery: %s%n",
                        (i + 1) * INTERVAL_MS / 1000, totalPct, battery());
                // Only the ten largest deltas are printed, since top was sorted in descending
                // order.
                for (int j = 0; j < Math.min(10, top.size()); j++) {
                    Map.Entry<String, Long> e = top.get(j);
                    double p = e.getValue() * 100.0 / TICKS_PER_SEC / (INTERVAL_MS / 1000.0);
                    // Holds the value from the latest readThreads() call, and prints "?" when that
                    // thread's stat line never had enough fields.
                    Integer lc = lastCpu.get(e.getKey());
                    w.printf(Locale.US, "    %5.1f%%  %s  (cpu %s)%n",
                            p, e.getKey(), lc != null ? lc : "?");
                }
                w.flush();
                // The current map becomes the new baseline, so each line reports only its own
                // interval.
                prev = cur;
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable t) {
            // Any error other than interruption, which just ends the loop, is appended to
            // launcher.log.
            CrashLog.write(ctx, "cpu-monitor", t);
        }
    }

    /** Per-core capacities, e.g. "0:255 1:255 6:1024 7:1024"; "?" if any core can't be read. */
    private static String coreCapacities() {
        StringBuilder sb = new StringBuilder();
        int n = Runtime.getRuntime().availableProcessors();
        for (int i = 0; i < n; i++) {
            try (BufferedReader r = new BufferedReader(
                    new FileReader("/sys/devices/system/cpu/cpu" + i + "/cpu_capacity"))) {
                // If any core is unreadable, including a null readLine, the whole result becomes
                // "?".
                sb.append(i).append(':').append(r.readLine().trim()).append(' ');
            } catch (Throwable t) { return "?"; }
        }
        return sb.toString().trim();
    }

    /**
     * Shared across readThreads() calls and updated by each one, using the same "tid:comm" keys as
     * the returned map.
     */
    private static final Map<String, Integer> lastCpu = new HashMap<>();

    /** Map of "tid:comm" -> cumulative (utime + stime) ticks from /proc/self/task. */
    private static Map<String, Long> readThreads() {
        Map<String, Long> m = new HashMap<>();
        // Each entry is one thread of this process, named by its thread id.
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) return m;
        for (File task : tasks) {
            try (BufferedReader r = new BufferedReader(new FileReader(new File(task, "stat")))) {
                String line = r.readLine();
                if (line == null) continue;
                // comm sits in parentheses and may itself contain spaces or ')', so the last ')'
                // marks its end.
                int l = line.indexOf('('), rp = line.lastIndexOf(')');
                if (l < 0 || rp < l) continue;
                String comm = line.substring(l + 1, rp);
                // Skipping ") " leaves the fields from state onward, so f[0] is stat field 3 and
                // f[11] and f[12] are fields 14 and 15.
                String[] f = line.substring(rp + 2).split(" ");
                // /proc stat fields after comm: state is f[0]; utime/stime are f[11]/f[12].
                long ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
                String key = task.getName() + ":" + comm;
                m.put(key, ticks);
                // f[36] is stat field 39, the processor the thread last ran on.
                if (f.length > 36) lastCpu.put(key, Integer.parseInt(f[36])); // CPU the thread last ran on
            } catch (Throwable ignored) {
                // thread died mid-sample
            }
        }
        return m;
    }

    private String battery() {
        try {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything.
            Intent i = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            int lvl = i != null ? i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            // EXTRA_TEMPERATURE is in tenths of a degree, so 312 prints 31.2C, and the current in
            // microamperes is divided down to mA. When the intent or service is missing, -1 and 0
            // are printed instead.
            float temp = i != null ? i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f : 0f;
            long uA = bm != null ? bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) : 0;
            return String.format(Locale.US, "%d%% %.1fC current=%dmA", lvl, temp, uA / 1000);
        } catch (Throwable t) {
            return "?";
        }
    }
}
