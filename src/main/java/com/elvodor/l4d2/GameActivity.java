package com.elvodor.l4d2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/**
 * Runs the native runtime inside an SDL view and hosts the touch-controls overlay,
 * the in-game menu and the frame-rate HUD. The activity is always sensor landscape.
 */
public class GameActivity extends SDLActivity implements GameMenu.Host {
    private TouchControlsView touchView;
    private TextView overlayText;
    private TextView menuButton;
    private GameMenu menu;
    private ControlsConfig controls;
    private InputManager inputManager;
    private PowerSettings power;
    private PerfBoost boost;
    private CpuMonitor cpuMonitor;
    private boolean nativeReady;
    private boolean padAttached;

    private final InputManager.InputDeviceListener deviceListener =
            new InputManager.InputDeviceListener() {
                @Override public void onInputDeviceAdded(int id) { updateTouchVisibility(); }
                @Override public void onInputDeviceRemoved(int id) { updateTouchVisibility(); }
                @Override public void onInputDeviceChanged(int id) { updateTouchVisibility(); }
            };
    private final FrameLoop frameLoop = new FrameLoop();

    // Whatever orientation SDL asks for, stay in sensor landscape.
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // The requested size, resizability and hint are ignored.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected String[] getLibraries() {
        // Loaded in this order. The shared C++ runtime comes first so the later libraries can
        // resolve against it.
        return new String[] {"c++_shared", "rexruntime", "main"};
    }

    // Native entry point.
    @Override
    protected String getMainFunction() {
        return "main";
    }

    @Override
    protected String[] getArguments() {
        List<String> argv = new ArrayList<>(Arrays.asList(
                "--game_data_root=" + GameImporter.gameDir(this).getAbsolutePath(),
                "--user_data_root=" + GameImporter.userDir(this).getAbsolutePath(),
                "--gpu_plugin=xenos",
                // Log to a file flushed every second, so a hang still leaves a log behind.
                "--log_file=" + LaunchReport.gameLog(this).getAbsolutePath(),
                "--log_flush_interval=1"));
        // Periodic guest FPS log, unless config.toml sets its own interval.
        if (ConfigToml.get(this, "guest_fps_log_seconds") == null)
            argv.add("--guest_fps_log_seconds=5");
        // Boot at the chosen video mode, unless config.toml scales the resolution.
        PowerSettings boot = PowerSettings.load(this);
        // Both conditions must hold: a non-zero saved resolution, and a resolution_scale of 1 or
        // less. Any config.toml scale above 1 leaves the video mode to the runtime.
        if (boot.resolution != 0 && ConfigToml.getInt(this, "resolution_scale", 1) <= 1) {
            int[] sized = boot.videoMode();
            argv.add("--video_mode_width=" + sized[0]);
            argv.add("--video_mode_height=" + sized[1]);
        }
        // Half-resolution textures on low-memory devices, unless config.toml sets it.
        if (ConfigToml.get(this, "gpu_texture_half_resolution") == null
                && isLowMemoryDevice(this))
            argv.add("--gpu_texture_half_resolution=true");
        // Texture-cache limits tiered by total RAM, unless config.toml sets either one.
        int[] tex = textureCacheLimitsMb(this);
        // Both limits are passed or neither. Setting either key in config.toml drops the
        // RAM-tiered pair entirely.
        if (tex != null
                && ConfigToml.get(this, "texture_cache_memory_limit_soft") == null
                && ConfigToml.get(this, "texture_cache_memory_limit_hard") == null) {
            argv.add("--texture_cache_memory_limit_soft=" + tex[0]);
            argv.add("--texture_cache_memory_limit_hard=" + tex[1]);
        }
        // Frame statistics go with the CPU diagnostics setting.
        if (boot.cpuDiagnostics) argv.add("--gpu_frame_stats=true");
        // Custom GPU driver selected by the user (Adreno only).
        DriverManager.Driver driver = GpuInfo.isAdreno(this)
                ? DriverManager.selected(this) : null;
        if (driver != null) {
            // Both directory arguments are passed with a trailing slash.
            argv.add("--gpu_driver_dir=" + driver.dir.getAbsolutePath() + "/");
            argv.add("--gpu_driver_lib=" + driver.libraryName);
            argv.add("--gpu_hook_lib_dir=" + getApplicationInfo().nativeLibraryDir + "/");
        }
        return argv.toArray(new String[0]);
    }

    /** True when total system RAM is at most 4.5 GB. */
    static boolean isLowMemoryDevice(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 4608 MB is 4.5 GB, so a device reporting exactly 4.5 GB still counts as low-memory.
        return mi.totalMem <= 4608L * 1024L * 1024L;
    }

    /** Texture-cache limits {soft, hard} in MB tiered by total RAM, or null to keep the
     *  runtime's default. */
    static int[] textureCacheLimitsMb(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return null;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Converts bytes to MB. For example, 6 GB of total RAM gives 6144 MB, which falls in the
        // {256, 512} tier.
        long totalMb = mi.totalMem >> 20;
        if (totalMb < 5 * 1024L) return new int[] {160, 320};   // under 5 GB
        if (totalMb < 7 * 1024L) return new int[] {256, 512};   // 5 to 7 GB
        return null;                                            // 7 GB and more: default
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GpuProfile.ensure(this);       // before the native libraries load
        CrashLog.install(this);
        super.onCreate(savedInstanceState);
        // Keep the screen on while playing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Extend into the display cutout.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        hideSystemBars();
        power = PowerSettings.load(this);
        applyPowerSettings();
        // Everything below depends on working libraries and an SDL layout. Without them, menu
        // stays null (back keeps its default behaviour) and nativeReady stays false (the frame
        // loop never starts).
        if (!mBrokenLibraries && mLayout != null) {
            nativeReady = true;
            LaunchReport.markStarted(this);
            controls = ControlsConfig.load(this);
            touchView = new TouchControlsView(this, controls, /* editing */ false);
            touchView.setListener(new TouchControlsView.Listener() {
                @Override
                public void onState(int buttons, float lx, float ly,
                                     float rx, float ry, float lt, float rt) {
                    // Ignore touch state while no virtual pad is attached.
                    if (padAttached)
                        NativeBridge.setVirtualPadState(buttons, lx, ly, rx, ry, lt, rt);
                }
                @Override
                public void onOverlayKey(int key) {
                    // The settings key opens this menu; every other key goes to the runtime.
                    if (key == NativeBridge.OVERLAY_SETTINGS) openMenu();
                    else NativeBridge.pressOverlayKey(key);
                }
            });
            mLayout.addView(touchView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            addOverlayText();
            addMenuButton();
            menu = new GameMenu(this, mLayout, this);
            boost = PerfBoost.start(this, power.boost);

            if (Build.VERSION.SDK_INT >= 33) registerBackCallback();

            inputManager = (InputManager) getSystemService(INPUT_SERVICE);
            // A null handler delivers the callbacks on this thread's looper, so device events run
            // on the main thread alongside the rest of the UI.
            inputManager.registerInputDeviceListener(deviceListener, null);
            // The listener only fires on later changes, so the current pad state is applied once
            // here.
            updateTouchVisibility();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when native setup succeeded; the loop calls into NativeBridge on every frame.
        if (nativeReady) frameLoop.start();
    }

    @Override
    protected void onPause() {
        // Stops polling before pausing, and releases held touches so no virtual input stays
        // pressed while the activity is in the background.
        frameLoop.stop();
        if (touchView != null) touchView.releaseAll();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        frameLoop.stop();
        if (boost != null) boost.close();
        if (cpuMonitor != null) cpuMonitor.interrupt();
        if (inputManager != null) inputManager.unregisterInputDeviceListener(deviceListener);
        super.onDestroy();
    }

    // Per display frame: reads the guest's presented-frame counter, derives frame intervals
    // from its deltas, and every half second updates the HUD and decides whether display
    // vsync is signalled to the runtime.
    private final class FrameLoop implements Choreographer.FrameCallback {
        /**
         * -1 means no sample yet. start() resets it, so the time spent paused is never measured as
         * one long frame.
         */
        private long lastFrames = -1;
        private long lastFrameNanos;
        private long worstFrameNanos;
        private long windowStart;
        private long windowFrames;
        private boolean signalVsync;
        private boolean firstFrameSeen;        // set on the first presented guest frame
        private boolean running;
        private long cpuTicksBefore = -1;      // previous /proc/self/stat sample
        private long slowLineTime;             // when slowLine was last refreshed
        private String slowLine = "";

        void start() {
            if (running) return;
            running = true;
            lastFrames = -1;
            windowStart = 0;
            windowFrames = 0;
            worstFrameNanos = 0;
            Choreographer.getInstance().postFrameCallback(this);
        }

        void stop() {
            if (!running) return;
            running = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }

        @Override
        public void doFrame(long frameNanos) {
            if (!running) return;
            // Uses the decision made at the last half-second boundary, so vsync signalling lags a
            // refresh-rate change by up to half a second.
            if (signalVsync) NativeBridge.onDisplayVsync();
            long frames = NativeBridge.guestFramesPresented();
            if (lastFrames < 0) {
                lastFrames = frames;
                lastFrameNanos = frameNanos;
            } else if (frames != lastFrames) {
                // Average across all guest frames presented since the last callback.
                long interval = (frameNanos - lastFrameNanos)
                        / Math.max(1, frames - lastFrames);
                if (boost != null) boost.onFrame(interval);
                // This is the worst per-callback average, not a true single-frame maximum,
                // whenever several guest frames land between two callbacks.
                worstFrameNanos = Math.max(worstFrameNanos, interval);
                windowFrames += frames - lastFrames;
                lastFrames = frames;
                lastFrameNanos = frameNanos;
                // First presented guest frame: the game is running.
                if (!firstFrameSeen) {
                    firstFrameSeen = true;
                    LaunchReport.markRunning(GameActivity.this);
                }
            }
            // 0 marks an unopened window; the first callback only records the start time.
            if (windowStart == 0) {
                windowStart = frameNanos;
            } else if (frameNanos - windowStart >= 500_000_000L) {
                onHalfSecond(frameNanos - windowStart);
                windowStart = frameNanos;
                windowFrames = 0;
                worstFrameNanos = 0;
            }
            Choreographer.getInstance().postFrameCallback(this);
        }

        private void onHalfSecond(long windowNanos) {
            float fps = getWindowManager().getDefaultDisplay().getRefreshRate();
            // Signals only near 60 Hz or 120 Hz. A 90 Hz display, for example, never gets display
            // vsync. && binds tighter than ||, so the two ranges are alternatives.
            signalVsync = power.syncDisplay
                    && (fps > 58f && fps < 62f || fps > 117f && fps < 123f);
            // The vsync decision above runs even with the HUD off, so this early return must stay
            // after it.
            if (overlayText == null || power.overlay == PowerSettings.OVERLAY_OFF) return;
            // For example, 30 frames over a 0.5 s window gives 60 FPS.
            double guestFps = windowFrames * 1e9 / windowNanos;
            String text = String.format(Locale.ROOT, "%.0f FPS", guestFps);
            if (power.overlay == PowerSettings.OVERLAY_DETAILED) {
                long now = SystemClock.elapsedRealtime();
                // slowLineTime starts at 0, so the first mode-2 refresh happens at once.
                if (now - slowLineTime >= 1000) {   // ~1 s cadence for the /proc and battery reads
                    slowLine = systemLine(now - slowLineTime);
                    slowLineTime = now;
                }
                // Mean frametime from the average, plus the worst frame of the window.
                double ms = guestFps > 0 ? 1000.0 / guestFps : 0;
                text += String.format(Locale.ROOT,
                        "  ·  %.1f ms (max %.0f)", ms, worstFrameNanos / 1e6)
                        + "\n" + slowLine;
            }
            overlayText.setText(text);
        }

        // One compact line: process CPU usage, resident memory and battery temperature.
        private String systemLine(long elapsedMs) {
            StringBuilder sb = new StringBuilder();
            long ticks = PerfBoost.cpuTicks(new File("/proc/self/stat"));
            // The formula reads a 10 ms tick as 1%. A rise of 150 ticks over 1000 ms prints CPU
            // 150%, which can exceed 100 when several cores are busy. A gap of 5 s or more, such
            // as after the overlay was switched away from mode 2, prints the placeholder instead
            // of a stale average.
            if (cpuTicksBefore >= 0 && ticks >= 0 && elapsedMs > 0 && elapsedMs < 5000)
                sb.append(String.format(Locale.ROOT, "CPU %d%%",
                        (ticks - cpuTicksBefore) * 1000 / elapsedMs));
            else sb.append("CPU …");   // first sample has no delta yet
            cpuTicksBefore = ticks;

            long rss = residentMb();
            if (rss > 0) sb.append("  ·  RAM ").append(rss).append(" MB");

            // A null receiver just returns the sticky battery broadcast; nothing stays registered.
            Intent bat = registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null) {
                // The extra is in tenths of a degree: 312 prints 31.2°C.
                int tempTenths = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                if (tempTenths != Integer.MIN_VALUE)
                    sb.append(String.format(Locale.ROOT, "  ·  %.1f°C", tempTenths / 10.0));
            }
            return sb.toString();
        }

    }

    /** Resident set size in MB from /proc/self/statm, or -1. */
    private static long residentMb() {
        try (FileInputStream in = new FileInputStream("/proc/self/statm")) {
            byte[] buf = new byte[128];
            int n = in.read(buf);
            // The second field of statm is the resident page count. A failed or empty read leaves
            // nothing to parse, and that lands in the catch.
            long pages = Long.parseLong(new String(buf, 0, Math.max(0, n),
                    StandardCharsets.US_ASCII).trim().split(" ")[1]);
            // Assumes 4096-byte pages. For example, 51200 pages give 200 MB.
            return pages * 4096 / (1024 * 1024);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private void addOverlayText() {
        overlayText = new TextView(this);
        overlayText.setTextColor(Color.WHITE);
        overlayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        overlayText.setTypeface(UiKit.display(this));
        overlayText.setShadowLayer(4, 0, 2, 0xCC000000);
        int pad = UiKit.dp(this, 10);
        overlayText.setPadding(pad, pad / 2, pad, pad);
        overlayText.setVisibility(power.overlay == PowerSettings.OVERLAY_OFF
                ? View.GONE : View.VISIBLE);
        mLayout.addView(overlayText, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addMenuButton() {
        menuButton = new TextView(this);
        menuButton.setText("☰");
        menuButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        menuButton.setTextColor(Color.WHITE);
        menuButton.setGravity(Gravity.CENTER);
        menuButton.setAlpha(0.55f);
        menuButton.setBackground(UiKit.rounded(0x66000000, UiKit.dp(this, 12)));
        int size = UiKit.dp(this, 40);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.topMargin = lp.rightMargin = UiKit.dp(this, 10);
        menuButton.setOnClickListener(v -> openMenu());
        mLayout.addView(menuButton, lp);
    }

    private void openMenu() {
        if (menu == null) return;
        if (touchView != null) {
            // Release held touches so no virtual input stays stuck behind the menu.
            touchView.releaseAll();
            // The zero state is sent only while the virtual pad is connected, matching onState.
            if (padAttached)
                NativeBridge.setVirtualPadState(0, 0, 0, 0, 0, 0, 0);
        }
        menu.show();
    }

    /**
     * Reached only once the menu exists: the callback is registered, and onBackPressed delegates
     * here, only after the menu is created.
     */
    private void onBack() {
        if (menu.isShowing()) menu.back();
        else openMenu();
    }

    private void registerBackCallback() {
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBack);
    }

    @Override
    public void onBackPressed() {
        // Default behaviour until the menu exists.
        if (menu == null) super.onBackPressed();
        else onBack();
    }

    // GameMenu.Host
    @Override
    public void openRuntimeSettings() {
        // The settings key goes to the runtime here, whereas the touch overlay's settings key
        // opens this menu instead.
        NativeBridge.pressOverlayKey(NativeBridge.OVERLAY_SETTINGS);
    }

    @Override
    public int overlayMode() { return power.overlay; }

    @Override
    public int cycleOverlay() {
        // Cycles 0, 1, 2, 0. 0 hides the HUD, 1 shows FPS only, and 2 adds frametime and the
        // system line.
        power.overlay = (power.overlay + 1) % 3;
        power.save(this);
        overlayText.setText("");           // the next half-second repaints in the new mode
        overlayText.setVisibility(power.overlay == PowerSettings.OVERLAY_OFF
                ? View.GONE : View.VISIBLE);
        return power.overlay;
    }

    @Override
    public void quitGame() {
        // The process is ended 400 ms later, even if the teardown has not finished by then.
        finish();
        // End the process once the activity has had time to tear down.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> System.exit(0), 400);
    }

    private void applyPowerSettings() {
        // Prefer the slowest display mode of at least 59 Hz at the current resolution.
        if (power.cap60Hz || ConfigToml.getInt(this, "l4d2_fps", 60) == 30) {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            Display.Mode target = null;
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight())
                    continue;                     // never a resolution change
                // The 59 Hz floor lets a mode reported just under 60, such as 59.94 Hz, still
                // qualify.
                if (mode.getRefreshRate() < 59f) continue;   // nor a sub-60 mode
                if (target == null || mode.getRefreshRate() < target.getRefreshRate())
                    target = mode;
            }
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (target != null)
                lp.preferredDisplayModeId = target.getModeId();
            lp.preferredRefreshRate = 60f;
            getWindow().setAttributes(lp);
        }
        // Sustained-performance mode trades peak clocks for steadier ones.
        if (power.sustained) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Enabled only where the device supports it.
            if (pm != null && pm.isSustainedPerformanceModeSupported())
                getWindow().setSustainedPerformanceMode(true);
        }
        if (power.cpuDiagnostics) {
            cpuMonitor = new CpuMonitor(this);
            cpuMonitor.start();
        }
    }

    // True when a non-virtual gamepad or joystick is connected.
    private static boolean physicalGamepadConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            // Compares whole masks. A device that shares only the class bits with these constants,
            // such as a keyboard, does not count.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                return true;
        }
        return false;
    }

    // Mode 1 always shows the touch controls, mode 2 never does; otherwise they show only
    // while no physical pad is connected. The menu button is shown whenever they are hidden.
    private void updateTouchVisibility() {
        if (touchView == null) return;
        boolean show;
        switch (controls.mode) {
            case ControlsConfig.MODE_ALWAYS: show = true; break;
            case ControlsConfig.MODE_NEVER: show = false; break;
            default: show = !physicalGamepadConnected();
        }
        touchView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (menuButton != null) menuButton.setVisibility(show ? View.GONE : View.VISIBLE);
        // The virtual pad is connected exactly while the touch controls are shown.
        if (show != padAttached) {
            if (!show) touchView.releaseAll();   // never leave a stale virtual pad behind
            padAttached = show;
            NativeBridge.setVirtualPadConnected(show);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs or system panels, which can bring the bars back, so they are
        // hidden again.
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
