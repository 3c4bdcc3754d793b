/*
 * Outputs the Sobel gradient magnitude of the red channel as a grey level, bright on edges and
 * black on flat areas, using the eight neighbor coordinates provided by
 * Image3x3TextureSamplingEffect. It declares no uniforms of its own and overrides neither doInit
 * nor onInitialized. adjust feeds the slider into the parent's setLineSize between 0 and 5.
 */
package tv.soldevik.solo.opengl.effects;

public class SobelEdgeDetection extends Image3x3TextureSamplingEffect {
	private static final float DEFAULT_VALUE = 1;
    private static final float MIN_VALUE = 0;
    private static final float MAX_VALUE = 5;
    
    @Override
	public String addToFragmentHeader() {
		// As in the sketch effect, these names must match the varyings the vertex stage writes.
		return "" +
			"varying vec2 leftTextureCoordinate;\n" +
			"varying vec2 rightTextureCoordinate;\n" +
			"//\n" +
			"varying vec2 topTextureCoordinate;\n" +
			"varying vec2 topLeftTextureCoordinate;\n" +
			"varying vec2 topRightTextureCoordinate;\n" +
			"//\n" +
			"varying vec2 bottomTextureCoordinate;\n" +
			"varying vec2 bottomLeftTextureCoordinate;\n" +
			"varying vec2 bottomRightTextureCoordinate;\n";
	}

    @Override
	public String getMainFragmentBody(String sTextureVar) {
		// The first texture read keeps the center sample only for its alpha, which the final line
		// reuses. A step from 0 in the top row to 1 in the two rows below gives sobel_h = 4 and
		// sobel_v = 0, so the output is 4, well above 1.0, since the result is not normalized.
		return "" +
			"frame = texture2D(" + sTextureVar + ", textureCoordinate);\n" +
			// Sample the texture at 8 adjacent points.
			"float bottomLeftIntensity = texture2D(" + sTextureVar + ", bottomLeftTextureCoordinate).r;\n" +
			"float topRightIntensity = texture2D(" + sTextureVar + ", topRightTextureCoordinate).r;\n" +
			"float topLeftIntensity = texture2D(" + sTextureVar + ", topLeftTextureCoordinate).r;\n" +
			"float bottomRightIntensity = texture2D(" + sTextureVar + ", bottomRightTextureCoordinate).r;\n" +
			"float leftIntensity = texture2D(" + sTextureVar + ", leftTextureCoordinate).r;\n" +
			"float rightIntensity = texture2D(" + sTextureVar + ", rightTextureCoordinate).r;\n" +
			"float bottomIntensity = texture2D(" + sTextureVar + ", bottomTextureCoordinate).r;\n" +
			"float topIntensity = texture2D(" + sTextureVar + ", topTextureCoordinate).r;\n" +
			// Estimate the local gradient direction.
			"float sobel_h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
			"float sobel_v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
			"//\n" +
			// Calculate the gradient magnitude and output it. Note that we do not normalise the result.
			"float sobelMag = length(vec2(sobel_h, sobel_v));\n" +
			"//\n" +
			"frame = vec4(vec3(sobelMag), frame.a);\n";
	}
    
    @Override
	public void adjust(int value) {
		setLineSize(range(value, MIN_VALUE, MAX_VALUE));
	}
    
    @Override
    public int getDefaultAdjustValue() {
    	return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
