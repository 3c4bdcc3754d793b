package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * Snaps each pixel's polar radius and angle around pp_center to steps of pp_pixelSize, so the
 * image breaks into ring segments.
 */
public class PolarPixelateEffect extends ShaderEffect {
	
	public PolarPixelateEffect() {
		this(RADIUS, CENTER); 
	}
	public PolarPixelateEffect(float radius, PointF center) {
		mRadius = radius;
		mCenter = center;
	}
	
	/**
	 * Center is in texture coordinates, from 0 to 1, so 0.5,0.5 is the middle of the image.
	 */
	private static final PointF CENTER = new PointF(0.5f, 0.5f);
    private static final float RADIUS = 0.05f;
    private static final float MIN_RADIUS = -0.1f;
    private static final float MAX_RADIUS = 0.1f;
    
	private float mRadius;
    private PointF mCenter;
    private int mRadiusLocation;
    private int mCenterLocation;
    
    @Override
	public String addToFragmentHeader() {
		return 
			" uniform highp vec2 pp_center;\n" +
			" uniform highp float pp_pixelSize;\n";
	}
    
    @Override
	public String getMainFragmentBody(String sTextureVar) {
		return
			// Rescale (normalize) the center to the "normalized coordinate space" which is -1.0 to 1.0
			"vec2 normCoord = 2.0 * textureCoordinate - 1.0;\n" + 
			"vec2 normCenter = 2.0 * pp_center - 1.0;\n" + 
			"//\n" +
			// Offset the coordinate space by the center
			"normCoord -= normCenter;\n" +
			"//\n" +
            "float r = length(normCoord); // to polar coords \n" +
            "float phi = atan(normCoord.y, normCoord.x); // to polar coords \n" +
            "//\n" +
            // Pixelate!
            "r = r - mod(r, pp_pixelSize) + 0.03;\n" +
            "phi = phi - mod(phi, pp_pixelSize);\n" +
            "normCoord.x = r * cos(phi);\n" +
            "normCoord.y = r * sin(phi);\n" +
            "//\n" +
            // Put the local coordinate space (-1.0 to 1.0) back onto the center of the image
            "normCoord += normCenter;\n" +
            "//\n" +
			// Convert the coordinate space in the valid texture area from the -1.0 to 1.0 to 0.0 and 1.0
            "vec2 ppTextureCoordinateToUse = normCoord * 0.5 + 0.5;\n" +
            "//\n" + 
            "frame = texture2D(" + sTextureVar + ", ppTextureCoordinateToUse);\n";   
	}
    
    @Override
	public void doInit(int programId) {
		super.doInit(programId);
		mRadiusLocation = ShaderUtils.getUniformLocation(programId, "pp_pixelSize");
        mCenterLocation = ShaderUtils.getUniformLocation(programId, "pp_center");
	}
    
    @Override
    public void onInitialized() {
    	super.onInitialized();
    	// Pushes the values stored by the constructor into the uniforms located in doInit.
    	setRadius(mRadius);
        setCenter(mCenter);
    	
    }
    
    public void setRadius(final float radius) {
        // A zero size would make mod(r, pp_pixelSize) undefined in the shader, so it is ignored
        // and the previous size stays.
        if(radius != 0) {
            mRadius = radius;
            setFloat(mRadiusLocation, mRadius);
        }
    }

    public void setCenter(final PointF center) {
        mCenter = center;
        setPoint(mCenterLocation, mCenter);
    }  
    
    @Override
	public void adjust(int value) {
		setRadius(range(value, MIN_RADIUS, MAX_RADIUS));
	}
    
    @Override
    public int getDefaultAdjustValue() {
    	return getPercentValue(RADIUS, MIN_RADIUS, MAX_RADIUS);
    }
}
