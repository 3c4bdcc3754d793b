/*
 * Computes a target luminance for each pixel and scales rgb by the ratio of target to original, so
 * the proportions between the channels stay. Shadows and highlights are separate uniforms, sent
 * after initialization and updated by the setters. adjust drives only the shadows; the highlights
 * keep their constructor value, 0.5 by default.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Lifts the shadows and pulls down the highlights by changing the luminance of dark and bright
 * areas; the colour's hue and saturation stay. The strength control moves the shadows.
 */
public class HighLightShadowEffect extends ShaderEffect {
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 1.0f;
    private static final float DEFAULT_VALUE = 0.5f;
    private static final float HIGHLIGHTS = 0.5f;

    private float mShadows;
    private float mHighlights;
    private int mShadowsLocation;
    private int mHighlightsLocation;

    public HighLightShadowEffect() {
        this(DEFAULT_VALUE, HIGHLIGHTS);
    }

    /**
     * @param shadows 0 leaves dark areas as they are, 1 lifts them most.
     * @param highlights 0 leaves bright areas as they are, 1 darkens them most.
     */
    public HighLightShadowEffect(float shadows, float highlights) {
        mShadows = shadows;
        mHighlights = highlights;
    }

    @Override
    public String addToFragmentHeader() {
        return "uniform lowp float hs_shadows;\n" +
                "uniform lowp float hs_highlights;\n" +
                "const mediump vec3 hs_luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n";
    }

    /**
     * Dark pixels (luminance under 0.5) move up to half way towards white, bright ones (over 0.5)
     * up to half way towards black; mid grey is left alone.
     */
    @Override
    public String getMainFragmentBody(String texture) {
        // Example with shadows 0.5 and luminance 0.1: smoothstep(0, 0.5, 0.1) = 0.104, so hsShadow
        // = 0.5·0.5·0.896·0.9 ≈ 0.20, the luminance rises to about 0.30, and rgb is scaled by
        // about 3. The 0.004 floor avoids dividing by zero, and a black pixel stays black because
        // its rgb is 0. The clamp holds each channel within 0..1.
        return "frame = texture2D(" + texture + ", textureCoordinate);\n" +
                "mediump float hsLuminance = dot(frame.rgb, hs_luminanceWeighting);\n" +
                "mediump float hsShadow = hs_shadows * 0.5 * (1.0 - smoothstep(0.0, 0.5, hsLuminance)) * (1.0 - hsLuminance);\n" +
                "mediump float hsHighlight = hs_highlights * 0.5 * smoothstep(0.5, 1.0, hsLuminance) * hsLuminance;\n" +
                "mediump float hsResult = hsLuminance + hsShadow - hsHighlight;\n" +
                "frame = vec4(clamp(frame.rgb * (hsResult / max(hsLuminance, 0.004)), 0.0, 1.0), frame.a);\n";
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        mShadowsLocation = ShaderUtils.getUniformLocation(program, "hs_shadows");
        // Both are -1 if the compiler dropped the uniform.
        mHighlightsLocation = ShaderUtils.getUniformLocation(program, "hs_highlights");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sends both stored values now that the locations are known.
        setShadows(mShadows);
        setHighlights(mHighlights);
    }

    public void setShadows(float shadows) {
        mShadows = shadows;
        setFloat(mShadowsLocation, mShadows);
    }

    public void setHighlights(float highlights) {
        mHighlights = highlights;
        setFloat(mHighlightsLocation, mHighlights);
    }

    @Override
    public void adjust(int percent) {
        // The percent goes through range() onto shadows 0..1.
        setShadows(range(percent, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
