/*
 * Checks how the detected GPU and the chosen GPU profile rewrite config.toml, how GameActivity's
 * start arguments follow power settings, memory and config, and how driver packages are installed,
 * selected and refused. renderer sets the GL renderer string and clears GpuInfo's cached value, so
 * each later read sees the new string. Every call to arguments builds a fresh GameActivity, so it
 * reflects whatever settings, config and driver were saved just before.
 */
package com.elvodor.l4d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpuConfigTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        // An empty renderer string is the start for each test; tests that need a GPU family set
        // their own.
        renderer("");
    }

    /**
     * Both steps are needed: without clearing GpuInfo.renderer, an earlier test's cached name
     * would still be used.
     */
    private static void renderer(String r) {
        ShadowGLES20.renderer = r;
        GpuInfo.renderer = null;
    }

    private List<String> arguments() {
        return Arrays.asList(Robolectric.buildActivity(GameActivity.class).setup().get().getArguments());
    }

    /**
     * Writes the profile mode with commit, which stores it before returning, and then lets
     * GpuProfile.ensure apply that mode to the config.
     */
    private void profile(int mode) {
        ctx.getSharedPreferences("apkvision_gpu_profile", Context.MODE_PRIVATE).edit()
                .putInt("mode", mode).commit();
        GpuProfile.ensure(ctx);
    }

    @Test
    public void maliProfileTurnsDynamicRenderingOffAndStandardGivesItBack() throws Exception {
        renderer("Mali-G715-Immortalis MC11");
        // The config has a comment, an inline comment after the value and a table, so the test
        // shows the key is changed in place.
        String given = "# tuned\nvulkan_dynamic_rendering = true # on\n[gpu]\nx = 1\n";
        GameImporter.writeConfig(ctx, given);
        profile(ProfilePolicy.AUTO);
        // On this renderer the automatic profile sets vulkan_dynamic_rendering to false.
        assertEquals("false", ConfigToml.get(ctx, "vulkan_dynamic_rendering"));
        profile(ProfilePolicy.ADRENO);
        // The standard profile puts the given value true back.
        assertEquals("true", ConfigToml.get(ctx, "vulkan_dynamic_rendering"));

        // A key the config doesn't have is added at the top level, then dropped again.
        GameImporter.writeConfig(ctx, "# tuned\n[gpu]\nx = 1\n");
        profile(ProfilePolicy.AUTO);
        // The missing key is written above the first table header, at the top level, and the rest
        // of the text stays as it was.
        assertEquals("# tuned\nvulkan_dynamic_rendering = false\n[gpu]\nx = 1\n", GameImporter.readConfig(ctx));
        profile(ProfilePolicy.ADRENO);
        // Switching back removes the added line, leaving the config text exactly as written.
        assertEquals("# tuned\n[gpu]\nx = 1\n", GameImporter.readConfig(ctx));
    }

    @Test
    public void argumentsFollowTheConfig() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 6L << 30 is 6 × 1073741824 = 6442450944 bytes, a 6 GiB device.
        mi.totalMem = 6L << 30;
        ShadowActivityManager am = shadowOf(ctx.getSystemService(ActivityManager.class));
        am.setMemoryInfo(mi);
        PowerSettings p = PowerSettings.load(ctx);
        p.resolution = PowerSettings.RES_480;
        p.save(ctx);
        List<String> args = arguments();
        // With 6 GiB and the 480 resolution setting, the arguments carry a width of 854 and
        // texture cache limits of 256 soft and 512 hard.
        assertTrue(args.contains("--video_mode_width=854"));
        assertTrue(args.contains("--texture_cache_memory_limit_soft=256"));
        assertTrue(args.contains("--texture_cache_memory_limit_hard=512"));

        GameImporter.writeConfig(ctx, "[gpu]\nresolution_scale = 2\ntexture_cache_memory_limit_hard = 900\n"
                + "guest_fps_log_seconds = 1\n");
        args = arguments();
        // Once the config sets these keys, no --video_mode, --texture_cache or --guest_fps
        // argument is passed at all, not even the soft limit the config leaves out.
        assertFalse(args.toString(), args.stream().anyMatch(a -> a.startsWith("--video_mode")
                || a.startsWith("--texture_cache") || a.startsWith("--guest_fps")));
    }

    /**
     * Writes a zip into the cache directory from name and content pairs, so entries needs an even
     * length: an odd one fails with an index out of bounds at entries[i + 1].
     */
    private Uri zip(String name, String... entries) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes());
            }
        }
        return Uri.fromFile(f);
    }

    @Test
    public void selectedDriverReachesTheRuntimeOnAdrenoOnly() throws Exception {
        // The package keeps meta.json and the library inside a folder, and install still finds
        // both.
        DriverManager.Driver d = DriverManager.install(ctx, zip("turnip.zip",
                "turnip/meta.json", "{\"name\": \"Turnip\", \"libraryName\": \"vulkan.ad.so\"}",
                "turnip/vulkan.ad.so", "ELF"));
        DriverManager.select(ctx, DriverManager.installed(ctx).get(0));
        renderer("Adreno (TM) 740");
        List<String> args = arguments();
        // The runtime gets the driver folder with a trailing slash and the library name from
        // meta.json.
        assertTrue(args.contains("--gpu_driver_dir=" + d.dir.getAbsolutePath() + "/"));
        assertTrue(args.contains("--gpu_driver_lib=vulkan.ad.so"));
        assertTrue(args.stream().anyMatch(a -> a.startsWith("--gpu_hook_lib_dir=")));

        renderer("Mali-G715");
        // On a GPU of another family the selected driver is not passed to the runtime.
        assertFalse(arguments().stream().anyMatch(a -> a.startsWith("--gpu_driver")));
        new File(d.dir, "vulkan.ad.so").delete();
        // A selected driver whose library file is gone is no longer reported as selected.
        assertNull(DriverManager.selected(ctx));
    }

    @Test
    public void driverPackageWithoutMetaOrLibraryIsRefused() throws Exception {
        // A package without meta.json is refused with its own message.
        GameImporterTest.assertFails(ctx.getString(R.string.err_driver_no_meta),
                () -> DriverManager.install(ctx, zip("bad.zip", "vulkan.ad.so", "ELF")));
        // A meta.json naming a library that the zip lacks is refused with that library's name in
        // the message.
        GameImporterTest.assertFails(ctx.getString(R.string.err_driver_no_lib, "x.so"),
                () -> DriverManager.install(ctx, zip("bad2.zip", "meta.json", "{\"libraryName\": \"x.so\"}")));
        // Neither refused package leaves an installed driver behind.
        assertTrue(DriverManager.installed(ctx).isEmpty());
    }
}
