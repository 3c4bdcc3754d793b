/*
 * Lists the backgrounds bundled with the app in two static maps: photo titles to drawable IDs and
 * video titles to raw movie IDs. A static block fills both maps when the class first loads. The
 * two query methods only test whether a title is a key, using exact, case-sensitive matching.
 * CustomBGPhotoItem and CustomBGVideoItem use them to decide whether an item is bundled.
 */
package tv.soldevik.solo.model;

import java.util.HashMap;

import tv.soldevik.solo.R;

public class StaticResources {
    private static HashMap<String,Integer> mPhotoBackgrounds = new HashMap<>();
    private static HashMap<String,Integer> mVideoBackgrounds = new HashMap<>();


    static {
        mPhotoBackgrounds.put("NYC", R.drawable.photo_bg_icon_new_york_buildings);
        mPhotoBackgrounds.put("EIFFEL", R.drawable.photo_bg_icon_eiffel);
        mPhotoBackgrounds.put("FIELD", R.drawable.photo_bg_icon_field);
        mPhotoBackgrounds.put("AURORA", R.drawable.photo_bg_icon_radiance);
        mPhotoBackgrounds.put("STARS", R.drawable.photo_bg_icon_night_sky);
        mPhotoBackgrounds.put("SUNSET", R.drawable.photo_bg_icon_sunset_bridge);
        mPhotoBackgrounds.put("SF", R.drawable.photo_bg_icon_bridge);
        mPhotoBackgrounds.put("SPIRAL", R.drawable.bg_icon_spiral);
        mPhotoBackgrounds.put("BEACH", R.drawable.photo_bg_icon_sea_nature_beach);
        mPhotoBackgrounds.put("OCEAN", R.drawable.photo_bg_icon_ocean);

        // SPIRAL is a key in both maps, so a photo item and a video item with that title both
        // count as bundled.
        mVideoBackgrounds.put("AQUA", R.raw.bg_movie_aqua);
        mVideoBackgrounds.put("SPIRAL", R.raw.bg_movie_spiral);
        mVideoBackgrounds.put("FIRE", R.raw.bg_movie_fire);
        mVideoBackgrounds.put("WAVE", R.raw.bg_movie_wave);
        mVideoBackgrounds.put("MNTN", R.raw.bg_movie_mountain_top);
        mVideoBackgrounds.put("BEAMS", R.raw.bg_movie_beams);
    }

    public static boolean photoBackgroundsContains(String title) {
        return mPhotoBackgrounds.containsKey(title);
    }


    public static boolean videoBackgroundsContains(String title) {
        return mVideoBackgrounds.containsKey(title);
    }
}
