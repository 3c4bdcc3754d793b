package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Adjusts the contrast of the image.
 */
public class ContrastEffect extends ShaderEffect {
  /**
   * Maximum contrast value.
   */
	private static final float MAX_VALUE = 4.0f;
	/**
   * Default contrast value.
   */
	private static final float DEFAULT_VALUE = 1.0f;
	/**
   * Minimum contrast value.
   */
	private static final float MIN_VALUE = 0.0f;
	
	private int mContrastLocation;
	private float mContrast;

	@Override
	public String addToFragmentHeader() {
		return " uniform lowp float c_contrast;\n";
	}
	
	@Override
	public String getMainFragmentBody(String texture) {
		// Scales each channel around the 0.5 midpoint and keeps alpha. With contrast 2, 0.75
		// becomes 1.0 and 0.25 becomes 0.0; contrast 0 turns everything flat grey.
		return "frame = texture2D(" + texture + ", textureCoordinate);\n"
			+ "frame = vec4(((frame.rgb - vec3(0.5)) * c_contrast + vec3(0.5)), frame.w);\n";
	}
	
  /**
   * Creates a contrast effect with the default value.
   */
  public ContrastEffect() {
    this(DEFAULT_VALUE);
  }

  /**
   * Creates a contrast effect.
   * @param contrast the contrast value.
   */
  public ContrastEffect(float contrast) {
		// Stored only; it is sent in onInitialized once doInit has found c_contrast.
		mContrast = contrast;
	}
	
	@Override
	public void doInit(int program) {
		super.doInit(program);
		mContrastLocation = ShaderUtils.getUniformLocation(program, "c_contrast");
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
		setContrast(mContrast);
	}

	/**
	 * Sets the contrast of the image.
   * @param contrast the contrast of the image. {@link #adjust(int)} maps to values from 0.0 to 4.0 with 1.0 being the default.
	 */
	public void setContrast(float contrast) {
		mContrast = contrast;
		setFloat(mContrastLocation, mContrast);
	}

  @Override
  public void adjust(int percentage) {
    setContrast(range(percentage, MIN_VALUE, MAX_VALUE));
  }
  
	@Override
	public int getDefaultAdjustValue() {
	  // The default of 1.0 leaves the image unchanged, so this is the neutral position of the
	  // control.
	  return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
	}
}
