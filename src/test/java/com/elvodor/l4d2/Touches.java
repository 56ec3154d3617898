package com.elvodor.l4d2;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** Test helpers: find a view in a tree, and touch it with one or more fingers. */
final class Touches {
    private Touches() {}

    /** The first view in the tree that is a T and, when text isn't null, shows that text. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        return findWhere(v, type, t -> text == null
                || t instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) t).getText()));
    }

    /** The first view in the tree that is a T and passes the test. */
    static <T extends View> T findWhere(View v, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(v) && test.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = findWhere(((ViewGroup) v).getChildAt(i), type, test);
                if (found != null) return found;
            }
        return null;
    }

    /** Where element id sits in the view, as {x, y, radius} in pixels. */
    static float[] at(View v, int style, String id) {
        for (ControlsConfig.Element e : ControlsConfig.defaultElements(style))
            if (e.id.equals(id))
                return new float[] {e.x * v.getWidth(), e.y * v.getHeight(), e.radius * v.getHeight()};
        throw new IllegalArgumentException(id);
    }

    /** Dispatches action with fingers 0, 1 ... at the given x, y pairs; the acting finger is index. */
    static void touch(View v, int action, int index, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0,
                action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
