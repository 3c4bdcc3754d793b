/*
 * Points a MediaPlayer at one Uri and, separately, opens the same Uri with a MediaExtractor to
 * read the frame rate its video track declares. Both pass the same headers map, which holds only
 * the User-Agent given to the constructor.
 */
package tv.soldevik.solo.exo;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A source read from a Uri (a file, content or http); the user agent goes with http requests.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context mContext;
    private final Uri mUri;
    private final Map<String, String> mHeaders = new HashMap<>();

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        mContext = context;
        mUri = uri;
        mHeaders.put("User-Agent", userAgent);
    }

    @Override
    public void setDataSource(MediaPlayer player) throws IOException {
        player.setDataSource(mContext, mUri, mHeaders);
    }

    /**
     * The rate of the first video track that states one.
     */
    @Override
    public float readFrameRate() throws IOException {
        // A separate extractor, so reading the rate opens the source a second time, apart from the
        // player.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mContext, mUri, mHeaders);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Video tracks that state no rate are skipped, so a later video track that does
                // state one can still be used.
                if (mime != null && mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    return getFrameRate(format);
                }
            }
            // 0 makes DemoPlayer keep its default rate; it is also returned when the source has no
            // video track.
            return 0;
        } finally {
            // Released on every path, including when setDataSource or reading a track throws.
            extractor.release();
        }
    }

    private static float getFrameRate(MediaFormat format) {
        try {
            // getInteger throws ClassCastException when the key holds a float, and the catch then
            // reads it with getFloat.
            return format.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (ClassCastException e) {
            // some extractors store the rate as a float
            return format.getFloat(MediaFormat.KEY_FRAME_RATE);
        }
    }
}
