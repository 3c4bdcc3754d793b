/*
 * Checks the GLSL that VertexShaderComposer and FragmentShaderComposer build for every filter and
 * named pair by handing each distinct source to the external glslangValidator program, which must
 * be on the PATH. The other tests drive VideoShader and read uniforms back through
 * UniformRecorder, whose static maps nothing here clears, so a read gives the latest value sent
 * under that name by any program. Values reach the recorder only during onDraw, so each
 * adjusterChange is followed by a draw before its values are read.
 */
package tv.soldevik.solo.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.soldevik.solo.opengl.effects.BrightnessEffect;
import tv.soldevik.solo.opengl.effects.BulgeEffect;
import tv.soldevik.solo.opengl.effects.CGAColorspaceEffect;
import tv.soldevik.solo.opengl.effects.EmbossEffect;
import tv.soldevik.solo.opengl.effects.HueEffect;
import tv.soldevik.solo.opengl.effects.InvertColorsEffect;
import tv.soldevik.solo.opengl.effects.PosterizeEffect;
import tv.soldevik.solo.opengl.effects.SepiaEffect;
import tv.soldevik.solo.opengl.effects.ShaderEffect;
import tv.soldevik.solo.opengl.effects.SobelEdgeDetection;
import tv.soldevik.solo.opengl.effects.Transform3DEffect;

@RunWith(RobolectricTestRunner.class)
public class FilterShadersTest {
    /**
     * Captures a varying's type in group 1 and its name in group 2, skipping an optional precision
     * word: "varying highp vec2 textureCoordinate;" gives vec2 and textureCoordinate. A
     * declaration of several names, or of an array, does not match.
     */
    private static final Pattern VARYING =
            Pattern.compile("varying\\s+(?:(?:lowp|mediump|highp)\\s+)?(\\w+)\\s+(\\w+)\\s*;");

    /**
     * Every filter alone and every pair FilterManager names, composed as VideoShader does for
     * video (one effect fills both slots), with and without the custom background, must compile
     * as GLSL ES 1.00; the fragment stage's varyings must come from the vertex stage.
     */
    @Test
    public void composedShadersCompileAsGlslEs() throws Exception {
        FilterType[] types = FilterType.values();
        // Keyed by source text, so a shader that several pairs produce alike is compiled once, in
        // first-seen order; the value is the suffix glslangValidator uses to pick the stage.
        Map<String, String> shaders = new LinkedHashMap<>();
        StringBuilder failures = new StringBuilder();
        for (FilterType portrait : types) {
            for (FilterType background : types) {
                // portrait == background is the filter alone, as VideoShader's one-effect constructor
                if (portrait != background && FilterManager.getFilterTitle(portrait, background, 3).isEmpty()) {
                    continue;
                }
                ShaderEffect pEffect = FilterManager.getEffect(portrait);
                ShaderEffect bgEffect = FilterManager.getEffect(background);
                // The vertex shader does not depend on the custom background flag, so it is built
                // once per pair and its varyings serve both fragment variants.
                String vertex = VertexShaderComposer.generateVertexShader(pEffect, bgEffect);
                shaders.put(vertex, "vert");
                Map<String, String> written = varyings(vertex);
                for (boolean customBG : new boolean[] {false, true}) {
                    String fragment = FragmentShaderComposer.generateFragmentShader(customBG, false, pEffect, bgEffect);
                    shaders.put(fragment, "frag");
                    for (Map.Entry<String, String> varying : varyings(fragment).entrySet()) {
                        // A varying the vertex shader lacks makes get return null, and one
                        // declared with another type gives a different string; both count as
                        // failures.
                        if (!varying.getValue().equals(written.get(varying.getKey()))) {
                            failures.append(portrait).append('/').append(background).append(": varying ")
                                    .append(varying.getKey()).append(" not in the vertex shader\n");
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, String> shader : shaders.entrySet()) {
            failures.append(compile(shader.getKey(), shader.getValue()));
        }
        assertEquals("", failures.toString());
    }

    /**
     * The strength control reaches the value of each effect's range through the queued setters,
     * which VideoShader runs once its program is in use, and the default position gives the
     * effect's default value back.
     */
    @Test
    @Config(shadows = UniformRecorder.class)
    public void adjustSendsTheValueOfTheEffectsRange() {
        // The test expects slot 2 to move both effects: at 75 the brightness must be 0.5 and the
        // posterize levels 4 + 28 * 75 / 100 = 25 in integer arithmetic, a 4 to 32 span.
        VideoShader shader = new VideoShader(true, false, new BrightnessEffect(), new PosterizeEffect());
        shader.adjusterChange(2, 75);
        shader.onDraw(1, 2);
        assertEquals(0.5f, sent("b_brightness")[0], 1e-6f);
        assertEquals(4 + 28 * 75 / 100, sent("p_colorLevels")[0], 0f);
        // Slot 0 resets the first effect and slot 1 the second, each to its own default position.
        shader.adjusterChange(0, new BrightnessEffect().getDefaultAdjustValue());
        shader.adjusterChange(1, new PosterizeEffect().getDefaultAdjustValue());
        shader.onDraw(1, 2);
        assertEquals(0.0f, sent("b_brightness")[0], 1e-6f);
        assertEquals(16f, sent("p_colorLevels")[0], 0f);

        shader = new VideoShader(false, true, new SobelEdgeDetection(), new HueEffect());
        // At a 200 by 100 output the expected texel steps are 2 / 200 = 0.01 and 2 / 100 = 0.02.
        shader.onOutputSizeChanged(200, 100);
        shader.adjusterChange(2, 40);
        shader.onDraw(1, 2, 3);
        assertEquals(2f / 200, sent("i3x3_texelWidth")[0], 1e-6f);
        assertEquals(2f / 100, sent("i3x3_texelHeight")[0], 1e-6f);
        // 40 % of a full turn is 144 degrees, sent in radians; the default position gives 90
        // degrees, π / 2.
        assertEquals(Math.toRadians(144), sent("hue_angle")[0], 1e-5);
        shader.adjusterChange(1, new HueEffect().getDefaultAdjustValue());
        shader.onDraw(1, 2, 3);
        assertEquals(Math.PI / 2, sent("hue_angle")[0], 1e-5);

        shader = new VideoShader(true, false, new EmbossEffect());
        shader.adjusterChange(0, 25);
        shader.onDraw(1, 2);
        // The kernel's nine values as sent; entries 0, 4 and 8 are its diagonal, expected -2, 1
        // and 2 at 25 %.
        float[] kernel = sent("conv_matrix");
        assertEquals(-2f, kernel[0], 1e-6f);
        assertEquals(1f, kernel[4], 1e-6f);
        assertEquals(2f, kernel[8], 1e-6f);

        // A default position must be a percentage from 0 to 100 or exactly -1.
        for (FilterType type : FilterType.values()) {
            int percent = FilterManager.getEffect(type).getDefaultAdjustValue();
            assertTrue(type + " " + percent, percent == -1 || (percent >= 0 && percent <= 100));
        }

        // the bulge's default position gives its default radius and scale
        shader = new VideoShader(true, false, new BulgeEffect());
        shader.adjusterChange(0, new BulgeEffect().getDefaultAdjustValue());
        shader.onDraw(1, 2);
        assertEquals(0.25f, sent("b_radius")[0], 1e-6f);
        assertEquals(0.5f, sent("b_scale")[0], 1e-6f);
        // the rotation turns by the effect's own angle, then by the control's
        shader = new VideoShader(true, false, new Transform3DEffect(90));
        shader.onDraw(1, 2);
        float[] m = sent("rotationMatrix");
        // Entries 0, 1, 4 and 5 are the top-left 2 by 2 block of the 16 values: cos 90° = 0 and
        // sin 90° = 1 from the constructor's angle alone.
        assertArrayEquals(new float[] {0, 1, -1, 0}, new float[] {m[0], m[1], m[4], m[5]}, 1e-6f);
        shader.adjusterChange(0, 50);
        shader.onDraw(1, 2);
        m = sent("rotationMatrix");
        // At 50 the control adds another 90 degrees, so the block reads cos 180° = -1 and sin 180°
        // = 0.
        assertArrayEquals(new float[] {-1, 0, 0, -1}, new float[] {m[0], m[1], m[4], m[5]}, 1e-6f);
    }

    /**
     * CGA colours each block from its corner, invert keeps alpha, and the side of the mask whose
     * effect has an empty body keeps its texel instead of leaving frame unset.
     */
    @Test
    public void bodiesSampleTheBlockKeepAlphaAndFillBothSides() throws Exception {
        assertTrue(new CGAColorspaceEffect().getMainFragmentBody("t").contains("frame = texture2D(t, samplePos);"));
        assertTrue(new InvertColorsEffect().getMainFragmentBody("t").endsWith(", frame.a);\n"));
        ShaderEffect empty = new ShaderEffect() {
            @Override
            public String getMainFragmentBody(String textureVar) {
                return "";
            }
        };
        // With the custom background on and the empty effect in the portrait slot, the background
        // branch runs the sepia body on bgImageTexture and the foreground branch copies the camera
        // texel.
        String fragment = FragmentShaderComposer.generateFragmentShader(true, false, empty, new SepiaEffect());
        assertTrue(fragment.contains("if (isntForeground(mask)) {\n" + new SepiaEffect().getMainFragmentBody("bgImageTexture")
                + "} else {\nframe = texture2D(inputImageTexture, textureCoordinate);\n}"));
        assertEquals("", compile(fragment, "frag"));
        fragment = FragmentShaderComposer.generateFragmentShader(true, false, new SepiaEffect(), empty);
        assertTrue(fragment.contains("if (isForeground(mask)) {\n" + new SepiaEffect().getMainFragmentBody("inputImageTexture")
                + "} else {\nframe = texture2D(bgImageTexture, textureCoordinate);\n}"));
    }

    /**
     * Maps each varying name to its type; a name declared twice keeps its last type.
     */
    private static Map<String, String> varyings(String source) {
        Map<String, String> result = new HashMap<>();
        Matcher matcher = VARYING.matcher(source);
        while (matcher.find()) {
            result.put(matcher.group(2), matcher.group(1));
        }
        return result;
    }

    /**
     * The app's shaders carry no #version line, which GLES 2 reads as 100; glslangValidator
     * needs it written to take the source as GLSL ES.
     */
    private static String compile(String source, String stage) throws Exception {
        // The suffix, .vert or .frag, tells glslangValidator which stage to compile.
        File file = File.createTempFile("shader", "." + stage);
        try {
            Files.write(file.toPath(), ("#version 100\n" + source).getBytes(StandardCharsets.UTF_8));
            // Errors share the normal output stream, so one read captures the validator's whole
            // message.
            Process process = new ProcessBuilder("glslangValidator", file.getPath()).redirectErrorStream(true).start();
            // The \A delimiter makes next() return the whole output as one token; an empty output
            // leaves hasNext false.
            Scanner output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
            // A non-zero exit returns the validator's message followed by the source, so the
            // failure shows which shader broke.
            return process.waitFor() == 0 ? "" : (output.hasNext() ? output.next() : "") + "\n" + source + "\n";
        } finally {
            file.delete();
        }
    }

    private static float[] sent(String uniform) {
        float[] value = UniformRecorder.sValues.get(uniform);
        assertTrue("nothing sent to " + uniform, value != null);
        return value;
    }

    /**
     * Records the last value each uniform was sent, by name; Robolectric's GLES20 shadow gives
     * the shader and program ids.
     */
    @Implements(GLES20.class)
    public static class UniformRecorder extends ShadowGLES20 {
        /**
         * A location is the name's index in sNames, handed out in first-asked order and shared by
         * every program, so one name always gets one location.
         */
        static final List<String> sNames = new ArrayList<>();
        static final Map<String, float[]> sValues = new HashMap<>();

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            if (!sNames.contains(name)) {
                sNames.add(name);
            }
            return sNames.indexOf(name);
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            sValues.put(sNames.get(location), new float[] {x});
        }

        @Implementation
        protected static void glUniformMatrix3fv(int location, int count, boolean transpose, float[] value,
                                                 int offset) {
            // The whole array is cloned whatever count and offset say, so later changes to the
            // caller's array leave the recorded value alone.
            sValues.put(sNames.get(location), value.clone());
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value,
                                                 int offset) {
            sValues.put(sNames.get(location), value.clone());
        }
    }
}
