package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Adjusts the exposure of the image.
 */
public class ExposureEffect extends ShaderEffect {
  /**
	 * Default exposure value.
	 */
	public static final float DEFAULT_VALUE = 0.0f;
	/**
	 * Maximum exposure value.
	 */
	private static final float MAX_VALUE = 8.0f;
	/**
	 * Minimum exposure value.
	 */
	private static final float MIN_VALUE = -8.0f;
	
	private int mExposureLocation;
	private float mExposure;

	@Override
	public String addToFragmentHeader()  {
		return " uniform highp float exp_exposure;\n";
	}
	
	@Override
	public String getMainFragmentBody(String texture)  {
		// Multiplies RGB by 2^exposure and keeps alpha. Exposure 1 turns 0.3 into 0.6, -1 halves
		// it, and the -8 limit divides by 256.
		return "frame = texture2D(" + texture + ", textureCoordinate);\n"
				+ "frame = vec4(frame.rgb * pow(2.0, exp_exposure), frame.a);\n";
	}
	
  /**
   * Creates an exposure effect with the default exposure value.
   */
  public ExposureEffect() {
    this(DEFAULT_VALUE);
  }

  /**
   * Creates an exposure effect.
   * @param exposure the value which will adjust the exposure of the image.
   */
  public ExposureEffect(float exposure) {
    // Stored only; the uniform is set in onInitialized after doInit finds exp_exposure.
    mExposure = exposure;
  }
	
	@Override
	public void doInit( int program ) {
		super.doInit( program );
		mExposureLocation = ShaderUtils.getUniformLocation( program, "exp_exposure" );
	}
	
	@Override
	public void onInitialized() {
		super.onInitialized();
		setExposure( mExposure );
	}
	
	/**
   * Sets the exposure of the image.
   * @param exposure adjusts the exposure of the image.
   */
	public void setExposure(float exposure) {
		mExposure = exposure;
		setFloat( mExposureLocation, mExposure );
	}
	
  @Override
  public void adjust( int percentage ) {
    setExposure( range( percentage, MIN_VALUE, MAX_VALUE ) );
  }
  
	@Override
  public int getDefaultAdjustValue() {
    // The default 0 gives a factor of 2^0 = 1, so the default position leaves the image unchanged.
    return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE );
  }
	
}
