package com.research.GLRecorder;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Stand-in for the GLRecorder library (a recorder of what a GL renderer draws), which no registry
 * serves. GL does not run on the machines that host the app here, so it chooses an EGL config and
 * keeps the recording settings, and records nothing.
 */
public final class GLRecorder {
    private static final String TAG = "GLRecorder";
    private static String sOutputFile;

    private GLRecorder() {
    }

    /**
     * Chooses an RGBA 8888 config, the format a video encoder's surface takes.
     */
    public static GLSurfaceView.EGLConfigChooser getEGLConfigChooser() {
        return new GLSurfaceView.EGLConfigChooser() {
            @Override
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                int[] attributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */, EGL10.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                egl.eglChooseConfig(display, attributes, configs, 1, count);
                return count[0] > 0 ? configs[0] : null;
            }
        };
    }

    public static void init(int padding, int width, int height, EGLConfig config, int recordWidth,
                            int recordHeight, Bitmap watermark) {
        Log.d(TAG, "init " + width + "x" + height + " recording " + recordWidth + "x" + recordHeight);
    }

    public static void setRecordOutputFile(String fileName) {
        sOutputFile = fileName;
    }

    public static void beginDraw() {
    }

    public static void endDraw() {
    }

    public static void startRecording() {
        Log.d(TAG, "startRecording " + sOutputFile);
    }

    public static void stopRecording() {
        Log.d(TAG, "stopRecording " + sOutputFile);
    }
}
