/*
 * Two uniforms set the haze row by row: the full distance at the top, reduced linearly by slope
 * towards the bottom. As in the other effects, the values are stored in fields, sent in
 * onInitialized and updated by the setters. The strength control moves only the distance; the
 * slope keeps its constructor value, 0.5 by default.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Veils the picture in a pale blue-grey haze, thickest at the top (the distance) and thinning
 * towards the bottom by the slope.
 */
public class HazeEffect extends ShaderEffect {
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 1.0f;
    private static final float DEFAULT_VALUE = 0.3f;
    private static final float SLOPE = 0.5f;

    /**
     * Held in Java so that the constructor's values can be sent once the program exists.
     */
    private float mDistance;
    private float mSlope;
    private int mDistanceLocation;
    private int mSlopeLocation;

    public HazeEffect() {
        this(DEFAULT_VALUE, SLOPE);
    }

    /**
     * @param distance the share of haze at the top, 0..1.
     * @param slope how much of it is gone at the bottom: 0 gives even haze, 1 none at the bottom.
     */
    public HazeEffect(float distance, float slope) {
        mDistance = distance;
        mSlope = slope;
    }

    @Override
    public String addToFragmentHeader() {
        return "uniform lowp float haze_distance;\n" +
                "uniform lowp float haze_slope;\n" +
                "const lowp vec3 haze_color = vec3(0.9, 0.93, 0.97);\n";
    }

    /**
     * textureCoordinate.y is 0 at the first (top) row of a bitmap texture and 1 at its last.
     */
    @Override
    public String getMainFragmentBody(String texture) {
        // Example with the defaults 0.3 and 0.5: the top row gets 30% haze, the middle row 0.3·(1
        // − 0.25) = 22.5%, and the bottom row 15%. The clamp keeps a distance over 1 or a slope
        // over 1 from making the mix factor leave 0..1.
        return "frame = texture2D(" + texture + ", textureCoordinate);\n" +
                "mediump float hazeAmount = haze_distance * (1.0 - haze_slope * textureCoordinate.y);\n" +
                "frame = vec4(mix(frame.rgb, haze_color, clamp(hazeAmount, 0.0, 1.0)), frame.a);\n";
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        mDistanceLocation = ShaderUtils.getUniformLocation(program, "haze_distance");
        // Both are -1 if the compiler dropped the uniform, and setting -1 is ignored.
        mSlopeLocation = ShaderUtils.getUniformLocation(program, "haze_slope");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setDistance(mDistance);
        setSlope(mSlope);
    }

    public void setDistance(float distance) {
        mDistance = distance;
        setFloat(mDistanceLocation, mDistance);
    }

    public void setSlope(float slope) {
        mSlope = slope;
        setFloat(mSlopeLocation, mSlope);
    }

    @Override
    public void adjust(int percent) {
        // The percent goes through range() onto a distance of 0..1.
        setDistance(range(percent, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
