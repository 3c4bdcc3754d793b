/*
 * Rotates the hue of each texel in the fragment shader: the colour goes to YIQ, its (I, Q) pair
 * turns by the hue_angle uniform, and it comes back to RGB clamped to 0..1. The angle is kept in
 * degrees on the Java side and sent as radians. doInit must run before onInitialized, which sends
 * the stored angle again once the uniform location is known.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Rotates the hue: the chroma (I, Q) of each colour turns by an angle in YIQ space while its
 * luma stays.
 */
public class HueEffect extends ShaderEffect {
    /**
     * adjust maps 0..100 onto this degree range, so 25 gives the 90-degree default.
     */
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 360.0f;
    private static final float DEFAULT_VALUE = 90.0f;

    private float mHue;
    private int mHueLocation;

    public HueEffect() {
        this(DEFAULT_VALUE);
    }

    /**
     * @param hue the rotation in degrees.
     */
    public HueEffect(float hue) {
        mHue = hue;
    }

    @Override
    public String addToFragmentHeader() {
        return "uniform mediump float hue_angle;\n" +
                "const mediump mat3 hue_toYIQ = mat3(0.299, 0.596, 0.211, 0.587, -0.274, -0.523, 0.114, -0.322, 0.312);\n" +
                "const mediump mat3 hue_toRGB = mat3(1.0, 1.0, 1.0, 0.956, -0.272, -1.106, 0.621, -0.647, 1.703);\n";
    }

    @Override
    public String getMainFragmentBody(String texture) {
        // Y, the luma, is left alone. The clamp is needed because a turned chroma can fall outside
        // the RGB cube.
        return "frame = texture2D(" + texture + ", textureCoordinate);\n" +
                "mediump vec3 hueYIQ = hue_toYIQ * frame.rgb;\n" +
                "mediump float hueCos = cos(hue_angle);\n" +
                "mediump float hueSin = sin(hue_angle);\n" +
                "hueYIQ.yz = vec2(hueYIQ.y * hueCos - hueYIQ.z * hueSin, hueYIQ.y * hueSin + hueYIQ.z * hueCos);\n" +
                "frame = vec4(clamp(hue_toRGB * hueYIQ, 0.0, 1.0), frame.a);\n";
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        mHueLocation = ShaderUtils.getUniformLocation(program, "hue_angle");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setHue(mHue);
    }

    /**
     * @param hue degrees; the shader gets radians.
     */
    public void setHue(float hue) {
        mHue = hue;
        // The modulo keeps large angles small: 450 becomes 90, sent as about 1.5708. A negative
        // angle stays negative, which gives the same turn as adding 360.
        setFloat(mHueLocation, (float) Math.toRadians(mHue % 360.0f));
    }

    @Override
    public void adjust(int percent) {
        setHue(range(percent, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
