/*
 * Runs each FFMpegUtils step on media that TestTools.ffmpeg makes in a temporary folder, then
 * checks the output with TestTools.probe. Every step reports to an Answer, whose await idles the
 * main looper until one callback has arrived, so a step's result is read only after await or
 * awaitSuccess. The ffmpeg and ffprobe programs must be installed.
 */
package tv.soldevik.solo.utils;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.soldevik.solo.listeners.FFMpegSimpleListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.soldevik.solo.TestTools.ffmpeg;
import static tv.soldevik.solo.TestTools.probe;

/**
 * Each step on short media made here with the ffmpeg program, checked with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
public class FFMpegUtilsTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Camera parts: moov atom to the front, each part to MPEG-TS with its frames and duration in the log, parts joined. */
    @Test
    public void partsGetMoovAtomTranscodeAndJoin() throws Exception {
        String first = clip("solo_in_000.mp4", 2, true);
        String second = clip("solo_in_001.mp4", 1, true);

        String moov = path("solo_with_moov_atom_000.mp4");
        Answer moovAnswer = new Answer();
        FFMpegUtils.addMoovAtomToVideoFile(mContext, first, moov, moovAnswer);
        moovAnswer.awaitSuccess();
        // ISO-8859-1 turns each byte into one char, so indexOf gives byte offsets and the moov
        // atom must come before the media data.
        String bytes = new String(Files.readAllBytes(new File(moov).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(bytes.indexOf("moov") < bytes.indexOf("mdat"));
        String streams = "stream=codec_name,nb_read_packets:format=duration";
        // Codecs, packet counts and duration must match the input, so only the layout changed.
        assertEquals(probe(first, "-count_packets", "-show_entries", streams), probe(moov, "-count_packets", "-show_entries", streams));

        ArrayList<String> parts = new ArrayList<>();
        String[] inputs = {first, second};
        // 30 fps clips of 2 s and 1 s give 60 and 30 frames; durations are as the log writes them.
        int[] frames = {60, 30};
        String[] durations = {"00:00:02.00", "00:00:01.00"};
        for (int i = 0; i < 2; i++) {
            parts.add(path("solo_transcoded_00" + i + ".ts"));
            Answer transcode = new Answer();
            FFMpegUtils.transCodeFile(mContext, inputs[i], parts.get(i), transcode);
            String log = transcode.awaitSuccess();
            // Both values are parsed from the message the step passed to onSuccess.
            assertEquals(frames[i], Utils.getFrameCount(log));
            assertEquals(durations[i], Utils.getVideoDuration(log));
            assertEquals("mpegts", probe(parts.get(i), "-show_entries", "format=format_name"));
        }

        String joined = path("concatenated.mp4");
        Answer concat = new Answer();
        FFMpegUtils.concatTranscodedFiles(mContext, parts, joined, concat);
        concat.awaitSuccess();
        // The 90 video packets are the 60 and 30 of the two parts; the audio packet count is not
        // compared.
        assertEquals("h264,90\naac", videoFramesAndAudio(joined));
        assertEquals(3.0, duration(joined), 0.1);
    }

    /** A photo, square (import screen) or 480x640 (camera), becomes a 1 s, 10 fps 720x720 clip of its centre square. */
    @Test
    public void photoBecomesShortSquareClip() throws Exception {
        for (String size : Arrays.asList("1080x1080", "480x640")) {
            String photo = path("solo_in_" + size + ".jpg");
            // A black picture with a white 200 px square at its centre.
            ffmpeg("-f", "lavfi", "-i", "color=black:size=" + size + ",drawbox=x=iw/2-100:y=ih/2-100:w=200:h=200:color=white:t=fill",
                    "-frames:v", "1", photo);
            String video = path("solo_in_" + size + ".mp4");
            Answer answer = new Answer();
            FFMpegUtils.convertImageToVideo(mContext, photo, video, answer);
            answer.awaitSuccess();
            // Ten packets at 10 fps make the 1 s clip.
            assertEquals("h264,720,720,10", probe(video, "-count_packets", "-show_entries", "stream=codec_name,width,height,nb_read_packets"));
            assertEquals(1.0, duration(video), 0.05);

            String frame = path("frame_" + size + ".gray");
            // The first frame decoded as one grey byte per pixel, 720 rows of 720.
            ffmpeg("-i", video, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", frame);
            byte[] grey = Files.readAllBytes(new File(frame).toPath());
            int width = 0;
            int height = 0;
            for (int i = 0; i < 720; i++) {
                // Counts bright pixels along row 360 and column 360; & 0xff reads the signed byte
                // as 0 to 255.
                width += (grey[360 * 720 + i] & 0xff) > 128 ? 1 : 0;
                height += (grey[i * 720 + 360] & 0xff) > 128 ? 1 : 0;
            }
            // The square must stay square and wider than 100 px: the 1080 photo scales by 720 /
            // 1080, about 133 px, and the 480 px centre square of the 480x640 photo by 1.5, giving
            // 300.
            assertTrue(size + ": " + width + "x" + height, width > 100 && Math.abs(width - height) <= 2);
        }
    }

    /** Share and import sound: extract, clean, mix give AAC as long as the video; trim keeps the codec; no sound fails. */
    @Test
    public void audioStepsKeepLengths() throws Exception {
        String video = clip("recorded.mp4", 2, true);
        String track = path("track.mp3");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=880:duration=3", track);

        String extracted = path("audio_from_video.aac");
        Answer extract = new Answer();
        FFMpegUtils.extractAudio(mContext, video, extracted, extract);
        extract.awaitSuccess();
        String cleaned = path("audio_from_video_cleaned.aac");
        Answer clean = new Answer();
        FFMpegUtils.cleanNoiseFromAudio(mContext, extracted, cleaned, clean);
        clean.awaitSuccess();
        String mixed = path("mixed_audio.aac");
        Answer merge = new Answer();
        FFMpegUtils.mergeTwoAudioFiles(mContext, cleaned, track, mixed, merge);
        merge.awaitSuccess();
        // The 3 s track does not lengthen the mix: all three files must last as long as the 2 s
        // video.
        for (String audio : Arrays.asList(extracted, cleaned, mixed)) {
            assertEquals("aac", probe(audio, "-show_entries", "stream=codec_name"));
            assertEquals(2.0, duration(audio), 0.1);
        }

        String trimmed = path("trimmedAudio.mp3");
        Answer trim = new Answer();
        FFMpegUtils.trimAudio(mContext, track, Utils.timeToString(500), Utils.timeToString(1500), trimmed, trim);
        trim.awaitSuccess();
        assertEquals("mp3", probe(trimmed, "-show_entries", "stream=codec_name"));
        assertEquals(1.5, duration(trimmed), 0.05);

        Answer silent = new Answer();
        // A clip without sound: await asserts exactly one answer, and it must not be a success.
        FFMpegUtils.extractAudio(mContext, clip("silent.mp4", 1, false), path("none.aac"), silent);
        assertNull(silent.await().mSuccess);
    }

    /** A short sound on a video keeps every frame and the video's length; key frames then come every 10 frames. */
    @Test
    public void audioOnVideoThenKeyFrames() throws Exception {
        String video = clip("filtered.mp4", 2, false);
        String sound = path("short.aac");
        // The half-second sound must neither cut the 2 s video nor drop any of its 60 frames.
        ffmpeg("-f", "lavfi", "-i", "sine=duration=0.5", sound);

        String withAudio = path("filtered_video_with_audio.mp4");
        Answer mux = new Answer();
        FFMpegUtils.addAudioToVideo(mContext, video, sound, withAudio, mux);
        mux.awaitSuccess();
        assertEquals("h264,60\naac", videoFramesAndAudio(withAudio));
        assertEquals(2.0, duration(withAudio), 0.05);

        String keyed = path("filtered_video_forced_keyframes.mp4");
        Answer keys = new Answer();
        FFMpegUtils.setKeyFrameInterval(mContext, withAudio, keyed, 10, keys);
        keys.awaitSuccess();
        // One flags line per video packet; K marks a key frame.
        List<String> flags = Arrays.asList(probe(keyed, "-select_streams", "v", "-show_entries", "packet=flags").split("\n"));
        assertEquals(60, flags.size());
        // Each run of 10 consecutive packets, 0 to 9, 10 to 19 and so on, must hold a key frame.
        for (int i = 0; i < flags.size(); i += 10) {
            assertTrue(flags.subList(i, i + 10).toString(), flags.subList(i, i + 10).toString().contains("K"));
        }
        assertEquals("aac", probe(keyed, "-select_streams", "a", "-show_entries", "stream=codec_name"));
    }

    /** A missing input fails; a killed step never answers and the next one still runs. */
    @Test
    public void missingInputFailsAndKilledStepIsSilent() throws Exception {
        Answer missing = new Answer();
        FFMpegUtils.transCodeFile(mContext, path("gone.mp4"), path("gone.ts"), missing);
        missing.await();
        // The fail text carries ffmpeg's own error for the missing file.
        assertNull(missing.mSuccess);
        assertTrue(missing.mFail, missing.mFail.contains("No such file"));

        Answer killed = new Answer();
        FFMpegUtils.addMoovAtomToVideoFile(mContext, clip("solo_in_000.mp4", 1, true), path("moov.mp4"), killed);
        // Killed straight after starting; the next step's answer is awaited before checking the
        // killed one, so any callback it had queued on the main looper would have run by then.
        FFMpegUtils.killCurrentProcess(mContext);
        Answer next = new Answer();
        FFMpegUtils.addMoovAtomToVideoFile(mContext, path("gone.mp4"), path("moov2.mp4"), next);
        assertNull(next.await().mSuccess);
        assertEquals(0, killed.mAnswers);
    }

    /** Records the answers of one step. */
    private static class Answer implements FFMpegSimpleListener {
        /**
         * Both callbacks count toward mAnswers, so await can tell a missing answer from a double
         * one.
         */
        String mSuccess;
        String mFail;
        int mAnswers;

        @Override
        public void onSuccess(String message) {
            mSuccess = message;
            mAnswers++;
        }

        @Override
        public void onFail(String message) {
            mFail = message;
            mAnswers++;
        }

        /** Runs the main looper until the answer arrives, at most 60 s, and checks there is one. */
        Answer await() throws InterruptedException {
            // Idling runs the callbacks posted to the main looper; the sleep spaces out the polls.
            // After 60 s the loop stops and the assert below fails.
            for (long end = System.currentTimeMillis() + 60000; mAnswers == 0 && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(1, mAnswers);
            return this;
        }

        String awaitSuccess() throws InterruptedException {
            await();
            // The fail text doubles as the assertion message.
            assertNull(mFail, mFail);
            return mSuccess;
        }
    }

    private String path(String name) {
        return new File(mDir.getRoot(), name).getAbsolutePath();
    }

    /** A 480x480, 30 fps H.264 clip, with a sine AAC track when withSound. */
    private String clip(String name, int seconds, boolean withSound) throws Exception {
        // testsrc draws a test pattern; sine gives a tone of the same length, and -shortest ends
        // the file with the shorter input.
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=480x480:rate=30:duration=" + seconds));
        if (withSound) {
            args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:a", "aac", "-shortest"));
        }
        args.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", path(name)));
        ffmpeg(args.toArray(new String[0]));
        return path(name);
    }

    /** "h264,<video packets>" and "aac" lines. */
    private static String videoFramesAndAudio(String file) throws Exception {
        // Strips the AAC packet count, so "aac,<n>" becomes "aac" while the H.264 count stays.
        return probe(file, "-count_packets", "-show_entries", "stream=codec_name,nb_read_packets").replaceAll("aac,\\d+", "aac");
    }

    private static double duration(String file) throws Exception {
        // The container's duration in seconds.
        return Double.parseDouble(probe(file, "-show_entries", "format=duration"));
    }
}
