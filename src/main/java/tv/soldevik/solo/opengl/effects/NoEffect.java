/*
 * Passes the input texture through unchanged, sampling it at the current coordinate.
 */
package tv.soldevik.solo.opengl.effects;

public class NoEffect extends ShaderEffect {

    @Override
    public String getMainFragmentBody(String inputImageTexture) {
        return
            "frame = texture2D(" + inputImageTexture + ", textureCoordinate);\n";
    }

}
