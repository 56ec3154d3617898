// Stand-in for the GPU: a Robolectric shadow of GLES20.glGetString that answers GL_RENDERER with
// the renderer a run or a test sets (empty until then), as a device's driver would.
package com.elvodor.l4d2;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 {
    public static String renderer = "";

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_RENDERER ? renderer : null;
    }
}
