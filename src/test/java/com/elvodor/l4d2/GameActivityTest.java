/*
 * Starts GameActivity under Robolectric and checks what the activity hands the native runtime by
 * reading the static fields of ShadowNativeBridge: launch arguments built from saved power
 * settings, pad state and stick values from touches, look deltas from a drag, and the pause menu
 * opened by the settings control. Each test starts a fresh activity after the shared static state
 * is cleared.
 */
package com.elvodor.l4d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;

import android.content.Context;
import android.widget.TextView;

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
        // ShadowNativeBridge keeps its values in static fields, so they must be cleared before
        // every test or one test's buttons and stick values would leak into the next.
        ShadowNativeBridge.reset();
        // With the Choreographer paused no frame callbacks run, which is why touchView has to lay
        // the controls view out by hand.
        ShadowChoreographer.setPaused(true);
    }

    private GameActivity start() {
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class);
        // setup() drives the activity through its create, start and resume callbacks before the
        // activity is returned.
        return c.setup().get();
    }

    @Test
    public void startsConnectsPadAndBuildsArguments() {
        PowerSettings p = PowerSettings.load(ctx);
        p.resolution = PowerSettings.RES_540;
        p.cpuDiagnostics = true;
        // The settings are saved before the activity starts so that it reads them while it builds
        // its arguments.
        p.save(ctx);
        GameActivity a = start();
        assertTrue(ShadowNativeBridge.padConnected);
        List<String> args = Arrays.asList(a.getArguments());
        assertTrue(args.contains("--game_data_root=" + GameImporter.gameDir(ctx).getAbsolutePath()));
        assertTrue(args.contains("--user_data_root=" + GameImporter.userDir(ctx).getAbsolutePath()));
        // RES_540 is expected to give a 960 by 540 video mode.
        assertTrue(args.contains("--video_mode_width=960"));
        assertTrue(args.contains("--video_mode_height=540"));
        // Turning on cpuDiagnostics is expected to add both the GPU frame stats flag and a
        // five-second guest FPS log.
        assertTrue(args.contains("--gpu_frame_stats=true"));
        assertTrue(args.contains("--guest_fps_log_seconds=5"));
    }

    // The paused frame clock never lays the window out, so the view is given a landscape size.
    private static TouchControlsView touchView(GameActivity a) {
        TouchControlsView v = Touches.find(a.getWindow().getDecorView(), TouchControlsView.class, null);
        v.layout(0, 0, 1280, 720);
        return v;
    }

    @Test
    public void aAndLeftStickReachTheRuntime() {
        TouchControlsView v = touchView(start());
        // Touches.at gives a control's centre as x and y; for the stick, index 2 holds the radius
        // that the move below scales.
        float[] a = Touches.at(v, ControlsConfig.STYLE_XBOX, "a");
        float[] s = Touches.at(v, ControlsConfig.STYLE_XBOX, "stick");
        Touches.touch(v, ACTION_DOWN, 0, a[0], a[1]);
        // The second finger lands on the stick as pointer 1 while pointer 0 still holds A, so both
        // inputs are live at once.
        Touches.touch(v, ACTION_POINTER_DOWN, 1, a[0], a[1], s[0], s[1]);
        // Right by 0.6 and up by 0.8 of the stick's radius.
        Touches.touch(v, ACTION_MOVE, 0, a[0], a[1], s[0] + 0.6f * s[2], s[1] - 0.8f * s[2]);
        // Only the A bit is expected in the button mask; the stick must not press anything.
        assertEquals(NativeBridge.A, ShadowNativeBridge.buttons);
        assertEquals(0.6f, ShadowNativeBridge.lx, 0.01f);
        // The finger moved up, which lowers screen y, yet ly comes out as +0.8, so the runtime
        // gets the stick's y with up as positive.
        assertEquals(0.8f, ShadowNativeBridge.ly, 0.01f);
    }

    @Test
    public void settingsControlOpensPauseMenu() {
        GameActivity act = start();
        TouchControlsView v = touchView(act);
        float[] s = Touches.at(v, ControlsConfig.STYLE_XBOX, "settings");
        Touches.touch(v, ACTION_DOWN, 0, s[0], s[1]);
        assertTrue(Touches.find(act.getWindow().getDecorView(), TextView.class,
                act.getString(R.string.menu_title)) != null);
        // Opening the menu must not send any overlay key through to the runtime.
        assertTrue(ShadowNativeBridge.overlayKeys.isEmpty());
    }

    @Test
    public void touchLookDragAddsLookDeltas() {
        TouchControlsView v = touchView(start());
        float[] r = Touches.at(v, ControlsConfig.STYLE_XBOX, "rstick");
        Touches.touch(v, ACTION_DOWN, 0, r[0], r[1]);
        Touches.touch(v, ACTION_MOVE, 0, r[0] + 30, r[1] - 10);
        // The right stick area acts as a touch look pad: the raw 30 and -10 pixel drag reaches
        // lookX and lookY in screen direction, with no y flip, while the analog rx stays at zero.
        assertEquals(30f, ShadowNativeBridge.lookX, 0.01f);
        assertEquals(-10f, ShadowNativeBridge.lookY, 0.01f);
        assertEquals(0f, ShadowNativeBridge.rx, 0f);
    }
}
