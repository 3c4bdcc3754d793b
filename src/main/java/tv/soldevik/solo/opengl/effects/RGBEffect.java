/*
 * Scales the red, green and blue channels of each sampled color by three separate uniform factors,
 * leaving alpha untouched. Constructors store the factors, doInit finds the uniform locations, and
 * onInitialized sends all three through their setters.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class RGBEffect extends ShaderEffect {
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 2.0f;
    private static final float DEFAULT_VALUE = 1.0f;
    
    private float mRed;
    private float mGreen;
    private float mBlue;
    
    private int mRedLocation;
    private int mGreenLocation;
    private int mBlueLocation;
    
    /**
     * The default of 1.0 for all three factors leaves the image unchanged.
     */
    public RGBEffect() {
    	this(DEFAULT_VALUE, DEFAULT_VALUE, DEFAULT_VALUE);
    }
    
    public RGBEffect(float red, float green, float blue) {
    	mRed = red;
    	mGreen = green;
    	mBlue = blue;
    }
    
    @Override
	public String addToFragmentHeader() {
		return 
			"uniform highp float rgb_red;\n" +
			"uniform highp float rgb_green;\n" +
			"uniform highp float rgb_blue;\n";
	}

    @Override
	public String getMainFragmentBody(String sTextureVar) {
		// A factor of 1.0 passes a channel through, 0.0 removes it and 2.0 doubles it, so green
		// 0.3 becomes 0.6.
		return "" + 
			"frame = texture2D(" + sTextureVar + ", textureCoordinate);\n" +
			"frame = vec4(frame.r * rgb_red, frame.g * rgb_green, frame.b * rgb_blue, frame.a);\n";
	}
    
    @Override
	public void doInit(int programId) {
		super.doInit(programId);
		mRedLocation = ShaderUtils.getUniformLocation(programId, "rgb_red");
		mGreenLocation = ShaderUtils.getUniformLocation(programId, "rgb_green");
		mBlueLocation = ShaderUtils.getUniformLocation(programId, "rgb_blue");
	}
    
    @Override
    public void onInitialized() {
    	super.onInitialized();
    	setRed(mRed);
    	setGreen(mGreen);
    	setBlue(mBlue);
    }
    
    /**
     * Each setter keeps the value for onInitialized and also sends it to the uniform located in
     * doInit.
     */
    public void setRed(final float red) {
        mRed = red;
        setFloat(mRedLocation, mRed);
    }

    public void setGreen(final float green) {
        mGreen = green;
        setFloat(mGreenLocation, mGreen);
    }
    
    public void setBlue(final float blue) {
        mBlue = blue;
        setFloat(mBlueLocation, mBlue);
    }
    
    @Override
	public void adjust(int value) {
		// Only the green factor follows the slider, within 0 to 2; red and blue keep whatever was
		// last set.
		setGreen(range(value, MIN_VALUE, MAX_VALUE));
	}
    
    @Override
    public int getDefaultAdjustValue() {
    	return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
