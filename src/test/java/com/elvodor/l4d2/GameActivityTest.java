package com.elvodor.l4d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowNativeBridge.reset();
        ShadowChoreographer.setPaused(true);
    }

    private GameActivity start() {
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class);
        return c.setup().get();
    }

    @Test
    public void startsConnectsPadAndBuildsArguments() {
        PowerSettings p = PowerSettings.load(ctx);
        p.resolution = PowerSettings.RES_540;
        p.cpuDiagnostics = true;
        p.save(ctx);
        GameActivity a = start();
        assertTrue(ShadowNativeBridge.padConnected);
        List<String> args = Arrays.asList(a.getArguments());
        assertTrue(args.contains("--game_data_root=" + GameImporter.gameDir(ctx).getAbsolutePath()));
        assertTrue(args.contains("--user_data_root=" + GameImporter.userDir(ctx).getAbsolutePath()));
        assertTrue(args.contains("--video_mode_width=960"));
        assertTrue(args.contains("--video_mode_height=540"));
        assertTrue(args.contains("--gpu_frame_stats=true"));
        assertTrue(args.contains("--guest_fps_log_seconds=5"));
    }
}
