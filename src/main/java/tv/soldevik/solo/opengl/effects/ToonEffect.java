/*
 * Gives the image a cartoon look. The fragment shader rounds each colour channel to a fixed number
 * of steps and paints black wherever a Sobel gradient reaches a threshold; the gradient is taken
 * on the red channel of the eight neighbouring texels. Threshold and level count are kept in
 * fields, doInit finds their uniform locations and onInitialized sends both. From then on each
 * setter updates its field and its uniform together.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class ToonEffect extends Image3x3TextureSamplingEffect {

    /**
     * Gradient length at or above which a texel becomes outline black; the default is 0.2.
     */
    float mThreshold;
    /**
     * Number of steps per colour channel. The shader divides by it, so it must not be zero.
     */
    float mQuantizationLevels;
    int mThresholdLocation;
    int mQuantizationLevelsLocation;

    @Override
    public String addToFragmentHeader() {
        return "varying vec2 leftTextureCoordinate;\n" +
"varying vec2 rightTextureCoordinate;\n" +
"//\n" +
"varying vec2 topTextureCoordinate;\n" +
"varying vec2 topLeftTextureCoordinate;\n" +
"varying vec2 topRightTextureCoordinate;\n" +
"//\n" +
"varying vec2 bottomTextureCoordinate;\n" +
"varying vec2 bottomLeftTextureCoordinate;\n" +
"varying vec2 bottomRightTextureCoordinate;\n" +
"//\n" +
"uniform highp float toon_threshold;\n" +
"uniform highp float t_quantizationLevels;\n";
    }

    @Override
    public String getMainFragmentBody(String texture) {
        // Posterizing rounds each channel to the nearest multiple of 1/levels: with 10 levels,
        // 0.34 becomes floor(3.4 + 0.5) / 10 = 0.3. thresholdTest is 0 where mag reaches
        // toon_threshold, which multiplies the colour to black, and 1 elsewhere. The source alpha
        // is kept.
        return "frame = texture2D(" + texture + ", textureCoordinate);\n" +
                "float bottomLeftIntensity = texture2D(" + texture + ", bottomLeftTextureCoordinate).r;\n" +
                "float topRightIntensity = texture2D(" + texture + ", topRightTextureCoordinate).r;\n" +
                "float topLeftIntensity = texture2D(" + texture + ", topLeftTextureCoordinate).r;\n" +
                "float bottomRightIntensity = texture2D(" + texture + ", bottomRightTextureCoordinate).r;\n" +
                "float leftIntensity = texture2D(" + texture + ", leftTextureCoordinate).r;\n" +
                "float rightIntensity = texture2D(" + texture + ", rightTextureCoordinate).r;\n" +
                "float bottomIntensity = texture2D(" + texture + ", bottomTextureCoordinate).r;\n" +
                "float topIntensity = texture2D(" + texture + ", topTextureCoordinate).r;\n" +
                "float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
                "float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
                "//\n" +
                "float mag = length(vec2(h, v));\n" +
                "//\n" +
                "vec3 posterizedImageColor = floor((frame.rgb * t_quantizationLevels) + 0.5) / t_quantizationLevels;\n" +
                "//\n" +
                "float thresholdTest = 1.0 - step(toon_threshold, mag);\n" +
                "//\n" +
                "frame = vec4(posterizedImageColor * thresholdTest, frame.a);\n";
    }

    public ToonEffect() {
        // Defaults are a threshold of 0.2 and ten levels per channel.
        this(0.2f, 10.0f);
    }

    public ToonEffect(float threshold, float quantizationLevels) {
        mThreshold = threshold;
        mQuantizationLevels = quantizationLevels;
    }

    @Override
    public void doInit(int glProgId) {
        super.doInit(glProgId);
        // These strings must match the uniform names declared in the fragment header.
        mThresholdLocation = ShaderUtils.getUniformLocation(glProgId, "toon_threshold");
        mQuantizationLevelsLocation = ShaderUtils.getUniformLocation(glProgId, "t_quantizationLevels");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setThreshold(mThreshold);
        // Both values are sent here because doInit has only now resolved their locations.
        setQuantizationLevels(mQuantizationLevels);
    }

    public void setThreshold(float threshold) {
        mThreshold = threshold;
        setFloat(mThresholdLocation, mThreshold);
    }

    public void setQuantizationLevels(float quantizationLevels) {
        mQuantizationLevels = quantizationLevels;
        setFloat(mQuantizationLevelsLocation, mQuantizationLevels);
    }
}
