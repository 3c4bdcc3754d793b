/*
 * Draws one full-screen quad with a texture, sampling either a regular 2D texture (photo mode) or
 * an external OES texture (video mode), and shows only a sub-rectangle of it in 0..1 texture
 * space. The constructor compiles the program, sets the full rectangle and looks up the shader
 * variable locations. Pinch and scroll callbacks move the four texture-edge fields, keep the
 * rectangle inside 0..1, then rebuild the interleaved vertex buffer. onDraw hands that buffer to
 * GL each frame with the caller's texture-transform matrix. destroy deletes the program and makes
 * later onDraw calls return without drawing.
 */
package tv.soldevik.solo.opengl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScrollableShader {

    private static final String TAG = "ScrollableShader";
    private static final boolean DEBUG = true;

    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Each vertex holds five floats (x, y, z, u, v), so the stride is 20 bytes and both attribute
     * pointers use it.
     */
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Offsets count floats, not bytes, because onDraw applies them with FloatBuffer.position
     * before glVertexAttribPointer; UV starts at the fourth float.
     */
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;

    /**
     * Each zoom step moves every edge by scaleFactor times 1/70 of the current visible span, so
     * steps get smaller as the view zooms in. Example: width 1.0 and scaleFactor 1 move each side
     * by about 0.0143, leaving a width of about 0.971.
     */
    private static final float DELTA_FACTOR = 70.0f;
    /**
     * Exclusive lower bound on visible width and height in texture units; zoom ignores any step
     * that would make either span 0.1 or less.
     */
    private static final float MAX_ZOOM = 0.1f;

    public static final String SHADER_VAR_A_POSITION = "position";
    public static final String SHADER_VAR_A_TEXTURE_COORD = "inputTextureCoordinate";
    public static final String SHADER_VAR_U_INPUT_TEXTURE = "inputImageTexture";
    private static final String MST_MATRIX = "uSTMatrix";

    private float[] mTriangleVerticesData;
    /**
     * Direct copy of mTriangleVerticesData that GL reads at draw time; updateTextureRect replaces
     * both on every rectangle change.
     */
    private FloatBuffer mTriangleVertices;

    private final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform mat4 uSTMatrix;\n" +
                    "void main() {\n" +
                    "  gl_Position = position;\n" +
                    "  textureCoordinate = (uSTMatrix * inputTextureCoordinate).xy;\n" +
                    "}\n";

    private final String FRAGMENT_SHADER_VIDEO =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform samplerExternalOES inputImageTexture;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}\n";

    private final String FRAGMENT_SHADER_PHOTO =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}\n";

    private int mGLProgID;

    private int maPositionLocation;
    private int mTextureCoordLocation;
    private int mTextureLocation;
    private int mSTMatrixLocation;
    private boolean mIsInitialized;

    private int mOutputWidth;
    private int mOutputHeight;

    /**
     * Starting step for a full 0..1 span; calcZoomDelta overwrites it before every zoom.
     */
    private float mZoomDeltaHorizontal = 1.0f / DELTA_FACTOR;
    private float mZoomDeltaVertical = 1.0f / DELTA_FACTOR;

    /**
     * Visible texture rectangle; zoom and scroll take width as right minus left and height as
     * bottom minus top.
     */
    float mTextureTop;
    float mTextureLeft;
    float mTextureBottom;
    float mTextureRight;

    /**
     * Picks both the sampler type in the fragment shader and the texture target bound in onDraw,
     * so the two always match.
     */
    private final boolean mShowPhoto;

    /**
     * Order matters: the program is built first, then showTextureRect allocates the vertex buffer,
     * and only then does initProgram set mIsInitialized, so onDraw never runs with a null buffer.
     */
    public ScrollableShader(boolean showPhoto) {
        mIsInitialized = false;
        mShowPhoto = showPhoto;

        String fragmentShader;
        if (mShowPhoto) {
            fragmentShader = FRAGMENT_SHADER_PHOTO;
        } else {
            fragmentShader = FRAGMENT_SHADER_VIDEO;
        }
        createProgram(VERTEX_SHADER, fragmentShader);
        Log.d(TAG, "VertexShader: \n" + VERTEX_SHADER);
        Log.d(TAG, "FragmentShader: \n" + fragmentShader);

        showTextureRect(0, 0, 1, 1);
        initProgram(mGLProgID);
    }

    private void createProgram(String vertexSource, String fragmentSource) {
        if (DEBUG) Log.d(TAG, "createProgram start");
        mGLProgID = ShaderUtils.createProgram(vertexSource, fragmentSource);
        // GL never uses 0 as a program name, so 0 means creation failed and construction stops
        // with an exception.
        if (mGLProgID == 0) {
            throw new RuntimeException("mGLProgID == 0");
        }
        if (DEBUG) Log.d(TAG, "createProgram end");
    }

    /**
     * Arguments come in left, top, right, bottom order. Unlike zoom and scroll, nothing here
     * clamps the values to 0..1.
     */
    public void showTextureRect(float left, float top, float right, float bottom) {
        mTextureTop = top;
        mTextureLeft = left;
        mTextureBottom = bottom;
        mTextureRight = right;

        updateTextureRect();
    }

    private void updateTextureRect() {
        if (DEBUG) Log.d(TAG, String.format("showTextureRect left: %.2f top: %.2f right: %.2f bottom: %.2f",
                mTextureLeft, mTextureTop, mTextureRight, mTextureBottom));

        //
        // Creating rectangular ( quad/square) shape in 3D
        // figure layout:
        //
        //   0--------1  (1,0)
        //   |        |
        //   |        |
        //   |        |
        //   2--------3  (1,1)
        //
        // Coordinates of the vertices:
        // 3D vertex0 position X, Y, Z (2D texture) U, V
        // 3D vertex1 position X, Y, Z (2D texture) U, V
        // 3D vertex2 position X, Y, Z (2D texture) U, V
        // 3D vertex3 position X, Y, Z (2D texture) U, V
        mTriangleVerticesData = new float[]{
                -1.0f, -1.0f, 0, mTextureLeft, mTextureTop,
                1.0f, -1.0f, 0, mTextureRight, mTextureTop,
                -1.0f, 1.0f, 0, mTextureLeft, mTextureBottom,
                1.0f, 1.0f, 0, mTextureRight, mTextureBottom,
        };

        // Clip-space y = -1 gets mTextureTop, so before uSTMatrix is applied the texture's top
        // edge lands at the bottom of the viewport. The buffer is direct and in native byte order
        // because GL reads it from client memory.
        mTriangleVertices = ByteBuffer.allocateDirect(mTriangleVerticesData.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end of the data, so it is rewound here; onDraw also sets
        // the position explicitly before each pointer call.
        mTriangleVertices.put(mTriangleVerticesData).position(0);
    }

    /**
     * The step is recomputed from the current rectangle before zooming, so it stays relative to
     * the current zoom level. A positive scaleFactor shrinks the rectangle, which zooms in; a
     * negative one grows it.
     */
    public void onScaleTexture(float scaleFactor) {
        calcZoomDelta();
        zoom(scaleFactor);
        updateTextureRect();
    }

    private void zoom(float scaleFactor) {
        float tempLeft;
        float tempRight;
        float tempTop;
        float tempBottom;

        // Both edges of each axis move inward by the same amount, so the centre stays fixed unless
        // clamping shifts it.
        tempLeft = mTextureLeft + scaleFactor * mZoomDeltaHorizontal;
        tempRight = mTextureRight - scaleFactor * mZoomDeltaHorizontal;

        tempTop = mTextureTop + scaleFactor * mZoomDeltaVertical;
        tempBottom = mTextureBottom - scaleFactor * mZoomDeltaVertical;

        float modifiedHeight = tempBottom - tempTop;
        float modifiedWidth = tempRight - tempLeft;

        // If either span leaves the range (0.1, 1), neither axis changes. Example: full rectangle
        // 0..1 with scaleFactor -1 gives width 1 + 2/70, which is rejected, so the view cannot
        // zoom out past the whole texture.
        if (modifiedWidth > MAX_ZOOM && modifiedWidth < 1 && modifiedHeight > MAX_ZOOM && modifiedHeight < 1) {
            // An edge that crosses a border is pinned to it and the new width is kept. Example:
            // left 0, right 0.9, scaleFactor -1 gives a delta of about 0.0129, so tempLeft is
            // -0.0129 and the width is 0.9257; the result is left 0, right 0.9257.
            if (tempLeft < 0) {
                mTextureLeft = 0;
                mTextureRight = modifiedWidth;
            } else if (tempRight > 1) {
                mTextureRight = 1;
                mTextureLeft = 1 - modifiedWidth;
            } else {
                mTextureLeft = tempLeft;
                mTextureRight = tempRight;
            }

            if (tempTop < 0) {
                mTextureTop = 0;
                mTextureBottom = modifiedHeight;
            } else if (tempBottom > 1) {
                mTextureBottom = 1;
                mTextureTop = 1 - modifiedHeight;
            } else {
                mTextureTop = tempTop;
                mTextureBottom = tempBottom;
            }
        }
    }

    /**
     * Example: a visible width of 0.5 gives a horizontal step of 0.5/70, about 0.00714.
     */
    private void calcZoomDelta() {
        mZoomDeltaHorizontal = (mTextureRight - mTextureLeft) / DELTA_FACTOR;
        mZoomDeltaVertical = (mTextureBottom - mTextureTop) / DELTA_FACTOR;
    }

    /**
     * deltaX and deltaY are fractions of the visible span, so the same gesture moves the view
     * proportionally at any zoom. Example: width 0.5 and deltaX 0.2 shift the view by 0.1 texture
     * units.
     */
    public void onScrollTexture(float deltaX, float deltaY) {
        float deltaXTemp = deltaX * (mTextureRight - mTextureLeft);
        float deltaYTemp = deltaY * (mTextureBottom - mTextureTop);

        scrollHorizontal(deltaXTemp);
        scrollVertical(deltaYTemp);
        updateTextureRect();
    }

    /**
     * Shifts without resizing, pinning to the nearer border on overflow. Example: left 0.4, right
     * 0.9 and a shift of 0.2 give tempRight 1.1, so the result is left 0.5, right 1.
     */
    private void scrollHorizontal(float deltaXTemp) {
        float modifiedWidth = mTextureRight - mTextureLeft;
        float tempLeft = mTextureLeft + deltaXTemp;
        float tempRight = mTextureRight + deltaXTemp;

        if (tempLeft < 0) {
            mTextureLeft = 0;
            mTextureRight = modifiedWidth;
        } else if (tempRight > 1) {
            mTextureLeft = 1 - modifiedWidth;
            mTextureRight = 1;
        } else {
            mTextureLeft = tempLeft;
            mTextureRight = tempRight;
        }
    }

    /**
     * Works like scrollHorizontal on top and bottom, keeping the height unchanged.
     */
    private void scrollVertical(float deltaYTemp) {
        float modifiedHeight = mTextureBottom - mTextureTop;

        float tempTop = mTextureTop + deltaYTemp;
        float tempBottom = mTextureBottom + deltaYTemp;

        if (tempTop < 0) {
            mTextureTop = 0;
            mTextureBottom = modifiedHeight;
        } else if (tempBottom > 1) {
            mTextureTop = 1 - modifiedHeight;
            mTextureBottom = 1;
        } else {
            mTextureTop = tempTop;
            mTextureBottom = tempBottom;
        }
    }

    private void initProgram(int program) {
        if (DEBUG) Log.d(TAG, "initProgram start");

        maPositionLocation = ShaderUtils.getAttribLocation(program, SHADER_VAR_A_POSITION);

        mTextureCoordLocation = ShaderUtils.getAttribLocation(program, SHADER_VAR_A_TEXTURE_COORD);

        mTextureLocation = ShaderUtils.getUniformLocation(program, SHADER_VAR_U_INPUT_TEXTURE);

        mSTMatrixLocation = ShaderUtils.getUniformLocation(program, MST_MATRIX);
        // Set only after all four locations are stored, which is what lets onDraw start drawing.
        mIsInitialized = true;

        if (DEBUG) Log.d(TAG, "initProgram end");
    }

    /**
     * The size is only stored for the getters; drawing does not read it.
     */
    public void onOutputSizeChanged(int width, int height) {
        Log.d(TAG, "onOutputSize changed w: " + width + " h: " + height);

        mOutputWidth = width;
        mOutputHeight = height;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    /**
     * Steps in order: clear, use the program, bind the texture to unit 0 on the target that
     * matches the mode, point the sampler uniform at unit 0, set both attribute pointers into the
     * shared buffer, upload the matrix, then draw a four-vertex strip.
     */
    public void onDraw(final int textureId,
                       final float[] stMatrix) {
        if (!mIsInitialized) {
            return;
        }

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(mGLProgID);
        ShaderUtils.checkGlError("glUseProgram");

        if (mShowPhoto) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            ShaderUtils.checkGlError("Bind texture photo");
        } else {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            ShaderUtils.checkGlError("Bind texture video ");
        }

        GLES20.glUniform1i(mTextureLocation, 0);
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES20.glVertexAttribPointer(maPositionLocation, 3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        ShaderUtils.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(maPositionLocation);
        ShaderUtils.checkGlError("glEnableVertexAttribArray maPositionLocation");

        // texture coordinates are two floats (U, V) per vertex
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES20.glVertexAttribPointer(mTextureCoordLocation, 2, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        ShaderUtils.checkGlError("glVertexAttribPointer mTextureCoordLocation");
        GLES20.glEnableVertexAttribArray(mTextureCoordLocation);
        ShaderUtils.checkGlError("glEnableVertexAttribArray mTextureCoordLocation");

        // stMatrix is used as the 4x4 uSTMatrix and needs at least 16 floats, column-major since
        // transpose is false.
        GLES20.glUniformMatrix4fv(mSTMatrixLocation, 1, false, stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        ShaderUtils.checkGlError("glDrawArrays");
        // Blocks until GL has finished every command issued so far, so the frame is complete when
        // onDraw returns.
        GLES20.glFinish();
    }

    public int getGLProgID() {
        return mGLProgID;
    }

    /**
     * Clears mIsInitialized before deleting the program, so later onDraw calls return early. The
     * onDestroy hook runs last.
     */
    public final void destroy() {
        if (DEBUG) Log.d(TAG, "destroy");
        mIsInitialized = false;
        GLES20.glDeleteProgram(mGLProgID);
        onDestroy();
    }

    /**
     * Empty hook that subclasses can override; it runs after the program has been deleted.
     */
    public void onDestroy() {

    }
}
