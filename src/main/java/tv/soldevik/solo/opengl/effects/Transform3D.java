/*
 * Draws the frame as a flat quad seen by a camera that orbits it. The vertex shader multiplies
 * each position by a look-at matrix and an orthographic matrix, both held as uniforms. The
 * constructor builds an identity transform and a fixed orthographic box, doInit finds the uniform
 * locations and onInitialized uploads both matrices. After that, adjust turns a slider percentage
 * into an orbit angle and replaces the transform.
 */
package tv.soldevik.solo.opengl.effects;

import android.opengl.Matrix;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Applies a 3D transformation.
 */
public class Transform3D extends ShaderEffect {

    /**
     * minimum allowed value
     */
    private static final float MIN_VALUE = 0.0f;

    /**
     * maximum allowed value
     */
    private static final float MAX_VALUE = 360.0f;

    /**
     * default value
     */
    private static final float DEFAULT_VALUE = 45.0f;

    /**
     * transformation matrix
     */
    private float[] transform3D;

    /**
     * orthographic matrix
     */
    private float[] orthographicMatrix = new float[16];

    /**
     * transform matrix locaction reference
     */
    private int transformMatrixLocation;

    /**
     * orthographic matrix loaction reference
     */
    private int orthographicMatrixLocation;

    @Override
    public String addToVertexHeader() {
        return " uniform mat4 transformMatrix;\n"
                + " uniform mat4 orthographicMatrix;\n";
    }

    @Override
    public String getMainVertexBody() {
        // Texture coordinates go only through uSTMatrix, so the rotation moves the geometry and
        // not the sampling.
        return "     gl_Position = transformMatrix * vec4(position.xyz, 1.0) * orthographicMatrix;\n" +
                "  textureCoordinate = (uSTMatrix * inputTextureCoordinate).xy;\n";
    }

    public Transform3D() {
        // The box spans -1 to 1 in x and y, which leaves those axes unscaled. It spans -10 to 10
        // in depth, which scales z by -0.1, so vertices within 10 units of the plane stay inside
        // clip space.
        Matrix.orthoM(orthographicMatrix, 0, -1, 1, -1, 1, -10, 10);
        transform3D = new float[16];
        // The identity matrix leaves the quad where it is until adjust is called.
        Matrix.setIdentityM(transform3D, 0);
    }

    @Override
    public void doInit(int glProgId) {
        super.doInit(glProgId);
        transformMatrixLocation = ShaderUtils.getUniformLocation(glProgId, "transformMatrix");
        orthographicMatrixLocation = ShaderUtils.getUniformLocation(glProgId, "orthographicMatrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setTransform3D(transform3D);
        setOrthographic(orthographicMatrix);
    }

    public void setTransform3D(final float[] matrix) {
        // Keeps the caller's array rather than a copy, so later edits to it go out with the next
        // upload.
        transform3D = matrix;
        setUniformMatrix4f(transformMatrixLocation, transform3D);
    }

    public void setOrthographic(final float[] matrix) {
        orthographicMatrix = matrix;
        setUniformMatrix4f(orthographicMatrixLocation, orthographicMatrix);
    }

    /**
     * Rotates the camera around the texture.
     *
     * @param percent the share of a full turn (0 to 100 maps to 0 to 360 degrees)
     */
    @Override
    public void adjust(int percent) {
        // For example, 25 percent gives 0.25 × 360 = 90 degrees.
        float angle = MAX_VALUE * percent / 100.f;
        setTransform3D(getRotated(angle));
    }

    private float[] getRotated(float angle) {
        float radians = (float) (Math.PI * angle / 180.0f);
        float[] rotateMatrix = new float[16];

        // The eye moves on a circle of radius 2 in the XZ plane: 0 degrees puts it at (0, 0, 2)
        // and 90 degrees at (2, 0, 0).
        float eyeX = (float) (Math.sin(radians) * 2);
        float eyeY = 0.0f;
        float eyeZ = (float) (Math.cos(radians) * 2);

        // The target sits 0.2 along x, off the origin, so the camera does not aim at the exact
        // centre of the quad.
        float centerX = 0.2f;
        float centerY = 0.0f;
        float centerZ = 0.0f;

        float upX = 0.0f;
        float upY = 1.0f;
        float upZ = 0.0f;

        // setLookAtM fills all 16 entries, so the fresh array needs no identity first.
        Matrix.setLookAtM(rotateMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
        return rotateMatrix;
    }

    @Override
    public int getDefaultAdjustValue() {
        // Returns the slider position for 45 degrees under the 0 to 360 bounds.
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
