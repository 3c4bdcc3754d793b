/*
 * Builds one GL program that draws a frame texture, masked by a second texture and optionally over
 * a background texture, onto a full-screen quad. The constructor composes vertex and fragment
 * sources from a portrait effect and a background effect and links them, falling back to a pair of
 * NoEffect if linking returns 0. It then resolves attribute and uniform locations and initializes
 * the effects. onOutputSizeChanged forwards the size to the effects. Each onDraw runs the effects'
 * pending tasks, binds textures to units 0, 1 and optionally 2, feeds the interleaved quad and
 * blocks until drawing completes; after destroy, onDraw returns at once. All GLES20 calls need a
 * current GL context on the calling thread.
 */
package tv.soldevik.solo.opengl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.opengl.effects.NoEffect;
import tv.soldevik.solo.opengl.effects.ShaderEffect;

/**
 * Draws a frame texture with its mask (and optionally a custom background)
 * using a portrait effect and a background effect.
 */
public class VideoShader {

    /**
     * initProgram looks up locations by these exact strings, so they must match names declared in
     * the composed shader sources.
     */
    public static final String SHADER_VAR_A_POSITION = "position";
    public static final String SHADER_VAR_A_TEXTURE_COORD = "inputTextureCoordinate";
    public static final String SHADER_VAR_U_ST_MATRIX = "uSTMatrix";
    public static final String SHADER_VAR_U_INPUT_TEXTURE = "inputImageTexture";
    public static final String SHADER_VAR_U_MASK_TEXTURE = "maskImageTexture";
    public static final String SHADER_VAR_U_CUSTOM_BG_TEXTURE = "bgImageTexture";

    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Each vertex is five floats (X, Y, Z, U, V), so the stride is 5 * 4 = 20 bytes; the two
     * offsets below count floats, not bytes, because they are used as FloatBuffer positions.
     */
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
    /**
     * Direct, native-order copy of mTriangleVerticesData built in initProgram; each draw moves its
     * position before handing it to glVertexAttribPointer.
     */
    private FloatBuffer mTriangleVertices;

    // Debugging.
    private static final String TAG = "VideoShader";
    private static final boolean DEBUG = false;

    // Vertex position, texture coordinates and texture matrix.
    private int maPositionLocation;
    private int mTextureCoordLocation;
    private int muSTMatrixLocation;
    private int mTextureLocation;
    private int mBGTextureLocation;
    private int mMaskTextureLocation;
    /**
     * Vertex order is bottom-left, bottom-right, top-left, top-right, so drawn as a triangle strip
     * the two triangles cover clip space -1..1 with UV 0..1.
     */
    private final float[] mTriangleVerticesData = {
            // X, Y, Z, U, V
            -1f, -1.f, 0, 0, 0,
            1, -1.f, 0, 1, 0,
            -1f, 1.f, 0, 0, 1,
            1.f, 1.f, 0, 1, 1,
    };
    // transformation matrix from texture coordinates into surface texture's coordinates
    // (flips the vertical axis)
    private final float[] mSTMatrix = {
            1, 0, 0, 0,
            0, -1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1,
    };

    /**
     * These can be equal, as with the single-effect constructor; the lifecycle helpers then call
     * the shared effect only once.
     */
    private ShaderEffect mPortraitEffect;
    private ShaderEffect mBackgroundEffect;

    /**
     * Stays false until initProgram completes and becomes false again in destroy; onDraw does
     * nothing while it is false.
     */
    private boolean mIsInitialized = false;
    private int mGLProgID;

    private int mOutputWidth;
    private int mOutputHeight;
    private boolean mShowCustomBG;
    private final boolean mIsPhoto;

    /**
     * Targets used when binding the background (unit 2) and the frame (unit 0): GL_TEXTURE_2D for
     * photos, GL_TEXTURE_EXTERNAL_OES otherwise.
     */
    private int mBGTextureType;
    private final int mFrameTextureType;

    /**
     * Uses one effect for both roles, passing it as portrait and background alike.
     */
    public VideoShader(final boolean isPhoto, final boolean showCustomBG,
            final ShaderEffect effect) {
        mIsInitialized = false;
        mShowCustomBG = showCustomBG;
        mIsPhoto = isPhoto;

        mBGTextureType = isPhoto ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        mFrameTextureType = isPhoto ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

        // createProgram must run first, because initProgram reads mGLProgID and the effect fields
        // it sets.
        createProgram(effect, effect);
        initProgram(mGLProgID);
    }

    public VideoShader(final boolean isPhoto, final boolean showCustomBG,
            final ShaderEffect portraitEffect,
            final ShaderEffect bgEffect) {
        mIsInitialized = false;
        mShowCustomBG = showCustomBG;
        mIsPhoto = isPhoto;

        mBGTextureType = isPhoto ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        mFrameTextureType = isPhoto ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

        createProgram(portraitEffect, bgEffect);
        initProgram(mGLProgID);
    }

    private void createProgram(final ShaderEffect portraitEffect,
            final ShaderEffect backgroundEffect) {
        mPortraitEffect = portraitEffect;
        mBackgroundEffect = backgroundEffect;

        // A result of 0 is treated as a failed compile or link.
        mGLProgID = ShaderUtils.createProgram(
                VertexShaderComposer.generateVertexShader(portraitEffect, backgroundEffect),
                FragmentShaderComposer.generateFragmentShader(mShowCustomBG, mIsPhoto,
                        portraitEffect, backgroundEffect));
        // On failure it logs and retries with NoEffect for both roles, which also replaces the
        // stored effects. If the failing pair was already NoEffect, it throws, so there is at most
        // one retry.
        if (mGLProgID == 0) {
            CrashlyticsHelper.logException(new RuntimeException("create program == 0 p: "
                    + mPortraitEffect + " bg: " + mBackgroundEffect));
            if (mPortraitEffect.equals(new NoEffect()) && mBackgroundEffect.equals(new NoEffect())) {
                throw new RuntimeException("mGLProgID == 0");
            } else {
                createProgram(new NoEffect(), new NoEffect());
            }
        }
    }

    private void initProgram(final int program) {
        // 20 floats * 4 bytes = 80 bytes. After put advances the position to 20, it is reset to 0
        // so reads start at the first vertex.
        mTriangleVertices = ByteBuffer.allocateDirect(
                mTriangleVerticesData.length
                        * VideoShader.FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mTriangleVertices.put(mTriangleVerticesData)).position(0);

        // Pick up the position, texture coordinate, and texture transform matrix handle
        maPositionLocation = ShaderUtils
                .getAttribLocation(program, SHADER_VAR_A_POSITION);
        mTextureCoordLocation = ShaderUtils
                .getAttribLocation(program, SHADER_VAR_A_TEXTURE_COORD);
        muSTMatrixLocation = ShaderUtils.getUniformLocation(program, SHADER_VAR_U_ST_MATRIX);
        mTextureLocation = ShaderUtils.getUniformLocation(program, SHADER_VAR_U_INPUT_TEXTURE);
        mMaskTextureLocation =
                ShaderUtils.getUniformLocation(program, SHADER_VAR_U_MASK_TEXTURE);
        mBGTextureLocation =
                ShaderUtils.getUniformLocation(program, SHADER_VAR_U_CUSTOM_BG_TEXTURE);

        // Effects are initialized only after the shared locations are resolved. mIsInitialized is
        // set before the effects' onInitialized callbacks run.
        initEffects(program);

        mIsInitialized = true;

        onInitializedEffects();
    }

    private void initEffects(final int program) {
        // When both effects are non-null and equal, only the portrait effect is called, so a
        // shared effect is not initialized twice; if either is null, only the non-null one is
        // called. The three helpers below use the same dispatch.
        if (mBackgroundEffect != null && mPortraitEffect != null) {
            if (mBackgroundEffect.equals(mPortraitEffect)) {
                mPortraitEffect.doInit(program);
            } else {
                mPortraitEffect.doInit(program);
                mBackgroundEffect.doInit(program);
            }
        } else {
            if (mBackgroundEffect != null) {
                mBackgroundEffect.doInit(program);
            }
            if (mPortraitEffect != null) {
                mPortraitEffect.doInit(program);
            }
        }
    }

    private void onInitializedEffects() {
        if (mBackgroundEffect != null && mPortraitEffect != null) {
            if (mBackgroundEffect.equals(mPortraitEffect)) {
                mPortraitEffect.onInitialized();
            } else {
                mPortraitEffect.onInitialized();
                mBackgroundEffect.onInitialized();
            }
        } else {
            if (mBackgroundEffect != null) {
                mBackgroundEffect.onInitialized();
            }
            if (mPortraitEffect != null) {
                mPortraitEffect.onInitialized();
            }
        }
    }

    /**
     * Stores the size for the getters and forwards it to the effects; the viewport itself is not
     * changed here.
     */
    public void onOutputSizeChanged(final int width, final int height) {
        mOutputWidth = width;
        mOutputHeight = height;

        effectsSizeChanged(width, height);
    }

    private void effectsSizeChanged(final int width, final int height) {
        if (mBackgroundEffect != null && mPortraitEffect != null) {
            if (mBackgroundEffect.equals(mPortraitEffect)) {
                mPortraitEffect.onOutputSizeChanged(width, height);
            } else {
                mPortraitEffect.onOutputSizeChanged(width, height);
                mBackgroundEffect.onOutputSizeChanged(width, height);
            }
        } else {
            if (mBackgroundEffect != null) {
                mBackgroundEffect.onOutputSizeChanged(width, height);
            }
            if (mPortraitEffect != null) {
                mPortraitEffect.onOutputSizeChanged(width, height);
            }
        }
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    /**
     * The caller must have bound the target framebuffer and set the viewport; this method only
     * clears, binds and draws.
     */
    public void onDraw(final int frameTexture, final int maskTexture) {

        if (!mIsInitialized) {
            return;
        }

        // Clears the color and depth of whatever framebuffer is currently bound.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(mGLProgID);
        ShaderUtils.checkGlError("glUseProgram");

        // Effect tasks run after glUseProgram, so any uniform they set is applied to this program.
        runOnDrawTasks4Effects();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Binding 0 first drops any stale binding on the unit before the frame texture is bound.
        GLES20.glBindTexture(mFrameTextureType, 0);
        GLES20.glBindTexture(mFrameTextureType, frameTexture);
        ShaderUtils.checkGlError("Bind texture video ");
        // The sampler uniform takes the texture unit index (0), not the texture name.
        GLES20.glUniform1i(mTextureLocation, 0);

        // The mask always uses GL_TEXTURE_2D, even when the frame uses the external target.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
        GLES20.glUniform1i(mMaskTextureLocation, 1);

        ((Buffer) mTriangleVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        // The position attribute reads 3 floats from float 0 and the texture-coordinate attribute
        // reads 2 floats from float 3, both with a 20-byte stride; for example, the second
        // vertex's UV starts at float 5 + 3 = 8, giving (1, 0).
        GLES20.glVertexAttribPointer(maPositionLocation, 3, GLES20.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES,
                mTriangleVertices);
        ShaderUtils.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(maPositionLocation);
        ShaderUtils.checkGlError("glEnableVertexAttribArray maPositionLocation");
        ((Buffer) mTriangleVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES20.glVertexAttribPointer(mTextureCoordLocation, 2, GLES20.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES,
                mTriangleVertices);
        ShaderUtils.checkGlError("glVertexAttribPointer mTextureCoordLocation");
        GLES20.glEnableVertexAttribArray(mTextureCoordLocation);
        ShaderUtils.checkGlError("glEnableVertexAttribArray mTextureCoordLocation");

        // The matrix is column-major, so it maps (u, v, 0, 1) to (u, 1 - v); for example, v = 0
        // becomes 1, which flips the image vertically.
        GLES20.glUniformMatrix4fv(muSTMatrixLocation, 1, false, mSTMatrix, 0);

        // Four strip vertices form two triangles covering the whole output.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        ShaderUtils.checkGlError("glDrawArrays");
        // glFinish blocks until the GPU has finished, so the frame is complete when this returns.
        GLES20.glFinish();
    }

    /*
     * Same as above, additionally binding a custom background texture to unit 2.
     */
    public void onDraw(final int frameTexture, final int maskTexture, final int bgTexture) {

        // Same steps as the two-texture draw, with the background bound to unit 2.
        if (!mIsInitialized) {
            return;
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(mGLProgID);
        ShaderUtils.checkGlError("glUseProgram");

        runOnDrawTasks4Effects();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mFrameTextureType, 0);
        GLES20.glBindTexture(mFrameTextureType, frameTexture);
        ShaderUtils.checkGlError("Bind texture video ");
        GLES20.glUniform1i(mTextureLocation, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
        GLES20.glUniform1i(mMaskTextureLocation, 1);

        // The background uses mBGTextureType, so for video it must be an external texture, and for
        // photos a 2D texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(mBGTextureType, 0);
        GLES20.glBindTexture(mBGTextureType, bgTexture);
        ShaderUtils.checkGlError("Bind customBG texture ");
        GLES20.glUniform1i(mBGTextureLocation, 2);

        ((Buffer) mTriangleVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES20.glVertexAttribPointer(maPositionLocation, 3, GLES20.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES,
                mTriangleVertices);
        ShaderUtils.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(maPositionLocation);
        ShaderUtils.checkGlError("glEnableVertexAttribArray maPositionLocation");
        ((Buffer) mTriangleVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES20.glVertexAttribPointer(mTextureCoordLocation, 2, GLES20.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES,
                mTriangleVertices);
        ShaderUtils.checkGlError("glVertexAttribPointer mTextureCoordLocation");
        GLES20.glEnableVertexAttribArray(mTextureCoordLocation);
        ShaderUtils.checkGlError("glEnableVertexAttribArray mTextureCoordLocation");

        GLES20.glUniformMatrix4fv(muSTMatrixLocation, 1, false, mSTMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        ShaderUtils.checkGlError("glDrawArrays");
        GLES20.glFinish();
    }

    /**
     * Called once per draw, before the textures are bound; it uses the same dedup rule as
     * initEffects.
     */
    private void runOnDrawTasks4Effects() {
        if (mBackgroundEffect != null && mPortraitEffect != null) {
            if (mBackgroundEffect.equals(mPortraitEffect)) {
                mPortraitEffect.runPendingOnDrawTasks();
            } else {
                mPortraitEffect.runPendingOnDrawTasks();
                mBackgroundEffect.runPendingOnDrawTasks();
            }
        } else {
            if (mBackgroundEffect != null) {
                mBackgroundEffect.runPendingOnDrawTasks();
            }
            if (mPortraitEffect != null) {
                mPortraitEffect.runPendingOnDrawTasks();
            }
        }
    }

    public int getGLProgID() {
        return mGLProgID;
    }

    /**
     * Clearing the flag first makes later onDraw calls no-ops. mGLProgID keeps the id of the
     * deleted program, and onDestroy runs after the deletion.
     */
    public final void destroy() {
        mIsInitialized = false;
        GLES20.glDeleteProgram(mGLProgID);
        onDestroy();
    }

    public void onDestroy() {

    }

    /**
     * Category 0 adjusts the portrait effect, 1 the background effect and 2 both; any other value
     * is ignored. With the single-effect constructor, category 2 adjusts the same effect twice.
     */
    public void adjusterChange(final int filterCategory, final int value) {
        switch (filterCategory) {
            case 0:
                mPortraitEffect.adjust(value);

                break;
            case 1:
                mBackgroundEffect.adjust(value);
                break;
            case 2:
                mPortraitEffect.adjust(value);
                mBackgroundEffect.adjust(value);
                break;
            default:
                break;
        }
    }
}
