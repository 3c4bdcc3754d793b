/*
 * Remaps each colour channel of the sampled frame through an input black point, white point and
 * middle exponent, then into an output range, using five vec3 uniforms declared in the fragment
 * header. The five float[3] arrays hold per-channel values. doInit looks up the uniform locations,
 * and onInitialized and every setMin call push all five arrays through updateUniforms, so the
 * locations must be resolved before any push. adjust moves only the middle value for all three
 * channels and resets the output range to MIN_VALUE..MAX_VALUE.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class LevelsEffect extends ShaderEffect {
    private static final float MIN_VALUE = .001f;
    private static final float MAX_VALUE = .999f;
    private static final float DEFAULT_VALUE = .999f;

    @Override
    public String addToFragmentHeader() {
        return
            " uniform mediump vec3 lev_levelMinimum;\n" +
            " uniform mediump vec3 lev_levelMiddle;\n" +
            " uniform mediump vec3 lev_levelMaximum;\n" +
            " uniform mediump vec3 lev_minOutput;\n" +
            " uniform mediump vec3 lev_maxOutput;\n";
    }

    @Override
    public String getMainFragmentBody(String inputImageTexture) {
        // Per channel the value is clamped as (c - min) / (max - min) into 0..1, raised to 1/mid,
        // then mixed between the output bounds. With the defaults (.001, .999, .999, .001, .999),
        // a value of 0.5 gives 0.499 / 0.998 = 0.5, then pow ≈ 0.4997, then mix ≈ 0.4997, so the
        // default is close to identity. A mid of 0.5 would instead turn 0.5 into 0.25.
        return
                "frame = texture2D(" + inputImageTexture + ", textureCoordinate);\n" +
                "frame = vec4( mix(lev_minOutput, lev_maxOutput, pow(min(max(frame.rgb - lev_levelMinimum, vec3(0.0)) / (lev_levelMaximum - lev_levelMinimum), vec3(1.0)), 1.0 /lev_levelMiddle)) , frame.a);\n";
    }

    private float[] mMin;
    private float[] mMid;
    private float[] mMax;
    private float[] mMinOutput;
    private float[] mMaxOutput;

    private int mMinLocation;
    private int mMidLocation;
    private int mMaxLocation;
    private int mMinOutputLocation;
    private int mMaxOutputLocation;

    /**
     * Each argument is a fresh array, so instances never share the arrays that the setters below
     * write in place.
     */
    public LevelsEffect() {
        this(new float[] { MIN_VALUE, MIN_VALUE, MIN_VALUE },
                new float[] { MAX_VALUE, MAX_VALUE, MAX_VALUE },
                new float[] { MAX_VALUE, MAX_VALUE, MAX_VALUE },
                new float[] { MIN_VALUE, MIN_VALUE, MIN_VALUE },
                new float[] { MAX_VALUE, MAX_VALUE, MAX_VALUE });
    }

    private LevelsEffect(float[] min, float[] mid, float[] max, float[] minOut, float[] maxOut) {
        mMin = min;
        mMid = mid;
        mMax = max;
        mMinOutput = minOut;
        mMaxOutput = maxOut;
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        mMinLocation = ShaderUtils.getUniformLocation(program, "lev_levelMinimum");
        mMidLocation = ShaderUtils.getUniformLocation(program, "lev_levelMiddle");
        mMaxLocation = ShaderUtils.getUniformLocation(program, "lev_levelMaximum");
        mMinOutputLocation = ShaderUtils.getUniformLocation(program, "lev_minOutput");
        mMaxOutputLocation = ShaderUtils.getUniformLocation(program, "lev_maxOutput");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        updateUniforms();
    }

    private void updateUniforms() {
        setFloatVec3(mMinLocation, mMin);
        setFloatVec3(mMidLocation, mMid);
        setFloatVec3(mMaxLocation, mMax);
        setFloatVec3(mMinOutputLocation, mMinOutput);
        setFloatVec3(mMaxOutputLocation, mMaxOutput);
    }

    /**
     * Despite the name, this writes the same five values into all three channels, red, green and
     * blue, before pushing every uniform.
     */
    public void setMin(float min, float mid, float max, float minOut, float maxOut) {
        setRedMin(min, mid, max, minOut, maxOut);
        setGreenMin(min, mid, max, minOut, maxOut);
        setBlueMin(min, mid, max, minOut, maxOut);
        updateUniforms();
    }

    /**
     * The output bounds fall back to MIN_VALUE and MAX_VALUE, so any earlier custom output range
     * is overwritten.
     */
    public void setMin(float min, float mid, float max) {
        setMin(min, mid, max, MIN_VALUE, MAX_VALUE);
    }

    private void setRedMin(float min, float mid, float max, float minOut, float maxOut) {
        mMin[0] = min;
        mMid[0] = mid;
        mMax[0] = max;
        mMinOutput[0] = minOut;
        mMaxOutput[0] = maxOut;
    }

    private void setGreenMin(float min, float mid, float max, float minOut, float maxOut) {
        mMin[1] = min;
        mMid[1] = mid;
        mMax[1] = max;
        mMinOutput[1] = minOut;
        mMaxOutput[1] = maxOut;
    }

    private void setBlueMin(float min, float mid, float max, float minOut, float maxOut) {
        mMin[2] = min;
        mMid[2] = mid;
        mMax[2] = max;
        mMinOutput[2] = minOut;
        mMaxOutput[2] = maxOut;
    }

    @Override
    public void adjust(int percentage) {
        setMin(MIN_VALUE, range(percentage, MIN_VALUE, MAX_VALUE), MAX_VALUE);
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
