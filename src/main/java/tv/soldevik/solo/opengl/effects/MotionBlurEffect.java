/*
 * Blurs along one direction by averaging nine samples. The vertex stage derives eight coordinates
 * at one to four steps back and forward along a uniform step vector, and the fragment stage
 * weights them. The step vector is computed on the CPU from the blur size, the angle in degrees
 * and the output height. It is resent whenever the angle, size or output size changes. adjust maps
 * its percentage onto an angle between 0 and 180 degrees.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class MotionBlurEffect extends ShaderEffect {
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 180.0f;
    private static final float DEFAULT_VALUE = MIN_VALUE;

    @Override
    public String addToVertexHeader() {
        // These varyings must match the names declared in addToFragmentHeader, since the fragment
        // stage reads the coordinates computed here.
        return super.addToVertexHeader() +
            "uniform vec2 mb_directionalTexelStep;\n" +
            "varying vec2 oneStepBackTextureCoordinate;\n" +
            "varying vec2 twoStepsBackTextureCoordinate;\n" +
            "varying vec2 threeStepsBackTextureCoordinate;\n" +
            "varying vec2 fourStepsBackTextureCoordinate;\n" +
            "varying vec2 oneStepForwardTextureCoordinate;\n" +
            "varying vec2 twoStepsForwardTextureCoordinate;\n" +
            "varying vec2 threeStepsForwardTextureCoordinate;\n" +
            "varying vec2 fourStepsForwardTextureCoordinate;\n";
    }

    @Override
    public String getMainVertexBody() {
        return super.getMainVertexBody() +
                "oneStepBackTextureCoordinate = textureCoordinate - mb_directionalTexelStep;\n" +
                "twoStepsBackTextureCoordinate = textureCoordinate - 2.0 * mb_directionalTexelStep;\n" +
                "threeStepsBackTextureCoordinate = textureCoordinate - 3.0 * mb_directionalTexelStep;\n" +
                "fourStepsBackTextureCoordinate = textureCoordinate - 4.0 * mb_directionalTexelStep;\n" +
                "oneStepForwardTextureCoordinate = textureCoordinate + mb_directionalTexelStep;\n" +
                "twoStepsForwardTextureCoordinate = textureCoordinate + 2.0 * mb_directionalTexelStep;\n" +
                "threeStepsForwardTextureCoordinate = textureCoordinate + 3.0 * mb_directionalTexelStep;\n" +
                "fourStepsForwardTextureCoordinate = textureCoordinate + 4.0 * mb_directionalTexelStep;\n";
    }

    @Override
    public String addToFragmentHeader() {
        return
            " varying vec2 oneStepBackTextureCoordinate;\n" +
            " varying vec2 twoStepsBackTextureCoordinate;\n" +
            " varying vec2 threeStepsBackTextureCoordinate;\n" +
            " varying vec2 fourStepsBackTextureCoordinate;\n" +
            " varying vec2 oneStepForwardTextureCoordinate;\n" +
            " varying vec2 twoStepsForwardTextureCoordinate;\n" +
            " varying vec2 threeStepsForwardTextureCoordinate;\n" +
            " varying vec2 fourStepsForwardTextureCoordinate;\n";
    }

    @Override
    public String getMainFragmentBody(String inputImageTexture) {
        // The weights are 0.18 for the centre and 0.15, 0.12, 0.09 and 0.05 on each side, summing
        // to 0.18 + 2 × 0.41 = 1.0, so overall brightness is kept. Because the samples are
        // symmetric, angles θ and θ + 180 give the same result.
        return
            "frame = texture2D(" + inputImageTexture + ", textureCoordinate) * 0.18;\n" +
            "frame += texture2D(" + inputImageTexture + ", oneStepBackTextureCoordinate) * 0.15;\n" +
            "frame += texture2D(" + inputImageTexture + ", twoStepsBackTextureCoordinate) *  0.12;\n" +
            "frame += texture2D(" + inputImageTexture + ", threeStepsBackTextureCoordinate) * 0.09;\n" +
            "frame += texture2D(" + inputImageTexture + ", fourStepsBackTextureCoordinate) * 0.05;\n" +
            "frame += texture2D(" + inputImageTexture + ", oneStepForwardTextureCoordinate) * 0.15;\n" +
            "frame += texture2D(" + inputImageTexture + ", twoStepsForwardTextureCoordinate) *  0.12;\n" +
            "frame += texture2D(" + inputImageTexture + ", threeStepsForwardTextureCoordinate) * 0.09;\n" +
            "frame += texture2D(" + inputImageTexture + ", fourStepsForwardTextureCoordinate) * 0.05;\n";
    }

    private float mBlurSize;
    private float mBlurAngle;
    private int mTexelStepLocation;

    public MotionBlurEffect() {
        // A size of 2.5 at angle 0 gives a step of (0, 2.5 / height), a vertical blur.
        this(2.5f, DEFAULT_VALUE);
    }

    public MotionBlurEffect(float blurSize, float blurAngle) {
        mBlurSize = blurSize;
        mBlurAngle = blurAngle;
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        mTexelStepLocation = ShaderUtils.getUniformLocation(program, "mb_directionalTexelStep");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // If the output height is not yet known this push is skipped, and onOutputSizeChanged
        // supplies the offsets later.
        setBlurAngle(mBlurAngle);
    }

    public void setBlurAngle(float angle) {
        mBlurAngle = angle;
        recalculateTexelOffsets();
    }

    public void setBlurSize(float blurSize) {
        mBlurSize = blurSize;
        recalculateTexelOffsets();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        recalculateTexelOffsets();
    }

    private void recalculateTexelOffsets() {
        // The guard keeps the division by getOutputHeight() from running with zero height, and
        // nothing is sent until a positive height exists.
        if (getOutputHeight() > 0) {
            float aspectRatio = 1.0f;
            PointF texelOffsets = new PointF();
            // Both components divide by the height, since aspectRatio is fixed at 1.0. At angle 0
            // the step is (0, size/height), and at 90 it is (size/height, 0). For size 2.5 and
            // height 720, one step is about 0.00347, so the outermost samples reach about 0.0139
            // away.
            texelOffsets.x = (float) (mBlurSize * Math.sin(mBlurAngle * Math.PI / 180.0) * aspectRatio / getOutputHeight());
            texelOffsets.y = (float) (mBlurSize * Math.cos(mBlurAngle * Math.PI / 180.0) / getOutputHeight());
            setPoint(mTexelStepLocation, texelOffsets);
        }
    }

    @Override
    public void adjust(int percentage) {
        setBlurAngle(range(percentage, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
