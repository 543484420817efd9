/*
 * Runs the interstitial flow in two calls that must come in order. FetchInterstitialAds downloads
 * the waterfall and keeps it on success. DownloadIfNecessaryAndDisplayVideo then picks the next ad
 * by a persisted index, downloads its video or falls back to a cached one, and starts
 * PromotionActivity with the file path and the ad. Results reach the caller through
 * DownloadCallback, posted through one Handler bound to the constructing thread. The event
 * callback reaches the activity through CallbackHandler.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.veldanix.promotion.Unity3d.EventResultCallback;

import java.io.File;

/**
 * The interstitial promotion: fetches its waterfall, downloads the next video in rotation and
 * shows it full screen in PromotionActivity.
 */
public class PromotionManager {
    /**
     * The Handler binds to the Looper of the thread that builds the manager. The downloaders and
     * the empty-waterfall error post their results through it.
     */
    Handler resultHandler = new Handler();

    /**
     * This stays null until a fetch succeeds, and a later failed fetch keeps the previous
     * waterfall.
     */
    private Waterfall interstitialWaterfall;
    private final Activity activity;

    public PromotionManager(Activity _activity) {
        activity = _activity;
    }

    public void FetchInterstitialAds(final DownloadCallback<Waterfall> callback) {
        String waterfallURL = URLHelper.getWaterfallURL("interstitial", activity.getPackageName());

        // The cache name and subfolder place the file at
        // interstitial/waterfall/interstitialWaterfall.json in the cache dir, as InitializeTest
        // checks.
        WaterfallDownloader interstitialWaterfallDownloader =
                new WaterfallDownloader(
                        activity,
                        resultHandler,
                        waterfallURL,
                        "interstitialWaterfall",
                        interstitialWaterfall,
                        "/interstitial/waterfall/",
                        true);

        interstitialWaterfallDownloader.makeWaterfallRequest(result -> {
            // Only a success replaces the stored waterfall; Error and TimeOut keep the earlier
            // one, yet the caller receives every result.
            if (result instanceof Result.Success) {
                interstitialWaterfall = ((Result.Success<Waterfall>) result).data;
            }
            callback.onComplete(result);
        });
    }

    public void DownloadIfNecessaryAndDisplayVideo(final EventResultCallback eventCallback, final DownloadCallback<File> callback) {
        // With no successful fetch, or a waterfall with no ads, the caller gets an Error with an
        // empty exception. It is posted rather than called inline, so it arrives like the other
        // results.
        if (interstitialWaterfall == null || interstitialWaterfall.getApps().size() == 0) {
            Log("waterfall does not exist or is empty");
            resultHandler.post(() -> callback.onComplete(new Result.Error<File>(new Exception())));
            return;
        }

        // The position is persisted and moves on after each try, as for the square; a stored
        // index past the end wraps to the first ad.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
        int waterfallIndex = sharedPreferences.getInt("WaterfallInterIndex", 0);
        // For example, with 3 ads a stored 3 wraps to ad 0 and stores 1, while a stored 1 uses ad
        // 1 and stores 2.
        if (waterfallIndex >= interstitialWaterfall.getApps().size()) {
            waterfallIndex = 0;
        }
        // The index advances before the download, so a failed try still moves on to the next ad
        // next time; commit writes synchronously.
        sharedPreferences.edit().putInt("WaterfallInterIndex", waterfallIndex + 1).commit();

        Waterfall.AdData data = interstitialWaterfall.getApps().get(waterfallIndex);
        // The video file is named after the bundle, and DisplayVideo relies on that name to find
        // the ad again.
        VideoDownloader downloader = new VideoDownloader(activity, resultHandler, data.getVideoUrl(), data.getAppBundle(), "/interstitial/video/");
        downloader.makeDownloadRequest(result -> {
            if (result instanceof Result.Success) {
                DisplayVideo(((Result.Success<File>) result).data, eventCallback, callback);
                return;
            }
            Log("interstitial video download failed, trying the cache");
            // The cache lookup is the fallback, and a failure from it goes to the caller
            // unchanged.
            downloader.TryToRetrieveFileInCache(cachedResult -> {
                if (cachedResult instanceof Result.Success) {
                    DisplayVideo(((Result.Success<File>) cachedResult).data, eventCallback, callback);
                } else {
                    callback.onComplete(cachedResult);
                }
            });
        });
    }

    /**
     * The file may be a cached video of another ad, so its ad is found by file name, which is the
     * bundle plus ".mp4".
     */
    private void DisplayVideo(File videoFile, EventResultCallback eventCallback, DownloadCallback<File> callback) {
        // This stays null if no entry matches; the activity then shows no store link and sends
        // empty ad fields.
        Waterfall.AdData adData = null;
        for (Waterfall.AdData app : interstitialWaterfall.getApps()) {
            if (videoFile.getName().equals(app.getAppBundle() + ".mp4")) {
                adData = app;
                break;
            }
        }
        // The callback is stored before startActivity so the activity's first event finds it. Each
        // later display overwrites it.
        CallbackHandler.getInstance().eventCallback = eventCallback;
        Intent intent = new Intent(activity, PromotionActivity.class);
        intent.putExtra(PromotionActivity.EXTRA_VIDEO_PATH, videoFile.getAbsolutePath());
        intent.putExtra(PromotionActivity.EXTRA_AD_DATA, adData);
        activity.startActivity(intent);
        Log("displaying " + videoFile.getPath());
        // Success only means the activity was started, not that playback began.
        callback.onComplete(new Result.Success<>(videoFile));
    }

    /**
     * Reads the X-AppOpen-Enabled value that the interstitial waterfall request stored.
     */
    public boolean HasAppOpenAdvertisement() {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        // Any stored value other than true in any letter case, or no value at all, gives false.
        return Boolean.parseBoolean(preferences.getString("X-AppOpen-Enabled", "false"));
    }

    private void Log(String logStr) {
        android.util.Log.d("[Veldanix][NativeSDK]", "[PromotionManager] " + logStr);
    }
}
