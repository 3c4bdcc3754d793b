/*
 * The composers ask each effect for header lines and main bodies and join them into one program.
 * After linking they call doInit to look up uniforms, then onInitialized to send stored values.
 * Uniform setters never call GL directly: they queue a task, and runPendingOnDrawTasks runs the
 * queue in order on the drawing thread. That lets setters be called before the program exists, or
 * from another thread. range and getPercentValue convert between the 0..100 control and each
 * effect's own range.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

import tv.soldevik.solo.opengl.VertexShaderComposer;

/**
 * Base of every effect: the GLSL pieces the shader composers join, uniform setters whose GL calls
 * wait in a queue until the program is in use, and the mapping of the 0..100 strength control
 * onto the effect's own range. Effects are equal when they are of the same class.
 */
public class ShaderEffect {
    /**
     * Guarded by its own lock because setters may add tasks while the drawing thread drains them.
     * Tasks run first in, first out, so the last value sent to a location wins.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<>();
    /**
     * Zero until onOutputSizeChanged is first called. Subclasses test for that before dividing by
     * it.
     */
    private int mOutputWidth;
    private int mOutputHeight;

    /**
     * Lines added after the composer's attributes, uSTMatrix and textureCoordinate.
     */
    public String addToVertexHeader() {
        return "";
    }

    /**
     * The composer adds neither gl_Position nor textureCoordinate, so the body sets both.
     */
    public String getMainVertexBody() {
        return VertexShaderComposer.VS_MAIN_GL_POS + VertexShaderComposer.VS_MAIN_TEXT_COORD;
    }

    public String addToFragmentHeader() {
        return "";
    }

    /**
     * Must assign frame from the given sampler; by default the texel is copied unchanged.
     */
    public String getMainFragmentBody(String textureVar) {
        return "frame = texture2D(" + textureVar + ", textureCoordinate);\n";
    }

    /**
     * Called once the program is linked; subclasses look up their uniform locations here.
     */
    public void doInit(int program) {
    }

    /**
     * Called after doInit; subclasses send their stored values here.
     */
    public void onInitialized() {
    }

    public void onOutputSizeChanged(int width, int height) {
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
     * Runs the queued uniform updates; the caller has the program in use.
     */
    public void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                // Tasks run while the lock is held, so a setter called from another thread waits
                // until the queue is empty.
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    /**
     * Sets the strength from 0..100. Effects without a strength ignore it.
     */
    public void adjust(int percent) {
    }

    /**
     * The control's start position, or -1 when the effect has no strength (the control hides).
     */
    public int getDefaultAdjustValue() {
        return -1;
    }

    protected void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    protected void setFloatVec3(final int location, final float[] value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform3fv(location, 1, FloatBuffer.wrap(value));
            }
        });
    }

    protected void setPoint(final int location, final PointF point) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The point is read when the task runs, not when it is queued, so changes made to
                // it in between are the ones sent.
                GLES20.glUniform2fv(location, 1, new float[] {point.x, point.y}, 0);
            }
        });
    }

    protected void setUniformMatrix3f(final int location, final float[] matrix) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // transpose is false, so the nine floats are taken column by column.
                GLES20.glUniformMatrix3fv(location, 1, false, matrix, 0);
            }
        });
    }

    protected void setUniformMatrix4f(final int location, final float[] matrix) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
            }
        });
    }

    /**
     * Maps 0..100 onto start..end: 25 on -1..1 gives -0.5.
     */
    protected float range(int percent, float start, float end) {
        // Float arithmetic keeps fractions: 33 on 0..1 gives 0.33.
        return (end - start) * percent / 100.0f + start;
    }

    protected int range(int percent, int start, int end) {
        // Integer arithmetic truncates: 33 on 0..10 gives 330 / 100 = 3.
        return (end - start) * percent / 100 + start;
    }

    /**
     * The inverse of range, rounded: 0 on -1..1 gives 50.
     */
    protected int getPercentValue(float value, float min, float max) {
        // Assumes max differs from min. The hue default of 90 on 0..360 gives 25.
        return Math.round((value - min) / (max - min) * 100.0f);
    }

    @Override
    public boolean equals(Object o) {
        // Only the class counts, so two HueEffects with different angles are equal, and a
        // collection that relies on equals holds at most one effect of each class.
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
