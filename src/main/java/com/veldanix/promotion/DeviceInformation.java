/*
 * Builds the HTTP headers that identify this app and device: package name, model, OS release and
 * default locale, each under its own X- key, in a fresh map on every call.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Facts of this device and app, sent with each waterfall request.
 */
public class DeviceInformation {
    private final Context context;

    public DeviceInformation(Context context) {
        this.context = context;
    }

    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-App-Package", context.getPackageName());
        headers.put("X-Device-Model", Build.MODEL);
        headers.put("X-OS-Version", Build.VERSION.RELEASE);
        // Locale.toString gives the underscore form, such as en_US, not a BCP 47 language tag.
        headers.put("X-Locale", Locale.getDefault().toString());
        return headers;
    }
}
