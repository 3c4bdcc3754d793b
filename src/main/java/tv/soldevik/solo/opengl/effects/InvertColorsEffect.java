package tv.soldevik.solo.opengl.effects;

public class InvertColorsEffect extends ShaderEffect {

    @Override
    public String getMainFragmentBody(String inputImageTexture) {
        // Each colour channel becomes 1 minus itself, so 0.2 turns into 0.8; alpha is kept.
        return
            "frame = texture2D(" + inputImageTexture + ", textureCoordinate);\n" +
            "frame = vec4(1.0 - frame.rgb, frame.a);\n";
    }

}
