package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Adjusts the brightness of the image.
 */
public class BrightnessEffect extends ShaderEffect {
  /**
	 * Default brightness value.
	 */
	public static final float DEFAULT_VALUE = 0.0f;
	/**
	 * Maximum brightness value.
	 */
	private static final float MAX_VALUE = 1.0f;
	/**
	 * Minimum brightness value.
	 */
	private static final float MIN_VALUE = -1.0f;
	
	private int mBrightnessLocation;
	private float mBrightness;

	@Override
	public String addToFragmentHeader()  {
		return " uniform lowp float b_brightness;";
	}
	
	@Override
	public String getMainFragmentBody(String texture)  {
		// Adds the same offset to R, G and B and leaves alpha alone. With brightness 0.25, a
		// channel at 0.4 becomes 0.65, and 0 changes nothing.
		return "frame = texture2D(" + texture + ", textureCoordinate);\n" +
		"frame = vec4((frame.rgb + vec3(b_brightness)), frame.a);\n";
	}
		
  /**
   * Creates a brightness effect with the default brightness value.
   */
  public BrightnessEffect() {
    this(DEFAULT_VALUE);
  }

  /**
   * Creates a brightness effect.
   * @param brightness the value which will adjust the brightness of the image.
   */
  public BrightnessEffect(float brightness) {
		// Only stored here; it reaches the shader in onInitialized, after doInit has found the
		// uniform location.
		mBrightness = brightness;
	}
	
	@Override
	public void doInit(int program) {
		super.doInit(program);
		mBrightnessLocation = ShaderUtils.getUniformLocation(program, "b_brightness");
	}
	
	@Override
	public void onInitialized() {
		super.onInitialized();
		setBrightness(mBrightness);
	}
	
	/**
   * Sets the brightness of the image.
   * @param brightness adjusts the brightness of the image.
   */
	public void setBrightness(float brightness) {
		mBrightness = brightness;
		setFloat(mBrightnessLocation, mBrightness);
	}

	@Override
	public void adjust(int percentage) {
    // The control spans offsets from -1 to +1, set by MIN_VALUE and MAX_VALUE.
    setBrightness(range(percentage, MIN_VALUE, MAX_VALUE));
	}
	
	@Override
	public int getDefaultAdjustValue() {
	  return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
	}
}
