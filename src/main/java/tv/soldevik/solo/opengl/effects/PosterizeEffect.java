/*
 * Reduces each color channel to a fixed number of levels by rounding in the fragment shader. The
 * level count is stored as an int, sent as a float uniform, and driven by adjust between 4 and 32.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class PosterizeEffect extends ShaderEffect {
    private static final int DEFAULT_VALUE = 16;
    private static final int MIN_VALUE = 4;
    private static final int MAX_VALUE = 32;

	private int mColorLevels;
    private int mGLUniformColorLevels;
    
    public PosterizeEffect() {
    	this(DEFAULT_VALUE);
    }

    public PosterizeEffect(int colorLevels) {
    	mColorLevels = colorLevels;
    }
    
    @Override
	public String addToFragmentHeader() {
		return "uniform highp float p_colorLevels;\n";
	}

    @Override
	public String getMainFragmentBody(String sTextureVar) {
    	// With 4 levels, a channel of 0.6 becomes floor(2.4 + 0.5) / 4 = 0.5. Alpha goes through
    	// the same rounding, and 1.0 stays 1.0.
    	return "" + 
			"frame = texture2D(" + sTextureVar + ", textureCoordinate);\n" +
			"frame = floor((frame * p_colorLevels) + vec4(0.5)) / p_colorLevels;\n";
	}
    
    @Override
	public void doInit(int programId) {
		super.doInit(programId);
		mGLUniformColorLevels = ShaderUtils.getUniformLocation(programId, "p_colorLevels");
	}
    
    @Override
    public void onInitialized() {
    	super.onInitialized();
    	setColorLevels(mColorLevels);
    }
    
    public void setColorLevels(final int colorLevels) {
        mColorLevels = colorLevels;
        setFloat(mGLUniformColorLevels, colorLevels);
    }
    
    @Override
	public void adjust(int value) {
		setColorLevels(range(value, MIN_VALUE, MAX_VALUE));
	}
    
    @Override
    public int getDefaultAdjustValue() {
    	return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
