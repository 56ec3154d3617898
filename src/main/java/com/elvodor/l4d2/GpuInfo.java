/*
 * Finds the GPU's name by briefly creating a 1×1 offscreen OpenGL ES 2 context, reading
 * GL_RENDERER from it and tearing it all down again. The result is kept in a static field, so the
 * EGL work is done only on the first call. isAdreno then matches on that cached text.
 */
package com.elvodor.l4d2;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.util.Locale;

/** The GPU's GL_RENDERER string, read once a process through an offscreen GLES context. */
final class GpuInfo {
    private GpuInfo() {}

    /** Cached for the process; null until first read. */
    static String renderer;

    /** For example "Adreno (TM) 740" or "Mali-G715-Immortalis MC11"; "" when it can't be read. */
    static synchronized String renderer(Context ctx) {
        // readRenderer never returns null, so an "" from a failed read is cached like a real name
        // and the EGL setup is not tried again in this process.
        if (renderer == null) renderer = readRenderer();
        return renderer;
    }

    static boolean isAdreno(Context ctx) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so the match
        // cannot change under locales with special case rules.
        return renderer(ctx).toLowerCase(Locale.ROOT).contains("adreno");
    }

    private static String readRenderer() {
        EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // A failed initialization returns before the try block, so nothing is created and the
        // finally cleanup, eglTerminate included, does not run for it.
        if (dpy == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(dpy, null, 0, null, 0)) return "";
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        try {
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // No window exists, so the config only has to render ES2 into a pbuffer; one matching
            // config is enough.
            int[] attrs = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
            if (!EGL14.eglChooseConfig(dpy, attrs, 0, configs, 0, 1, count, 0) || count[0] == 0)
                return "";
            context = EGL14.eglCreateContext(dpy, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
            // A 1×1 pbuffer is enough because only a current context is needed, not any pixels.
            surface = EGL14.eglCreatePbufferSurface(dpy, configs[0],
                    new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
            // glGetString queries the context current on this thread, so the string can only be
            // read after this succeeds.
            if (!EGL14.eglMakeCurrent(dpy, surface, surface, context)) return "";
            String r = GLES20.glGetString(GLES20.GL_RENDERER);
            return r != null ? r : "";
        } catch (Throwable t) {
            return "";
        } finally {
            // Unbinding first lets the surface and context be destroyed at once rather than
            // deferred; eglTerminate then releases the display.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, surface);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, context);
            EGL14.eglTerminate(dpy);
        }
    }
}
