/*
 * Builds the lists, progress strings and deletions for downloaded videos kept under the TS.SDPATH
 * directory. Finished videos sit there as .ts files or as folders of them, while unfinished ones
 * sit under TS.SDPATH plus TS.TMP, each with a tmp.txt progress file. Both downloadList methods
 * scan the two trees and turn each entry into a Result with a thumbnail from getVideoThumbnail.
 * That thumbnail is stored either as a cached PNG file or as an inline base64 data URI, and the
 * methods return the list's string form. getProgress reads the same tmp.txt format, and deleteFile
 * removes the entries named in JSON arrays, with every path checked by isInside first.
 */
package com.sellevex.video.download;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoUtils {
    // 相关日志标志
    private static final String TAG = "TS video Download";
    // 文件的MD5生成的缩略图临时缓存路径
    private static final String PICPATH = Environment.getExternalStorageDirectory()+"/com.sellevex.98video/download/pics/";
    // 截取缩略图的默认帧时间（微秒）
    private static final long TIME = 8*60*1000*1000;

    /**
     * 获取视频某时刻的缩略图
     * @param videoPath 本地路径
     * @param type 为1时先将最大边缩放至512
     * @param time 帧的时间（微秒）
     */
    private Bitmap getVideoThumbnail(String videoPath, int type, long time){
        Bitmap bitmap = null;
        // The retriever is released in finally, so its resources go even when setDataSource or
        // getFrameAtTime throws; such failures are only logged and leave bitmap null.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // getFrameAtTime with only a time picks a frame near that position, the nearest sync
            // frame by default.
            bitmap = retriever.getFrameAtTime(time);
        }catch(Exception ex) {
            Log.e(TAG, "Get video thumbnail is exception: "+ex.getMessage());
        }finally {
            try {
                retriever.release();
            }catch(Exception ex) {
                Log.e(TAG, "Get video thumbnail runtime exception: "+ex.getMessage());
            }
        }

        if(bitmap == null) return null;

        // With type 1 the longer side is first reduced to 512 while the aspect ratio is kept. A
        // 1920x1080 frame gets a scale of 512/1920, about 0.267, giving 512x288; smaller frames
        // are left alone.
        if(type == 1) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int max = Math.max(w, h);
            if (max > 512) {
                float scale = 512f / max;
                w = Math.round(scale * w);
                h = Math.round(scale * h);
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
        }

        if(bitmap != null){
            // extractThumbnail scales and center-crops to exactly 260x150, and
            // OPTIONS_RECYCLE_INPUT recycles the intermediate bitmap passed in.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 260, 150, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    /**
     * 保存bitmap数据为文件
     * @param bitmap 图片内容
     * @param name 图片名称
     * @return 文件路径，当图片为空时返回null
     */
    private String bitmapToFile(Bitmap bitmap, String name){
        if(bitmap == null) return null;

        BufferedOutputStream bos = null;
        File file = null;
        try {
            File p = new File(PICPATH);
            // Creates the cache folder and its parents on first use.
            if(!p.exists()) new File(PICPATH).mkdirs();
            file = new File(PICPATH+name+".png");
            // The name the caller supplies decides the file, so an existing PNG is reused as a
            // cache and never overwritten.
            if(!file.exists()){
                bos = new BufferedOutputStream(new FileOutputStream(file));
                // PNG is lossless, so compress ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
            }
        }catch(IOException ex) {
            Log.e(TAG, "bitmap to file exception: " + ex.getMessage());
        }finally {
            if(bos != null) {
                try {
                    bos.close();
                } catch (IOException ex) {
                    Log.e(TAG, "close stream exception: " + ex.getMessage());
                }
            }
        }
        return "file:///"+file.getAbsolutePath();
    }

    /**
     * 使用base64数据表示图片内容
     * @param bitmap 图片内容
     * @return base64字符串，当图片为空时为null
     */
    private String bitmapToString(Bitmap bitmap){
        if(bitmap == null) return null;

        StringBuilder img = new StringBuilder();
        // The data URI prefix lets the result serve directly as an image source, and NO_WRAP keeps
        // the base64 text on one line.
        img.append("data:image/png;base64,");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            baos.close();
            byte[] b = baos.toByteArray();
            img.append(Base64.encodeToString(b, Base64.NO_WRAP));
        }catch (IOException ex){
            Log.e(TAG, "Bitmap exception: "+ex.getMessage());
        }

        return img.toString();
    }

    /**
     * 获取已下载的剧集
     */
    public String downloadList(){
        // Finished entries are read first: a folder counts as a series and a plain file as a
        // single video. This order matters because addTmpSeriesResult later adds its counts onto a
        // finished series Result of the same name.
        File[] fs = new File(TS.SDPATH).listFiles();
        List<Result> rlist = new ArrayList<Result>();
        if(fs != null) {
            for(File file : fs){
                if(file.isDirectory()){
                    // The folder named tmp is skipped so the unfinished tree isn't listed as a
                    // series. A series needs at least one entry, and its thumbnail comes from the
                    // first listed file, cached under MD5.md5 of the folder path.
                    if(!"tmp".equals(file.getName()) && file.listFiles() != null && file.listFiles().length != 0 && file.listFiles()[0] != null) {
                        String pic = bitmapToFile(getVideoThumbnail(file.listFiles()[0].getAbsolutePath(), 1, TIME), MD5.md5(file.getAbsolutePath()));
                        // For a series the size field holds the entry count followed by 个, so 3
                        // files give "3个"; addTmpSeriesResult parses this number back.
                        rlist.add(new Result(file.getName(), file.listFiles().length+"个", pic));
                    }
                }else {
                    String pic = bitmapToFile(getVideoThumbnail(file.getAbsolutePath(), 1, TIME), MD5.md5(file.getAbsolutePath()));
                    rlist.add(new Result(file.getName().substring(0, file.getName().lastIndexOf(".")), readableFileSize(file.length()), "file:///" + file.getAbsolutePath(), "0", pic));
                }
            }
        }

        // Each child of the tmp folder is handled as a series when its first entry is a folder and
        // as a single video otherwise. Empty children are skipped, and an empty tmp folder returns
        // the finished list at once.
        File tmpFile = new File(TS.SDPATH + TS.TMP);
        if(tmpFile.exists()){
            File[] fslist = tmpFile.listFiles();
            if(fslist == null || fslist.length == 0) return rlist.toString();
            for(File fi : fslist){
                File[] ffs = fi.listFiles();
                if(ffs != null && ffs.length != 0){
                    if(ffs[0].isDirectory()){
                        addTmpSeriesResult(rlist, fi);
                    }else{
                        addTmpResult(rlist, fi);
                    }
                }
            }
        }
        return rlist.toString();
    }

    /**
     * 查询已下载的文件
     * @param anime 动漫的唯一名称
     * @return 已下载过
     */
    public String downloadList(String anime){
        List<Result> rlist = new ArrayList<Result>();
        // Only .ts files directly inside the series folder count as finished chapters; subfolders
        // are ignored here.
        File[] fs = new File(TS.SDPATH+File.separator+anime).listFiles();
        if(fs != null) {
            for (File file : fs) {
                if(!file.isDirectory()) {
                    if(file.getName().endsWith(".ts")) {
                        String pic = bitmapToFile(getVideoThumbnail(file.getAbsolutePath(), 1, TIME), MD5.md5(file.getAbsolutePath()));
                        rlist.add(new Result(file.getName().substring(0, file.getName().lastIndexOf(".")), readableFileSize(file.length()), "file:///" + file.getAbsolutePath(), "0", pic));
                    }
                }
            }
        }

        // Chapters still downloading live in the matching folder of the tmp tree. addTmpResult
        // adds an entry only for an entry that contains a tmp.txt.
        File tmpFile = new File(TS.SDPATH + TS.TMP + File.separator + anime);
        File[] files = tmpFile.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    if(file.getName().endsWith(".ts")) {
                        addTmpResult(rlist, file);
                    }
                }else {
                    File[] cfs = file.listFiles();
                    if(cfs != null && cfs.length != 0) {
                        addTmpResult(rlist, file);
                    }
                }
            }
        }
        // Sorting with String.compareTo merges finished and unfinished chapters into one
        // lexicographic order, so "ep10" comes before "ep2".
        Collections.sort(rlist, new Comparator<Result>() {
            @Override
            public int compare(Result lhs, Result rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        return rlist.toString();
    }

    /**
     * 获取下载的进度
     * @param name 动漫名称
     * @return 进度百分比
     */
    public String getProgress(String name, String chapterName){
        File file;
        // A null or empty chapterName means a single video; otherwise the paths go one level
        // deeper under the series name.
        if(chapterName == null || "".equals(chapterName)){
            file = new File(TS.SDPATH + TS.TMP + File.separator + name + File.separator + "tmp.txt");
            // With no tmp.txt the download counts as finished, and if the final .ts exists its
            // readable size is returned instead of a percentage.
            if(!file.exists()){
                File f = new File(TS.SDPATH+File.separator+name+".ts");
                if(f.exists()) return readableFileSize(f.length());
            }
        }else {
            file = new File(TS.SDPATH + TS.TMP + File.separator + name + File.separator + chapterName + File.separator + "tmp.txt");
            if(!file.exists()){
                File f = new File(TS.SDPATH+File.separator+name+File.separator+chapterName+".ts");
                if(f.exists()) return readableFileSize(f.length());
            }
        }
        FileReader fr = null;
        BufferedReader br = null;
        try {
            if(!file.exists()) return "0%";
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            // The first line holds two numbers split by #. With "4#10" the result is (4+1)*99/10 =
            // 49, giving "49%", and it reaches 99% when the first number is one less than the
            // second.
            String[] str = br.readLine().split("#");
            return (Integer.valueOf(str[0]) + 1) * 99 / Integer.valueOf(str[1]) + "%";
        }catch (Exception ex){
            Log.e(TAG, "Get progress exception: "+ex.getMessage());
        }finally {
            try {
                if(br != null) br.close();
                if(fr != null) fr.close();
            }catch (IOException ex){
                Log.e(TAG, "close stream exception: "+ex.getMessage());
            }
        }
        return "0%";
    }

    /**
     * 删除动漫或动漫集文件
     * @param anime 动漫名称列表
     * @param chapter 当删除动漫集时为列表，否则为null或""
     */
    public void deleteFile(String anime, String chapter){
        // anime is a JSON array of names; in chapter mode only its first element is used, as the
        // series that owns the listed chapters.
        JSONArray aList = JSON.parseArray(anime);
        File base = new File(TS.SDPATH);
        File tmpBase = new File(TS.SDPATH + TS.TMP);
        if(chapter == null || "".equals(chapter)) {
            for(int i=0; i<aList.size(); i++) {
                String name = aList.getString(i);
                // 删除动漫
                File fs = new File(TS.SDPATH + File.separator + name);
                File ff = new File(TS.SDPATH + File.separator + name + ".ts");
                File tmp = new File(TS.SDPATH + TS.TMP + File.separator + name);
                // Each candidate path is checked against its root, so a name like "../x" that
                // resolves outside TS.SDPATH or the tmp tree is skipped.
                if (!isInside(base, fs) || !isInside(base, ff) || !isInside(tmpBase, tmp)) continue;
                // Deletion tries, in order, a finished series folder (its direct children, then
                // the folder), a finished single .ts, and then the unfinished folder, which
                // deleteChild removes recursively.
                if (fs.exists()) {
                    File[] f = fs.listFiles();
                    if (f == null || f.length == 0) fs.delete();
                    else {
                        for (File fl : f) fl.delete();
                        fs.delete();
                    }
                } else {
                    // 剧集
                    if (ff.exists()) ff.delete();
                    else {
                        // 删除的是属于暂存文件夹中的动漫
                        if(tmp.exists()) {
                            File[] ftmp = tmp.listFiles();
                            if (ftmp == null || ftmp.length == 0) tmp.delete(); // 完全删除
                            else {
                                for (File f : ftmp) deleteChild(f);
                                tmp.delete();
                            }
                        }
                    }
                }
            }
        }else{
            // For each chapter, a finished .ts is removed if present; otherwise the chapter's tmp
            // folder loses its direct children and then itself.
            JSONArray cList = JSON.parseArray(chapter);
            String parent = aList.getString(0);
            for(int i=0; i<cList.size(); i++) {
                String name = cList.getString(i);
                File fs = new File(TS.SDPATH + File.separator + parent + File.separator + name+".ts");
                File tmp = new File(TS.SDPATH + TS.TMP + File.separator + parent + File.separator + name);
                if (!isInside(base, fs) || !isInside(tmpBase, tmp)) continue;
                // 删除已下载的文件
                if(fs.exists()){
                    fs.delete();
                }else{
                    // 删除暂存文件
                    if(!tmp.exists()) continue;
                    File[] fls = tmp.listFiles();
                    if(fls == null || fls.length == 0){
                        tmp.delete();
                    }else {
                        for(File f : fls) f.delete();
                        tmp.delete();
                    }
                }
            }

            // 查询此动漫下是否还有暂存文件
            File tmp = new File(TS.SDPATH + TS.TMP + File.separator + parent);
            // The series' tmp folder is deleted only when nothing remains in it, so other
            // unfinished chapters keep their folder.
            if(!isInside(tmpBase, tmp)) return;
            if(!tmp.exists()) return;
            File[] fls = tmp.listFiles();
            if(fls == null || fls.length == 0){
                tmp.delete();
            }
        }
    }

    /**
     * 判断文件是否位于指定目录之下
     * @param base 目录
     * @param target 文件
     */
    private static boolean isInside(File base, File target){
        try {
            String b = base.getCanonicalPath();
            String t = target.getCanonicalPath();
            // Canonical paths resolve .. and symbolic links before the comparison. The trailing
            // separator makes base /a/b reject /a/bc/x but accept /a/b/x, and base itself is
            // rejected too.
            return t.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException ex) {
            Log.e(TAG, "Resolve path exception: " + ex.getMessage());
            // A path that can't be resolved counts as outside, so callers skip it.
            return false;
        }
    }

    /**
     * 删除文件夹下所有子文件
     * @param f 文件夹
     */
    private void deleteChild(File f){
        // Works depth-first: children go before their folder, since File.delete removes only empty
        // directories.
        if(f.isDirectory()){
            File[] fs = f.listFiles();
            if(fs == null || fs.length == 0) {
                f.delete();
                return;
            }
            for (File fc : fs){
                if(fc.isDirectory()) deleteChild(fc);
                else fc.delete();
            }
            f.delete();
        }else {
            f.delete();
        }
    }

    private void addTmpSeriesResult(List<Result> rlist, File file){
        if(file.listFiles() == null || file.listFiles().length == 0) return;
        File firstTs = null;
        int count = 0;
        // Counts the chapter folders that hold at least one .ts file, using break to stop at the
        // first per folder, and keeps the first such file for the thumbnail.
        for(int i=0; i<file.listFiles().length; i++){
            File[] fs = file.listFiles()[i].listFiles();
            if(fs == null || fs.length == 0) continue;
            for(int j=0; j<fs.length; j++){
                if(fs[j].getName().endsWith(".ts")) {
                    if(firstTs == null) firstTs = fs[j];
                    count++;
                    break;
                }
            }
        }

        boolean isClean = true;
        for(Result r : rlist){
            // When downloadList already added a finished series of this name, the unfinished count
            // is added to its number, so "3个" plus 2 becomes "5个" and no new entry appears.
            if(r.getName().equals(file.getName())){
                r.setSize(Integer.valueOf(r.getSize().split("个")[0])+count+"个");
                isClean = false;
                break;
            }
        }

        if(isClean){
            if(null != firstTs){
                // A new series entry is added only when some chapter had a .ts file. Its frame is
                // taken 1 microsecond in and embedded as a base64 data URI rather than cached to
                // disk.
                rlist.add(new Result(file.getName(), count+"个", bitmapToString(getVideoThumbnail(firstTs.getAbsolutePath(), 1, 1))));
            }
        }
    }

    private void addTmpResult(List<Result> rlist, File f){
        String path = f.getAbsolutePath();
        path += "/tmp.txt";
        File file = new File(path);
        BufferedReader br = null;
        FileReader fr = null;
        try {
            // Only folders holding tmp.txt produce an entry, and progress uses the same
            // (done+1)*99/total formula as getProgress.
            if (file.exists()) {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                String[] str = br.readLine().split("#");
                String progress = (Integer.valueOf(str[0]) + 1) * 99 / Integer.valueOf(str[1]) + "%";
                // At least two entries are needed. The video is the first entry if its name ends
                // in .ts, otherwise the second.
                if(f.listFiles().length < 2) return;
                File ts = f.listFiles()[0].getName().endsWith(".ts") ? f.listFiles()[0] : f.listFiles()[1];
                String isDownload = "0";
                // isDownload becomes "1" when the folder name equals DownloadTask.count or
                // DownloadTask.name, and stays "0" otherwise.
                if (f.getName().equals(DownloadTask.count) || f.getName().equals(DownloadTask.name)) isDownload = "1";
                // Splitting the absolute path on TS.TMP and joining the first two pieces drops the
                // tmp segment. That gives the path the finished .ts will have, the same one
                // getProgress checks.
                String[] tmp = f.getAbsolutePath().split(TS.TMP);
                String url = "file:///" + tmp[0] + tmp[1] + ".ts";
                rlist.add(new Result(f.getName(), progress, url, isDownload, bitmapToString(getVideoThumbnail(ts.getAbsolutePath(), 1, 1))));
            }
        }catch (FileNotFoundException ex){
            Log.e(TAG, "File is not found: "+ex.getMessage());
        }catch (IOException ex){
            Log.e(TAG, "File exception: "+ex.getMessage());
        }finally {
            try {
                if(br != null) br.close();
                if(fr != null) fr.close();
            } catch (IOException ex) {
                Log.e(TAG, "close stream exception: " + ex.getMessage());
            }
        }
    }

    private String readableFileSize(long size) {
        // Non-positive sizes return "0B", which also keeps log10 away from zero and negative
        // input.
        if(size <= 0) return "0B";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups is the whole power of 1024 under the size. For 1,536,000 bytes the log ratio
        // is about 2.06, so 2, and 1,536,000/1024^2 ≈ 1.46 formats as "1.5 MB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
