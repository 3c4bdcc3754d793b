/*
 * An effect that adds one uniform and three constants to the shared fragment header, plus a body
 * that rewrites frame. The intensity is held in Java and sent to its uniform once the program
 * exists; later setIntensity calls update both. The strength control maps its percent onto
 * intensity 0..1 through the base class range().
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * A cold, icy look: luminance is mapped onto a ramp from deep blue to frosty white, mixed over
 * the original by intensity.
 */
public class FrozenEffect extends ShaderEffect {
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 1.0f;
    private static final float DEFAULT_VALUE = 0.7f;

    /**
     * Kept in Java so that a value given before the program is built can be applied in
     * onInitialized.
     */
    private float mIntensity;
    private int mIntensityLocation;

    public FrozenEffect() {
        this(DEFAULT_VALUE);
    }

    public FrozenEffect(float intensity) {
        mIntensity = intensity;
    }

    @Override
    public String addToFragmentHeader() {
        return "uniform lowp float frozen_intensity;\n" +
                "const mediump vec3 frozen_luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
                "const lowp vec3 frozen_darkColor = vec3(0.02, 0.1, 0.25);\n" +
                "const lowp vec3 frozen_lightColor = vec3(0.85, 0.95, 1.0);\n";
    }

    @Override
    public String getMainFragmentBody(String texture) {
        // Example: a grey of 0.5 has luminance 0.5, since the weights sum to 1. smoothstep gives
        // 0.5, so frozenColor is the midpoint of the dark and light constants, and intensity 0.7
        // puts 70% of it over the grey.
        return "frame = texture2D(" + texture + ", textureCoordinate);\n" +
                "mediump float frozenLuminance = dot(frame.rgb, frozen_luminanceWeighting);\n" +
                "mediump vec3 frozenColor = mix(frozen_darkColor, frozen_lightColor, smoothstep(0.0, 1.0, frozenLuminance));\n" +
                "frame = vec4(mix(frame.rgb, frozenColor, frozen_intensity), frame.a);\n";
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        // Looked up after super.doInit. It is -1 if the compiler dropped the uniform.
        mIntensityLocation = ShaderUtils.getUniformLocation(program, "frozen_intensity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Resends the stored intensity, which covers a value given to the constructor before the
        // program existed.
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
