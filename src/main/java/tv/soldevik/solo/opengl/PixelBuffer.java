/*
 * Lets a renderer written for GLSurfaceView draw with no view at all. The constructor initializes
 * the display, picks a config, creates a context and a pbuffer of the given size, and makes them
 * current. setRenderer then replays the surface-created and surface-changed callbacks, and each
 * getBitmap draws one frame and reads it back. The context is current only on the constructing
 * thread, so every call belongs there, and destroy ends the buffer's use.
 */
package tv.soldevik.solo.opengl;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * An offscreen EGL pbuffer surface with a GLES 2 context, current on the thread that makes it.
 * A GLSurfaceView.Renderer draws into it there, and getBitmap reads the result back. The
 * renderer's GL10 and EGLConfig arguments are null: it draws through GLES20.
 */
public class PixelBuffer {
    private static final String TAG = "PixelBuffer";

    private final int mWidth;
    private final int mHeight;
    private final EGLDisplay mEGLDisplay;
    private final EGLContext mEGLContext;
    private final EGLSurface mEGLSurface;
    private GLSurfaceView.Renderer mRenderer;

    public PixelBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;

        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor version go into the two slots of one array.
        EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1);

        // 8 bits per RGBA channel matches the GL_RGBA / GL_UNSIGNED_BYTE read in
        // createBitmapFromGLSurface. The pbuffer and ES2 bits admit only configs that can back
        // this surface with a GLES 2 context.
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Only one config is requested; configCount tells whether any matched at all.
        EGL14.eglChooseConfig(mEGLDisplay, configAttributes, 0, configs, 0, 1, configCount, 0);
        if (configCount[0] == 0) {
            throw new RuntimeException("No EGL config for a pbuffer, error " + EGL14.eglGetError());
        }

        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // EGL_NO_CONTEXT means nothing is shared, so textures and programs made in other contexts
        // are not visible here.
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        // These width and height are the pixel bounds that getBitmap reads back.
        mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttributes, 0);
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed, error " + EGL14.eglGetError());
        }
        Log.d(TAG, "pbuffer " + width + "x" + height + " ready");
    }

    /**
     * The renderer's surface is created and sized at once, on this thread.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
        // Passing the pbuffer size here gives the renderer its viewport and output size before the
        // first draw.
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, mWidth, mHeight);
    }

    /**
     * Draws one frame with the renderer and returns it as a bitmap (null if the read fails).
     */
    public Bitmap getBitmap() {
        // The draw and the read run back to back on the same current surface, so the read sees
        // this frame.
        mRenderer.onDrawFrame(null);
        return ShaderUtils.createBitmapFromGLSurface(0, 0, mWidth, mHeight);
    }

    /**
     * Frees the surface and the context, and with it the renderer's shaders and textures. Call it
     * on the thread that made the buffer.
     */
    public void destroy() {
        // The context is released first, because EGL only defers destroying a context that is
        // still current.
        EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
        EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
    }
}
