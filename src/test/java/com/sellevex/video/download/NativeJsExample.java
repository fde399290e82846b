package com.sellevex.video.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * Plays the page's part: creates TS and VideoUtils as Native.js does and calls them with strings.
 * Left out of the default test run; the README runs it as
 * mvn test -Dtest=NativeJsExample -Durl=http://127.0.0.1:8000/index.m3u8 -Dname=movie [-Dcount=1]
 */
@RunWith(RobolectricTestRunner.class)
public class NativeJsExample {

    @Test
    public void download() throws Exception {
        String url = System.getProperty("url");
        String name = System.getProperty("name");
        String count = System.getProperty("count", "");
        new TS().getTSFile(url, name, count);
        DownloadTask.getInstance().get(10, TimeUnit.MINUTES);
        shadowOf(Looper.getMainLooper()).idle();

        VideoUtils utils = new VideoUtils();
        System.out.println("SDPATH: " + TS.SDPATH);
        System.out.println("getProgress: " + utils.getProgress(name, count));
        System.out.println("downloadList(): " + utils.downloadList());
        if (!"".equals(count)) System.out.println("downloadList(" + name + "): " + utils.downloadList(name));
    }
}
