/*
 * Turns an event's NativeData into the JSON string handed to the game, with Gson using the field
 * names as keys.
 */
package com.veldanix.promotion;

import com.google.gson.Gson;
import com.veldanix.promotion.Unity3d.EventResultCallback;

public class JSONLoader {
    private final Gson gson = new Gson();

    public String getJsonFromEvent(EventResultCallback.NativeData nativeData) {
        return gson.toJson(nativeData);
    }
}
