/*
 * Computes the texture coordinates of the eight texels around each one in the vertex stage, so a
 * fragment body can sample a 3x3 neighbourhood without working out offsets per fragment. The step
 * to a neighbour is the line size divided by the output width or height, sent as two uniforms. It
 * is sent only once onOutputSizeChanged has given a non-zero size, and again whenever the size or
 * the line size changes. doInit must run first so that the uniform locations are known.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Hands the fragment stage the coordinates of the eight neighbours of each texel, one line size
 * (in output pixels) apart. Subclasses redeclare the varyings in their fragment header.
 */
public class Image3x3TextureSamplingEffect extends ShaderEffect {
    /**
     * Both stages declare these lines, since GLSL links varyings by name and type. The vertex
     * stage writes them and the fragment stage reads them.
     */
    private static final String NEIGHBOUR_VARYINGS =
            "varying vec2 leftTextureCoordinate;\n" +
            "varying vec2 rightTextureCoordinate;\n" +
            "varying vec2 topTextureCoordinate;\n" +
            "varying vec2 topLeftTextureCoordinate;\n" +
            "varying vec2 topRightTextureCoordinate;\n" +
            "varying vec2 bottomTextureCoordinate;\n" +
            "varying vec2 bottomLeftTextureCoordinate;\n" +
            "varying vec2 bottomRightTextureCoordinate;\n";

    private float mLineSize = 1.0f;
    private int mTexelWidthLocation;
    private int mTexelHeightLocation;

    @Override
    public String addToVertexHeader() {
        return super.addToVertexHeader() +
                "uniform highp float i3x3_texelWidth;\n" +
                "uniform highp float i3x3_texelHeight;\n" +
                NEIGHBOUR_VARYINGS;
    }

    @Override
    public String getMainVertexBody() {
        // Top is a negative y step and bottom a positive one. With a texel width of 0.01, the left
        // neighbour of x 0.5 is read at 0.49.
        return super.getMainVertexBody() +
                "leftTextureCoordinate = textureCoordinate + vec2(-i3x3_texelWidth, 0.0);\n" +
                "rightTextureCoordinate = textureCoordinate + vec2(i3x3_texelWidth, 0.0);\n" +
                "topTextureCoordinate = textureCoordinate + vec2(0.0, -i3x3_texelHeight);\n" +
                "topLeftTextureCoordinate = textureCoordinate + vec2(-i3x3_texelWidth, -i3x3_texelHeight);\n" +
                "topRightTextureCoordinate = textureCoordinate + vec2(i3x3_texelWidth, -i3x3_texelHeight);\n" +
                "bottomTextureCoordinate = textureCoordinate + vec2(0.0, i3x3_texelHeight);\n" +
                "bottomLeftTextureCoordinate = textureCoordinate + vec2(-i3x3_texelWidth, i3x3_texelHeight);\n" +
                "bottomRightTextureCoordinate = textureCoordinate + vec2(i3x3_texelWidth, i3x3_texelHeight);\n";
    }

    @Override
    public String addToFragmentHeader() {
        // The base fragment header is empty, so nothing is lost by not calling super. Subclasses
        // append their own lines to this one.
        return NEIGHBOUR_VARYINGS;
    }

    @Override
    public void doInit(int program) {
        super.doInit(program);
        mTexelWidthLocation = ShaderUtils.getUniformLocation(program, "i3x3_texelWidth");
        mTexelHeightLocation = ShaderUtils.getUniformLocation(program, "i3x3_texelHeight");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        updateTexelSize();
    }

    /**
     * Distance to the neighbours in output pixels; 1 samples the adjacent texels.
     */
    public void setLineSize(float size) {
        mLineSize = size;
        updateTexelSize();
    }

    private void updateTexelSize() {
        // Sent once the output size is known, since it is the divisor.
        if (getOutputWidth() > 0 && getOutputHeight() > 0) {
            // With an output 720 pixels wide and a line size of 2, the step is 2 / 720, about
            // 0.0028 in texture units, which is two pixels.
            setFloat(mTexelWidthLocation, mLineSize / getOutputWidth());
            setFloat(mTexelHeightLocation, mLineSize / getOutputHeight());
        }
    }
}
