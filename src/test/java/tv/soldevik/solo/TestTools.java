/*
 * Helpers the Robolectric tests share. External ffmpeg and ffprobe processes make and check real
 * media files, and the main looper is driven forward while background threads do real work. Tests
 * call await instead of fixed sleeps, and subclass QueryProvider to register a fake content
 * provider.
 */
package tv.soldevik.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * What the tests share: media made and read with the ffmpeg programs, the servers' data folder,
 * the main looper run while the app's background work finishes, and a provider base for the tests
 * that stand in for MediaStore.
 */
public final class TestTools {

    /**
     * Only static helpers; no instances.
     */
    private TestTools() {
    }

    public static void ffmpeg(String... args) throws Exception {
        // -nostdin keeps ffmpeg from reading the terminal, -y overwrites a file an earlier test
        // left behind, and -v error prints only errors.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-v", "error"));
        command.addAll(Arrays.asList(args));
        // inheritIO puts ffmpeg's errors in the test output; any exit code other than 0 fails the
        // test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** ffprobe's answer as plain lines of comma-separated values. */
    public static String probe(String file, String... args) throws Exception {
        // csv=p=0 leaves out the section name, so each stream's values come on a line of their
        // own, as in "h264\naac".
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-of", "csv=p=0"));
        command.addAll(Arrays.asList(args));
        command.add(file);
        Process process = new ProcessBuilder(command).start();
        // The \A delimiter reads all the output as one token. It is read before waitFor, and empty
        // output makes next throw NoSuchElementException.
        String out = new Scanner(process.getInputStream()).useDelimiter("\\A").next().trim();
        process.waitFor();
        return out;
    }

    /** A file in stubs/server's data folder, which lies beside the truststore the JVM was given. */
    public static File serverFile(String name) {
        // The javax.net.ssl.trustStore property must be set; otherwise getProperty returns null
        // and the File constructor throws.
        return new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), name);
    }

    public static void idle(long ms) {
        // Moves the paused main looper's clock ms ahead, running every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (its clock 20 ms a turn) until the condition holds, at most 60 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The 60 s bound is wall-clock time. The 20 ms sleep gives background threads real time
        // between looper turns, and a condition that is already true returns at once.
        for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(20)) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            idle(20);
        }
    }

    /** A provider that only answers queries. */
    public abstract static class QueryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Nothing to set up; true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Writes do nothing and answer null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
