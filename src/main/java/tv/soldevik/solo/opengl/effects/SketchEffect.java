/*
 * Draws dark lines on white where brightness changes sharply, using a Sobel gradient over the 3x3
 * neighborhood supplied by Image3x3TextureSamplingEffect. The shader reads only the red channel of
 * the eight neighbor samples, and one uniform scales the gradient before it is inverted.
 * Constructors store the strength, doInit locates its uniform after the parent's, and
 * onInitialized and adjust send it through setEdgeStrength.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class SketchEffect extends Image3x3TextureSamplingEffect {
    public static final float DEFAULT_VALUE = 0.35f;
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 1.0f;
    private float mEdgeStrength;
    private int mEdgeStrengthLocation;

    public SketchEffect() {
        this(DEFAULT_VALUE);
    }

    public SketchEffect(float edgeStrength) {
    	mEdgeStrength = edgeStrength;
    }

    @Override
	public String addToFragmentHeader() {
		// The varying names must match the ones the vertex stage writes, since GLSL links varyings
		// by name. sketchEdgeStrength must match the string looked up in doInit.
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
			"varying vec2 bottomRightTextureCoordinate;\n" +
			"uniform float sketchEdgeStrength;\n" ;
	}

    @Override
	public String getMainFragmentBody(String sTextureVar) {
		// A flat area gives sketch_h = sketch_v = 0 and sketchMag 1, which is white. With the top
		// row at 0 and the two lower rows at 1, sketch_h is 1 + 2 + 1 = 4 and sketch_v is 0. At
		// the default strength 0.35, sketchMag is then 1 - 1.4 = -0.4, below black. Alpha is
		// always written as 1.
		return "" +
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
			"float sketch_h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
			"float sketch_v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
			"//\n" +
			// Calculate the gradient magnitude and invert it to get black lines on white. Note that we
			// do not normalise the result.
			"float sketchMag = 1.0 - (length(vec2(sketch_h, sketch_v)) * sketchEdgeStrength);\n" +
			"//\n" +
			// Output the grey-scale result.
			"frame = vec4(vec3(sketchMag), 1.0);\n";
	}
    
    @Override
	public void doInit(int programId) {
		super.doInit(programId);
		mEdgeStrengthLocation = ShaderUtils.getUniformLocation(programId, "sketchEdgeStrength");
	}
    
    @Override
    public void onInitialized() {
    	super.onInitialized();
    	setEdgeStrength(mEdgeStrength);
    }
    
    public void setEdgeStrength(final float strength) {
        mEdgeStrength = strength;
        setFloat(mEdgeStrengthLocation, mEdgeStrength);
    }
    
    @Override
	public void adjust(int value) {
		setEdgeStrength(range(value, MIN_VALUE, MAX_VALUE));
	}
    
    @Override
    public int getDefaultAdjustValue() {
    	return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
