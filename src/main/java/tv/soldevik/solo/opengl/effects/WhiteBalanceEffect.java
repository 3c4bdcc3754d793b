/*
 * Shifts white balance in the fragment shader. Tint moves the colour along the Q axis of YIQ
 * space, and temperature blends between that result and an overlay with a fixed warm orange. The
 * Java side keeps the raw temperature and tint and converts each to a shader factor when sending
 * it. The stored values are sent inside doInit, straight after the locations are looked up.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Applies a white balance temperature and tint transform to the image.
 * <p/>
 * mTemperature: adjusted between 2000 and 8000. Default is 5000.
 * mTint: default is 0.
 */

public class WhiteBalanceEffect extends ShaderEffect {

    private float mTemperature;
    private float mTint;
    private int mTemperatureLocation;
    private int mTintLocation;

    private static final float MIN_VALUE = 2000.0f;
    private static final float MAX_VALUE = 8000.0f;
    public static final float DEFAULT_VALUE = 5000.0f;

    public String addToFragmentHeader() {
        return "uniform lowp float wb_temperature;\n" +
                "uniform lowp float wb_tint;\n" +
                "//\n" +
                "const lowp vec3 wb_warmFilter = vec3(0.93, 0.54, 0.0);\n" +
                "//\n" +
                "const mediump mat3 wb_RGBtoYIQ = mat3(0.299, 0.587, 0.114, 0.596, -0.274, -0.322, 0.212, -0.523, 0.311);\n" +
                "const mediump mat3 wb_YIQtoRGB = mat3(1.0, 0.956, 0.621, 1.0, -0.272, -0.647, 1.0, -1.105, 1.702);\n";
    }

    public String getMainFragmentBody(String input) {
        // A tint of 100 becomes 1.0 in the shader, which adds 0.05226 to Q before clamping to
        // ±0.5226. The overlay multiplies channels below 0.5 by twice the warm filter and screens
        // those above. mix then uses wb_temperature as the weight, so 0 keeps the tinted colour
        // and a negative weight pushes away from the warm overlay.
        return "frame = texture2D(" + input + ", textureCoordinate);\n" +
                "mediump vec3 yiq = wb_RGBtoYIQ * frame.rgb; //adjusting tint\n" +
                "yiq.b = clamp(yiq.b + wb_tint *0.5226*0.1, -0.5226, 0.5226);\n" +
                "lowp vec3 rgb = wb_YIQtoRGB * yiq;\n" +
                "//\n" +
                "\tlowp vec3 processed = vec3(\n" +
                "\t\t(rgb.r < 0.5 ? (2.0 * rgb.r * wb_warmFilter.r) : (1.0 - 2.0 * (1.0 - rgb.r) * (1.0 - wb_warmFilter.r))), //adjusting temperature\n" +
                "\t\t(rgb.g < 0.5 ? (2.0 * rgb.g * wb_warmFilter.g) : (1.0 - 2.0 * (1.0 - rgb.g) * (1.0 - wb_warmFilter.g))), \n" +
                "\t\t(rgb.b < 0.5 ? (2.0 * rgb.b * wb_warmFilter.b) : (1.0 - 2.0 * (1.0 - rgb.b) * (1.0 - wb_warmFilter.b))));\n" +
                "//\n" +
                "frame = vec4(mix(rgb, processed, wb_temperature), frame.a);\n";
    }

    public WhiteBalanceEffect() {
        // Temperature 5000 and tint 0 make both shader weights 0.
        this(DEFAULT_VALUE, 0);
    }

    public WhiteBalanceEffect(float temperature, float tint) {
        mTemperature = temperature;
        mTint = tint;
    }

    public void doInit(int glProgId) {
        super.doInit(glProgId);
        mTemperatureLocation = ShaderUtils.getUniformLocation(glProgId, "wb_temperature");
        mTintLocation = ShaderUtils.getUniformLocation(glProgId, "wb_tint");
        // Sends the stored values as soon as their locations are known, without waiting for
        // onInitialized.
        setTemperature(mTemperature);
        setTint(mTint);
    }

    public void setTemperature(float temperature) {
        mTemperature = temperature;
        // The scale is steeper below 5000 than above: 2000 gives 0.0004 × -3000 = -1.2, 8000 gives
        // 0.00006 × 3000 = 0.18, and 5000 gives 0.
        setFloat(mTemperatureLocation, mTemperature < 5000 ? (float) (0.0004 * (mTemperature - 5000.0)) : (float) (0.00006 * (mTemperature - 5000.0)));
    }

    public void setTint(float tint) {
        mTint = tint;
        // Tint is divided by 100 before upload, so 50 reaches the shader as 0.5.
        setFloat(mTintLocation, (float) (mTint / 100.0));
    }


    public void adjust(int percent) {
        // The slider value goes to the range helper with bounds 2000 and 8000, the same raw scale
        // that setTemperature expects.
        setTemperature(range(percent, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        // Returns the slider position for 5000 within 2000 to 8000.
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
