/*
 * Runs GameActivity under Robolectric and checks what one game run produces: the pause menu, the
 * HUD text, vsync calls, the CPU monitor thread, and the reports LaunchReport and PerfReport build
 * from logs and exit records. The choreographer is paused, so frames happen only when play
 * advances the main looper clock. ShadowNativeBridge keeps static counters that setUp clears
 * before each test. Settings are saved through PowerSettings or ControlsConfig before play builds
 * the activity, so each run starts from the values a test chose.
 */
package com.elvodor.l4d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** A game run: pause menu, HUD and vsync, CPU diagnostics, and the reports it leaves behind. */
@RunWith(RobolectricTestRunner.class)
public class GameSessionTest {
    /**
     * The application context; settings saved through it are what the activities built in these
     * tests read back.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The bridge counters are static and outlive a test, so they are zeroed here; otherwise
        // vsync and key counts would add up across tests.
        ShadowNativeBridge.reset();
        // With the choreographer paused, frame callbacks run only as the looper clock is advanced,
        // which makes frame counts depend on play's argument alone.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Builds the activity through setup (create, start, resume), then advances the main looper
     * clock in 16 ms steps and runs whatever falls due. For example, play(70) covers 70 × 16 =
     * 1120 ms of simulated time, and play(0) returns right after resume with no frame run.
     */
    private ActivityController<GameActivity> play(int frames) {
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        for (int i = 0; i < frames; i++) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        return c;
    }

    /**
     * Returns the first TextView in the window whose text is exactly s, or null when none shows
     * it.
     */
    private static TextView text(GameActivity a, String s) {
        return Touches.find(a.getWindow().getDecorView(), TextView.class, s);
    }

    /**
     * Loads, changes and saves power settings; the tests call it before play so the run sees the
     * new overlay and diagnostics values.
     */
    private static void power(Context ctx, int overlay, boolean cpuDiagnostics) {
        PowerSettings p = PowerSettings.load(ctx);
        p.overlay = overlay;
        p.cpuDiagnostics = cpuDiagnostics;
        p.save(ctx);
    }

    @Test
    public void pauseMenuFromMenuButtonAndBack() {
        ControlsConfig cc = ControlsConfig.load(ctx);
        // With touch controls set to never, the menu button is still expected to be on screen and
        // no pad is reported as connected.
        cc.mode = ControlsConfig.MODE_NEVER;
        cc.save(ctx);
        GameActivity a = play(0).get();
        assertFalse(ShadowNativeBridge.padConnected);
        String title = a.getString(R.string.menu_title);
        text(a, "☰").performClick();
        assertNotNull(text(a, title));
        // The first back press closes the open menu, so the title is gone.
        a.onBackPressed();
        assertNull(text(a, title));
        // A second back press brings the menu back, which lets the overlay entry below be found
        // and clicked.
        a.onBackPressed();
        String off = a.getString(R.string.menu_overlay, a.getString(R.string.overlay_off));
        // Clicking the overlay entry moves it from off to FPS and saves that at once, as the
        // reloaded settings show.
        text(a, off).performClick();
        assertNotNull(text(a, a.getString(R.string.menu_overlay, a.getString(R.string.overlay_fps))));
        assertEquals(PowerSettings.OVERLAY_FPS, PowerSettings.load(ctx).overlay);
        text(a, a.getString(R.string.menu_runtime_settings)).performClick();
        // The runtime settings entry sends the single key 0 to the native bridge and closes the
        // menu.
        assertEquals(Collections.singletonList(0), ShadowNativeBridge.overlayKeys);
        assertNull(text(a, title));
    }

    @Test
    public void hudShowsGuestFpsAndVsyncFollowsSyncDisplay() {
        power(ctx, PowerSettings.OVERLAY_DETAILED, false);
        // 70 frames is 1120 ms of looper time, long enough for the HUD to have shown a reading.
        ActivityController<GameActivity> c = play(70);
        String shown = Touches.findWhere(c.get().getWindow().getDecorView(), TextView.class,
                t -> t.getText().toString().contains(" FPS")).getText().toString();
        // The detailed HUD has a first line "<fps> FPS  ·  <ms> ms (max <n>)" and then a line that
        // starts with CPU; (?s) lets .* run across the newline.
        assertTrue(shown, shown.matches("(?s)\\d+ FPS  ·  [\\d.]+ ms \\(max \\d+\\)\nCPU.*"));
        assertTrue(ShadowNativeBridge.vsyncs > 0);
        // A run that reached frames counts as ran; takeRanSession reports it.
        assertTrue("the game got running", LaunchReport.takeRanSession(ctx));

        c.pause().stop().destroy();
        // Counters are cleared so the second run's vsync count starts from zero and isn't mixed
        // with the first run's.
        ShadowNativeBridge.reset();
        PowerSettings p = PowerSettings.load(ctx);
        p.syncDisplay = false;
        p.save(ctx);
        play(70);
        // With sync display off, the same 70 frames make no vsync call at all.
        assertEquals(0, ShadowNativeBridge.vsyncs);
    }

    /**
     * Writes a file into the launch report directory, where LaunchReport and PerfReport read logs
     * from.
     */
    private File log(String name, String text) throws Exception {
        return GameImporterTest.write(new File(LaunchReport.dir(ctx), name), text.getBytes());
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * Collects every live thread named CpuMonitor by scanning all threads in the JVM.
     */
    private static Set<Thread> monitors() {
        Set<Thread> out = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("CpuMonitor")) out.add(t);
        return out;
    }

    @Test
    public void cpuDiagnosticsWritesPerfLog() throws Exception {
        power(ctx, PowerSettings.OVERLAY_OFF, true);
        Set<Thread> before = monitors();
        ActivityController<GameActivity> c = play(0);
        Set<Thread> started = monitors();
        // Removing the monitors that already existed leaves only threads started by this run, even
        // if earlier tests left some alive; exactly one is expected.
        started.removeAll(before);
        assertEquals(1, started.size());
        c.pause().stop().destroy();
        // Waits up to 5 s for the monitor to end after destroy, so perf.log is read only once it
        // has been written.
        started.iterator().next().join(5000);
        String perf = read(new File(ctx.getExternalFilesDir(null), "perf.log"));
        assertTrue(perf, perf.startsWith("==== session ") && perf.contains(" cores="));
    }

    @Test
    public void failedRunsAndNativeCrashesAreReportedOnce() throws Exception {
        // play(0) runs no guest frame, so this run counts as failed.
        play(0).pause().stop().destroy();   // no guest frame: the run failed
        log("l4d2.log", "[info] ok\n[error] Vulkan device lost\n[warn] no Vulkan support\n"
                + "vkCreateGraphicsPipelines failed\nVulkan instance API version 1.3\n"
                + "vkCreateGraphicsPipelines failed\n");
        String failure = LaunchReport.takeFailure(ctx);
        // The failure text ends with the error and warning messages, their tags stripped; the info
        // line is left out.
        assertTrue(failure, failure.endsWith("Vulkan device lost\nno Vulkan support"));
        // A failure is taken only once: the second call returns null.
        assertNull(LaunchReport.takeFailure(ctx));
        assertFalse(LaunchReport.takeRanSession(ctx));
        assertEquals(1, LaunchReport.pipelineFailures(ctx));

        ShadowActivityManager am = shadowOf(ctx.getSystemService(ActivityManager.class));
        // Records a native crash with status 11 for the app's ":game" process; the trace holds
        // NUL-separated pieces.
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(ctx.getPackageName() + ":game")
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(5000).setStatus(11)
                .setTraceInputStream(new ByteArrayInputStream(
                        "\0#00 pc 42 libmain.so (sub_82001234)\0noise\0".getBytes())).build());
        String crash = LaunchReport.takeNativeCrash(ctx);
        // The crash report gives the signal from the status and puts the stack frame on its own
        // line, while the other trace piece is dropped.
        assertTrue(crash, crash.contains("signal 11") && crash.contains("\n#00 pc 42 libmain.so (sub_82001234)"));
        assertFalse(crash.contains("noise"));
        // The native crash is also handed out only once.
        assertNull(LaunchReport.takeNativeCrash(ctx));
        // Exactly two files whose names start with "crash-" are expected in the report directory
        // by now.
        assertEquals(2, LaunchReport.dir(ctx).list((d, n) -> n.startsWith("crash-")).length);
    }

    @Test
    public void performanceReportGathersSettingsAndLogs() throws Exception {
        ShadowGLES20.renderer = "Mali-G715";
        // The cached renderer is cleared so GpuInfo reads the new renderer string again.
        GpuInfo.renderer = null;
        GameImporter.writeConfig(ctx, "resolution_scale = 2\n");
        // The rotated log holds the older session, so its reading 20 comes before the current
        // log's 30 and 31 in the report.
        log("l4d2.1.log", "[fps] 20\n");
        log("l4d2.log", "[fps] 30\n[error] Failed A\n[error] [gpu] Failed A\n[fps] 31\n");
        log("perf.log", "==== session x\n");
        String r = PerfReport.build(ctx);
        assertTrue(r, r.contains(" (Mali edition)\n"));
        assertTrue(r.contains("\nGPU: Mali-G715\n"));
        assertTrue(r.contains("\nConfig: resolution_scale=2\n"));
        assertTrue(r.contains("Custom driver: none (stock)"));
        // "[error] Failed A" and "[error] [gpu] Failed A" both become "Failed A", and the failure
        // section shows it only once.
        assertTrue(r.contains("---\nFailed A\n\n"));
        assertTrue(r.contains("---\n20\n30\n31\n"));
        assertTrue(r.contains("--- perf.log (end) ---\n==== session x\n"));
        assertTrue(r.contains("CPU diagnostics is off"));
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        // The default handler in place is kept and put back in finally, so other tests in the same
        // JVM keep their handler.
        Thread.UncaughtExceptionHandler given = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            // Starting the activity installs the app's handler over the recording one set just
            // above.
            play(0);
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
            t.start();
            t.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(given);
        }
        String log = read(new File(ctx.getExternalFilesDir(null), "launcher.log"));
        assertTrue(log, log.contains(" uncaught on worker\n") && log.contains("IllegalStateException: boom"));
        // The app's handler writes the exception to launcher.log and then passes it to the handler
        // that was there before, once.
        assertEquals(1, handedOn.size());
    }
}
