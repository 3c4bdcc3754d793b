/*
 * Photo background item: it counts as bundled when its title is a photo key in StaticResources,
 * and it builds its remote icon and movie URLs by inserting the icon and movie names into fixed
 * photo paths.
 */
package tv.soldevik.solo.model;

public class CustomBGPhotoItem extends CustomBGItem {
    public CustomBGPhotoItem(String title, String icon, String movie) {
        super(title, icon, movie);
    }

    @Override
    public boolean isAvailableByDefault() {
        return StaticResources.photoBackgroundsContains(title);
    }

    @Override
    public String getUrlToIcon() {
        return String.format("https://media-assets.example/v2/photo/bg_icon/%s.jpg",icon);

    }

    @Override
    public String getUrlToMovie() {
        return String.format("https://media-assets.example/v2/photo/bg_movie/%s.mp4",movie);
    }

}
