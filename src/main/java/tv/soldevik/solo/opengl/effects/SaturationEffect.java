/*
 * Blends each pixel between its grey luminance and its own color using one saturation uniform.
 * Constructors store the value, doInit finds the uniform, onInitialized and the setter send it,
 * and adjust maps the slider into 0 to 2.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

public class SaturationEffect extends ShaderEffect {
    public static final float DEFAULT_VALUE = 1.0f;
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 2.0f;

	private float mSaturation;
    private int mSaturationLocation;
    
    public SaturationEffect() {
    	this(DEFAULT_VALUE);
    }

    public SaturationEffect(float saturation) {
    	mSaturation = saturation;
    }
    
    @Override
	public String addToFragmentHeader() {
		return 
			" uniform lowp float sat_saturation;\n" +
			" const mediump vec3 sat_luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n";
	}

    @Override
	public String getMainFragmentBody(String sTextureVar) {
		// mix(grey, color, s) is grey + (color - grey) * s, so 0 gives grey, 1 gives the original
		// and 2 pushes away from grey. For example, (0.8, 0.2, 0.2) has luminance about 0.33 and
		// becomes about (1.27, 0.07, 0.07).
		return "" + 
			"frame = texture2D(" + sTextureVar + ", textureCoordinate);\n" +
			"lowp float luminance = dot(frame.rgb, sat_luminanceWeighting);\n" +
			"lowp vec3 greyScaleColor = vec3(luminance);\n" +
			"//\n" +
			"frame = vec4(mix(greyScaleColor, frame.rgb, sat_saturation), frame.a);\n";
	}
    
    @Override
	public void doInit(int programId) {
		super.doInit(programId);
		mSaturationLocation = ShaderUtils.getUniformLocation(programId, "sat_saturation");
	}

    @Override
    public void onInitialized() {
    	super.onInitialized();
    	setSaturation(mSaturation);
    }
    
    public void setSaturation(final float saturation) {
        mSaturation = saturation;
        setFloat(mSaturationLocation, mSaturation);
    }
    
    @Override
	public void adjust(int value) {
		setSaturation(range(value, MIN_VALUE, MAX_VALUE));
	}
    
    @Override
    public int getDefaultAdjustValue() {
    	return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
