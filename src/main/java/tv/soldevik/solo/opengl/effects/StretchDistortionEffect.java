/*
 * Magnifies the middle of the image around a movable center while leaving the outer part in place,
 * by remapping each axis of the offset from the center. Only the center is a uniform; doInit
 * locates it and onInitialized sends the stored point.
 */
package tv.soldevik.solo.opengl.effects;

import android.graphics.PointF;

import tv.soldevik.solo.opengl.ShaderUtils;

public class StretchDistortionEffect extends ShaderEffect {
	
	public StretchDistortionEffect() {
		this(new PointF(0.5f, 0.5f));
	}
	public StretchDistortionEffect(final PointF center) {
		mCenter = center;
	}

	private PointF mCenter;
	private int mCenterLocation;
	
	@Override
	public String addToFragmentHeader() {
		return "uniform highp vec2 stretch_center; \n";
	}

	@Override
	public String getMainFragmentBody(String sTextureVar) {
		// Per axis, the absolute offset x becomes 0.5x + 0.5 * smoothstep(0.25, 0.5, x) * x. So
		// 0.2 maps to 0.1 (a twofold zoom), 0.375 maps to about 0.28, and anything from 0.5 up
		// keeps its value. Multiplying by s restores the side.
		return
			// Rescale (normalize) the center to the "normalized coordinate space" which is -1.0 to 1.0
			"vec2 stretchNormCoord = 2.0 * textureCoordinate - 1.0;\n" +
			"vec2 stretchNormCenter = 2.0 * stretch_center - 1.0;\n" +
			"//\n" +
			"stretchNormCoord -= stretchNormCenter;\n" +
			"mediump vec2 s = sign(stretchNormCoord);\n" +
			"stretchNormCoord = abs(stretchNormCoord);\n" +
			"stretchNormCoord = 0.5 * stretchNormCoord + 0.5 * smoothstep(0.25, 0.5, stretchNormCoord) * stretchNormCoord;\n" +
			"stretchNormCoord = s * stretchNormCoord;\n" +
			"//\n" +
			"stretchNormCoord += stretchNormCenter;\n" +
			"//\n" +
			"vec2 stretchTextureCoordinateToUse = stretchNormCoord * 0.5 + 0.5;\n" +
			"//\n" +
			"frame = texture2D(" + sTextureVar + ", stretchTextureCoordinateToUse); \n";
	}
	
	@Override
	public void doInit(int programId) {
		super.doInit(programId);
		mCenterLocation = ShaderUtils.getUniformLocation(programId, "stretch_center");
	}
	
	@Override
	public void onInitialized() {
		super.onInitialized();
		setCenter(mCenter);
	}
	
	public void setCenter(final PointF center) {
		mCenter = center;
		setPoint(mCenterLocation, center);
	}
}
