package com.veldanix.promotion;

import com.google.gson.Gson;

/**
 * Reads the waterfall JSON: {"apps": [{"appBundle": ..., "videoUrl": ..., "waterfallName": ...}]}.
 */
public class WaterfallParser {
    private final String json;

    public WaterfallParser(String json) {
        this.json = json;
    }

    public Waterfall parseJson() {
        // Gson returns null for empty input and throws JsonSyntaxException on malformed JSON.
        return new Gson().fromJson(json, Waterfall.class);
    }
}
