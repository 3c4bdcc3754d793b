/*
 * Renders a cross-stitch look by splitting the output into square cells of stitch-size pixels. In
 * each cell, pixels on either diagonal are painted a fixed dark brown, and the rest take the
 * cell's top-left colour brightened by 1.4. doInit looks up the three uniform locations.
 * onInitialized uploads the stored stitch size, and onOutputSizeChanged uploads the reciprocal
 * width and height that turn texture coordinates into pixel positions.
 */
package tv.soldevik.solo.opengl.effects;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Gives an embroidery/needlepoint cross-stitch appearance to the image.
 */
public class CrossStitchEffect extends ShaderEffect {
  /**
   * Maximum size.
   */
	private static final float MAX_VALUE = 60.0f;
	
  /**
   * Default stitch size of the image.
   */
	private static final float DEFAULT_VALUE = 20.0f;
	
	/**
   * Minimum size.
   */
	private static final float MIN_VALUE = 10.0f;
	
	private int mImageWidthFactorLocation;
	private int mImageHeightFactorLocation;
	private int mStitchLocation;
	
	/**
	 * Starts at the default so the no-argument constructor still gives a stitch size of 20 once
	 * onInitialized uploads it.
	 */
	private float mStitchSize = DEFAULT_VALUE;

	@Override
	public String addToFragmentHeader()  {
		return "uniform float cs_imageWidthFactor;\n" +
		"uniform float cs_imageHeightFactor;\n" +
		"uniform float stitching_size;\n";
	}

	@Override
	public String getMainFragmentBody(String texture)  {
		// With stitch size 20, pixel (505, 47) lies in the cell at (500, 40) with remainders 5 and
		// 7. It is dark only if it lies on the main diagonal (equal remainders) or on the
		// anti-diagonal counted up from the cell's bottom row at y 59.
		return "frame = texture2D(" + texture + ", textureCoordinate);\n"
		+ "vec4 c = vec4(0.0);\n"
		+ "vec2 cPos = textureCoordinate * vec2(1.0 / cs_imageWidthFactor, 1.0 / cs_imageHeightFactor);\n"
		+ "vec2 tlPos = floor(cPos / vec2(stitching_size, stitching_size));\n"
		+ "tlPos *= stitching_size;\n"
		+ "int remX = int(mod(cPos.x, stitching_size));\n"
		+ "int remY = int(mod(cPos.y, stitching_size));\n"
		+ "if (remX == 0 && remY == 0)\n"
		  + "  tlPos = cPos;\n"
		+ "vec2 blPos = tlPos;\n"
		+ "blPos.y += (stitching_size - 1.0);\n"
		+ "if ((remX == remY) ||\n"
		   + "   (((int(cPos.x) - int(blPos.x)) == (int(blPos.y) - int(cPos.y))))){\n"
		+ "    c = vec4(0.2, 0.15, 0.05, 1.0);\n" 
		+ "} else { c = texture2D(" + texture + ", tlPos * vec2(cs_imageWidthFactor, cs_imageHeightFactor)) * 1.4;\n}\n"
		+ "frame = c;\n";
	}
	
  /**
   * Creates the cross-stitch effect.
   */
  public CrossStitchEffect() {
	}
  
  @Override
	public void doInit( int program ) {
	  super.doInit( program );
	  mImageWidthFactorLocation = ShaderUtils.getUniformLocation( program, "cs_imageWidthFactor" );
	  mImageHeightFactorLocation = ShaderUtils.getUniformLocation( program, "cs_imageHeightFactor" );
	  mStitchLocation = ShaderUtils.getUniformLocation( program, "stitching_size" );
  }
  
	@Override
	public void onInitialized() {
	  super.onInitialized();
	  // The value is only uploaded here because the uniform location is set in doInit.
	  setStitchSize( mStitchSize );
  }
	
	@Override
	public void onOutputSizeChanged( int width, int height ) {
    super.onOutputSizeChanged( width, height );
    // With width 1000 the factor is 0.001, so texture x 0.5 becomes pixel 500 in the shader.
    setFloat( mImageWidthFactorLocation, 1.0f / width );
    setFloat( mImageHeightFactorLocation, 1.0f / height );
  }
	
	/**
	 * Sets the stitch size of the image. The larger this size, the larger the stitch.
   * Default is 20.
	 * @param stitchSize the new stitch size.
	 */
	public void setStitchSize( float stitchSize ) {
    mStitchSize = stitchSize;
	  setFloat( mStitchLocation, mStitchSize );
  }
	
  @Override
  public void adjust( int percentage ) {
    setStitchSize( range( percentage, MIN_VALUE, MAX_VALUE ) );
  }
  
	@Override
  public int getDefaultAdjustValue() {
    return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
  }
}
