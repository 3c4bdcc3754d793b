/*
 * Encodes H.264 video from a Surface the codec provides, not from byte buffers, so frames arrive
 * through OpenGL drawing. prepare must run first to create the codec and mSurface. The EGL context
 * and the window surface around mSurface are made lazily on the first frame, on the caller's GL
 * thread, because they share that thread's current context. mEglLock keeps frame drawing on the GL
 * thread from overlapping the drain thread's end-of-input signal and EGL teardown.
 */
package tv.soldevik.solo.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * H.264 from the codec's input surface. CameraGLView hands each preview frame to
 * frameAvailableSoon on its GL thread, which draws it into that surface through an EGL context of
 * this encoder's own, shared with the view's so the camera texture is visible in both.
 */
public class MediaVideoEncoder extends MediaEncoder {
    private static final String TAG = "MediaVideoEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final float BITS_PER_PIXEL = 0.25f;
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * EGL attribute that asks for a config whose surfaces a video encoder can consume.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final int mWidth;
    private final int mHeight;
    /**
     * Guards the EGL fields, and the capture checks made before drawing, against the drain
     * thread's signalEndOfInputStream and release.
     */
    private final Object mEglLock = new Object();
    private Surface mSurface;
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // Surface colour format: input comes only through createInputSurface, never through queued
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // For example, at 1280x720 the rate is 0.25 * 30 * 921,600 = 6,912,000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BITS_PER_PIXEL * FRAME_RATE * mWidth * mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Comes after configure and before start, the order MediaCodec requires for an input
        // surface.
        mSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();
        Log.d(TAG, "prepare " + mWidth + "x" + mHeight);
        mListener.onPrepared(this);
    }

    /**
     * Runs on the view's GL thread with the view's context current: drawFrame draws the frame
     * with the viewport set to the video size, then the view's context is made current again.
     */
    public boolean frameAvailableSoon(Runnable drawFrame) {
        synchronized (mEglLock) {
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            // The GL thread's current display, context and surfaces are saved here so they can be
            // restored after drawing into the encoder's surface.
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLContext viewContext = EGL14.eglGetCurrentContext();
            EGLSurface viewDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface viewRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            // Created on the first frame with the view's context as share context, so textures the
            // view made can be used here.
            if (mEglContext == null) {
                createEgl(display, viewContext);
            }
            if (!EGL14.eglMakeCurrent(display, mEglSurface, mEglSurface, mEglContext)) {
                Log.e(TAG, "frameAvailableSoon: eglMakeCurrent failed " + EGL14.eglGetError());
                return false;
            }
            // The view may be a different size; the viewport maps the drawing onto the whole video
            // frame.
            GLES20.glViewport(0, 0, mWidth, mHeight);
            drawFrame.run();
            // The same clock as the audio encoder's time stamps.
            EGLExt.eglPresentationTimeANDROID(display, mEglSurface, System.nanoTime());
            // Swapping submits the drawn frame to the codec's input surface.
            EGL14.eglSwapBuffers(display, mEglSurface);
            EGL14.eglMakeCurrent(display, viewDraw, viewRead, viewContext);
        }
        // Wakes the drain thread to collect the encoded output; returns false if a stop arrived
        // after the check above.
        return frameAvailableSoon();
    }

    private void createEgl(EGLDisplay display, EGLContext shareContext) {
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for a single 8-bit RGB, GLES2 config that can be recorded.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        mEglDisplay = display;
        mEglContext = EGL14.eglCreateContext(display, configs[0], shareContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The window surface wraps the codec's input surface, so prepare must have run.
        mEglSurface = EGL14.eglCreateWindowSurface(display, configs[0], mSurface, new int[]{EGL14.EGL_NONE}, 0);
    }

    @Override
    protected void signalEndOfInputStream() {
        // Under the lock no frame is being drawn, and none follows as mRequestStop is set.
        synchronized (mEglLock) {
            mMediaCodec.signalEndOfInputStream();
        }
    }

    @Override
    protected void release() {
        synchronized (mEglLock) {
            // EGL exists to destroy only if a frame was ever drawn.
            if (mEglContext != null) {
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
                EGL14.eglDestroyContext(mEglDisplay, mEglContext);
                mEglContext = null;
            }
        }
        // super.release stops and releases the codec and tells the muxer; the input surface is
        // released after that.
        super.release();
        mSurface.release();
    }
}
