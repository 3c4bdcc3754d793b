package tv.soldevik.solo.opengl.effects;

import android.opengl.Matrix;
import android.util.Log;

import java.util.Arrays;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Applies a rotation to the texture.
 */
public class Transform3DEffect extends ShaderEffect {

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
     * the rotation angle
     */
    private float mRotationAngle;

    /**
     * the rotation matrix
     */
    private float[] mRotationMatrix = new float[16];

    /**
     * the rotation matrix location reference
     */
    private int mRotationMatrixLocation;

    @Override
    public String addToFragmentHeader() {
        return "uniform mat4 rotationMatrix;\n";
    }

    @Override
    public String getMainFragmentBody(String input) {
        // With w set to 0 the matrix's translation column has no effect on the coordinate; only
        // its upper 3x3 part acts on it.
        return "vec4 coordinateToUse = vec4(textureCoordinate, 0.0, 0.0);\n" +
                "coordinateToUse = rotationMatrix * coordinateToUse; \n" +
                "frame = texture2D(" + input + ", coordinateToUse.xy); \n";
    }

    public Transform3DEffect() {
        this(DEFAULT_VALUE);
    }

    /**
     * The angle is only stored here; a matrix reaches the shader in onInitialized.
     */
    public Transform3DEffect(float angle) {
        mRotationAngle = angle;
        Matrix.setIdentityM(mRotationMatrix, 0);
    }

    @Override
    public void doInit(int glProgId) {
        super.doInit(glProgId);
        mRotationMatrixLocation = ShaderUtils.getUniformLocation(glProgId, "rotationMatrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setRotationMatrix(mRotationAngle);
    }

    public void setRotationMatrix(final float angle) {
        float radians = (float) (Math.PI * angle / 180.0f);

        mRotationAngle = angle;

        Matrix.setIdentityM(mRotationMatrix, 0);

        // Eye at (0, 0, 1) looking at the origin with the up vector turned by the angle, which
        // rotates the coordinate by it about Z; setLookAtM writes all 16 entries.
        Matrix.setLookAtM(mRotationMatrix, 0, 0, 0, 1, 0, 0, 0, (float) Math.sin(radians), (float) Math.cos(radians), 0);

        Log.d("Transform", "setRotation angle: " + angle + " matrix: " + Arrays.toString(mRotationMatrix));

        setUniformMatrix4f(mRotationMatrixLocation, mRotationMatrix);


    }

    /**
     * Sets the rotation from a percentage of a full turn.
     *
     * @param percent the share of a full turn (0 to 100 maps to 0 to 360 degrees)
     */
    @Override
    public void adjust(int percent) {
        // Percent 50 gives 180 degrees. Values outside 0 to 100 are not clamped and give negative
        // angles or angles past a full turn.
        float angle = MAX_VALUE * percent / 100.f;
        setRotationMatrix(angle);
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
