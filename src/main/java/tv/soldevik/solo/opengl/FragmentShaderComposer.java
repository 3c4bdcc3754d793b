/*
 * Assembles GLSL fragment shader source for a frame texture that a mask texture splits into
 * portrait and background areas. The header declares the samplers, a foreground test and each
 * effect's header text. The main function samples the mask, runs the effect code chosen for each
 * side of the mask to fill frame, and writes frame to gl_FragColor. The two-effect
 * generateFragmentShader falls back to the one-effect form when the effects are equal; otherwise
 * it builds a mask branch from whichever effect bodies are non-empty. Effects supply their code
 * through addToFragmentHeader and getMainFragmentBody, which receives the name of the texture to
 * sample.
 */
package tv.soldevik.solo.opengl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import tv.soldevik.solo.opengl.effects.ShaderEffect;
import tv.soldevik.solo.utils.Utils;

public class FragmentShaderComposer {
    private static final String TAG = "FSComposer";
    /**
     * Passed to getMainFragmentBody as the texture to sample and also used in the uniform
     * declarations below, so a body that samples the name it is given reads a declared uniform.
     */
    public static final String VIDEO_TEXTURE_VARIABLE = "inputImageTexture";
    public static final String BG_TEXTURE_VARIABLE = "bgImageTexture";

    /**
     * Photos are sampled through sampler2D and other frames through samplerExternalOES; the
     * background uniforms follow the same split.
     */
    public static final String FRAME_EXTERNAL_OES_TEXTURE = "uniform samplerExternalOES " + VIDEO_TEXTURE_VARIABLE + ";\n";
    public static final String FRAME_SAMPLER2D_TEXTURE = "uniform sampler2D " + VIDEO_TEXTURE_VARIABLE + ";\n";
    public static final String CUSTOM_BG_EXTERNAL_OES_TEXTURE =
            "uniform samplerExternalOES " + BG_TEXTURE_VARIABLE + ";\n";
    public static final String CUSTOM_BG_SAMPLER2D_TEXTURE =
            "uniform sampler2D " + BG_TEXTURE_VARIABLE + ";\n";

    /**
     * The two %s slots take the frame sampler declaration and then the optional background sampler
     * declaration, in the order getBaseHeader passes them. isForeground compares exactly: a mask
     * texel of (0,0,0,1) counts as portrait, while (0.01,0,0,1) or any other value counts as
     * background.
     */
    private static final String FS_HEADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "const vec4 foregroundColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "//\n" +
            "varying vec2 textureCoordinate;\n" +
            "%s" +
            "uniform sampler2D maskImageTexture;\n" +
            "%s" +
            "//\n" +
            "bool isForeground(vec4 vColor){\n" +
            "     return vColor == foregroundColor;\n" +
            "}\n" +
            "//\n" +
            "bool isntForeground(vec4 vColor){\n" +
            "    return vColor != foregroundColor;\n" +
            "}\n" +
            "//\n";

    private static final String FS_MAIN_START =
            "void main() {\n" +
            "    vec4 frame;\n" +
            "    vec4 mask = texture2D(maskImageTexture, textureCoordinate);\n" +
            "//\n";

    /**
     * Every generated body must assign frame before this line, because its value becomes the
     * output color.
     */
    private static final String FS_MAIN_END = "    gl_FragColor = frame;\n" + "}\n";

    /**
     * The side of the mask whose effect has an empty body copies its texel unchanged, so every
     * pixel assigns frame.
     */
    private static final String FS_TEXEL_COPY = "frame = texture2D(%s, textureCoordinate);\n";
    /**
     * The first %s is the effect body, and the copy in the else branch carries a second %s naming
     * the texture to copy. For example, formatting with body B and bgImageTexture runs B for
     * portrait pixels and copies bgImageTexture everywhere else.
     */
    private static final String FS_PORTRAIT_MASK_TEMPLATE = "if (isForeground(mask)) {\n%s} else {\n" + FS_TEXEL_COPY + "}\n";
    private static final String FS_BACKGROUND_MASK_TEMPLATE = "if (isntForeground(mask)) {\n%s} else {\n" + FS_TEXEL_COPY + "}\n";
    /**
     * Used when both sides have a body: the first %s runs for portrait pixels and the second for
     * all other pixels.
     */
    private static final String FS_BACKGROUND_PORTRAIT_MASK_TEMPLATE =
            "if (isForeground(mask)) {\n%s} else {\n%s} \n";

    /**
     * Effects that are equal take the single-effect path. portraitEffect must not be null,
     * because equals is called on it.
     */
    public static String generateFragmentShader(boolean useCustomBG, boolean isPhoto, ShaderEffect portraitEffect,
                                                ShaderEffect bgEffect) {
        return portraitEffect.equals(bgEffect)
                ? generateFragmentShader(useCustomBG, isPhoto, portraitEffect)
                : getHeaderString(useCustomBG, isPhoto, portraitEffect, bgEffect) + getMainString(useCustomBG, portraitEffect,
                    bgEffect);
    }

    /**
     * Builds a fragment shader that applies the same effect to the portrait and the background
     */
    public static String generateFragmentShader(boolean useCustomBG, boolean isPhoto, ShaderEffect effect) {
        return getHeaderString(useCustomBG, isPhoto, effect) + getMainString(useCustomBG, effect);
    }

    /**
     * The frame sampler type depends only on isPhoto. useCustomBG only decides whether a
     * background sampler is declared, and that sampler uses the same type as the frame.
     */
    private static String getBaseHeader(boolean useCustomBG, boolean isPhoto) {
        String customBGTexture;
        String frameTexture;
        if (useCustomBG) {
            frameTexture = isPhoto ? FRAME_SAMPLER2D_TEXTURE : FRAME_EXTERNAL_OES_TEXTURE;
            customBGTexture = isPhoto ? CUSTOM_BG_SAMPLER2D_TEXTURE : CUSTOM_BG_EXTERNAL_OES_TEXTURE;
        } else {
            frameTexture = isPhoto ? FRAME_SAMPLER2D_TEXTURE : FRAME_EXTERNAL_OES_TEXTURE;
            customBGTexture = "";
        }
        return String.format(FS_HEADER, frameTexture, customBGTexture);
    }

    private static String getHeaderString(boolean useCustomBG, boolean isPhoto, ShaderEffect effect) {
        String result = getBaseHeader(useCustomBG, isPhoto);

        // Effect header text is appended after the helper functions, so effect code can call
        // isForeground and isntForeground.
        return TextUtils.concat(result, effect.addToFragmentHeader()).toString();
    }

    private static String getHeaderString(boolean useCustomBG, boolean isPhoto, ShaderEffect portraitEffect,
                                          ShaderEffect bgEffect) {
        String result = getBaseHeader(useCustomBG, isPhoto);

        if (portraitEffect != null || bgEffect != null) {
            if (portraitEffect == null) {
                result = TextUtils.concat(result, bgEffect.addToFragmentHeader()).toString();
            } else if (bgEffect == null) {
                result = TextUtils.concat(result, portraitEffect.addToFragmentHeader()).toString();
            } else {
                result += Utils.extractUnicLines(portraitEffect.addToFragmentHeader(),
                                                 bgEffect.addToFragmentHeader(), "\n");
            }
        }

        return result;
    }

    private static String getMainString(boolean useCustomBG, @NonNull ShaderEffect portraitEffect,
                                        @NonNull ShaderEffect bgEffect) {
        String result = FS_MAIN_START;

        result += addMainIfElseBody(useCustomBG, portraitEffect, bgEffect);

        return result + FS_MAIN_END;
    }

    private static String addMainIfElseBody(boolean useCustomBG, ShaderEffect portraitEffect, ShaderEffect bgEffect) {
        // The portrait body always samples inputImageTexture. The background body samples
        // bgImageTexture only when a custom background is used, and otherwise samples the same
        // video texture. An effect with an empty body leaves its side of the mask unchanged.
        if (TextUtils.isEmpty(portraitEffect.getMainFragmentBody(VIDEO_TEXTURE_VARIABLE))
            && TextUtils.isEmpty(bgEffect.getMainFragmentBody(getTexture(useCustomBG)))) {
            // Neither side has a body, so both sides copy. With useCustomBG, portrait pixels come
            // from inputImageTexture and background pixels from bgImageTexture; without it, both
            // sides copy inputImageTexture.
            return String.format(FS_PORTRAIT_MASK_TEMPLATE, String.format(FS_TEXEL_COPY, VIDEO_TEXTURE_VARIABLE),
                                 getTexture(useCustomBG));
        } else if (TextUtils.isEmpty(portraitEffect.getMainFragmentBody(VIDEO_TEXTURE_VARIABLE))) {
            // Only the background has a body, so the test flips to isntForeground and portrait
            // pixels copy inputImageTexture.
            return String.format(FS_BACKGROUND_MASK_TEMPLATE, bgEffect.getMainFragmentBody(getTexture(useCustomBG)),
                                 VIDEO_TEXTURE_VARIABLE);
        } else if (TextUtils.isEmpty(bgEffect.getMainFragmentBody(getTexture(useCustomBG)))) {
            // Only the portrait has a body; background pixels are copied from the texture chosen
            // by getTexture.
            return String.format(FS_PORTRAIT_MASK_TEMPLATE, portraitEffect.getMainFragmentBody(VIDEO_TEXTURE_VARIABLE),
                                 getTexture(useCustomBG));
        } else {
            return String.format(FS_BACKGROUND_PORTRAIT_MASK_TEMPLATE,
                                 portraitEffect.getMainFragmentBody(VIDEO_TEXTURE_VARIABLE),
                                 bgEffect.getMainFragmentBody(getTexture(useCustomBG)));
        }
    }

    /**
     * With a custom background, the one effect runs twice: on the video texture for portrait
     * pixels and on bgImageTexture for the rest. Without one, the body runs for every pixel with
     * no mask test.
     */
    private static String getMainString(boolean useCustomBG, @NonNull ShaderEffect effect) {
        String result = FS_MAIN_START;

        if (useCustomBG) {
            result += String.format(FS_BACKGROUND_PORTRAIT_MASK_TEMPLATE, effect.getMainFragmentBody(VIDEO_TEXTURE_VARIABLE),
                                    effect.getMainFragmentBody(BG_TEXTURE_VARIABLE));
        } else {
            result += effect.getMainFragmentBody(VIDEO_TEXTURE_VARIABLE);
        }

        return result + FS_MAIN_END;
    }

    private static String getTexture(boolean useCustomBG) {
        return useCustomBG ? BG_TEXTURE_VARIABLE : VIDEO_TEXTURE_VARIABLE;
    }
}
