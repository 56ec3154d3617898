package com.elvodor.l4d2;

import android.content.Context;
import android.os.Build;
import android.os.PerformanceHintManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pins the busiest game threads to fast cores and, on API 31+, reports frame
 * work to a performance hint session. Failures are ignored silently.
 */
final class PerfBoost {
    static final int OFF = 0;
    static final int STEADY = 1;
    /** Reports at least 1.5x the frame budget as the work duration. */
    static final int MAX = 2;

    private static final long TARGET_NS = 16_666_667L; // 60 Hz frame budget
    private static final int THREADS = 4;
    private static final long REPICK_MS = 10_000L;
    private final int mode;
    private final Object manager;

    private final Map<Integer, Long> lastCpu = new HashMap<>();
    private int[] tids = new int[0];
    private long lastPick;
    private Object session;

    private PerfBoost(int mode, Object manager) {
        this.mode = mode;
        this.manager = manager;
    }

    static PerfBoost start(Context context, int mode) {
        if (mode == OFF) return null;
        Object manager = Build.VERSION.SDK_INT >= 31 ? hintManager(context) : null;
        return new PerfBoost(mode, manager);
    }

    private static Object hintManager(Context context) {
        PerformanceHintManager m = context.getSystemService(PerformanceHintManager.class);
        // A negative preferred rate means hint sessions are unsupported, so no manager is kept.
        if (m == null || m.getPreferredUpdateRateNanos() < 0) return null;
        return m;
    }

    /** Called per frame with the frame's work duration in nanoseconds. */
    void onFrame(long workNs) {
        long now = System.currentTimeMillis();
        // The first pick runs on the first frame because lastPick starts at 0. Until any threads
        // are pinned it retries every 2 s, then every 10 s.
        if (now - lastPick > (tids.length == 0 ? 2_000 : REPICK_MS)) {
            lastPick = now;
            // Returns nothing on the first call, since the deltas need an earlier sample. That
            // leaves tids empty, so the 2 s retry applies.
            int[] hot = busiestThreads();
            int[] sorted = hot.clone();
            Arrays.sort(sorted);
            // Compares sorted copies because busiestThreads orders by load. The binarySearch below
            // also needs sorted input.
            if (hot.length > 0 && !Arrays.equals(sorted, tids)) {
                // Unpin threads that cooled down so they can spread again.
                int[] cooled = Arrays.stream(tids)
                        .filter(t -> Arrays.binarySearch(sorted, t) < 0)
                        .toArray();
                if (cooled.length > 0) NativeBridge.unpinThreads(cooled);
                tids = sorted;
                NativeBridge.pinThreadsToFastCores(hot);
                // The session is rebuilt only when the pinned set changes.
                if (manager != null) newSession(sorted);
            }
        }
        // For example, a 10 ms frame in MAX mode reports max(10 ms, 16,666,667 ns) * 3 / 2 =
        // 25,000,000 ns.
        if (session != null) {
            // Max mode: report at least 1.5x the target so the hint session
            // asks for more performance.
            report(mode == MAX ? Math.max(workNs, TARGET_NS) * 3 / 2 : workNs);
        }
    }

    private void newSession(int[] threads) {
        try {
            PerformanceHintManager.Session s =
                    ((PerformanceHintManager) manager).createHintSession(threads, TARGET_NS);
            if (s == null) return;
            // The old session is closed only after a new one exists, so a failed create keeps the
            // previous session.
            close();
            session = s;
        } catch (Throwable ignored) {}
    }

    private void report(long ns) {
        try {
            ((PerformanceHintManager.Session) session).reportActualWorkDuration(Math.max(1, ns));
        } catch (Throwable ignored) {}
    }

    void close() {
        if (session == null) return;
        try {
            ((PerformanceHintManager.Session) session).close();
        } catch (Throwable ignored) {}
        session = null;
    }

    /** Top threads by CPU usage since the previous call. */
    private int[] busiestThreads() {
        File dir = new File("/proc/self/task");
        File[] list = dir.listFiles();
        if (list == null) return new int[0];
        List<long[]> deltas = new ArrayList<>();
        Map<Integer, Long> now = new HashMap<>();
        for (File f : list) {
            int tid;
            try {
                tid = Integer.parseInt(f.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            long cpu = cpuTicks(new File(f, "stat"));
            if (cpu < 0) continue;
            now.put(tid, cpu);
            Long prev = lastCpu.get(tid);
            // New threads have no earlier sample and are skipped until the next pick. Threads with
            // no new ticks never rank. lastCpu is replaced below, so exited threads drop out.
            if (prev != null && cpu > prev) deltas.add(new long[]{tid, cpu - prev});
        }
        lastCpu.clear();
        lastCpu.putAll(now);
        deltas.sort((a, b) -> Long.compare(b[1], a[1]));
        int n = Math.min(THREADS, deltas.size());
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = (int) deltas.get(i)[0];
        return out;
    }

    /** utime+stime in ticks from /proc/self/task/<tid>/stat. */
    static long cpuTicks(File stat) {
        try (FileInputStream in = new FileInputStream(stat)) {
            // A single read of up to 512 bytes. If utime and stime are not in that read, parsing
            // throws and this returns -1.
            byte[] buf = new byte[512];
            int len = in.read(buf);
            if (len <= 0) return -1;
            String s = new String(buf, 0, len, StandardCharsets.US_ASCII);
            // Fields after the ")" comm terminator: state is [0]; utime and
            // stime are 11 and 12 of this array.
            String[] f = s.substring(s.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);
        } catch (Throwable e) {
            return -1;
        }
    }
}
