/*
 * Gson fills these classes from the waterfall JSON: a list of ads, each with a bundle, a video URL
 * and a waterfall name, read only through getters.
 */
package com.veldanix.promotion;

import java.io.Serializable;
import java.util.List;

/**
 * The ads of one placement in the order they are shown.
 */
public class Waterfall {
    private List<AdData> apps;

    public List<AdData> getApps() {
        return apps;
    }

    /**
     * AdData is Serializable so that PromotionActivity can receive it as an intent extra.
     */
    public static class AdData implements Serializable {
        private String appBundle;
        private String videoUrl;
        private String waterfallName;

        public String getAppBundle() {
            return appBundle;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getWaterfallName() {
            return waterfallName;
        }
    }
}
