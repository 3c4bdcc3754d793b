package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Distorts the image on the specified ellipse with the specified scale ratio.
 */
public class BulgeEffect extends ShaderEffect {
  /**
	 * Minimum radius used by {@link #adjust(int)}.
	 */
	private static final float MIN_RADIUS = 0.0f;
	
  /**
   * The default radius of the distortion.
   */
	private static final float RADIUS = 0.25f;
	
	/**
	 * The default bulge scale.
	 */
	private static final float SCALE = 0.5f;
	
	/**
   * Minimum scale used by {@link #adjust(int)}.
   */
	private static final float MIN_SCALE = -1.0f;
	
  /**
   * The default center for the distortion ellipse.
   */
  private static final PointF CENTER = new PointF(0.5f, 0.5f);
  
	private int mScaleLocation;
	private int mRadiusLocation;
	private int mCenterLocation;
	private int mAspectRatioLocation;

	private float mScale;
	private float mRadius;
	private PointF mCenter;
	private float mAspectRatio;

  /**
   * Creates a new bulge distortion effect with the default values set to:
   * radius: 0.25,
   * scale: 0.5,
   * center: PointF(0.5f, 0.5f).
   */
	public BulgeEffect() {
		// The shared static CENTER is passed by reference, so every default instance holds the
		// same PointF; setCenter also stores its argument uncopied.
		this(RADIUS, SCALE, CENTER);
	}

  /**
   * Creates a new bulge distortion effect.
   * @param radius the radius of the distortion ellipse.
   * @param scale the amount of distortion.
   * @param center the center of the distortion ellipse.
   */
	public BulgeEffect(float radius, float scale, PointF center) {
		mRadius = radius;
		mScale = scale;
		mCenter = center;
		// Aspect ratio stays 1.0: setAspectRatio is private and only re-sends this value, so the
		// shader's y correction does nothing (y * 1 + 0.5 - 0.5 = y).
		mAspectRatio = 1.0f;
	}
	
	@Override
	public String addToFragmentHeader()  {
		return "uniform highp float b_aspectRatio;\n" +
		"uniform highp vec2 b_center;\n" +
		"uniform highp float b_radius;\n" +
		"uniform highp float b_scale;\n";
	}
	
	@Override
	public String getMainFragmentBody(String texture)  {
		// The aspect-corrected y is used only for the distance test. Inside the radius, percent =
		// (1 - (r - d) / r * scale)^2. At the centre with scale 0.5 this is 0.25, sampling four
		// times closer to the centre, which magnifies. At d = r it is 1, so the edge is seamless.
		// Negative scale pinches instead.
		return "highp vec2 bulgeTextureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * b_aspectRatio + 0.5 - 0.5 * b_aspectRatio));\n"
				+ "highp float b_dist = distance(b_center, bulgeTextureCoordinateToUse);\n"
				+ "bulgeTextureCoordinateToUse = textureCoordinate;\n"
				+ "//\n"
				+ "if (b_dist < b_radius){\n"
				+ "bulgeTextureCoordinateToUse -= b_center;\n"
				+ "highp float percent = 1.0 - ((b_radius - b_dist) / b_radius) * b_scale;\n"
				+ "percent = percent * percent;\n"
				+ "//\n"
				+ "bulgeTextureCoordinateToUse = bulgeTextureCoordinateToUse * percent;\n"
				+ "bulgeTextureCoordinateToUse += b_center;\n"
				+ "}\n"
			+ "frame = texture2D(" + texture + ", bulgeTextureCoordinateToUse " + ");\n";
	}

  @Override
	public void doInit(int program) {
		super.doInit(program);
		mScaleLocation = ShaderUtils.getUniformLocation(program, "b_scale");
		mRadiusLocation = ShaderUtils.getUniformLocation(program, "b_radius");
	  mCenterLocation = ShaderUtils.getUniformLocation(program, "b_center");
	  mAspectRatioLocation = ShaderUtils.getUniformLocation(program, "b_aspectRatio");
  }
  
	@Override
	public void onInitialized() {
		super.onInitialized();
		setAspectRatio(mAspectRatio);
		setRadius(mRadius);
		setScale(mScale);
		setCenter(mCenter);
	}
  
  private void setAspectRatio(float aspectRatio) {
    mAspectRatio = aspectRatio;
    setFloat(mAspectRatioLocation, mAspectRatio);
	}
  
  /**
   * Sets the distortion ellipse radius.
   * @param radius the new radius.
   */
  public void setRadius( float radius ) {
    mRadius = radius;
    setFloat(mRadiusLocation, mRadius);
  }
  
  /**
   * Sets the scale of the distortion.
   * @param scale the new scale of the distortion.
   */
  public void setScale( float scale ) {
    mScale = scale;
    setFloat(mScaleLocation, mScale);
  }
  
  /**
   * Sets the location of the center of the distortion ellipse.
   * @param center the new center.
   */
  public void setCenter( PointF center ) {
    mCenter = center;
    setPoint(mCenterLocation, mCenter);
  }
  
  @Override
  public void adjust( int percentage ) {
    // Radius and scale both follow the one percentage, so they always change together. The scale
    // falls from 1 to MIN_SCALE, so the default position gives the default radius and scale.
    setRadius( range(percentage, MIN_RADIUS, 1.0f) );
    setScale( range(percentage, 1.0f, MIN_SCALE) );
  }
  
	@Override
  public int getDefaultAdjustValue() {
    return getPercentValue(RADIUS, MIN_RADIUS, 1.0f );
  }
	
}
