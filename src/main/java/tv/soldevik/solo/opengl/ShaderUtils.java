/*
 * Static helpers around GLES20 that keep no state. Each acts on whatever context is current on the
 * calling thread. Failures come back as return values (0, -1, false, null) together with a log
 * line, not as exceptions, so callers must check what they get.
 */
package tv.soldevik.solo.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.IntBuffer;

/**
 * GL helpers for the shaders and renderers: program build, variable lookup, error check, texture
 * upload and read-back of the drawn surface. Every call needs a current GL context.
 */
public class ShaderUtils {
    private static final String TAG = "ShaderUtils";

    /**
     * Compiles and links the two shaders. Returns 0 when either fails to compile or the program
     * fails to link; the GL log and the failing source go to the log.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        // The vertex shader is compiled first. If it fails, nothing else exists yet, so there is
        // nothing to delete.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // Frees the vertex shader that did compile, so it does not leak when the fragment
            // shader fails.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        // glCreateProgram returns 0 on failure. In that case both shaders are still deleted below
        // and 0 is returned.
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                // A program that fails to link is deleted, and 0 is returned: the same failure
                // value as a compile error.
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        } else {
            Log.e(TAG, "glCreateProgram failed");
        }
        // The program keeps attached shaders; they go when it is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * Creates, compiles and checks one shader of the given type. It returns the shader id, or 0
     * after logging the info log with the source and deleting the shader.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            Log.e(TAG, "glCreateShader failed for type " + type);
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // GL_COMPILE_STATUS is GL_FALSE, which is 0, when compilation failed.
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader) + "\n" + source);
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * -1 when the program has no such active attribute.
     */
    public static int getAttribLocation(int program, String name) {
        int location = GLES20.glGetAttribLocation(program, name);
        if (location == -1) {
            Log.d(TAG, "No attribute " + name + " in program " + program);
        }
        return location;
    }

    /**
     * -1 when the program has no such active uniform (the compiler drops unused ones); setting
     * -1 is ignored by GL.
     */
    public static int getUniformLocation(int program, String name) {
        int location = GLES20.glGetUniformLocation(program, name);
        if (location == -1) {
            Log.d(TAG, "No uniform " + name + " in program " + program);
        }
        return location;
    }

    /**
     * Logs every pending GL error after op.
     */
    public static void checkGlError(String op) {
        int error;
        // GL keeps error flags, and glGetError returns and clears one per call. Looping drains
        // them all, so none is blamed on a later op.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }

    /**
     * Uploads the bitmap into the 2D texture textureId (bound on the active unit), linear filtered
     * and clamped at the edges.
     *
     * @param recycle recycles the bitmap once it is uploaded.
     * @return false when there was nothing to upload (null or recycled bitmap).
     */
    public static boolean loadTexture(boolean recycle, Bitmap bitmap, int textureId) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // Binding first makes the parameters and the upload below land in textureId; it stays
        // bound afterwards.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Only level 0 is uploaded, with no mipmaps, which suits the GL_LINEAR min filter. Format
        // and type are taken from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            // GL has copied the pixels by this point, so the bitmap's memory is no longer needed.
            bitmap.recycle();
        }
        return true;
    }

    /**
     * The colour the surfaces are cleared to: opaque black.
     */
    public static void setDefaultColor() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }

    /**
     * Reads a w x h region of the current surface, (x, y) from its bottom left, into a bitmap the
     * right way up. Null when the read fails.
     */
    public static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h) {
        // Two arrays of w*h ints: one for GL's raw read, one for the converted pixels. Example: a
        // 1080x1920 read takes about 8.3 MB for each.
        int[] glPixels = new int[w * h];
        int[] bitmapPixels = new int[w * h];
        IntBuffer buffer = IntBuffer.wrap(glPixels);
        buffer.position(0);
        try {
            // Reads from the surface that is current for reading in this context.
            GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        } catch (GLException e) {
            Log.e(TAG, "createBitmapFromGLSurface: " + e.getMessage());
            return null;
        }
        // GL rows run bottom up and each int holds R, G, B, A from the low byte (ABGR); a bitmap
        // wants rows top down in ARGB, so rows are flipped and red and blue swapped.
        for (int row = 0; row < h; row++) {
            int glOffset = row * w;
            // Example with h = 4: GL row 0 (the bottom) goes to bitmap row 3, and GL row 3 goes to
            // bitmap row 0.
            int bitmapOffset = (h - row - 1) * w;
            for (int col = 0; col < w; col++) {
                int pixel = glPixels[glOffset + col];
                // Example: the GL int 0xFF0000FF (A=FF, B=00, G=00, R=FF) keeps 0xFF000000 from
                // the mask, moves R into 0x00FF0000 and B into the low byte, giving 0xFFFF0000,
                // opaque red. The & 0xff cancels the sign bits that >> copies in.
                int blue = (pixel >> 16) & 0xff;
                int red = (pixel << 16) & 0x00ff0000;
                bitmapPixels[bitmapOffset + col] = (pixel & 0xff00ff00) | red | blue;
            }
        }
        // ARGB_8888 matches the packed ARGB ints built above.
        return Bitmap.createBitmap(bitmapPixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
