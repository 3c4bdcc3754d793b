/*
 * Snaps each fragment's sampling point to a grid in polar coordinates around a movable center, so
 * the image breaks into ring-and-wedge cells. The fragment header declares the center and
 * cell-size uniforms, and the body reads textureCoordinate and writes the sampled color to frame.
 * doInit looks up both uniform locations, and onInitialized pushes the stored size and center
 * through the setters. adjust maps a slider value onto the cell size.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class PolarPixelateEffect extends ShaderEffect {
	
	public PolarPixelateEffect() {
		this(PIXEL_SIZE, CENTER); 
	}
	public PolarPixelateEffect(float pixelSize, PointF center) {
		mPixelSize = pixelSize;
		mCenter = center;
	}
	
	private static final PointF CENTER = new PointF(0.5f, 0.5f);
    private static final float PIXEL_SIZE = 0.05f;
    private static final float MIN_PIXEL_SIZE = -0.1f;
    private static final float MAX_PIXEL_SIZE = 0.1f;
    
	private float mPixelSize;
    private PointF mCenter;
    private int mPixelSizeLocation;
    private int mCenterLocation;
    
    @Override
	public String addToFragmentHeader() {
		return 
			" uniform highp vec2 pp_center;\n" +
			" uniform highp float pp_pixelSize;\n";
	}
    
    @Override
	public String getMainFragmentBody(String sTextureVar) {
		// Take the default size 0.05 and center (0.5, 0.5). A fragment whose offset from the
		// center has r = 0.37 and phi = 0.52 is snapped down to r = 0.35 and phi = 0.5, then 0.03
		// is added to r to give 0.38, and the sample is taken at that polar point mapped back to
		// texture space. The same pp_pixelSize quantizes both the radius and the angle in radians.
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
		mPixelSizeLocation = ShaderUtils.getUniformLocation(programId, "pp_pixelSize");
        mCenterLocation = ShaderUtils.getUniformLocation(programId, "pp_center");
	}
    
    @Override
    public void onInitialized() {
    	super.onInitialized();
    	setPixelSize(mPixelSize);
        setCenter(mCenter);
    	
    }
    
    public void setPixelSize(final float pixelSize) {
        // A zero size is dropped because mod(x, 0.0) in the shader has no defined result, so the
        // previous size stays in both the field and the uniform.
        if(pixelSize != 0) {
            mPixelSize = pixelSize;
            setFloat(mPixelSizeLocation, mPixelSize);
        }
    }

    public void setCenter(final PointF center) {
        mCenter = center;
        setPoint(mCenterLocation, mCenter);
    }  
    
    @Override
	public void adjust(int value) {
		setPixelSize(range(value, MIN_PIXEL_SIZE, MAX_PIXEL_SIZE));
	}
    
    @Override
    public int getDefaultAdjustValue() {
    	return getPercentValue(PIXEL_SIZE, MIN_PIXEL_SIZE, MAX_PIXEL_SIZE);
    }
}
