/*
 * Checks VideoUtils against download folders built by hand: tests write finished .ts files, series
 * folders and staging folders with tmp.txt progress files under TS.SDPATH. They then check the
 * JSON from downloadList, the strings from getProgress, or what deleteFile leaves behind. Frames
 * registered on ShadowMediaMetadataRetriever give the listed videos thumbnails. setUp wipes the
 * download folder's parent, so thumbnails cached in pics/ do not carry over between tests.
 */
package com.sellevex.video.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Listing, progress and deletion of what lies in the download folders.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoUtilsTest {
    /**
     * 8 minutes in microseconds, 480,000,000, which still fits in a long built from int
     * arithmetic; the movie's frame is registered at this time.
     */
    private static final long TIME = 8 * 60 * 1000 * 1000;

    /**
     * Children go first because File.delete fails on a non-empty directory; listFiles gives null
     * for a plain or missing file, which ends the recursion.
     */
    static void clear(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) clear(child);
        file.delete();
    }

    /**
     * Paths are relative to TS.SDPATH; missing parent folders are created first.
     */
    private static File write(String path, String content) throws Exception {
        File file = new File(TS.SDPATH + path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes());
        out.close();
        return file;
    }

    /**
     * Looks entries up by name so the test does not depend on list order, and names the whole
     * array when one is missing.
     */
    private static JSONObject find(JSONArray list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.getJSONObject(i).getString("name"))) return list.getJSONObject(i);
        }
        throw new AssertionError(name + " not in " + list);
    }

    @Before
    public void setUp() {
        // The download folder's parent also holds pics/.
        clear(new File(TS.SDPATH).getParentFile());
    }

    @Test
    public void downloadListReportsVideosSeriesAndUnfinished() throws Exception {
        File movie = write("/movie.ts", "0123456789");
        // A full-HD frame, which the listing is expected to shrink to a 260 × 150 thumbnail.
        ShadowMediaMetadataRetriever.addFrame(movie.getAbsolutePath(), TIME, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        write("/series/01.ts", "x");
        write("/series/02.ts", "x");
        // An unfinished video "half", whose progress line the listing is expected to show as 49%.
        write("/tmp/half/tmp.txt", "4#10#http://host/half/index.m3u8");
        File part = write("/tmp/half/a.ts", "x");
        // The unfinished entry's thumbnail comes from its partial segment and is expected inline
        // as a base64 PNG, not as a cached file.
        ShadowMediaMetadataRetriever.addFrame(part.getAbsolutePath(), 1, Bitmap.createBitmap(260, 150, Bitmap.Config.ARGB_8888));

        JSONArray list = JSON.parseArray(new VideoUtils().downloadList());

        // The movie, the series folder and the unfinished video; the tmp folder itself is not an
        // entry.
        assertEquals(3, list.size());
        JSONObject video = find(list, "movie");
        assertEquals("10 B", video.getString("size"));
        assertEquals("file:///" + movie.getAbsolutePath(), video.getString("url"));
        assertEquals("0", video.getString("isDownload"));
        // Finished videos cache their thumbnail as pics/<MD5 of the absolute path>.png beside the
        // download folder.
        File pic = new File(new File(TS.SDPATH).getParent() + "/pics/" + MD5.md5(movie.getAbsolutePath()) + ".png");
        assertEquals("file:///" + pic.getAbsolutePath(), video.getString("pic"));
        Bitmap thumbnail = BitmapFactory.decodeFile(pic.getAbsolutePath());
        assertEquals(260, thumbnail.getWidth());
        assertEquals(150, thumbnail.getHeight());
        // A series reports its chapter count, 2, with a suffix instead of a byte size.
        assertEquals("2个", find(list, "series").getString("size"));
        JSONObject half = find(list, "half");
        assertEquals("49%", half.getString("size"));
        // An unfinished entry's URL points where the finished file will be written.
        assertEquals("file:///" + TS.SDPATH + "/half.ts", half.getString("url"));
        assertEquals("0", half.getString("isDownload"));
        assertTrue(half.getString("pic").startsWith("data:image/png;base64,"));
    }

    @Test
    public void downloadListOfSeriesSortsFinishedAndUnfinishedChapters() throws Exception {
        write("/s/02.ts", "x");
        write("/tmp/s/01/tmp.txt", "0#3#http://host/01/index.m3u8");
        write("/tmp/s/01/a.ts", "x");
        write("/s/03.ts", "x");

        JSONArray list = JSON.parseArray(new VideoUtils().downloadList("s"));

        assertEquals(3, list.size());
        // Unfinished chapter 01 sorts by name ahead of finished 02 and 03.
        assertEquals("01", list.getJSONObject(0).getString("name"));
        assertEquals("33%", list.getJSONObject(0).getString("size"));
        assertEquals("file:///" + TS.SDPATH + "/s/01.ts", list.getJSONObject(0).getString("url"));
        assertEquals("02", list.getJSONObject(1).getString("name"));
        assertEquals("file:///" + TS.SDPATH + "/s/02.ts", list.getJSONObject(1).getString("url"));
        // A finished chapter with no registered frame has no picture.
        assertNull(list.getJSONObject(1).getString("pic"));
        assertEquals("03", list.getJSONObject(2).getString("name"));
    }

    @Test
    public void progressComesFromTheProgressFile() throws Exception {
        write("/tmp/s/5/tmp.txt", "4#10#http://host/index.m3u8");
        // A progress file that cannot be parsed gives 0%, as does a name with no staging folder.
        write("/tmp/bad/tmp.txt", "x");

        VideoUtils utils = new VideoUtils();
        assertEquals("49%", utils.getProgress("s", "5"));
        assertEquals("0%", utils.getProgress("bad", ""));
        assertEquals("0%", utils.getProgress("unknown", ""));
    }

    @Test
    public void deleteRemovesVideosSeriesAndChaptersButNothingOutside() throws Exception {
        write("/movie.ts", "x");
        write("/series/01.ts", "x");
        write("/tmp/half/tmp.txt", "1#3#u");
        write("/tmp/half/a.ts", "x");
        // Written one level above the download folder; deleting "../keep" must leave it alone.
        File outside = write("/../keep.ts", "x");
        write("/s/1.ts", "x");
        write("/s/3.ts", "x");
        write("/tmp/s/2/tmp.txt", "0#3#u");
        write("/tmp/s/2/a.ts", "x");

        VideoUtils utils = new VideoUtils();
        // Names come as a JSON array; with no chapter list, whole entries go: a video file, a
        // series folder or a staging folder.
        utils.deleteFile("[\"movie\",\"series\",\"half\",\"../keep\"]", null);
        // With a chapter list, finished chapter 1 and staged chapter 2 are removed, absent 9 is
        // skipped, and 3 stays; tmp/s must be gone afterwards.
        utils.deleteFile("[\"s\"]", "[\"9\",\"1\",\"2\"]");

        assertFalse(new File(TS.SDPATH + "/movie.ts").exists());
        assertFalse(new File(TS.SDPATH + "/series").exists());
        assertFalse(new File(TS.SDPATH + "/tmp/half").exists());
        assertTrue(outside.exists());
        assertFalse(new File(TS.SDPATH + "/s/1.ts").exists());
        assertTrue(new File(TS.SDPATH + "/s/3.ts").exists());
        assertFalse(new File(TS.SDPATH + "/tmp/s").exists());
    }
}
