/*
 * Fetches an M3U8 playlist and parses it into a list of segment paths, launches the shared
 * DownloadTask on a single-thread executor, and merges the downloaded segments. After a merge it
 * deletes the staging files and any empty folders above them. DownloadTask calls back into
 * getM3U8ByURL and mergeFiles, and SDPATH and TMP decide where finished and staging files go. A
 * launch request is dropped while a download is marked running.
 */
package com.sellevex.video.download;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TS文件下载
 */
public class TS {
    private static final String TAG = "TS Download";
    /**
     * Appended to SDPATH, so staging lives under SDPATH/tmp; deleteParent stops pruning at the
     * folder named tmp.
     */
    public static final String TMP = "/tmp";
    public static final String SDPATH = Environment.getExternalStorageDirectory() + "/com.sellevex.98video/download/video";
    /**
     * One worker per TS instance, so launches made through the same instance run in order.
     */
    private final ExecutorService fixedThreadPool;

    public TS() {
        fixedThreadPool = Executors.newFixedThreadPool(1);
    }

    public boolean getDownload() {
        return DownloadTask.getInstance().getDownload();
    }

    /**
     * Does nothing while a download runs. Otherwise it stops any leftover running task, then runs
     * the shared task with url, name and count on the worker thread.
     */
    public void getTSFile(final String url, final String name, final String count) {
        if (getDownload()) {
            return;
        }
        DownloadTask.getInstance().stop();
        fixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // A task object can be executed only once, so a request that finds it already
                // started is ignored too.
                synchronized (DownloadTask.class) {
                    if (DownloadTask.getInstance().getStatus() == AsyncTask.Status.PENDING)
                        DownloadTask.getInstance().execute(url, name, count);
                }
            }
        });
    }

    /**
     * Returns null on an I/O error or an unsuccessful response; otherwise returns the playlist
     * with its segment entries in file order.
     */
    public M3U8 getM3U8ByURL(String url) {
        M3U8 m3U8 = null;
        OkHttpClient client;
        Response response = null;
        InputStream inputStream = null;
        BufferedReader br = null;
        try {
            client = new OkHttpClient();
            //请求
            final Request request = new Request.Builder().url(url).build();
            response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                inputStream = response.body().byteStream();
                br = new BufferedReader(new InputStreamReader(inputStream));
                // Everything up to and including the last slash, so .../v/index.m3u8 gives .../v/.
                String basePath = url.substring(0, url.lastIndexOf("/") + 1);
                String oneLine;
                m3U8 = new M3U8();
                m3U8.setBasepath(basePath);
                while ((oneLine = br.readLine()) != null) {
                    if (oneLine.startsWith("#")) {
                        continue;
                    }

                    // 嵌套的播放列表
                    if (oneLine.endsWith(".m3u8")) {
                        // The first nested playlist line decides the result: it is resolved
                        // against this url and its parsed playlist is returned, and later lines
                        // are never read.
                        return getM3U8ByURL(new URL(new URL(url), oneLine).toString());
                    }

                    if (oneLine.endsWith(".ts")) {
                        // The path is kept as written, relative to basePath or a full url.
                        m3U8.addTs(new M3U8.Ts(oneLine));
                    }
                }
                response.body().close();
            }
        } catch (IOException e) {
            Log.e(TAG, "M3U8 exception is: " + e.getMessage());
            return null;
        } finally {
            try {
                if (br != null)
                    br.close();
                if (inputStream != null)
                    inputStream.close();
                if (response != null)
                    response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return m3U8;
    }

    /**
     * Takes the staging folder listing, progress file included. Fewer than two entries does
     * nothing. Exactly two entries means one segment beside tmp.txt, so that segment is renamed
     * into place rather than copied.
     */
    public void mergeFiles(File[] files, String name) throws IOException {
        if (files == null || files.length < 2) return;
        if (files.length == 2) {
            if (files[0].getName().endsWith(".ts")) {
                if (!files[0].renameTo(new File(name))) throw new IOException("Rename failed: " + name);
            } else if (files[1].getName().endsWith(".ts")) {
                if (!files[1].renameTo(new File(name))) throw new IOException("Rename failed: " + name);
            }
            deleteStaging(files);
            return;
        }
        for (File file : files) {
            // A missing entry or a folder ends the merge quietly, leaving staging in place.
            if (!file.exists() || !file.isFile()) return;
        }
        File resultFile = new File(name);
        // An existing result is kept as it is, and the staging files stay.
        if (resultFile.exists()) return;
        FileOutputStream fileOutputStream = null;
        FileChannel outChannel = null;
        FileChannel inChannel = null;
        FileInputStream fileInputStream = null;
        try {
            fileOutputStream = new FileOutputStream(resultFile, true);
            outChannel = fileOutputStream.getChannel();
            List<File> fileList = Arrays.asList(files);
            // 排序
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Shorter names first, so that s2.ts comes before s10.ts without zero padding.
                    int length = f1.getName().length() - f2.getName().length();
                    // Equal lengths fall back to alphabetical order, so s10.ts precedes s11.ts.
                    return length != 0 ? length : f1.getName().compareTo(f2.getName());
                }
            });
            for (File tmp : fileList) {
                if ("tmp.txt".equals(tmp.getName()))
                    continue;
                fileInputStream = new FileInputStream(tmp);
                inChannel = fileInputStream.getChannel();
                // Appends each segment at the current end of the output, so the sorted order
                // becomes the playback order.
                outChannel.transferFrom(inChannel, outChannel.size(), inChannel.size());
                fileInputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Merge exception: " + e.getMessage());
            // A partial output would pass for a finished video. The staging files stay for a retry.
            resultFile.delete();
            throw new IOException(e);
        } finally {
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
                if (outChannel != null)
                    outChannel.close();
                if (inChannel != null)
                    inChannel.close();
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Close stream exception: " + e.getMessage());
            }
        }

        // Staging files are deleted only after a successful merge.
        deleteStaging(files);
    }

    /**
     * Deletes the staging files, then prunes empty folders upward.
     */
    private void deleteStaging(File[] files) {
        // Read before deleting; the folder above the first file is where pruning starts, so the
        // array must not be empty.
        File parent = files[0].getParentFile();

        for (File file : files) {
            file.delete();
        }
        deleteParent(parent);
    }

    private void deleteParent(File file) {
        // Deletes each empty folder while climbing upward and stops at the folder named tmp. For
        // example, SDPATH/tmp/name/3 is removed, then SDPATH/tmp/name if it is empty, but tmp
        // itself is kept.
        if ("tmp".equals(file.getName()))
            return;
        File[] files = file.listFiles();

        if (files == null || files.length == 0) {
            File parent = file.getParentFile();
            file.delete();
            deleteParent(parent);
        }
    }
}
