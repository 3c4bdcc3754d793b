package tv.soldevik.solo.opengl.effects;

/**
 * Adds a 3D height emboss effect to the image.
 */
public class EmbossEffect extends Image3x3ConvolutionEffect {
  private static final float MAX_VALUE = 4.0f;
  private static final float DEFAULT_VALUE = 1.0f;
  private static final float MIN_VALUE = 0.0f;

	private float mIntensity;

	/**
	 * Creates the emboss effect filter with the default intensity value.
	 */
	public EmbossEffect() {
		this(DEFAULT_VALUE);
	}

	/**
	 * Creates the emboss effect filter.
   * @param intensity the adjustment value applied to this filter.
	 */
	public EmbossEffect(float intensity) {
		mIntensity = intensity;
	}
	
  @Override
  public void onInitialized() {
    super.onInitialized();
    // The kernel is built here, after the base class has initialised.
    setIntensity(mIntensity);
  }
	
	/**
	 * Sets the intensity.
   * @param intensity the new intensity value.
	 */
	public void setIntensity(float intensity) {
		mIntensity = intensity;
		// The weights always sum to 1 (-2i - i - i + 1 + i + i + 2i), so flat areas keep their
		// colour at any intensity. Intensity 0 gives the identity kernel.
		setConvolutionKernel(new float[] { -2.0f * intensity, -intensity, 0.0f,
				-intensity, 1.0f, intensity, 0.0f, intensity, 2.0f * intensity });
	}
	
	/**
	 * Retrieves the intensity.
	 * @return The intensity value.
	 */
	public float getIntensity() {
		return mIntensity;
	}
	
  @Override
  public void adjust(int percentage) {
    setIntensity(range(percentage, MIN_VALUE, MAX_VALUE));
  }
  
	@Override
  public int getDefaultAdjustValue() {
    return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
  }
}
