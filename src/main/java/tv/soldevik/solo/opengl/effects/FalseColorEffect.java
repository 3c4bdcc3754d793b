package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Map luminance to a color-based lookup where darks and lights are mapped to different colors.
 */
public class FalseColorEffect extends ShaderEffect {
  private int mFirstColorLocation;
	private int mSecondColorLocation;

	/**
	 * RGB arrays of three floats, matching the shader's vec3 uniforms. They are kept by reference,
	 * not copied.
	 */
	private float[] mFirstColor;
	private float[] mSecondColor;

	/**
	 * Creates a new {@link FalseColorEffect} with the default values set.
   * The first color is set to (R=0, G=0, B=0.7) and the second color is set to (R=0.7, G=0, B=0).
	 */
	public FalseColorEffect() {
		// With these defaults, dark areas map to blue and light areas to red.
		this(0.0f, 0.0f, 0.7f, 0.7f, 0.0f, 0.0f);
	}

	/**
	 * Creates a new {@link FalseColorEffect}.
   * @param firstRed the amount of red channel applied to the first color.
   * @param firstGreen the amount of green channel applied to the first color.
   * @param firstBlue the amount of blue channel applied to the first color.
	 * @param secondRed the amount of red channel applied to the second color.
	 * @param secondGreen the amount of green channel applied to the second color.
	 * @param secondBlue the amount of blue channel applied to the second color.
	 */
	public FalseColorEffect(float firstRed, float firstGreen, float firstBlue,
			float secondRed, float secondGreen, float secondBlue) {
		this(new float[] { firstRed, firstGreen, firstBlue }, new float[] { secondRed,
				secondGreen, secondBlue });

	}
	
	/**
   * Creates a new {@link FalseColorEffect}.
   * @param firstColor the first color.
   * @param secondColor the second color.
   */
  public FalseColorEffect(float[] firstColor, float[] secondColor) {
		// Keeps the caller's arrays themselves; they are sent to the shader in onInitialized.
		mFirstColor = firstColor;
		mSecondColor = secondColor;
	}

	@Override
	public String addToFragmentHeader()  {
		return "uniform float intensity;\n"
				   + "uniform vec3 firstColor;\n"
					 + "uniform vec3 secondColor;\n"
		 + "//\n"
		 + "const mediump vec3 false_luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n";
	}

	@Override
	public String getMainFragmentBody(String texture)  {
		// Luminance chooses a point between the two colours: 0 gives firstColor and 1 gives
		// secondColor. With the defaults, luminance 0.5 becomes (0.35, 0, 0.35). Alpha is kept.
		return  "frame = texture2D(" + texture + ", textureCoordinate);\n"
			 + "float luminance = dot(frame.rgb, false_luminanceWeighting);\n"
			+ "frame = vec4( mix(firstColor.rgb, secondColor.rgb, luminance), frame.a);\n";
	}
	
	@Override
	public void doInit(int program) {
		super.doInit(program);
		mFirstColorLocation = ShaderUtils.getUniformLocation(program, "firstColor");
		mSecondColorLocation = ShaderUtils.getUniformLocation(program, "secondColor");
	}
	
	@Override
	public void onInitialized() {
		super.onInitialized();
		setFirstColor(mFirstColor);
		setSecondColor(mSecondColor);
	}
	
	/**
	 * Sets the first color parameters.
	 * @param firstColor RGB color.
	 */
	public void setFirstColor(float[] firstColor) {
		// Kept so that onInitialized sends this same colour again.
		mFirstColor = firstColor;
	  setFloatVec3(mFirstColorLocation, firstColor);
	}
	
	/**
   * Sets the second color parameters.
   * @param secondColor RGB color.
   */
	public void setSecondColor(float[] secondColor) {
		mSecondColor = secondColor;
		setFloatVec3(mSecondColorLocation, mSecondColor);
	}
	
}
