package tv.soldevik.solo.opengl.effects;

/**
 * CGA simulates blocky colorspace.
 */
public class CGAColorspaceEffect extends ShaderEffect {
  /**
   * The output is always exactly one of the four palette colours.
   */
  @Override
	public String addToFragmentHeader() {
		// Every palette colour is opaque, so output alpha is always 1.0 whatever the input alpha.
		return "const highp vec4 colorCyan = vec4(85.0 / 255.0, 1.0, 1.0, 1.0);\n"+
				"const highp vec4 colorMagenta = vec4(1.0, 85.0 / 255.0, 1.0, 1.0);\n"+
				"const highp vec4 colorWhite = vec4(1.0, 1.0, 1.0, 1.0);\n"+
				"const highp vec4 colorBlack = vec4(0.0, 0.0, 0.0, 1.0);\n"+
				"const highp vec2 sampleDivisor = vec2(1.0 / 200.0, 1.0 / 320.0);\n";
	}
	
  @Override
	public String getMainFragmentBody(String texture) {
    // Distances are measured over all four RGBA components, so input alpha affects the match. On a
    // tie the checks prefer black, then white, then cyan, then magenta.
    return
    	// Calculate the positions for the near samples
    	"highp vec2 samplePos = textureCoordinate - mod(textureCoordinate, sampleDivisor);\n"+
    	// Every pixel of a block takes the colour at the block's corner
    	"frame = texture2D(" + texture + ", samplePos);\n" +
    	// Calculate distances from the sampled color to our predefined constant colors
    	"highp float blackDistance = distance(frame, colorBlack);\n"+
    	"highp float whiteDistance = distance(frame, colorWhite);\n"+
    	"highp float magentaDistance = distance(frame, colorMagenta);\n"+
    	"highp float cyanDistance = distance(frame, colorCyan);\n"+
    	"//\n"+
    	// Store the color which is closest to the original
    	"mediump vec4 finalColor;\n"+
    	"//\n"+
    	// Test the magenta and cyan first
    	"highp float colorDistance = min(magentaDistance, cyanDistance);\n"+
    	// Then, check against white and black
    	"colorDistance = min(colorDistance, whiteDistance);\n"+
    	"colorDistance = min(colorDistance, blackDistance); \n"+
    	"//\n"+
    	"if (colorDistance == blackDistance) {\n"+
    	   "    finalColor = colorBlack;\n"+
    	"} else if (colorDistance == whiteDistance) {\n"+
    	   "    finalColor = colorWhite;\n"+
    	"} else if (colorDistance == cyanDistance) {\n"+
    	   "    finalColor = colorCyan;\n"+
    	"} else { finalColor = colorMagenta;}\n"+
    	"//\n"+
    	"frame = finalColor;\n";
	}
}
