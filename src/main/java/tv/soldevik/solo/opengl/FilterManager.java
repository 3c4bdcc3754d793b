/*
 * Maps FilterType values to shader effect objects and to the titles shown for them. getEffect
 * builds a new ShaderEffect for one type, and getFilterTitle gives that type's title. The
 * three-argument getFilterTitle uses an integer category to pick the portrait filter's title, the
 * background filter's title, or a combined name for the pair. No state is kept; every mapping is a
 * switch statement or one conditional chain. A type added to FilterType therefore needs matching
 * entries in both switches and, if the pair should have a combined name, in getFilterTitleMixed.
 */
package tv.soldevik.solo.opengl;

import tv.soldevik.solo.opengl.effects.BrightnessEffect;
import tv.soldevik.solo.opengl.effects.BulgeEffect;
import tv.soldevik.solo.opengl.effects.CGAColorspaceEffect;
import tv.soldevik.solo.opengl.effects.ContrastEffect;
import tv.soldevik.solo.opengl.effects.CrossStitchEffect;
import tv.soldevik.solo.opengl.effects.CrosshatchEffect;
import tv.soldevik.solo.opengl.effects.EmbossEffect;
import tv.soldevik.solo.opengl.effects.ExposureEffect;
import tv.soldevik.solo.opengl.effects.FalseColorEffect;
import tv.soldevik.solo.opengl.effects.FishEyeEffect;
import tv.soldevik.solo.opengl.effects.FrozenEffect;
import tv.soldevik.solo.opengl.effects.GaussianBlurEffect;
import tv.soldevik.solo.opengl.effects.GlassSphereEffect;
import tv.soldevik.solo.opengl.effects.GreyScaleEffect;
import tv.soldevik.solo.opengl.effects.HazeEffect;
import tv.soldevik.solo.opengl.effects.HighLightShadowEffect;
import tv.soldevik.solo.opengl.effects.HueEffect;
import tv.soldevik.solo.opengl.effects.InvertColorsEffect;
import tv.soldevik.solo.opengl.effects.LevelsEffect;
import tv.soldevik.solo.opengl.effects.MonochromeEffect;
import tv.soldevik.solo.opengl.effects.MotionBlurEffect;
import tv.soldevik.solo.opengl.effects.NoEffect;
import tv.soldevik.solo.opengl.effects.PinchDistortionEffect;
import tv.soldevik.solo.opengl.effects.PixellateEffect;
import tv.soldevik.solo.opengl.effects.PolarPixelateEffect;
import tv.soldevik.solo.opengl.effects.PolkaDotEffect;
import tv.soldevik.solo.opengl.effects.PosterizeEffect;
import tv.soldevik.solo.opengl.effects.RGBEffect;
import tv.soldevik.solo.opengl.effects.SaturationEffect;
import tv.soldevik.solo.opengl.effects.SepiaEffect;
import tv.soldevik.solo.opengl.effects.ShaderEffect;
import tv.soldevik.solo.opengl.effects.SketchEffect;
import tv.soldevik.solo.opengl.effects.SobelEdgeDetection;
import tv.soldevik.solo.opengl.effects.StretchDistortionEffect;
import tv.soldevik.solo.opengl.effects.SwirlEffect;
import tv.soldevik.solo.opengl.effects.ThermalEffect;
import tv.soldevik.solo.opengl.effects.ThresholdEdgeDetectionEffect;
import tv.soldevik.solo.opengl.effects.ToonEffect;
import tv.soldevik.solo.opengl.effects.Transform3DEffect;
import tv.soldevik.solo.opengl.effects.VignetteEffect;
import tv.soldevik.solo.opengl.effects.WhiteBalanceEffect;

/**
 * Has no fields and only static methods, so every result depends only on the arguments passed.
 */
public class FilterManager {
    /**
     * Builds a new effect object on every call, so two calls with the same type never return the
     * same object. A null filterType makes the switch throw NullPointerException before any case
     * is tested.
     */
    public static ShaderEffect getEffect(FilterType filterType) {
        switch (filterType) {
            // NORMAL and the default branch both return NoEffect, so the returned class cannot
            // tell a NORMAL request apart from a type that has no case here.
            case NORMAL:
                return new NoEffect();
            case SEPIA:
                return new SepiaEffect();
            case INVERT_COLOR:
                return new InvertColorsEffect();
            case GRAY_SCALE:
                return new GreyScaleEffect();
            case HUE:
                return new HueEffect();
            case FALSE:
                return new FalseColorEffect();
            case BULGE:
                return new BulgeEffect();
            case SOBEL_EDGE_DETECTION:
                return new SobelEdgeDetection();
            case GLASS_SPHERE:
                return new GlassSphereEffect();
            case TOON:
                return new ToonEffect();
            case POSTERIZE:
                return new PosterizeEffect();
            case HAZE:
                return new HazeEffect();
            case LEVELS:
                return new LevelsEffect();
            case VIGNETTE:
                return new VignetteEffect();
            case MONOCHROME:
                return new MonochromeEffect();
            case SKETCH:
                return new SketchEffect();
            case EMBOSS:
                return new EmbossEffect();
            case PIXELLATE:
                return new PixellateEffect();
            case FROZEN:
                return new FrozenEffect();
            case CONTRAST:
                return new ContrastEffect();
            case THERMAL:
                return new ThermalEffect();
            case BRIGHTNESS:
                return new BrightnessEffect();
            case EXPOSURE:
                return new ExposureEffect();
            case CGA:
                return new CGAColorspaceEffect();
            case SWIRL:
                return new SwirlEffect();
            case CROSSHATCH:
                return new CrosshatchEffect();
            case CROSSSTITCH:
                return new CrossStitchEffect();
            case GAUS_BLUR:
                return new GaussianBlurEffect();
            case WHITE_BALANCE:
                return new WhiteBalanceEffect();
            case HIGHLIGHT_SHADOW:
                return new HighLightShadowEffect();
            case SATURATION:
                return new SaturationEffect();
            case THRESHOLD_EDGE_DETECTION:
                return new ThresholdEdgeDetectionEffect();
            case FISH_EYE:
                return new FishEyeEffect();
            case POLAR_PIXEL:
                return new PolarPixelateEffect();
            case POLKA_DOT:
                return new PolkaDotEffect();
            case TRANSFORM_3D:
                return new Transform3DEffect();
            case RGB:
                return new RGBEffect();
            case PINCH:
                return new PinchDistortionEffect();
            case STRETCH:
                return new StretchDistortionEffect();
            case MOTION_BLUR:
                return new MotionBlurEffect();
            // Any FilterType without a case above lands here. BLUR, which getFilterTitle does
            // name, is one of them, so it gets the same effect class as NORMAL.
            default:
                return new NoEffect();
        }
    }

    /**
     * Returns the fixed title for one type. Titles are not derived from the enum names and do not
     * share one letter case: INVERT_COLOR gives "COLOR", CROSSSTITCH gives "STITCH", SEPIA gives
     * "Sepia" and THERMAL gives "THERMAL". A null argument makes the switch throw
     * NullPointerException.
     */
    public static String getFilterTitle(FilterType filterType) {
        // Stays empty for any type without a case, because the switch has no default branch.
        String resultFilter = "";
        switch (filterType) {
            case NORMAL:
                resultFilter = "Normal";
                break;
            case SEPIA:
                resultFilter = "Sepia";
                break;
            case INVERT_COLOR:
                resultFilter = "COLOR";
                break;
            case GRAY_SCALE:
                resultFilter = "GRAYSCALE";
                break;
            case HUE:
                resultFilter = "Hue";
                break;
            case FALSE:
                resultFilter = "False";
                break;
            case BULGE:
                resultFilter = "Bulge";
                break;
            case SOBEL_EDGE_DETECTION:
                resultFilter = "SOBEL";
                break;
            case GLASS_SPHERE:
                resultFilter = "GLASS";
                break;
            case TOON:
                resultFilter = "TOON";
                break;
            case POSTERIZE:
                resultFilter = "Posteriz";
                break;
            case HAZE:
                resultFilter = "Haze";
                break;
            case LEVELS:
                resultFilter = "Levels";
                break;
            case VIGNETTE:
                resultFilter = "Vignette";
                break;
            case MONOCHROME:
                resultFilter = "MONOCHROME";
                break;
            case SKETCH:
                resultFilter = "SKETCH";
                break;
            case EMBOSS:
                resultFilter = "Emboss";
                break;
            case PIXELLATE:
                resultFilter = "Pixellate";
                break;
            case FROZEN:
                resultFilter = "Frozen";
                break;
            case CONTRAST:
                resultFilter = "Contrast";
                break;
            case THERMAL:
                resultFilter = "THERMAL";
                break;
            case BRIGHTNESS:
                resultFilter = "BRIGHTNESS";
                break;
            case EXPOSURE:
                resultFilter = "EXPOSURE";
                break;
            case CGA:
                resultFilter = "CGA";
                break;
            case SWIRL:
                resultFilter = "SWIRL";
                break;
            case CROSSHATCH:
                resultFilter = "CROSSHATCH";
                break;
            case CROSSSTITCH:
                resultFilter = "STITCH";
                break;
            case GAUS_BLUR:
                resultFilter = "GAUSS";
                break;
            case WHITE_BALANCE:
                resultFilter = "WHITE";
                break;
            case HIGHLIGHT_SHADOW:
                resultFilter = "HIGHLIGHT";
                break;
            case SATURATION:
                resultFilter = "SATURATION";
                break;
            case THRESHOLD_EDGE_DETECTION:
                resultFilter = "THRESHOLD_EDGE";
                break;
            case FISH_EYE:
                resultFilter = "FISH_EYE";
                break;
            case POLAR_PIXEL:
                resultFilter = "POLAR";
                break;
            case POLKA_DOT:
                resultFilter = "POLKA";
                break;
            case TRANSFORM_3D:
                resultFilter = "TRANSFORM";
                break;
            case RGB:
                resultFilter = "RGB";
                break;
            case PINCH:
                resultFilter = "Pinch";
                break;
            case STRETCH:
                resultFilter = "STRETCH";
                break;
            case MOTION_BLUR:
                resultFilter = "MOTION";
                break;
            // BLUR has a title but no case in getEffect, so choosing it shows "Blur" while the
            // effect used is NoEffect.
            case BLUR:
                resultFilter = "Blur";
                break;
        }
        // Callers get "" rather than null for any type without a case here.
        return resultFilter;
    }

    /**
     * Picks a title by selectedCategory. Categories 0 and 2 both give the portrait filter's title,
     * 1 gives the background filter's title, and 3 names the pair. Any other value returns "". For
     * example, category 1 with portraitFilter SEPIA and backgroundFilter HUE returns "Hue".
     */
    public static String getFilterTitle(FilterType portraitFilter, FilterType backgroundFilter,
                                        int selectedCategory) {
        // Returned unchanged when selectedCategory is outside 0 to 3.
        String filterTitle = "";
        switch (selectedCategory) {
            case 0:
                filterTitle = getFilterTitle(portraitFilter);
                break;
            case 1:
                filterTitle = getFilterTitle(backgroundFilter);
                break;
            // Runs the same call as category 0, so categories 0 and 2 always produce the same
            // title.
            case 2:
                filterTitle = getFilterTitle(portraitFilter);
                break;
            case 3:
                // Only this category looks at both filters. A null filter here just fails every
                // comparison, whereas categories 0 to 2 pass it on to the switch, which throws.
                filterTitle = getFilterTitleMixed(portraitFilter, backgroundFilter);
                break;
        }
        return filterTitle;
    }

    /**
     * Returns a name only for specific ordered pairs of portrait and background filters. Every
     * pair tested in the chain is different from the others, so at most one can match and the
     * order of the tests does not change the result. Argument order does matter: GRAY_SCALE
     * portrait with HUE background gives "SWELL", while HUE portrait with GRAY_SCALE background
     * gives "WAVE". NORMAL with NORMAL gives "NORMAL" here, unlike the single-type title "Normal".
     */
    private static String getFilterTitleMixed(FilterType portraitFilter, FilterType backgroundFilter) {
        // Compares enum constants with ==, so a null on either side matches no pair and falls
        // through to the final "" without throwing.
        return portraitFilter == FilterType.NORMAL && backgroundFilter == FilterType.NORMAL
                ? "NORMAL"
                : portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.HUE
                ? "SWELL"
                : portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.TOON
                ? "DUKE"
                : portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.MONOCHROME
                ? "RUSTY"
                : portraitFilter == FilterType.SEPIA && backgroundFilter == FilterType.POLKA_DOT
                ? "ABIG"
                : portraitFilter == FilterType.HUE && backgroundFilter == FilterType.GRAY_SCALE
                ? "WAVE"
                : portraitFilter == FilterType.CGA && backgroundFilter == FilterType.POLAR_PIXEL
                ? "COCO"
                : portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.SKETCH
                ? "ROXY"
                : portraitFilter == FilterType.NORMAL && backgroundFilter == FilterType.SOBEL_EDGE_DETECTION
                ? "COWA"
                : portraitFilter == FilterType.SOBEL_EDGE_DETECTION && backgroundFilter == FilterType.PIXELLATE
                ? "XTRM"
                : portraitFilter == FilterType.VIGNETTE && backgroundFilter == FilterType.VIGNETTE
                ? "SANTA"
                : portraitFilter == FilterType.CROSSHATCH && backgroundFilter == FilterType.VIGNETTE
                ? "SLATER"
                : portraitFilter == FilterType.MONOCHROME && backgroundFilter == FilterType.MOTION_BLUR
                ? "OCEAN"
                : portraitFilter == FilterType.TOON && backgroundFilter == FilterType.POLKA_DOT
                ? "EPIC"
                : portraitFilter == FilterType.PIXELLATE && backgroundFilter == FilterType.SATURATION
                ? "GLASSY"
                : portraitFilter == FilterType.POLAR_PIXEL && backgroundFilter == FilterType.TOON
                ? "WAHINE"
                : portraitFilter == FilterType.NORMAL && backgroundFilter == FilterType.SEPIA
                ? "COOK"
                : portraitFilter == FilterType.INVERT_COLOR && backgroundFilter == FilterType.SATURATION
                ? "SWITCH"
                : portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.SOBEL_EDGE_DETECTION
                ? "AKAW"
                : portraitFilter == FilterType.SKETCH && backgroundFilter == FilterType.TOON
                ? "RAD"
                : portraitFilter == FilterType.SKETCH && backgroundFilter == FilterType.PIXELLATE
                ? "SHAKA"
                : portraitFilter == FilterType.GRAY_SCALE && backgroundFilter == FilterType.PIXELLATE
                ? "DAMKA"
                : portraitFilter == FilterType.THERMAL && backgroundFilter == FilterType.HUE
                ? "PIPE"
                : "";
    }
}
