/*
 * Carries one entry of the download list and renders it in toString as a JSON object string. The
 * three-argument constructor builds a series entry and leaves url and isDownload null. Size is the
 * only field that can change after construction.
 */
package com.sellevex.video.download;

import com.alibaba.fastjson.JSONObject;

/**
 * 下载列表中的一项，toString为页面解析的JSON对象
 */
public class Result {
    private final String name;
    private String size;
    private final String url;
    private final String isDownload;
    private final String pic;

    /**
     * 剧集
     */
    public Result(String name, String size, String pic) {
        this(name, size, null, null, pic);
    }

    /**
     * 视频或剧集的一集
     */
    public Result(String name, String size, String url, String isDownload, String pic) {
        this.name = name;
        this.size = size;
        this.url = url;
        this.isDownload = isDownload;
        this.pic = pic;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // Passing true makes fastjson keep insertion order, so keys come out as name, size, url,
        // isDownload, pic. Null fields, such as url and isDownload on a series, are left out by
        // fastjson's default output.
        JSONObject json = new JSONObject(true);
        json.put("name", name);
        json.put("size", size);
        json.put("url", url);
        json.put("isDownload", isDownload);
        json.put("pic", pic);
        return json.toJSONString();
    }
}
