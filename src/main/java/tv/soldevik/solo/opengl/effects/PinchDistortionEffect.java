/*
 * Warps the image radially around a centre point. Pixels within a radius sample the texture at a
 * scaled distance from that centre, and all others sample normally. Four uniforms carry radius,
 * aspect ratio, centre and scale. doInit resolves them and onInitialized resends all stored
 * values. adjust changes only the scale, between -2 and 2.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class PinchDistortionEffect extends ShaderEffect {

    private static final float RADIUS = 1.0f;
    private static final float ASPECT_RATIO = 1.0f;
    private static final float SCALE = 0.5f;

    private static final float MIN_VALUE = -2.0f;
    private static final float MAX_VALUE = 2.0f;
    private static final float DEFAULT_VALUE = SCALE;

    @Override
    public String addToFragmentHeader() {
        return
            "uniform highp float pinch_aspectRatio;\n" +
            "uniform highp vec2 pinch_center;\n" +
            "uniform highp float pinch_radius;\n" +
            "uniform highp float pinch_scale;\n";
    }

    /**
     * The aspect ratio stretches y about 0.5 only for the distance test. With the default ratio of
     * 1.0 the coordinate is unchanged, and the sampled coordinate is reset to the raw one before
     * scaling.
     */
    @Override
    public String getMainFragmentBody(String inputImageTexture) {
        // Inside the radius, the offset from the centre is multiplied by 1 + ((0.5 - dist) / 0.5)
        // * scale. At dist 0.1 and scale 0.5 that factor is 1.4, so the pixel samples 1.4 times as
        // far out. Beyond dist 0.5 the factor drops below 1, and a negative scale reverses both
        // cases.
        return
            " vec2 pinchTextureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * pinch_aspectRatio + 0.5 - 0.5 * pinch_aspectRatio));\n" +
            " float dist = distance(pinch_center, pinchTextureCoordinateToUse);\n" +
            " pinchTextureCoordinateToUse = textureCoordinate;\n" +
            "//\n" +
            "if (dist < pinch_radius) {\n" +
            "    pinchTextureCoordinateToUse -= pinch_center;\n" +
            "    float percent = 1.0 + ((0.5 - dist) / 0.5) * pinch_scale;\n" +
            "    pinchTextureCoordinateToUse = pinchTextureCoordinateToUse * percent;\n" +
            "    pinchTextureCoordinateToUse += pinch_center;\n" +
            "//\n" +
            "    frame = texture2D(" + inputImageTexture + ", pinchTextureCoordinateToUse );\n" +
            "} else {\n" +
            "     frame = texture2D(" + inputImageTexture + ", textureCoordinate);\n" +
            "}\n";
    }

    private float mRadius;
    private float mAspectRatio;
    private PointF mCenter;
    private float mScale;

    private int mAspectRatioLocation;
    private int mCenterLocation;
    private int mRadiusLocation;
    private int mScaleLocation;

    public PinchDistortionEffect() {
        // With radius 1.0 and centre (0.5, 0.5), even a corner is only about 0.707 away, so every
        // pixel takes the distorted branch.
        this(RADIUS, ASPECT_RATIO, new PointF(0.5f, 0.5f), SCALE);
    }

    public PinchDistortionEffect(float radius, float ratio, PointF center, float scale) {
        mRadius = radius;
        mAspectRatio = ratio;
        mCenter = center;
        mScale = scale;
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        mAspectRatioLocation = ShaderUtils.getUniformLocation(program, "pinch_aspectRatio");
        mCenterLocation = ShaderUtils.getUniformLocation(program, "pinch_center");
        mRadiusLocation = ShaderUtils.getUniformLocation(program, "pinch_radius");
        mScaleLocation = ShaderUtils.getUniformLocation(program, "pinch_scale");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setRadius(mRadius);
        setCenter(mCenter);
        setAspectRatio(mAspectRatio);
        setScale(mScale);
    }

    public void setRadius(float radius) {
        mRadius = radius;
        setFloat(mRadiusLocation, radius);
    }

    public void setAspectRatio(float ratio) {
        mAspectRatio = ratio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    public void setScale(float scale) {
        mScale = scale;
        setFloat(mScaleLocation, mScale);
    }

    /**
     * The caller's PointF object itself is kept and reused by onInitialized, so changing it later
     * changes what gets resent.
     */
    public void setCenter(PointF center) {
        mCenter = center;
        setPoint(mCenterLocation, center);
    }

    @Override
    public void adjust(int percentage) {
        setScale(range(percentage, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }

}
