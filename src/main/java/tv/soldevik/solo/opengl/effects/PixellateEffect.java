/*
 * Breaks the image into square blocks by snapping each texture coordinate down to the corner of
 * its block and sampling there. Block size in pixels comes from a uniform set by setPixel or
 * adjust (1 to 100, default 5). It is converted to texture units by width and height factors that
 * onOutputSizeChanged sends as 1/width and 1/height.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class PixellateEffect extends ShaderEffect {
    private static final float MIN_VALUE = 1f;
    private static final float MAX_VALUE = 100.0f;
    private static final float DEFAULT_VALUE = 5.0f;

    @Override
    public String addToFragmentHeader() {
        return
            "uniform float pixelation_imageWidthFactor;\n" +
            "uniform float pixelation_imageHeightFactor;\n" +
            "uniform float pixelation_pixel;\n";
    }

    @Override
    public String getMainFragmentBody(String inputImageTexture) {
        // For width 1000 and pixel 5, dx is 0.005, so x = 0.0137 gives floor(2.74) = 2 and samples
        // at 0.01. Alpha is forced to 1.0.
        return
            "float dx = pixelation_pixel * pixelation_imageWidthFactor;\n" +
            "float dy = pixelation_pixel * pixelation_imageHeightFactor;\n" +
            "vec2 coord = vec2(dx * floor(textureCoordinate.x / dx), dy * floor(textureCoordinate.y / dy));\n" +
            "frame = vec4(texture2D(" + inputImageTexture + ", coord).xyz, 1.0);\n";
    }

    private int mImageWidthFactorLocation;
    private int mImageHeightFactorLocation;
    private int mPixelLocation;

    private float mPixel = DEFAULT_VALUE;

    @Override
    public void doInit(int program) {
        super.doInit(program);
        mImageWidthFactorLocation = ShaderUtils.getUniformLocation(program, "pixelation_imageWidthFactor");
        mImageHeightFactorLocation = ShaderUtils.getUniformLocation(program, "pixelation_imageHeightFactor");
        mPixelLocation = ShaderUtils.getUniformLocation(program, "pixelation_pixel");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setPixel(mPixel);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // These factors are sent only here, so blocks are sized correctly only after an output
        // size has been reported.
        setFloat(mImageWidthFactorLocation, 1.0f / width);
        setFloat(mImageHeightFactorLocation, 1.0f / height);
    }

    public void setPixel(float pixel) {
        mPixel = pixel;
        setFloat(mPixelLocation, mPixel);
    }

    @Override
    public void adjust(int percentage) {
        setPixel(range(percentage, MIN_VALUE, MAX_VALUE));
    }

    @Override
    public int getDefaultAdjustValue() {
        return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }

}
