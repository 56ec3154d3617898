/*
 * Builds a shareable plain-text report. It starts with app, device, memory, texture-cache,
 * launcher-setting and config lines. Then come filtered excerpts from the game logs and the raw
 * ends of l4d2.log and perf.log. The log sections all read the same file list (two numbered older
 * logs, then the current one) through matchingLines, which keeps only lines holding one of the
 * given substrings. Those lines have their leading "[...]" badges stripped by message. tail
 * supplies the raw endings.
 */
package com.elvodor.l4d2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** Builds a plain-text performance report for sharing. */
final class PerfReport {
    private PerfReport() {}

    static String build(Context context) {
        StringBuilder r = new StringBuilder();
        r.append("L4D2 Recomp performance report\n");

        String version = "?";

        // If the package lookup throws, the version stays "?" and the report still builds.
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {}

        r.append("App: ").append(version)
                .append(GpuProfile.isMali(context) ? " (Mali edition)" : "")
                .append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append(", SoC ")
                .append(Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE)
                .append("\nGPU: ").append(GpuInfo.renderer(context)).append('\n');

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Shifting by 20 turns bytes into whole megabytes, e.g. 3221225472 >> 20 = 3072.
            // Locale.ROOT keeps the digits ASCII whatever the device language is.
            r.append(String.format(Locale.ROOT, "RAM: %d MB total, %d MB free%n",
                    mi.totalMem >> 20, mi.availMem >> 20));
        }

        // A null array prints "off (runtime defaults)". Otherwise its first two elements are
        // joined with a slash, e.g. {512, 768} gives "512/768 MB".
        int[] tc = GameActivity.textureCacheLimitsMb(context);
        // A half-resolution value set in the config is shown verbatim. When it is absent, the line
        // reports "auto (on)" or "auto (off)" from the low-memory check.
        r.append("Low-RAM texture cache: ")
                .append(tc != null ? tc[0] + "/" + tc[1] + " MB" : "off (runtime defaults)")
                .append(", half-resolution textures: ")
                .append(ConfigToml.get(context, "gpu_texture_half_resolution") != null
                        ? ConfigToml.get(context, "gpu_texture_half_resolution")
                        : GameActivity.isLowMemoryDevice(context) ? "auto (on)" : "auto (off)")
                .append("\nSettings: boost=");
        // The settings are loaded once here and reused at the end for the CPU-diagnostics hint.
        // res prints only the height from videoMode, e.g. RES_540 gives 540.
        PowerSettings settings = PowerSettings.load(context);
        r.append(settings.boost)
                .append(" sync=").append(settings.syncDisplay)
                .append(" cap60=").append(settings.cap60Hz)
                .append(" res=").append(settings.videoMode()[1])
                .append(" fps=").append(ConfigToml.getInt(context, "l4d2_fps", 60))
                .append("\nConfig:");

        // Key perf/compat toggles set in the config.
        for (String k : new String[]{"gpu_scene_shading_rate", "anisotropic_override",
                "gpu_pixel_shader_contraction", "vulkan_dynamic_rendering",
                "vulkan_clip_render_area", "vulkan_hoist_shared_memory_uploads",
                "vulkan_pipeline_binary_cache", "async_shader_compilation",
                "resolution_scale", "gpu_force_msaa_off",
                "gpu_direct_resolve_to_texture", "gpu_direct_resolve_texture_only",
                "gpu_direct_resolve_depth_to_texture", "gpu_spirv_implicit_lod_bias",
                "gpu_spirv_specialize_texture_state",
                "vulkan_shared_memory_device_address", "gpu_spirv_ieee_multiply",
                "gpu_spirv_specialize_output_state", "gpu_spirv_specialize_vfetch_endian",
                "vulkan_compute_presentation", "gpu_spirv_specialize_vertex_index_endian",
                "gpu_texture_half_resolution", "gpu_texture_dxt1_16bpp",
                "vulkan_separate_present_queue", "texture_cache_memory_limit_soft",
                "texture_cache_memory_limit_hard", "gpu_turnip_debug",
                "clear_memory_page_state", "readback_memexport"}) {
            // Keys absent from the config are skipped, so an empty config leaves "Config:" with
            // nothing after it.
            String v = ConfigToml.get(context, k);

            if (v != null) r.append(' ').append(k).append('=').append(v);
        }

        r.append("\nCustom driver: ");
        DriverManager.Driver d = DriverManager.selected(context);
        r.append(d != null ? d.libraryName : "none (stock)").append('\n');

        // This session's log plus up to two previous runs, oldest first.
        List<File> files = new ArrayList<>();
        File cur = LaunchReport.gameLog(context);

        // The loop adds l4d2.2.log and then l4d2.1.log before the current log. Files that do not
        // exist are skipped later by the isFile check in matchingLines.
        for (int i = 2; i >= 1; i--) files.add(new File(cur.getParentFile(), "l4d2." + i + ".log"));

        files.add(cur);

        r.append("\n--- GPU and driver ---\n");

        // Non-deduplicated sections keep only the last max matches in log order, here 50.
        appendLines(r, matchingLines(files, 50, false,
                "Vulkan device '", "driverID", "driverName", "driverInfo",
                "Custom Vulkan driver", "Qualcomm proprietary", "TU_DEBUG",
                "torage images", "dynamicRendering", "pipelineFragmentShadingRate",
                "maxStorageBufferRange", "bufferDeviceAddress",
                "Shared memory:", "swapchain", "pipeline binary cache",
                "VK_KHR_", "VK_EXT_", "audio endpoint",
                "Texture-only resolve", "Direct depth resolve",
                "vkCreateGraphicsPipelines failed"));

        r.append("\n--- errors (unique, newest last) ---\n");

        // Errors are deduplicated, so a repeated message appears once, placed at its latest
        // occurrence. At most 30 are kept.
        appendLines(r, matchingLines(files, 30, true,
                "[error]", "[critical]", "FAILED", "Failed",
                "device lost", "has been lost", "async placeholder",
                "WAIT_REG_MEM stuck", "GPU hang?", "memexport"));

        r.append("\n--- frame rate and GPU work ---\n");

        appendLines(r, matchingLines(files, 12, false, "[fps]", "GPU frame stats", "CPU: pinned"));

        r.append("\n--- hang watchdog (last dumps) ---\n");

        appendLines(r, matchingLines(files, 60, false, "[watchdog]"));

        // tail works in bytes, so the excerpt may begin mid-line or even mid-character.
        r.append("\n--- l4d2.log (end) ---\n").append(tail(cur, 5000));

        r.append("\n--- perf.log (end) ---\n")
                .append(tail(new File(LaunchReport.dir(context), "perf.log"), 3500));

        if (!settings.cpuDiagnostics) {
            r.append("\n(CPU diagnostics is off: turn it on in the launcher's Video tab, play 3 minutes, then share this report again.)\n");
        }
        return r.toString();
    }

    private static void appendLines(StringBuilder r, List<String> lines) {
        // An empty list still gets a "(none)" line, so every section header has a body.
        if (lines.isEmpty()) r.append("(none)\n");
        for (String l : lines) r.append(l).append('\n');
    }

    /** Strip the leading bracketed prefixes so repeated messages dedupe. */
    private static String message(String line) {
        // Strip any number of leading "[...] " badges.
        String s = line;

        // Repeatedly drops a leading badge, e.g. "[error] [gpu] device lost" becomes "device
        // lost". A "[" with no following "] " stops the loop and leaves the rest untouched.
        while (s.startsWith("[")) {
            int end = s.indexOf("] ");

            if (end < 0) break;

            s = s.substring(end + 2);
        }

        return s;
    }

    /**
     * Files are read in list order with one shared result. A banner line in a later file therefore
     * discards matches from earlier files too, so the output covers only the newest run that
     * logged the banner.
     */
    private static List<String> matchingLines(List<File> files, int max, boolean dedupe, String... needles) {
        LinkedHashMap<String, String> unique = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>();

        for (File f : files) {
            if (!f.isFile()) continue;

            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line;

                while ((line = in.readLine()) != null) {
                    // The Vulkan instance banner starts a new run: drop what
                    // was collected from earlier runs.
                    if (line.contains("Vulkan instance API version")) {
                        unique.clear();
                        lines.clear();
                    }

                    for (String n : needles) {
                        if (line.contains(n)) {
                            String m = message(line);

                            // Truncation happens before deduplication, so two messages that differ
                            // only after character 300 collapse into one entry.
                            if (m.length() > 300) m = m.substring(0, 300) + "…";

                            if (dedupe) {
                                unique.remove(m); // re-insert so latest occurrence wins order
                                unique.put(m, m);
                            } else {
                                lines.add(m);
                                // Sliding window: with max 12, the 13th match pushes out the
                                // oldest.
                                if (lines.size() > max) lines.remove(0);
                            }

                            // Stopping at the first matching needle adds a line only once, even
                            // when it holds several needles.
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        if (dedupe) {
            // Insertion order puts the newest messages last, so removing from the front keeps the
            // newest max.
            lines.addAll(unique.keySet());
            while (lines.size() > max) lines.remove(0);
        }

        return lines;
    }

    private static String tail(File f, int max) {
        if (!f.isFile()) return "(none)\n";

        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            // Reads only the last max bytes, e.g. a 12000-byte file with max 5000 seeks to 7000
            // and reads 5000. A shorter file is read whole.
            long start = Math.max(0, in.length() - max);
            byte[] b = new byte[(int) (in.length() - start)];
            in.seek(start);
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            // Any read error yields a placeholder instead of failing the whole report.
            return "(unreadable)\n";
        }
    }
}
