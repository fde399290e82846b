/*
 * Runs whole downloads against a MockWebServer that serves an HLS playlist and its segments. Each
 * test starts a download through TS.getTSFile, blocks on the DownloadTask singleton's result, then
 * idles the main looper before checking files under TS.SDPATH. setUp wipes the download folder and
 * rebuilds the served map, which the dispatcher reads on every request, so a test can add paths
 * before it downloads. The slow flag throttles segment 1 so that a pause, cancel or second request
 * is timed while that segment is in flight. The tests expect result 0 for a finished or already
 * present video, 1 for a failure, 2 after a pause and 3 after a cancel.
 */
package com.sellevex.video.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

/**
 * Downloads through TS and DownloadTask, from playlists that MockWebServer serves.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The short text markers sit around the large middle segment, so a merge that drops or
     * reorders a segment fails the byte comparison.
     */
    private static final byte[] SEG0 = "first segment|".getBytes();
    /**
     * 64 KiB is filled in setUp; throttled at 4096 bytes per 100 ms it takes 16 chunks, about 1.6
     * s, which leaves time to act mid-download.
     */
    private static final byte[] SEG1 = new byte[64 * 1024];
    private static final byte[] SEG2 = "|last segment".getBytes();

    /**
     * Request path to body; any path that is not here answers 404.
     */
    private final Map<String, byte[]> served = new HashMap<String, byte[]>();
    /** Segment 1 comes slowly, so that a pause or cancel lands in the middle of it. */
    private boolean slow;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Leftover output or progress files from an earlier test could make a download count as
        // already done or resumed.
        VideoUtilsTest.clear(new File(TS.SDPATH));
        // The cast wraps, so the bytes repeat 0 to 255.
        for (int i = 0; i < SEG1.length; i++) SEG1[i] = (byte) i;
        // The second segment lives in a subfolder, so the test checks that segment URIs resolve
        // against the playlist's own directory.
        served.put("/v/index.m3u8", "#EXTM3U\n#EXTINF:10,\ns0.ts\n#EXTINF:10,\nseg/s1.ts\n#EXTINF:10,\ns2.ts\n#EXT-X-ENDLIST\n".getBytes());
        served.put("/v/s0.ts", SEG0);
        served.put("/v/seg/s1.ts", SEG1);
        served.put("/v/s2.ts", SEG2);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                byte[] body = served.get(request.getPath());
                if (body == null) return new MockResponse().setResponseCode(404);
                MockResponse response = new MockResponse().setBody(new Buffer().write(body));
                // Only s1.ts is throttled, and only while slow is set, so the other tests run at
                // full speed.
                if (slow && request.getPath().endsWith("s1.ts")) response.throttleBody(4096, 100, TimeUnit.MILLISECONDS);
                return response;
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /** Waits for the task that the request started to end, then runs its onPostExecute. */
    private static int awaitEnd() throws Exception {
        // The get waits up to 20 s for the result; idling afterwards runs the work posted back to
        // the main thread, so later download-state checks see it.
        int result = DownloadTask.getInstance().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static int download(String url, String name, String count) throws Exception {
        // Tests query getDownload on a fresh TS, so the running state they check is not kept per
        // instance.
        new TS().getTSFile(url, name, count);
        return awaitEnd();
    }

    private static byte[] whole() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SEG0);
        out.write(SEG1);
        out.write(SEG2);
        return out.toByteArray();
    }

    private static byte[] read(String path) throws Exception {
        // A missing output file throws here, failing the test instead of comparing against
        // nothing.
        return Files.readAllBytes(new File(path).toPath());
    }

    /** Waits until the slow segment has started to arrive in the staging folder. */
    private static void awaitSlowSegment(String name) throws Exception {
        // For a chapter the caller passes "series/chapter", so the staging folder nests the
        // chapter under its series.
        File part = new File(TS.SDPATH + TS.TMP + File.separator + name + File.separator + "s1.ts");
        // Polls at most 200 times 50 ms, 10 s, while the segment file is still empty.
        for (int i = 0; i < 200 && part.length() == 0; i++) Thread.sleep(50);
        assertTrue(part.length() > 0);
        // Confirms the download is still running, so the next pause, cancel or request hits a live
        // download.
        assertTrue(new TS().getDownload());
    }

    @Test
    public void videoIsMergedInOrderAndStagingRemoved() throws Exception {
        assertEquals(0, download(url("/v/index.m3u8"), "movie", ""));

        assertArrayEquals(whole(), read(TS.SDPATH + "/movie.ts"));
        assertFalse(new File(TS.SDPATH + "/tmp/movie").exists());
        assertFalse(new TS().getDownload());

        // Segments numbered past 9 without zero padding keep the playlist's order.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Eleven segments with no EXTINF tags, each one byte equal to its index; a merge ordered
        // by file name would give 0, 1, 10, 2 and fail the comparison.
        for (int i = 0; i < 11; i++) {
            playlist.append("n").append(i).append(".ts\n");
            served.put("/n/n" + i + ".ts", new byte[]{(byte) i});
            expected.write(i);
        }
        served.put("/n/index.m3u8", playlist.toString().getBytes());
        assertEquals(0, download(url("/n/index.m3u8"), "numbered", ""));
        assertArrayEquals(expected.toByteArray(), read(TS.SDPATH + "/numbered.ts"));
    }

    @Test
    public void chapterLandsInItsSeriesFolder() throws Exception {
        // A non-empty count writes the chapter as series/03.ts and stages it under tmp/series.
        assertEquals(0, download(url("/v/index.m3u8"), "series", "03"));

        assertArrayEquals(whole(), read(TS.SDPATH + "/series/03.ts"));
        assertFalse(new File(TS.SDPATH + "/tmp/series").exists());
    }

    @Test
    public void failedMergeIsReportedAndKeepsTheSegments() throws Exception {
        served.put("/one/index.m3u8", "#EXTM3U\n#EXTINF:10,\nonly.ts\n".getBytes());
        served.put("/one/only.ts", SEG0);
        // A file where the series folder belongs makes writing the chapter fail.
        assertTrue(new File(TS.SDPATH).mkdirs());
        assertTrue(new File(TS.SDPATH + "/blocked").createNewFile());

        // Chapter 1 fails because the series path is a file; chapter 2 fails the same way but must
        // keep its fetched segment and leave no download running.
        assertEquals(1, download(url("/v/index.m3u8"), "blocked", "1"));
        assertEquals(1, download(url("/one/index.m3u8"), "blocked", "2"));
        assertFalse(new TS().getDownload());
        assertArrayEquals(SEG0, read(TS.SDPATH + "/tmp/blocked/2/only.ts"));

        // Once the blocking file is gone, the same chapter downloads again and succeeds.
        assertTrue(new File(TS.SDPATH + "/blocked").delete());
        assertEquals(0, download(url("/v/index.m3u8"), "blocked", "1"));
        assertArrayEquals(whole(), read(TS.SDPATH + "/blocked/1.ts"));
    }

    @Test
    public void nestedPlaylistIsFollowed() throws Exception {
        // The master playlist names only a variant playlist, so the downloader must fetch
        // v/index.m3u8 and then resolve its segments against /v/.
        served.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nv/index.m3u8\n".getBytes());

        assertEquals(0, download(url("/master.m3u8"), "nested", ""));

        assertArrayEquals(whole(), read(TS.SDPATH + "/nested.ts"));
    }

    @Test
    public void requestsWhileDownloadingAreIgnored() throws Exception {
        slow = true;
        TS ts = new TS();
        ts.getTSFile(url("/v/index.m3u8"), "first", "");
        awaitSlowSegment("first");

        // The second request, through the same TS while the first is mid-segment, is expected to
        // be dropped: awaitEnd still sees the first task's 0, and second.ts never appears.
        ts.getTSFile(url("/v/index.m3u8"), "second", "");

        assertEquals(0, awaitEnd());
        assertFalse(ts.getDownload());
        assertArrayEquals(whole(), read(TS.SDPATH + "/first.ts"));
        assertFalse(new File(TS.SDPATH + "/second.ts").exists());
    }

    @Test
    public void requestRightAfterAStartIsIgnoredWithoutACrash() throws Exception {
        // Background threads may add to it concurrently, so a copy-on-write list is used.
        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                crashes.add(throwable);
            }
        });
        try {
            TS ts = new TS();
            ts.getTSFile(url("/v/index.m3u8"), "quick", "");
            // Sent with no wait at all, possibly before the first task has begun; it must be
            // ignored without throwing on any thread.
            ts.getTSFile(url("/v/index.m3u8"), "quick", "");
            assertEquals(0, awaitEnd());
        } finally {
            // Restored in finally so a failure here does not leave the handler set for other
            // tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Comparing the string shows any caught throwables in the failure message.
        assertEquals("[]", crashes.toString());
        assertArrayEquals(whole(), read(TS.SDPATH + "/quick.ts"));
    }

    @Test
    public void pausedDownloadResumesFromProgressFile() throws Exception {
        slow = true;
        String playlist = url("/v/index.m3u8");
        // Series "s", chapter "e1", staged under tmp/s/e1.
        new TS().getTSFile(playlist, "s", "e1");
        awaitSlowSegment("s/e1");

        DownloadTask.getInstance().pauseDownload();

        assertEquals(2, awaitEnd());
        assertFalse(new TS().getDownload());
        // The progress file is expected to hold 1, the playlist's 3 segments and the playlist URL,
        // joined by #.
        assertEquals("1#3#" + playlist, new String(read(TS.SDPATH + "/tmp/s/e1/tmp.txt")));
        assertFalse(new File(TS.SDPATH + "/s/e1.ts").exists());

        slow = false;
        // An empty URL resumes from the stored progress file, and the series staging folder goes
        // once the chapter is merged.
        assertEquals(0, download("", "s", "e1"));

        assertArrayEquals(whole(), read(TS.SDPATH + "/s/e1.ts"));
        assertFalse(new File(TS.SDPATH + "/tmp/s").exists());
    }

    @Test
    public void cancelledDownloadStopsAndALaterRequestDownloads() throws Exception {
        slow = true;
        new TS().getTSFile(url("/v/index.m3u8"), "gone", "");
        awaitSlowSegment("gone");

        // Cancelled mid-segment, so the task returns 3 and no output file is written; a later
        // request for the same name starts fresh.
        DownloadTask.getInstance().cancelDownload();

        assertEquals(3, awaitEnd());
        assertFalse(new TS().getDownload());
        assertFalse(new File(TS.SDPATH + "/gone.ts").exists());

        slow = false;
        assertEquals(0, download(url("/v/index.m3u8"), "gone", ""));
        assertArrayEquals(whole(), read(TS.SDPATH + "/gone.ts"));
    }

    @Test
    public void earlyEndsLeaveNoDownloadRunning() throws Exception {
        assertTrue(new File(TS.SDPATH).mkdirs());
        // An existing output file, even empty, makes the request return 0.
        assertTrue(new File(TS.SDPATH + "/done.ts").createNewFile());
        // Already downloaded, a name leading outside, a playlist that can't be fetched.
        assertEquals(0, download(url("/v/index.m3u8"), "done", ""));
        assertFalse(new TS().getDownload());
        // A name climbing out of the folder is refused with 1, and nothing is written beside the
        // download folder.
        assertEquals(1, download(url("/v/index.m3u8"), "../outside", ""));
        assertFalse(new TS().getDownload());
        assertFalse(new File(TS.SDPATH + "/../outside.ts").exists());
        assertEquals(1, download(url("/missing.m3u8"), "missing", ""));
        assertFalse(new TS().getDownload());

        // A normal download after these early ends shows that none of them left the downloader
        // stuck.
        assertEquals(0, download(url("/v/index.m3u8"), "after", ""));
        assertArrayEquals(whole(), read(TS.SDPATH + "/after.ts"));
    }

    @Test
    public void oneSegmentVideoReportsItsSize() throws Exception {
        served.put("/one/index.m3u8", "#EXTM3U\n#EXTINF:10,\nonly.ts\n".getBytes());
        // 1536 bytes is 1.5 × 1024, so progress for a finished video reads as a size, "1.5 KB",
        // not a percentage.
        served.put("/one/only.ts", new byte[1536]);

        assertEquals(0, download(url("/one/index.m3u8"), "single", ""));

        assertEquals(1536, new File(TS.SDPATH + "/single.ts").length());
        assertFalse(new File(TS.SDPATH + "/tmp/single").exists());
        assertEquals("1.5 KB", new VideoUtils().getProgress("single", ""));
    }
}
