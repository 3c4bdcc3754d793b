/*
 * Twists the image inside a circle around a center, turning each sample point by an angle that is
 * largest at the center and zero at the rim. Radius, angle and center are uniforms located in
 * doInit and sent by onInitialized from the constructor values. adjust changes only the angle, in
 * 0 to 1, while radius and center keep their last values.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class SwirlEffect extends ShaderEffect {
    public static final float DEFAULT_VALUE = 0.3f;
    private static final float MIN_VALUE = 0.0f;
    private static final float MAX_VALUE = 1.0f;

    private float mRadius;
    private float mAngle;
    private PointF mCenter;
    
    private int mAngleLocation;
    private int mRadiusLocation;
    private int mCenterLocation;

    public SwirlEffect() {
    	// The defaults are radius 0.5 in texture units, angle 0.3 and the image middle as center.
    	this(0.5f, DEFAULT_VALUE, new PointF(0.5f, 0.5f)); 
    }

    public SwirlEffect(final float radius, final float angle, final PointF center) {
    	mRadius = radius;
    	mAngle = angle;
    	mCenter = center;
    }
    
    @Override
	public String addToFragmentHeader() {
		return 
			"uniform highp vec2 swirl_center;\n" +
			"uniform highp float swirl_radius;\n" +
			"uniform highp float swirl_angle;\n";
	}

    @Override
	public String getMainFragmentBody(String sTextureVar) {
		// With radius 0.5 and angle 0.3, a point 0.25 from the center has percent 0.5 and turns by
		// 0.25 * 0.3 * 8 = 0.6 radians. At the center it turns 2.4 radians, and at the rim the
		// angle falls to 0, leaving no seam with the unrotated area outside. Distance is measured
		// in raw texture coordinates, so the circle stretches with a non-square image.
		return
			"highp vec2 swirlTextureCoordinateToUse = textureCoordinate;\n" + 
			"highp float dist = distance(swirl_center, textureCoordinate);\n" +
			"if (dist < swirl_radius){\n" +
			"    swirlTextureCoordinateToUse -= swirl_center;\n" +
			"    highp float percent = (swirl_radius - dist) / swirl_radius;\n" +
			"    highp float theta = percent * percent * swirl_angle * 8.0;\n" +
			"    highp float s = sin(theta);\n" +
			"    highp float c = cos(theta);\n" +
			"    swirlTextureCoordinateToUse = vec2(dot(swirlTextureCoordinateToUse, vec2(c, -s)), dot(swirlTextureCoordinateToUse, vec2(s, c)));\n" +
			"    swirlTextureCoordinateToUse += swirl_center;\n" +
			"}\n" +
			"frame = texture2D(" + sTextureVar + ", swirlTextureCoordinateToUse );\n";
	}
    
    @Override
	public void doInit(int programId) {
    	super.doInit(programId);
    	mAngleLocation = ShaderUtils.getUniformLocation(programId,"swirl_angle");
        mRadiusLocation = ShaderUtils.getUniformLocation(programId,"swirl_radius");
        mCenterLocation = ShaderUtils.getUniformLocation(programId,"swirl_center");
    }

    @Override
    public void onInitialized() {
    	super.onInitialized();
    	setRadius(mRadius);
    	setAngle(mAngle);
        setCenter(mCenter);
    }

    public void setRadius(final float radius) {
        mRadius = radius;
        setFloat(mRadiusLocation, radius);
    }

    public void setAngle(final float angle) {
        mAngle = angle;
        setFloat(mAngleLocation, angle);
    }

    public void setCenter(final PointF center) {
        mCenter = center;
        setPoint(mCenterLocation, center);
    } 
    
    @Override
	public void adjust(int value) {
		setAngle(range(value, MIN_VALUE, MAX_VALUE));
	}
    
    @Override
    public int getDefaultAdjustValue() {
    	return getPercentValue(DEFAULT_VALUE, MIN_VALUE, MAX_VALUE);
    }
}
