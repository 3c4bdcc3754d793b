package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Gives an appearance of a crosshatch pencil drawing.
 */
public class CrosshatchEffect extends ShaderEffect {
  /**
   * Maximum crosshatch spacing.
   */
	private static final float MAX_VALUE = 0.06f;
  /**
   * Default crosshatch spacing.
   */
	private static final float DEFAULT_VALUE = 0.03f;
	
	/**
   * Minimum crosshatch spacing.
   */
	private static final float MIN_VALUE = 0.001f;
	
	private int mCrossHatchSpacingLocation;
	private int mLineWidthLocation;
	private float mCrossHatchSpacing;
	private float mLineWidth;
	
	@Override
	public String addToFragmentHeader() {
		// The weights sum to 1.0, so pure white reaches exactly 1.0 and gets no lines.
		return "uniform highp float crossHatchSpacing;\n" +
		"uniform highp float ch_lineWidth;\n" +
		"const highp vec3 CH_W = vec3(0.2125, 0.7154, 0.0721);\n";
	}
	
	@Override
	public String getMainFragmentBody(String texture) {
		// Each darker luminance band adds another set of diagonals, below 1.0, 0.75, 0.5 and 0.3.
		// The last two sets are offset by half a spacing so they fall between the first two.
		return "frame = texture2D(" + texture + ", textureCoordinate);\n" +
		"highp float luminance = dot(texture2D(" + texture + ", textureCoordinate).rgb, CH_W);\n"+
		"lowp vec4 colorToDisplay = vec4(1.0, 1.0, 1.0, 1.0);\n"+
		"if (luminance < 1.00) {\n"+
		"    if (mod(textureCoordinate.x + textureCoordinate.y, crossHatchSpacing) <= ch_lineWidth) {\n"+
		"        colorToDisplay = vec4(0.0, 0.0, 0.0, 1.0);\n"+
		"    }\n"+
		"}\n"+
		"if (luminance < 0.75) {\n"+
		"    if (mod(textureCoordinate.x - textureCoordinate.y, crossHatchSpacing) <= ch_lineWidth) {\n"+
		"        colorToDisplay = vec4(0.0, 0.0, 0.0, 1.0);\n"+
		"    }\n"+
		"}\n"+
		"if (luminance < 0.50) {\n"+
		"    if (mod(textureCoordinate.x + textureCoordinate.y - (crossHatchSpacing / 2.0), crossHatchSpacing) <= ch_lineWidth) {\n" +
		"        colorToDisplay = vec4(0.0, 0.0, 0.0, 1.0);\n"+
		"    }\n"+
		"}\n"+
		"if (luminance < 0.3) {\n"+
		"    if (mod(textureCoordinate.x - textureCoordinate.y - (crossHatchSpacing / 2.0), crossHatchSpacing) <= ch_lineWidth) {\n" +
		"        colorToDisplay = vec4(0.0, 0.0, 0.0, 1.0);\n"+
		"    }\n"+
		"}\n"+
		"frame = colorToDisplay;\n";
	}
	
	/**
	 * Creates a crosshatch effect with the default line spacing and line width: 0.03 and 0.003 respectively.
	 */
	public CrosshatchEffect() {
		this(DEFAULT_VALUE, 0.003f);
	}
	
	/**
	 * Creates a crosshatch effect.
   * @param crossHatchSpacing The fractional width of the image to use as the spacing for the crosshatch. The default is 0.03.
   * @param lineWidth A relative width for the crosshatch lines. The default is 0.003.
	 */
	public CrosshatchEffect(float crossHatchSpacing, float lineWidth) {
		mCrossHatchSpacing = crossHatchSpacing;
		mLineWidth = lineWidth;
	}
	
	@Override
	public void doInit(int program) {
		super.doInit(program);
		mCrossHatchSpacingLocation = ShaderUtils.getUniformLocation(program, "crossHatchSpacing");
		mLineWidthLocation = ShaderUtils.getUniformLocation(program, "ch_lineWidth");
	}
	
	@Override
	public void onInitialized() {
		super.onInitialized();
		// If the output width is still 0 here, the spacing is floored at 1/2048, and nothing
		// re-checks it when the size changes.
		setCrossHatchSpacing(mCrossHatchSpacing);
		setLineWidth(mLineWidth);
	}
  
  /**
   * Sets the fractional width of the image to use as the spacing for the crosshatch.
   * @param crossHatchSpacing the new crosshatch spacing factor.
   */
	public void setCrossHatchSpacing(float crossHatchSpacing) {

    float singlePixelSpacing;
    // Spacing never goes below one output pixel. With no width known, the floor is 1/2048, about
    // 0.00049. On a 500-wide output it is 0.002, above MIN_VALUE, so the low end of the control
    // clamps.
    if (getOutputWidth() != 0) {
      singlePixelSpacing = 1.0f / getOutputWidth();
    } else {
      singlePixelSpacing = 1.0f / 2048.0f;
    }

    if (crossHatchSpacing < singlePixelSpacing) {
      mCrossHatchSpacing = singlePixelSpacing;
    } else {
      mCrossHatchSpacing = crossHatchSpacing;
    }

		setFloat(mCrossHatchSpacingLocation, mCrossHatchSpacing);
	}
	
  /**
   * Sets the relative width of the crosshatch lines.
   * @param lineWidth the new line width.
   */
	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
		setFloat(mLineWidthLocation, mLineWidth);
	}

  @Override
  public void adjust(int percentage) {
    setCrossHatchSpacing(range(percentage, MIN_VALUE, MAX_VALUE));
    // A tenth of the spacing as set (after its one-pixel floor), the same ratio as the defaults
    // 0.003 and 0.03.
    setLineWidth(mCrossHatchSpacing / 10.0f);
  }
  
	@Override
  public int getDefaultAdjustValue() {
    return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
  }
}
