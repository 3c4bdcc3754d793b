/*
 * Turns the image into a grid of round dots. Each fragment takes the color at the center of its
 * grid cell and is blacked out when it lies outside a circle around that center. Cell width, a
 * height-to-width factor and dot radius scaling live in three uniforms whose locations doInit
 * looks up. onInitialized pushes the stored values, and adjust drives only the cell width.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class PolkaDotEffect extends ShaderEffect {
    public static final float ASPECT_RATIO = 1.0f;
    private static final float DOT_SCALING = 0.9f;
    private static final float DEFAULT_VALUE = 0.05f;
    private static final float MIN_VALUE = 0.01f;
    private static final float MAX_VALUE = 0.3f;
    private static final float PIXEL_WIDTH = 0.05f;
    
    private float mAspectRatio;
    private float mDotScaling;
    
    private float mPixelWidth;

    private int mPixelWidthLocation;
    private int mAspectRatioLocation;
    private int mDotScalingLocation;
    
    public PolkaDotEffect() {
    	this(ASPECT_RATIO, DOT_SCALING, PIXEL_WIDTH);
    }

    public PolkaDotEffect(float aspectRatio, float dotScaling, float pixelWidth) {
    	mAspectRatio = aspectRatio;
    	mDotScaling = dotScaling;
    	mPixelWidth = pixelWidth;
    }
    
    @Override
	public String addToFragmentHeader() {
		return 
			"uniform float pd_fractionalWidthOfPixel;\n" +
			" uniform float pd_aspectRatio;\n" +
			" uniform float pd_dotScaling;\n";
	}

    @Override
	public String getMainFragmentBody(String sTextureVar) {
		// With width 0.05 and aspect 1, a fragment at (0.12, 0.33) lies in the cell whose center
		// is samplePos (0.125, 0.325). Its distance of about 0.007 is under the threshold 0.05 *
		// 0.5 * 0.9 = 0.0225, so step yields 1 and the cell color is kept. Fragments beyond the
		// threshold get rgb 0 but keep the sampled alpha. Both positions have y scaled by the
		// aspect ratio about 0.5 before the distance is taken, so dots stay round when cell height
		// differs from width.
		return 
			"vec2 sampleDivisor = vec2(pd_fractionalWidthOfPixel, pd_fractionalWidthOfPixel / pd_aspectRatio);\n" +
			"//\n" +
			"vec2 samplePos = textureCoordinate - mod(textureCoordinate, sampleDivisor) + 0.5 * sampleDivisor;\n" +
			"vec2 pdTextureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * pd_aspectRatio + 0.5 - 0.5 * pd_aspectRatio));\n" +
			"vec2 adjustedSamplePos = vec2(samplePos.x, (samplePos.y * pd_aspectRatio + 0.5 - 0.5 * pd_aspectRatio));\n" +
			"float distanceFromSamplePoint = distance(adjustedSamplePos, pdTextureCoordinateToUse );\n" +
			"float checkForPresenceWithinDot = step(distanceFromSamplePoint, (pd_fractionalWidthOfPixel * 0.5) * pd_dotScaling);\n" +
			"//\n" +
			"vec4 inputColor = texture2D(" + sTextureVar + ", samplePos);\n" +
			"//\n" +
			"frame = vec4(inputColor.rgb * checkForPresenceWithinDot, inputColor.a);";
	}
    
    @Override
	public void doInit(int programId) {
		super.doInit(programId);
		mPixelWidthLocation = ShaderUtils.getUniformLocation(programId, "pd_fractionalWidthOfPixel");
		mAspectRatioLocation = ShaderUtils.getUniformLocation(programId, "pd_aspectRatio");
		mDotScalingLocation = ShaderUtils.getUniformLocation(programId, "pd_dotScaling");
	}
    
    @Override
    public void onInitialized() {
    	super.onInitialized();
    	setAspectRatio(mAspectRatio);
    	setDotScaling(mDotScaling);
    	setPixelWidth(mPixelWidth);
    	
    }

    public void setAspectRatio(final float aspectRatio) {
    	mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    public void setDotScaling(final float dotScaling) {
    	mDotScaling = dotScaling;
		setFloat(mDotScalingLocation, mDotScaling);
    }
    
    public void setPixelWidth(final float pixelWidth) {
    	mPixelWidth = pixelWidth;
		setFloat(mPixelWidthLocation, mPixelWidth);
    }
    
    @Override
	public void adjust(int value) {
		setPixelWidth(range(value, MIN_VALUE, MAX_VALUE));
	}
    
    @Override
    public int getDefaultAdjustValue() {
    	return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
