/*
 * Holds one playlist as a base address plus its segments in playlist order, appended through
 * addTs; getTsList returns the field itself, not a copy, so callers work on the same list.
 */
package com.sellevex.video.download;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放列表：片段的基础地址和片段列表
 */
public class M3U8 {
    private String basepath;
    private final List<Ts> tsList = new ArrayList<Ts>();

    public String getBasepath() {
        return basepath;
    }

    public void setBasepath(String basepath) {
        this.basepath = basepath;
    }

    public List<Ts> getTsList() {
        return tsList;
    }

    public void addTs(Ts ts) {
        tsList.add(ts);
    }

    /**
     * 片段，file为播放列表中的地址，相对基础地址或完整地址
     */
    public static class Ts {
        private final String file;

        public Ts(String file) {
            this.file = file;
        }

        public String getFile() {
            return file;
        }
    }
}
