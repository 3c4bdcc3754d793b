/*
 * Builds vertex shader source from fixed header and main() text plus snippets supplied by one or
 * two ShaderEffect objects. With two different effects, their header snippets and their body
 * snippets are each merged through Utils.extractUnicLines using a newline separator. Equal effects
 * take the single-effect path instead. The output runs in this order: header constants, effect
 * header lines, the main() opening, the effect body, the closing brace.
 */
package tv.soldevik.solo.opengl;

import android.support.annotation.NonNull;

import tv.soldevik.solo.opengl.effects.ShaderEffect;
import tv.soldevik.solo.utils.Utils;

public class VertexShaderComposer {

    private static final String VS_HEADER =
            "uniform mat4 uSTMatrix;\n" +
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "//\n" +
                    "varying vec2 textureCoordinate;\n";

    private static final String VS_MAIN_START =
            "void main() {\n";

    /**
     * The composer never inserts this line or VS_MAIN_TEXT_COORD; the body of main() consists only
     * of what getMainVertexBody returns.
     */
    public static final String VS_MAIN_GL_POS =
            "  gl_Position = position;\n";

    public static final String VS_MAIN_TEXT_COORD =
            "  textureCoordinate = (uSTMatrix * inputTextureCoordinate).xy;\n";

    private static final String VS_MAIN_END =
            "}\n";

    public static String generateVertexShader(ShaderEffect portraitEffect, ShaderEffect bgEffect) {
        // equals is called on portraitEffect, so it must not be null here; bgEffect may be null
        // only when the effects differ and the merge path can handle it.
        if (portraitEffect.equals(bgEffect))
            return generateVertexShader(portraitEffect);
        StringBuilder sb = new StringBuilder();
        sb.append(getHeaderString(portraitEffect, bgEffect));
        sb.append(getMainString(portraitEffect, bgEffect));
        return sb.toString();
    }

    public static String generateVertexShader(ShaderEffect effect) {
        StringBuilder sb = new StringBuilder();
        sb.append(getHeaderString(effect, null));
        sb.append(getMainString(effect));
        return sb.toString();
    }

    private static String getHeaderString(ShaderEffect portraitEffect, ShaderEffect bgEffect) {
        StringBuilder sb = new StringBuilder().append(VS_HEADER);
        if (portraitEffect != null)
            if (bgEffect != null) {
                // With two effects, their header snippets go through extractUnicLines instead of
                // being appended one after the other.
                sb.append(Utils.extractUnicLines(portraitEffect.addToVertexHeader(), bgEffect.addToVertexHeader(), "\n"));
            } else {
                sb.append(portraitEffect.addToVertexHeader());
            }
        else if (bgEffect != null)
            sb.append(bgEffect.addToVertexHeader());
        return sb.toString();
    }

    private static String getMainString(@NonNull ShaderEffect portraitEffect, @NonNull ShaderEffect bgEffect) {
        StringBuilder sb = new StringBuilder().append(VS_MAIN_START);
        addMainBody(sb, portraitEffect, bgEffect).append(VS_MAIN_END);
        return sb.toString();
    }

    private static String getMainString(@NonNull ShaderEffect effect) {
        StringBuilder sb = new StringBuilder().append(VS_MAIN_START);
        addMainBody(sb, effect).append(VS_MAIN_END);
        return sb.toString();
    }

    private static StringBuilder addMainBody(StringBuilder sb, @NonNull ShaderEffect effect) {

        return sb.append(effect.getMainVertexBody());
    }

    private static StringBuilder addMainBody(StringBuilder sb, @NonNull ShaderEffect portraitEffect, ShaderEffect bgEffect) {
        String extractedBody = Utils.extractUnicLines(portraitEffect.getMainVertexBody(), bgEffect.getMainVertexBody(), "\n");
        return sb.append(extractedBody);
    }

}
