/*
 * Downloads the segments of an HLS playlist one at a time into a staging folder, then merges them
 * into a single .ts file. A progress file records the current segment, so a stopped download can
 * resume from that segment. One shared task comes from getInstance, and TS starts it with
 * execute(url, name, number). Static flags connect it to other threads: pauseDownload and
 * cancelDownload set flags that the copy loop checks, while isDownload, name and count show what
 * is running. When the task finishes, onPostExecute calls stop, which can drop the shared instance
 * so that getInstance builds a new one.
 */
package com.sellevex.video.download;

import android.os.AsyncTask;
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
import java.util.List;

/**
 * 下载实现
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    private static final String TAG = "TS Download";
    /**
     * Result codes returned by doInBackground; onPostExecute receives them but does not branch on
     * them.
     */
    private static final int TYPE_SUCCESS = 0;
    private static final int TYPE_FAILED = 1;
    private static final int TYPE_PAUSED = 2;
    private static final int TYPE_CANCELED = 3;
    private static final int TYPE_ERROR = 4;
    /**
     * These flags are static, so they are shared by every instance that getInstance hands out.
     */
    private static boolean isDownload = false;
    private static boolean isCanceled = false;
    private static boolean isPaused = false;
    /**
     * Public so that callers can see which fileName and number are downloading; null when nothing
     * runs.
     */
    public static String name;
    public static String count;
    private int lastProgress;

    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile DownloadTask downloadTask;

    /**
     * Creates the task under the class lock when none exists, so a call after stop has cleared the
     * field gets a fresh task that has not yet run.
     */
    public static DownloadTask getInstance(){
        if (downloadTask == null) {
            synchronized (DownloadTask.class) {
                if (downloadTask == null) {
                    downloadTask = new DownloadTask();
                }
            }
        }
        return downloadTask;
    }

    /**
     * Cancels with interruption and clears the shared field only while the task is running and not
     * already cancelled; a pending task is left in place.
     */
    public void stop(){
        if (downloadTask != null && !downloadTask.isCancelled() && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Params are the playlist url, the base file name and an optional number. An empty url means
     * resuming from the url stored in the progress file.
     */
    @Override
    protected Integer doInBackground(String... params) {
        // Reset first, so that a pause or cancel left over from an earlier run does not stop this
        // run at once.
        isPaused = false;
        isCanceled = false;
        name = null;
        count = null;
        String playUrl = params[0];
        String fileName = params[1];
        String number = params[2];
        File file;
        File tmp;
        // With no number, the paths are SDPATH/fileName and SDPATH/tmp/fileName; with number 3,
        // each nests one level deeper, as fileName/3.
        if (number == null || "".equals(number)) {
            file = new File(TS.SDPATH + File.separator + fileName);
            tmp = new File(TS.SDPATH + TS.TMP + File.separator + fileName);
        } else {
            file = new File(TS.SDPATH + File.separator + fileName + File.separator + number);
            tmp = new File(TS.SDPATH + TS.TMP + File.separator + fileName + File.separator + number);
        }
        // Rejects names that resolve outside the two base folders, such as names containing ..
        // segments.
        if (!isInside(new File(TS.SDPATH), file) || !isInside(new File(TS.SDPATH + TS.TMP), tmp)) {
            Log.v(TAG,"invalid path.");
            return TYPE_FAILED;
        }
        // An existing fileName.ts or fileName/3.ts means the video is already merged.
        File mergedFile = new File(file + ".ts");
        if (mergedFile.exists()) {
            return TYPE_SUCCESS;
        }
        if (!tmp.exists()) {
            if (!tmp.mkdirs()) {
                Log.v(TAG,"create failed.");
                return TYPE_FAILED;
            }
        }
        // isDownload, name and count are set only after the early returns, so they describe the
        // download that is actually running. TS.getTSFile refuses to start another download while
        // isDownload is true.
        isDownload = true;
        name = fileName;
        count = number;
        // 进度文件，内容格式：索引#总数#地址
        String tmpFile = tmp.getAbsolutePath() + File.separator + "tmp.txt";
        TS ts = new TS();
        int index = 0;
        FileOutputStream fileOutputStream = null;
        OkHttpClient client;
        Response response = null;
        InputStream is = null;
        try {
            // If no progress file exists this read throws; the catch logs the error and the method
            // ends with TYPE_FAILED.
            if (playUrl == null || "".equals(playUrl)) {
                // 从进度文件中恢复下载地址
                InputStreamReader inputReader = new InputStreamReader(new FileInputStream(tmpFile));
                BufferedReader readerBuffer = new BufferedReader(inputReader);
                String progressLine = readerBuffer.readLine();
                readerBuffer.close();
                playUrl = progressLine.split("#")[2];
            }
            M3U8 m3u8 = ts.getM3U8ByURL(playUrl);
            if (m3u8 != null) {
                String basepath = m3u8.getBasepath();
                List<M3U8.Ts> tsList = m3u8.getTsList();
                if (tsList == null) {
                    return TYPE_FAILED;
                }
                if (new File(tmpFile).exists()) {
                    File tmpTxt = new File(tmpFile);
                    InputStreamReader inputReader = new InputStreamReader(new FileInputStream(tmpTxt));
                    BufferedReader readerBuffer = new BufferedReader(inputReader);
                    String progressLine = readerBuffer.readLine();
                    readerBuffer.close();
                    // A line such as 7#120#u gives 7, the segment that was in flight when the run
                    // stopped, so the download restarts at that segment.
                    index = Integer.valueOf(progressLine.split("#")[0]);
                    File resumeFile = new File(file + File.separator + tsList.get(index).getFile());
                    if (resumeFile.exists()) {
                        resumeFile.delete();
                    }
                } else {
                    // First run: store index 0, the segment count and the url, so that a later
                    // call with an empty url can resume.
                    fileOutputStream = new FileOutputStream(tmpFile);
                    fileOutputStream.write(("0#" + tsList.size() + "#" + playUrl).getBytes());
                    fileOutputStream.close();
                }
                client = new OkHttpClient();
                while (index < tsList.size()) {
                    // Rewritten before each segment, so the file names the segment being fetched,
                    // not the last one finished.
                    fileOutputStream = new FileOutputStream(tmpFile);
                    fileOutputStream.write((index + "#" + tsList.size() + "#" + playUrl).getBytes());
                    fileOutputStream.close();
                    String fileLine = tsList.get(index).getFile();
                    // Only the last path component is kept, so the entry seg/s5.ts is stored as
                    // tmp/.../s5.ts.
                    File tsFile = new File(tmp + File.separator + new File(fileLine).getName());
                    // Resolves the entry against the playlist folder: with basepath .../v/ and
                    // entry s5.ts the url ends in /v/s5.ts, while an absolute entry stands on its
                    // own.
                    String tsUrl = new URL(new URL(basepath), fileLine).toString();
                    final Request request = new Request.Builder().url(tsUrl).build();
                    response = client.newCall(request).execute();
                    if (response != null && response.isSuccessful()) {
                        is = response.body().byteStream();
                        byte[] bytes = new byte[4096];
                        int len;
                        fileOutputStream = new FileOutputStream(tsFile);
                        // The flags are checked before each chunk of up to 4096 bytes, so a pause
                        // or cancel takes effect within one read; the finally block closes the
                        // open streams.
                        while ((len = is.read(bytes)) != -1) {
                            if (isCanceled)
                                return TYPE_CANCELED;
                            else if (isPaused)
                                return TYPE_PAUSED;
                            fileOutputStream.write(bytes, 0, len);
                        }
                        fileOutputStream.close();
                    } else {
                        // The segment is not retried; index still advances to the next one.
                        Log.v(TAG,"connect is failed.");
                    }
                    response.body().close();
                    index++;
                }
                // Closes the last segment's handles before merging, so its data is written before
                // mergeFiles copies it.
                try {
                    if (response != null)
                        response.body().close();
                    if (is != null)
                        is.close();
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Close stream: " + e.getMessage());
                    return TYPE_FAILED;
                }
                // Cleared so that the finally block does not close these handles a second time.
                response = null;
                is = null;
                fileOutputStream = null;
                Log.v(TAG,"文件下载完毕!");
                // 合并文件
                String mergedName = null;
                if (number == null || "".equals(number)) {
                    mergedName = TS.SDPATH + File.separator + fileName + ".ts";
                } else {
                    // 创建视频目录
                    if (!new File(TS.SDPATH + File.separator + fileName).exists())
                        new File(TS.SDPATH + File.separator + fileName).mkdirs();
                    mergedName = TS.SDPATH + File.separator + fileName + File.separator + number + ".ts";
                }
                // Merges everything in the staging folder. mergeFiles skips tmp.txt and throws when
                // the merge fails, which ends the task as TYPE_FAILED.
                ts.mergeFiles(tmp.listFiles(), mergedName);
                return TYPE_SUCCESS;
            } else {
                Log.v(TAG,"m3u8 is null.");
                return TYPE_FAILED;
            }
        } catch (Exception e) {
            Log.e(TAG, "Download exception is: " + e.getMessage());
        } finally {
            // Every end, whether success, failure, pause or cancel, leaves no download running.
            isDownload = false;
            name = null;
            count = null;
            try {
                if (response != null)
                    response.body().close();
                if (is != null)
                    is.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Close stream: " + e.getMessage());
                return TYPE_FAILED;
            }
        }
        // Reached only after the catch block has logged an exception.
        return TYPE_FAILED;
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first. The added separator
     * stops a sibling such as videoX from passing as a child of video, and it keeps the base
     * folder itself from counting as inside.
     */
    private static boolean isInside(File base, File child) {
        try {
            String basePath = base.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            return childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "Resolve path: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Integer integer) {
        stop();
    }

    /**
     * Clears isDownload, name and count at once, without waiting for the background loop to see
     * the flag.
     */
    public void pauseDownload() {
        isPaused = true;
        setDownload();
        name = null;
        count = null;
    }

    public boolean getDownload() {
        return isDownload;
    }

    public void setDownload() {
        isDownload = false;
    }

    /**
     * Only sets the flag. The task returns TYPE_CANCELED at its next chunk and leaves the staging
     * and progress files in place.
     */
    public void cancelDownload() {
        isCanceled = true;
    }

    /**
     * Sends a full GET but reads only the declared body length. Returns 0 when the request fails,
     * and -1 when the server gives no length.
     */
    private long getContentLength(String downloadUrl) throws IOException {
        Response response = null;
        OkHttpClient client;
        client = new OkHttpClient();
        final Request request = new Request.Builder().url(downloadUrl).build();
        if (client != null && (response = client.newCall(request).execute()) != null && response.isSuccessful()) {
            long contentLength = response.body().contentLength();
            response.body().close();
            return contentLength;
        }
        return 0;
    }
}
