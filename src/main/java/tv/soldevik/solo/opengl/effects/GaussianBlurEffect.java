/*
 * Blurs each output pixel by sampling a 5x5 grid around it, weighted by exp(-d²/4.5), where 4.5 is
 * 2·1.5². The grid spacing is blur size divided by output size in texture coordinates. It can only
 * be sent once onOutputSizeChanged has supplied a size; until then setBlurSize just stores the
 * value. The strength control maps onto a blur size of 0..5.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Gaussian blur in one pass: a 5x5 grid of taps around each texel (sigma 1.5 steps), the steps
 * blur size output pixels apart.
 */
public class GaussianBlurEffect extends ShaderEffect {
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 5.0f;
    private static final float DEFAULT_VALUE = 2.0f;

    /**
     * Tap spacing in output pixels, kept so it can be resent whenever the output size changes.
     */
    private float mBlurSize;
    private int mTexelStepLocation;

    public GaussianBlurEffect() {
        this(DEFAULT_VALUE);
    }

    public GaussianBlurEffect(float blurSize) {
        mBlurSize = blurSize;
    }

    @Override
    public String addToFragmentHeader() {
        return "uniform highp vec2 gb_texelStep;\n";
    }

    /**
     * The weights are normalised by their sum, so flat areas keep their colour.
     */
    @Override
    public String getMainFragmentBody(String texture) {
        // Example: the centre weight is 1, direct neighbours get exp(-1/4.5) ≈ 0.80 and the
        // corners at (2,2) get exp(-8/4.5) ≈ 0.17. All 25 sum to about 11.7, which is the divisor.
        return "mediump vec4 gbSum = vec4(0.0);\n" +
                "mediump float gbWeightSum = 0.0;\n" +
                "for (int gbX = -2; gbX <= 2; gbX++) {\n" +
                "    for (int gbY = -2; gbY <= 2; gbY++) {\n" +
                "        highp vec2 gbOffset = vec2(float(gbX), float(gbY));\n" +
                "        mediump float gbWeight = exp(-dot(gbOffset, gbOffset) / 4.5);\n" +
                "        gbSum += texture2D(" + texture + ", textureCoordinate + gbOffset * gb_texelStep) * gbWeight;\n" +
                "        gbWeightSum += gbWeight;\n" +
                "    }\n" +
                "}\n" +
                "frame = gbSum / gbWeightSum;\n";
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        // -1 if the uniform was dropped; in that case the blur has no step to use.
        mTexelStepLocation = ShaderUtils.getUniformLocation(program, "gb_texelStep");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // A new size changes the divisor, so the same blur size is resent with it.
        setBlurSize(mBlurSize);
    }

    /**
     * @param blurSize the distance between taps in output pixels; 0 gives no blur.
     */
    public void setBlurSize(float blurSize) {
        mBlurSize = blurSize;
        // The step is sent once the output size is known, since it is the divisor.
        if (getOutputWidth() > 0 && getOutputHeight() > 0) {
            // Example: blur size 2 on a 720x1280 output gives a step of about (0.00278, 0.00156),
            // so the outer taps at ±2 steps sit 4 pixels away.
            setPoint(mTexelStepLocation, new PointF(mBlurSize / getOutputWidth(), mBlurSize / getOutputHeight()));
        }
    }

    @Override
    public void adjust(int percent) {
        // The percent goes through range() onto 0..5 pixels between taps.
        setBlurSize(range(percent, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
