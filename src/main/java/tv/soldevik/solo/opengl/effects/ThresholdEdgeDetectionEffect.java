/*
 * Turns the image into a black-and-white edge map. The fragment shader runs a Sobel filter over
 * the red channel of the eight neighbouring texels, then writes white where the gradient is weak
 * and black where it is strong. The threshold waits in a Java field until the program is built:
 * doInit looks up the uniform's location and onInitialized sends the stored value. After that,
 * setThreshold and adjust push new values straight to the shader.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class ThresholdEdgeDetectionEffect extends Image3x3TextureSamplingEffect {

    /**
     * A threshold of 0.9 turns a texel black once its gradient length exceeds 0.1.
     */
    public static final float DEFAULT_VALUE = 0.9f;
    private static final float MIN_VALUE = 0.8f;
    private static final float MAX_VALUE = 1.0f;


    private float mThreshold;
    private int mUniformThresholdLocation;

    @Override
    public String addToFragmentHeader() {
        // These varying names must match what the vertex stage writes, since GLSL links varyings
        // by name, and the uniform name must match the lookup in doInit.
        return
                "varying vec2 leftTextureCoordinate;\n" +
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
                        "uniform lowp float ted_threshold;\n";
    }

    @Override
    public String getMainFragmentBody(String texture) {
        // ted_mag is 1 minus the gradient length, and step returns 1 only when ted_mag reaches the
        // threshold, so a higher threshold leaves fewer white texels. With threshold 0.9 and a
        // gradient of length 0.25, ted_mag is 0.75, step gives 0 and the texel is black. Alpha is
        // forced to 1.
        return
                "float bottomLeftIntensity = texture2D(" + texture + ", bottomLeftTextureCoordinate).r;\n" +
                        "float topRightIntensity = texture2D(" + texture + ", topRightTextureCoordinate).r;\n" +
                        "float topLeftIntensity = texture2D(" + texture + ", topLeftTextureCoordinate).r;\n" +
                        "float bottomRightIntensity = texture2D(" + texture + ", bottomRightTextureCoordinate).r;\n" +
                        "float leftIntensity = texture2D(" + texture + ", leftTextureCoordinate).r;\n" +
                        "float rightIntensity = texture2D(" + texture + ", rightTextureCoordinate).r;\n" +
                        "float bottomIntensity = texture2D(" + texture + ", bottomTextureCoordinate).r;\n" +
                        "float topIntensity = texture2D(" + texture + ", topTextureCoordinate).r;\n" +
                        "float ted_h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
                        "float ted_v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
                        "//\n" +
                        "float ted_mag = 1.0 - length(vec2(ted_h, ted_v));\n" +
                        "ted_mag = step(ted_threshold, ted_mag);\n" +
                        "//\n" +
                        "frame = vec4(vec3(ted_mag), 1.0);\n";
    }

    public ThresholdEdgeDetectionEffect() {
        this(DEFAULT_VALUE);
    }

    /**
     * Only stores the value; nothing reaches the GPU until onInitialized.
     */
    public ThresholdEdgeDetectionEffect(float threshold) {
        this.mThreshold = threshold;
    }

    @Override
    public void doInit(int glProgId) {
        super.doInit(glProgId);
        mUniformThresholdLocation = ShaderUtils.getUniformLocation(glProgId, "ted_threshold");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sends the stored threshold again now that its uniform location is known.
        setThreshold(mThreshold);
    }

    public void setThreshold(float threshold) {
        this.mThreshold = threshold;
        setFloat(mUniformThresholdLocation, this.mThreshold);
    }

    public void adjust(int percentage) {
        // Passes the slider value to the shared range helper with bounds 0.8 and 1.0.
        setThreshold(range(percentage, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        // Returns the slider position matching the 0.9 default under the same 0.8 to 1.0 bounds
        // that adjust uses.
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }

}
