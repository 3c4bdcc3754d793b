/*
 * Converts each pixel to grey by weighted luminance, overlay-blends that grey with a filter
 * colour, and mixes the result back over the original by an intensity uniform. doInit resolves the
 * two uniform locations, and onInitialized resends the stored intensity and colour. adjust drives
 * only the intensity, within 0..1.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class MonochromeEffect extends ShaderEffect {
    private static final float MIN_VALUE = 0f;
    private static final float MAX_VALUE = 1.0f;
    private static final float DEFAULT_VALUE = 1.0f;

    @Override
    public String addToFragmentHeader() {
        // The three luminance weights sum to 1.0, so pure white keeps a luminance of 1.0.
        return
            "  uniform float mono_intensity;\n" +
            "  uniform vec3 mono_filterColor;\n" +
            "//  \n" +
            "  const mediump vec3 mono_luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n";
    }

    @Override
    public String getMainFragmentBody(String inputImageTexture) {
        // The overlay is computed per channel: below 0.5 it is 2 * grey * filter, otherwise 1 - 2
        // * (1 - grey) * (1 - filter). With the default blue filter and a grey of 0.25, the output
        // is (0, 0, 0.5). At intensity 1.0 that replaces the pixel's colour, while alpha still
        // comes from the original frame.
        return
            "frame = texture2D(" + inputImageTexture + ", textureCoordinate);\n" +
            "float luminance = dot(frame.rgb, mono_luminanceWeighting);\n" +
            "lowp vec4 desat = vec4(vec3(luminance), 1.0);\n" +
            "//overlay\n" +
            "lowp vec4 outputColor = vec4(\n" +
            "                               (desat.r < 0.5 ? (2.0 * desat.r * mono_filterColor.r) : (1.0 - 2.0 * (1.0 - desat.r) * (1.0 - mono_filterColor.r))),\n" +
            "                               (desat.g < 0.5 ? (2.0 * desat.g * mono_filterColor.g) : (1.0 - 2.0 * (1.0 - desat.g) * (1.0 - mono_filterColor.g))),\n" +
            "                               (desat.b < 0.5 ? (2.0 * desat.b * mono_filterColor.b) : (1.0 - 2.0 * (1.0 - desat.b) * (1.0 - mono_filterColor.b))),\n" +
            "                               1.0\n" +
            "                               );\n" +
            "//\n" +
            "//which is better, or are they equal?\n" +
            "frame = vec4( mix(frame.rgb, outputColor.rgb, mono_intensity), frame.a);\n";
    }

    private float mIntensity;
    private float[] mColor;
    private int mIntensityLocation;
    private int mFilterColorLocation;

    public MonochromeEffect() {
        // Only the first three colour components are ever read, so the fourth value here has no
        // effect.
        this(DEFAULT_VALUE, new float[] { 0f, 0f, 1f, 1f });
    }

    public MonochromeEffect(float intensity, float[] color) {
        mIntensity = intensity;
        mColor = color;
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        mIntensityLocation = ShaderUtils.getUniformLocation(program, "mono_intensity");
        mFilterColorLocation = ShaderUtils.getUniformLocation(program, "mono_filterColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(mIntensity);
        setColor(mColor);
    }

    public void setIntensity(float intensity) {
        mIntensity = intensity;
        setFloat(mIntensityLocation, mIntensity);
    }

    public void setColor(float[] color) {
        mColor = color;
        setColor(mColor[0], mColor[1], mColor[2]);
    }

    /**
     * Values sent through this overload are not stored in mColor, so a later onInitialized resends
     * the last array instead.
     */
    public void setColor(float red, float green, float blue) {
        setFloatVec3(mFilterColorLocation, new float[] { red, green, blue });
    }

    @Override
    public void adjust(int percentage) {
        setIntensity(range(percentage, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }

}
