/*
 * Checks that dragging a control in LayoutEditorActivity saves its new place for the chosen style
 * only, and that restore default puts it back. The screen is set to 1280 by 720 dp in landscape,
 * and positions are stored as fractions of the view's width and height. dragStick chooses the
 * style, presses on the stick's default spot, moves to half the width and a quarter of the height,
 * lifts, and pauses the editor before the saved layout is read.
 */
package com.elvodor.l4d2;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class LayoutEditorActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Fails the test when the layout has no element with the id "stick".
     */
    private static ControlsConfig.Element stick(ControlsConfig c) {
        for (ControlsConfig.Element e : c.elements) if (e.id.equals("stick")) return e;
        throw new AssertionError();
    }

    // Starts the editor in style and drags the left stick to the middle of the screen.
    private ActivityController<LayoutEditorActivity> dragStick(int style) {
        // The style is saved before the editor is built, so the editor opens on that style's
        // layout.
        ControlsConfig.load(ctx).setStyle(ctx, style);
        ActivityController<LayoutEditorActivity> c =
                Robolectric.buildActivity(LayoutEditorActivity.class).setup();
        TouchControlsView v = Touches.find(c.get().getWindow().getDecorView(), TouchControlsView.class, null);
        // The press starts at the stick's default place in pixels, so the touch lands on the stick
        // and drags it.
        float[] s = Touches.at(v, style, "stick");
        Touches.touch(v, ACTION_DOWN, 0, s[0], s[1]);
        Touches.touch(v, ACTION_MOVE, 0, v.getWidth() * 0.5f, v.getHeight() * 0.25f);
        Touches.touch(v, ACTION_UP, 0, v.getWidth() * 0.5f, v.getHeight() * 0.25f);
        // The tests read the saved layout only after this pause.
        return c.pause();
    }

    @Test
    public void dragMovesControlAndReloadKeepsItPerStyle() {
        dragStick(ControlsConfig.STYLE_GAME);
        ControlsConfig c = ControlsConfig.load(ctx);
        assertEquals(0.5f, stick(c).x, 0.001f);
        assertEquals(0.25f, stick(c).y, 0.001f);
        // The Xbox style still has the stick at its defaults, so the move made in the game style
        // is kept for that style only.
        c.setStyle(ctx, ControlsConfig.STYLE_XBOX);
        assertEquals(stick(c).defaultX, stick(c).x, 0f);
        assertEquals(stick(c).defaultY, stick(c).y, 0f);
    }

    @Test
    public void restoreDefaultPutsControlBack() {
        // Resuming after the drag lets the restore button be clicked on a live editor.
        ActivityController<LayoutEditorActivity> c = dragStick(ControlsConfig.STYLE_XBOX).resume();
        assertEquals(0.5f, stick(ControlsConfig.load(ctx)).x, 0.001f);
        Touches.find(c.get().getWindow().getDecorView(), TextView.class,
                ctx.getString(R.string.restore_default)).performClick();
        // After restore the reloaded layout has the stick at its default x and y again.
        ControlsConfig back = ControlsConfig.load(ctx);
        assertEquals(stick(back).defaultX, stick(back).x, 0f);
        assertEquals(stick(back).defaultY, stick(back).y, 0f);
    }
}
