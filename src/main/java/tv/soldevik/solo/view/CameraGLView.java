/*
 * Shows the camera preview through OpenGL ES 2 and feeds the same frames to a video encoder.
 * onSurfaceCreated builds the shader program and an external texture wrapped in a SurfaceTexture,
 * then opens the camera on it. Each camera frame requests a render; onDrawFrame latches the frame,
 * draws it with the view's crop and hands the encoder a runnable that draws it with the video's
 * crop. The public setters queue their work onto the GL thread, so camera, texture and matrix
 * state changes there alone, and onPause frees the camera and texture before the context goes.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.soldevik.solo.encoder.MediaVideoEncoder;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.opengl.ShaderUtils;
import tv.soldevik.solo.tasks.SaveBitmapToFileTask;

/**
 * Camera preview: the camera chosen by setCameraId draws into a SurfaceTexture whose external
 * texture is shown scaled by getScaleMode, and each frame also goes to the video encoder, cropped
 * to the video size. Camera and GL work run on the GL thread (queueEvent).
 */
@SuppressWarnings("deprecation")
public class CameraGLView extends GLSurfaceView {
    private static final String TAG = "CameraGLView";

    /**
     * The one scale mode this view shows; CameraFragment logs modes 0 to 3 by name.
     */
    private static final int SCALE_CROP_CENTER = 3;

    /**
     * Positions are scaled by uMVPMatrix for the crop; texture coordinates go through the
     * SurfaceTexture's transform, which carries the camera's rotation and mirroring.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";
    /**
     * Reading the camera's SurfaceTexture needs an external OES sampler, and that needs the
     * extension line first.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    /**
     * A full-screen quad drawn as a triangle strip: bottom-left, bottom-right, top-left,
     * top-right, paired one to one with TEXTURE_COORDS.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * openCamera and updateScale read these when the preview opens, so they need to be set first.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    // GL thread only.
    private int mCameraId;
    private String mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
    private final FloatBuffer mVertices = asBuffer(VERTICES);
    private final FloatBuffer mTextureCoords = asBuffer(TEXTURE_COORDS);
    private final float[] mTexMatrix = new float[16];
    /**
     * mViewMvp crops the frame to the view and mVideoMvp to the video size; updateScale rebuilds
     * both.
     */
    private final float[] mViewMvp = new float[16];
    private final float[] mVideoMvp = new float[16];
    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;
    private MediaVideoEncoder mVideoEncoder;
    private int mTextureId;
    private int mProgram;
    private int maPosition;
    private int maTextureCoord;
    private int muMVPMatrix;
    private int muTexMatrix;
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Width over height of the camera image as it looks after display rotation; it stays 1 until a
     * camera opens.
     */
    private float mContentAspect = 1f;

    /**
     * Given to the encoder in onDrawFrame; running it draws the current camera texture with the
     * video crop instead of the view crop.
     */
    private final Runnable mDrawVideoFrame = new Runnable() {
        @Override
        public void run() {
            drawFrame(mVideoMvp);
        }
    };

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(new CameraRenderer());
        // Frames are drawn only on requestRender, which onFrameAvailable calls for each camera
        // frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Size of the recorded video and of taken pictures; the camera's preview size is the one
     * closest to it.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getScaleMode() {
        return SCALE_CROP_CENTER;
    }

    /**
     * Reopens the preview with this camera when it is running.
     */
    public void setCameraId(final int cameraId) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The id is kept even with no surface, so the next onSurfaceCreated opens this
                // camera.
                mCameraId = cameraId;
                if (mSurfaceTexture != null) {
                    releaseCamera();
                    openCamera();
                }
            }
        });
    }

    /**
     * "off" or "torch"; a camera without that mode keeps its own.
     */
    public void setFlashMode(final String flashMode) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Kept for later openings and applied now only if a camera is open.
                mFlashMode = flashMode;
                if (mCamera != null) {
                    applyFlashMode();
                }
            }
        });
    }

    /**
     * The encoder gets every following frame; null stops that.
     */
    public void setVideoEncoder(final MediaVideoEncoder encoder) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mVideoEncoder = encoder;
            }
        });
    }

    /**
     * Saves the current frame, at the video size, to the file; the listener hears the result on
     * the main thread.
     */
    public void takePicture(final String fileName, final FileSavedListener listener) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // readFrame needs the GL thread and a live texture; without one the picture is
                // null and the listener hears a failure.
                final Bitmap picture = mSurfaceTexture != null ? readFrame() : null;
                // post brings the result back to the main thread, where the save task is started.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (picture != null) {
                            new SaveBitmapToFileTask(true, fileName, listener).execute(picture);
                        } else {
                            listener.onFail("Camera preview is not running");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // The camera opens in onSurfaceCreated, which follows with a new GL context.
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Queued events run before the GL thread pauses and drops its context.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseCamera();
                if (mSurfaceTexture != null) {
                    // Nulling it makes onDrawFrame and setCameraId skip their work until
                    // onSurfaceCreated makes a new texture.
                    mSurfaceTexture.release();
                    mSurfaceTexture = null;
                }
            }
        });
        super.onPause();
    }

    private void openCamera() {
        // Any failure while opening or configuring, such as the camera being held elsewhere, ends
        // in the catch and leaves mCamera null.
        try {
            mCamera = Camera.open(mCameraId);
            Camera.Parameters params = mCamera.getParameters();
            // Continuous video focus is used only when the camera lists it; otherwise the default
            // mode stays.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // The longer side is passed as the width, matching the landscape form of the listed
            // preview sizes.
            Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes(),
                    Math.max(mVideoWidth, mVideoHeight), Math.min(mVideoWidth, mVideoHeight));
            params.setPreviewSize(size.width, size.height);
            params.setRecordingHint(true);
            mCamera.setParameters(params);
            applyFlashMode();

            // The texture's transform matrix carries this rotation and, for the front camera, the
            // mirror of a selfie preview.
            int orientation = getDisplayOrientation();
            mCamera.setDisplayOrientation(orientation);
            // At 90 or 270 degrees the image is turned, so its aspect is height over width: a
            // 1280x720 preview shown at 90 gives 720/1280 = 0.5625.
            mContentAspect = orientation % 180 == 0 ? (float) size.width / size.height : (float) size.height / size.width;
            updateScale();

            // The preview goes into the SurfaceTexture from onSurfaceCreated, so this must run
            // after it exists.
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
            Log.d(TAG, "openCamera " + mCameraId + " preview " + size.width + "x" + size.height);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "openCamera " + mCameraId + " failed", e);
            // A partly opened camera is released, so the next opening starts clean.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void applyFlashMode() {
        Camera.Parameters params = mCamera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        // getSupportedFlashModes gives null on a camera without a flash, and the mode is then left
        // alone.
        if (modes != null && modes.contains(mFlashMode)) {
            params.setFlashMode(mFlashMode);
            mCamera.setParameters(params);
        }
    }

    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // The score is the sum of the width and height differences. For a wanted 1280x720, a
            // 1280x960 size scores 240 and 1920x1080 scores 1000, so the first wins. Ties keep the
            // earlier size.
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * The rotation that Camera's documentation gives for setDisplayOrientation.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front image is mirrored, so the rotation runs the other way: sensor 270 with
            // display 90 gives (360 - 0) % 360 = 0. For the back camera, sensor 90 with display 0
            // gives 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The view crops the frame to its centre, as the video does to its own size.
     */
    private void updateScale() {
        // The ratio is the content's aspect over the target's; content of 0.5625 in a 1080x1920
        // view gives 1 and no crop.
        setCropScale(mViewMvp, mContentAspect / ((float) mViewWidth / mViewHeight));
        setCropScale(mVideoMvp, mContentAspect / ((float) mVideoWidth / mVideoHeight));
    }

    /**
     * ratio is the content's aspect over the target's; the content overflows the target on the
     * longer side.
     */
    private static void setCropScale(float[] mvp, float ratio) {
        Matrix.setIdentityM(mvp, 0);
        // Wider content is stretched in x so that the height fits; otherwise y grows by 1/ratio. A
        // ratio of 0.75 gives a y scale of 1.333, which cuts an eighth off the top and an eighth
        // off the bottom.
        if (ratio > 1) {
            Matrix.scaleM(mvp, 0, ratio, 1f, 1f);
        } else {
            Matrix.scaleM(mvp, 0, 1f, 1f / ratio, 1f);
        }
    }

    private void drawFrame(float[] mvp) {
        // Program, texture, uniforms and attributes are set on every call, so the draw doesn't
        // depend on what was bound before, such as readFrame's framebuffer.
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glUniformMatrix4fv(muMVPMatrix, 1, false, mvp, 0);
        // mTexMatrix is the one taken in the last onDrawFrame, matching the latched frame.
        GLES20.glUniformMatrix4fv(muTexMatrix, 1, false, mTexMatrix, 0);
        GLES20.glVertexAttribPointer(maPosition, 2, GLES20.GL_FLOAT, false, 0, mVertices);
        GLES20.glEnableVertexAttribArray(maPosition);
        GLES20.glVertexAttribPointer(maTextureCoord, 2, GLES20.GL_FLOAT, false, 0, mTextureCoords);
        GLES20.glEnableVertexAttribArray(maTextureCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Draws the frame as the video shows it into a texture of the video size and reads it back.
     * The picture is drawn upside down, so glReadPixels' bottom-up rows come out top first.
     */
    private Bitmap readFrame() {
        // It uses the video size and the video crop, so the picture matches what the recording
        // shows.
        int width = mVideoWidth;
        int height = mVideoHeight;
        int[] ids = new int[2];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glGenTextures(1, ids, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, ids[1], 0);
        GLES20.glViewport(0, 0, width, height);
        float[] mvp = mVideoMvp.clone();
        // The flip is applied to a copy, so mVideoMvp stays as it is for the encoder.
        Matrix.scaleM(mvp, 0, 1f, -1f, 1f);
        drawFrame(mvp);
        // Four bytes per RGBA pixel; 720x1280 needs 3686400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // This returns to the default framebuffer; the viewport stays at the video size until the
        // next onDrawFrame sets it again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, ids, 0);
        GLES20.glDeleteTextures(1, ids, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The RGBA bytes from glReadPixels match the in-memory byte order of ARGB_8888, so the
        // buffer copies straight in.
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    private static FloatBuffer asBuffer(float[] values) {
        // The buffer is direct and in native order because GL reads the memory as it is; position
        // 0 makes reads start at the first vertex.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private class CameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // This runs for each new EGL context, including after a resume, so the program and
            // texture ids are made again.
            mProgram = ShaderUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            maPosition = ShaderUtils.getAttribLocation(mProgram, "aPosition");
            maTextureCoord = ShaderUtils.getAttribLocation(mProgram, "aTextureCoord");
            muMVPMatrix = ShaderUtils.getUniformLocation(mProgram, "uMVPMatrix");
            muTexMatrix = ShaderUtils.getUniformLocation(mProgram, "uTexMatrix");

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            mSurfaceTexture = new SurfaceTexture(mTextureId);
            mSurfaceTexture.setOnFrameAvailableListener(this);
            // The camera opens only now that the SurfaceTexture exists; setCameraId and onPause
            // rely on this order.
            openCamera();
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            mViewWidth = width;
            mViewHeight = height;
            // A new view size changes mViewMvp, so both crop matrices are rebuilt.
            updateScale();
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // After onPause drops the texture, only the clear is drawn.
            if (mSurfaceTexture == null) {
                return;
            }
            // updateTexImage latches the newest camera frame and must run on this thread, whose
            // context owns the texture.
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mTexMatrix);
            GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
            drawFrame(mViewMvp);
            if (mVideoEncoder != null) {
                // The encoder is told after the view draw and gets the runnable, not a copy of the
                // frame.
                mVideoEncoder.frameAvailableSoon(mDrawVideoFrame);
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            requestRender();
        }
    }
}
