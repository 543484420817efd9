package com.veldanix.promotion;

public class URLHelper {

    /**
     * Address of the promotion server; the host sets it before Initialize.
     */
    public static String baseURL = "https://localhost";

    /**
     * A base B, package p and placement interstitial give B/waterfall/p/interstitial.json.
     */
    public static String getWaterfallURL(String placement, String packageName) {
        return String.format("%s/waterfall/%s/%s.json", baseURL, packageName, placement);
    }
}
