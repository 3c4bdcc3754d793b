/*
 * Tints each texel towards sepia: the RGB goes through a fixed colour matrix, is capped at 1, and
 * is mixed with the original by the sepia_intensity uniform. The intensity is stored on the Java
 * side, sent after doInit has found its location, and sent again on every change.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Brown sepia tone through the classic sepia colour matrix, mixed over the original by intensity.
 */
public class SepiaEffect extends ShaderEffect {
    /**
     * adjust maps 0..100 onto 0..1, so 40 gives 0.4. The default of 1 puts the control at 100.
     */
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 1.0f;
    private static final float DEFAULT_VALUE = 1.0f;

    private float mIntensity;
    private int mIntensityLocation;

    public SepiaEffect() {
        this(DEFAULT_VALUE);
    }

    public SepiaEffect(float intensity) {
        mIntensity = intensity;
    }

    /**
     * Column-major: the first column holds what red gives to the output red, green and blue.
     */
    @Override
    public String addToFragmentHeader() {
        return "uniform lowp float sepia_intensity;\n" +
                "const mediump mat3 sepia_matrix = mat3(0.393, 0.349, 0.272, 0.769, 0.686, 0.534, 0.189, 0.168, 0.131);\n";
    }

    @Override
    public String getMainFragmentBody(String texture) {
        // The cap matters because the matrix rows add up to more than 1. White gives a red of
        // 1.351 and a green of 1.203, both cut to 1, and a blue of 0.937. An intensity of 0 keeps
        // the original, and 0.5 lies halfway.
        return "frame = texture2D(" + texture + ", textureCoordinate);\n" +
                "mediump vec3 sepiaColor = min(sepia_matrix * frame.rgb, vec3(1.0));\n" +
                "frame = vec4(mix(frame.rgb, sepiaColor, sepia_intensity), frame.a);\n";
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        mIntensityLocation = ShaderUtils.getUniformLocation(program, "sepia_intensity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(mIntensity);
    }

    public void setIntensity(float intensity) {
        mIntensity = intensity;
        setFloat(mIntensityLocation, mIntensity);
    }

    @Override
    public void adjust(int percent) {
        setIntensity(range(percent, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
