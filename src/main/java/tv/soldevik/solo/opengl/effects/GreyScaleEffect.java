/*
 * An effect with no uniforms, so there is nothing to look up or send. The weights sum to 1, so
 * white stays white and grey keeps its level.
 */
package tv.soldevik.solo.opengl.effects;

/**
 * Replaces each colour by its luminance. Alpha is kept.
 */
public class GreyScaleEffect extends ShaderEffect {

    @Override
    public String addToFragmentHeader() {
        return "const mediump vec3 grey_luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n";
    }

    @Override
    public String getMainFragmentBody(String texture) {
        return "frame = texture2D(" + texture + ", textureCoordinate);\n" +
                "frame = vec4(vec3(dot(frame.rgb, grey_luminanceWeighting)), frame.a);\n";
    }
}
