/*
 * Four uniforms shape the sphere: centre and radius in texture coordinates, the index ratio for
 * refract(), and an aspect ratio that stretches y so the circle stays round. The values live in
 * fields and are sent in onInitialized, after doInit has found their locations; each later setter
 * updates both field and uniform. The strength control changes only the radius, from 0 to 0.5.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * A glass ball in front of the picture: inside the circle each ray is refracted by the sphere's
 * surface, which shows the whole scene upside down, with a soft highlight; outside it the picture
 * stays as it is.
 */
public class GlassSphereEffect extends ShaderEffect {
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 0.5f;
    private static final float DEFAULT_VALUE = 0.25f;
    private static final float REFRACTIVE_INDEX = 0.71f;
    /**
     * 1 treats the output as square. Nothing in this class derives it from the output size, so it
     * changes only through setAspectRatio.
     */
    private static final float ASPECT_RATIO = 1.0f;

    private float mRadius;
    /**
     * Held by reference: changing this PointF after setCenter does not reach the shader until
     * setCenter is called again.
     */
    private PointF mCenter;
    private float mRefractiveIndex;
    private float mAspectRatio;
    private int mRadiusLocation;
    private int mCenterLocation;
    private int mRefractiveIndexLocation;
    private int mAspectRatioLocation;

    public GlassSphereEffect() {
        this(DEFAULT_VALUE, new PointF(0.5f, 0.5f), REFRACTIVE_INDEX);
    }

    /**
     * @param radius in texture coordinates.
     * @param refractiveIndex the ratio of the indices (air / glass) handed to refract().
     */
    public GlassSphereEffect(float radius, PointF center, float refractiveIndex) {
        mRadius = radius;
        mCenter = center;
        mRefractiveIndex = refractiveIndex;
        mAspectRatio = ASPECT_RATIO;
    }

    @Override
    public String addToFragmentHeader() {
        return "uniform highp vec2 glass_center;\n" +
                "uniform highp float glass_radius;\n" +
                "uniform highp float glass_aspectRatio;\n" +
                "uniform highp float glass_refractiveIndex;\n" +
                "const highp vec3 glass_lightDirection = vec3(-0.408, 0.408, 0.816);\n";
    }

    /**
     * The sphere's normal at a point follows from its offset to the centre; the view ray (0, 0, -1)
     * is refracted by it and the refracted direction picks the texel, mirrored through the centre
     * of the texture.
     */
    @Override
    public String getMainFragmentBody(String texture) {
        // Example for the y stretch with aspect ratio 1.5: y = 0.5 stays 0.5, while y = 0 maps to
        // -0.25 and y = 1 to 1.25. The texel read depends only on the normal, not on the centre;
        // with index 0.71 the centre reads (0.5, 0.5), halfway to the rim along x reads x ≈ 0.58,
        // and at the rim x ≈ 0.85, so the disc shows about 0.5 ± 0.35 of the texture. The 0.6 +
        // 0.4·z factor dims the rim to 60%, and pow 16 keeps the highlight to a small spot.
        return "highp vec2 glassCoordinate = vec2(textureCoordinate.x, textureCoordinate.y * glass_aspectRatio + 0.5 - 0.5 * glass_aspectRatio);\n" +
                "highp vec2 glassOffset = (glassCoordinate - glass_center) / glass_radius;\n" +
                "highp float glassDistance = length(glassOffset);\n" +
                "if (glassDistance < 1.0) {\n" +
                "    highp vec3 glassNormal = vec3(glassOffset, sqrt(max(1.0 - glassDistance * glassDistance, 0.0)));\n" +
                "    highp vec3 glassRefracted = refract(vec3(0.0, 0.0, -1.0), glassNormal, glass_refractiveIndex);\n" +
                "    frame = texture2D(" + texture + ", clamp(0.5 - 0.5 * glassRefracted.xy, 0.0, 1.0));\n" +
                "    highp float glassLight = clamp(dot(glass_lightDirection, glassNormal), 0.0, 1.0);\n" +
                "    frame.rgb = frame.rgb * (0.6 + 0.4 * glassNormal.z) + vec3(0.35 * pow(glassLight, 16.0));\n" +
                "} else {\n" +
                "    frame = texture2D(" + texture + ", textureCoordinate);\n" +
                "}\n";
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        // Each of these is -1 if its uniform was dropped, for example when a uniform is not used
        // by the body.
        mRadiusLocation = ShaderUtils.getUniformLocation(program, "glass_radius");
        mCenterLocation = ShaderUtils.getUniformLocation(program, "glass_center");
        mRefractiveIndexLocation = ShaderUtils.getUniformLocation(program, "glass_refractiveIndex");
        mAspectRatioLocation = ShaderUtils.getUniformLocation(program, "glass_aspectRatio");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sends every stored value now that the locations are known, including values given to the
        // constructor.
        setRadius(mRadius);
        setCenter(mCenter);
        setRefractiveIndex(mRefractiveIndex);
        setAspectRatio(mAspectRatio);
    }

    /**
     * A radius of 0 hides the sphere.
     */
    public void setRadius(float radius) {
        mRadius = radius;
        setFloat(mRadiusLocation, mRadius);
    }

    public void setCenter(PointF center) {
        mCenter = center;
        setPoint(mCenterLocation, mCenter);
    }

    public void setRefractiveIndex(float refractiveIndex) {
        mRefractiveIndex = refractiveIndex;
        setFloat(mRefractiveIndexLocation, mRefractiveIndex);
    }

    /**
     * Height over width of the output; keeps the sphere round on a non-square output.
     */
    public void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    @Override
    public void adjust(int percent) {
        // At full strength the radius is 0.5, so the disc spans the whole width of a square
        // output.
        setRadius(range(percent, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
