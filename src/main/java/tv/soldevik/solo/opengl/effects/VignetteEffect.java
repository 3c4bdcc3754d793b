/*
 * Blends the frame towards a colour more strongly the farther a texel lies from a centre point.
 * The fragment shader measures each texel's distance from the centre in texture coordinates and
 * mixes each channel towards the vignette colour by a factor that rises between the start and end
 * radii. Centre, colour, start and end are kept in fields, doInit finds their locations and
 * onInitialized sends all four. The slider changes only the start radius, so the fade band narrows
 * as the slider rises.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class VignetteEffect extends ShaderEffect {

    private static final float MIN_VALUE = 0.0f;
    /**
     * This is also the default end radius, so at the top of the slider the start equals the end.
     */
    private static final float MAX_VALUE = 0.75f;
    private static final float DEFAULT_VALUE = 0.3f;

    private int mVignetteCenterLocation;
    private int mVignetteColorLocation;
    private int mVignetteStartLocation;
    private int mVignetteEndLocation;

    private PointF mVignetteCenter;
    private float[] mVignetteColor;
    private float mVignetteStart;
    private float mVignetteEnd;

    @Override
    public String addToFragmentHeader() {
        return " uniform lowp vec2 vignetteCenter;\n" +
                " uniform lowp vec3 vignetteColor;\n" +
                " uniform highp float vignetteStart;\n" +
                " uniform highp float vignetteEnd;\n";
    }

    @Override
    public String getMainFragmentBody(String texture) {
        // smoothstep gives 0 nearer than vignetteStart and 1 beyond vignetteEnd. GLSL leaves it
        // undefined unless start is below end, so the slider's top (start at end) takes a hard
        // edge at vignetteEnd. With the defaults (centre 0.5, 0.5, start 0.3, end 0.75), a corner
        // at distance 0.707 is about 97% vignette colour.
        return "frame = texture2D(" + texture + ", textureCoordinate);\n" +
                "lowp float d = distance(textureCoordinate, vignetteCenter);\n" +
                "lowp float percent = vignetteStart < vignetteEnd ? smoothstep(vignetteStart, vignetteEnd, d) : step(vignetteEnd, d);\n" +
                "frame = vec4(mix(frame.x, vignetteColor.x, percent), mix(frame.y, vignetteColor.y, percent), mix(frame.z, vignetteColor.z, percent), frame.a);\n";
    }

    public VignetteEffect() {
        // Defaults are the centre of the frame, a black colour, start 0.3 and end 0.75.
        this(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, DEFAULT_VALUE, MAX_VALUE);
    }

    /**
     * The centre is in texture coordinates, where 0.5, 0.5 is the middle. The colour array holds
     * red, green and blue in 0 to 1 for the vec3 uniform.
     */
    public VignetteEffect(PointF vignetteCenter, float[] vignetteColor, float vignetteStart, float vignetteEnd) {
        mVignetteCenter = vignetteCenter;
        mVignetteColor = vignetteColor;
        mVignetteStart = vignetteStart;
        mVignetteEnd = vignetteEnd;
    }

    @Override
    public void doInit(int glProgId) {
        super.doInit(glProgId);
        mVignetteCenterLocation = ShaderUtils.getUniformLocation(glProgId, "vignetteCenter");
        mVignetteColorLocation = ShaderUtils.getUniformLocation(glProgId, "vignetteColor");
        mVignetteStartLocation = ShaderUtils.getUniformLocation(glProgId, "vignetteStart");
        mVignetteEndLocation = ShaderUtils.getUniformLocation(glProgId, "vignetteEnd");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // All four uniforms are sent here because their locations were only resolved in doInit.
        setVignetteCenter(mVignetteCenter);
        setVignetteColor(mVignetteColor);
        setVignetteStart(mVignetteStart);
        setVignetteEnd(mVignetteEnd);
    }

    public void setVignetteCenter(final PointF point) {
        mVignetteCenter = point;
        // Keeps the caller's PointF rather than a copy.
        setPoint(mVignetteCenterLocation, mVignetteCenter);
    }

    public void setVignetteColor(float[] vignetteColor) {
        mVignetteColor = vignetteColor;
        setFloatVec3(mVignetteColorLocation, mVignetteColor);
    }

    public void setVignetteStart(float vignetteStart) {
        mVignetteStart = vignetteStart;
        setFloat(mVignetteStartLocation, mVignetteStart);
    }

    public void setVignetteEnd(float vignetteEnd) {
        mVignetteEnd = vignetteEnd;
        setFloat(mVignetteEndLocation, mVignetteEnd);
    }

    public void adjust(int percent) {
        // Only the start radius follows the slider, passed to the range helper with bounds 0 and
        // 0.75; the end radius stays as constructed.
        setVignetteStart(range(percent, MIN_VALUE, MAX_VALUE));
    }

    public int getDefaultAdjustValue() {
        // Returns the slider position for the 0.3 default start within 0 to 0.75.
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
