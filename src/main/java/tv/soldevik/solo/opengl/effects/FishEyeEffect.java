package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Distorts the image in a fish eye.
 */
public class FishEyeEffect extends ShaderEffect {
  /**
   * Maximum fish radius used by {@link #adjust(int)}.
   */
	private static final float MAX_VALUE = 4.0f;
  
  /**
   * The default value for the {@link #mFishRadius}.
   */
	private static final float DEFAULT_VALUE = 2.0f;
	private static final float MIN_VALUE = 1.0f;
	
	private int mFishRadiusLocation;
	private float mFishRadius;

	/**
	 * Controls how much fisheye effect it will have.
	 */
	private int mFishMaxFactorLocation;
	private float mFishMaxFactor;

	@Override
	public String addToFragmentHeader()  {
		return "const float PI = 3.1415926535; \n" 
		+ "uniform float fish_radius; \n" 
		+ "uniform float fish_maxFactor; \n";
	}

	@Override
	public String getMainFragmentBody(String texture) {
		// xy is centred: with radius 2 it runs from -1 to 1. Points with d below 2 - maxFactor are
		// remapped by angle, with r = atan(d, z) / PI; other points sample unchanged. Since d *
		// maxFactor < maxFactor * (2 - maxFactor) <= 1, sqrt(1 - d * d) always stays real.
		return "vec2 uv = textureCoordinate;\n" + 
		"vec2 xy = fish_radius * textureCoordinate - fish_radius / 2.0;\n" + 
		"float d = length(xy);\n" + 
		"if (d < (2.0 - fish_maxFactor)) {\n" + 
		"  d = length(xy * fish_maxFactor);\n" + 
		"  float z = sqrt(1.0 - d * d);\n" + 
		"  float r = atan(d, z) / PI;\n" + 
		"  float phi = atan(xy.y, xy.x);\n" + 
		"//\n" + 
		"  uv.x = r * cos(phi) + 0.5;\n" + 
		"  uv.y = r * sin(phi) + 0.5;\n" + 
		"}\n" + 
		"frame = texture2D(" + texture + ", " + "uv" + ");\n";
	}
	
	/**
   * Creates a new fish eye effect with the default radius value (2.0).
   */
	public FishEyeEffect() {
		this(DEFAULT_VALUE);
	}
	
	/**
	 * Create a new fisheye effect filter with the {@link #mFishMaxFactor} value set to 0.1f.
	 * See {@link #setFishRadius(float)} for details.
   * @param fishRadius the fisheye effect value.
	 */
	public FishEyeEffect(float fishRadius) {
		// Stored only; both uniforms are set in onInitialized.
		mFishRadius = fishRadius;
		// Fixed at 0.1; adjust changes only the radius.
		mFishMaxFactor = 0.1f;
	}
	
	@Override
	public void doInit(int program) {
		super.doInit(program);
		mFishRadiusLocation = ShaderUtils.getUniformLocation(program, "fish_radius");
		mFishMaxFactorLocation = ShaderUtils.getUniformLocation(program, "fish_maxFactor");
	}
	
	@Override
	public void onInitialized() {
		super.onInitialized();
    setFishRadius(mFishRadius);
		setFishMaxFactor( mFishMaxFactor );
	}
	
  /**
   * Set the fisheye effect factor.
   * The higher the value the more visible the effect will be.
   * @param fishRadius value to set the fish radius to.
   */
	public void setFishRadius( float fishRadius ) {
	  mFishRadius = fishRadius;
	  setFloat(mFishRadiusLocation, mFishRadius);
	}
	
  /**
   * Set the effect max factor.
   * @param fishMaxFactor the new max factor.
   */
	public void setFishMaxFactor(float fishMaxFactor) {
    mFishMaxFactor = fishMaxFactor;
    setFloat( mFishMaxFactorLocation, mFishMaxFactor);
  }

  @Override
  public void adjust( int percentage ) {
    // Only the radius follows the control, from 1 to 4.
    setFishRadius( range(percentage, MIN_VALUE, MAX_VALUE ) );
  }
  
	@Override
  public int getDefaultAdjustValue() {
    return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE );
  }
}
