/*
 * Picks one ad from a downloaded square waterfall, fetches its video (falling back to a cached
 * file), and plays it inside a rotated on-screen square, reporting clicks and impressions as JSON
 * events. FetchSquareAds fills squareWaterfall. DownloadIfNecessary, usually reached through
 * RequestSquare, then takes the ad at a persisted index and stores the video in nextSquareVideo.
 * ShowSquare builds a SquareView whose texture surface drives a VideoDisplayer, and copies
 * nextSquareVideo into currentSquareVideo once playback starts. Loading flags reject overlapping
 * requests, and onStop and onStart hide the square and show it again around activity restarts.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;
import com.veldanix.promotion.Unity3d.SimpleCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SquareManager
{
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the manager, so
     * every callback posted through it runs on that thread.
     */
    Handler resultHandler = new Handler();
    /**
     * Each single-thread executor runs its tasks one at a time, off the caller's thread; only
     * execute is used on them.
     */
    ExecutorService executorServiceDownloadVideo = Executors.newSingleThreadScheduledExecutor();
    ExecutorService executorServiceDownloadWaterfallForSquare = Executors.newSingleThreadScheduledExecutor();

    private Waterfall squareWaterfall;
    /**
     * Set before the fetch task is queued and cleared in each result branch; while it is true,
     * FetchSquareAds returns without ever calling its callback.
     */
    boolean isWaterfallForSquareLoading = false;

    private SquareView squareView = null;
    /**
     * Cleared only in the terminal branches of the download task, so a second DownloadIfNecessary
     * call made meanwhile is dropped.
     */
    boolean isSquareLoading = false;

    /**
     * The next ad to try. It is loaded from and saved to the "WaterfallSquareIndex" preference, so
     * the rotation through ads continues across restarts.
     */
    int waterfallIndex = 0;
    /**
     * Set only after a fresh download succeeds, to the index that was just downloaded; the cache
     * fallbacks leave it unchanged.
     */
    int squareDisplayedWaterfallIndex = 0;

    /**
     * Final and shared: downloads write into this one instance, and callers receive this same
     * object in their Success results.
     */
    private final CustomSquare nextSquareVideo = new CustomSquare();
    private CustomSquare currentSquareVideo = new CustomSquare();

    /**
     * Default box used by the no-argument ShowSquare until a call with explicit values replaces
     * it; rotation is in degrees.
     */
    private float x = 100.0f;
    private float y = 100.0f;
    private float width = 100.0f;
    private float height = 100.0f;
    private float rotation = 10.0f;
    private float childWidth = 100.0f;
    private float childHeight = 100.0f;

    private boolean isShowingSquare = false;
    private VideoDisplayer videoDisplayer;
    private Activity activity;

    private JSONLoader jsonLoader;
    /**
     * Written by onStop and read by onStart.
     */
    public boolean shouldShowSquareWhenActivityRestarted = false;

    public SquareManager(final Activity _activity)
    {
        activity = _activity;

        if (jsonLoader == null) {
            jsonLoader = new JSONLoader();
        }
        // Built with an empty path; ShowSquare replaces it with one that has the video's path once
        // the square's surface is available.
        videoDisplayer = new VideoDisplayer("", activity);
    }

    public boolean getIsShowingSquare ()
    {
        return isShowingSquare ;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Download outcomes: on success the displayed index is recorded and the index advances. On
     * error or timeout the index still advances and the downloader's cache lookup is tried. The
     * callback then gets Success with nextSquareVideo, or Error if the cache lookup also fails.
     * Every result is posted through resultHandler.
     */
    public void DownloadIfNecessary(final DownloadCallback<CustomSquare> callback) {

        // A call made while a download is running is dropped, and its callback never runs.
        if (isSquareLoading)
        {
            return;
        }

        if (squareWaterfall == null)
        {
            Log("waterfall does not exist");
            // With no waterfall fetched yet, the caller gets an Error right away, and
            // isSquareLoading stays false so a later call can try again.
            resultHandler.post(() -> callback.onComplete(new Result.Error<CustomSquare>(new Exception())));
            return;
        }

        if (squareWaterfall.getApps().size() == 0)
        {
            Log("waterfall is empty");
            resultHandler.post(() -> callback.onComplete(new Result.Error<CustomSquare>(new Exception())));
            return;
        }

        // Preferences come from the current activity field, so setActivity must have supplied a
        // live activity before this runs.
        final SharedPreferences sharedPreferences = this.activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);

        waterfallIndex = sharedPreferences.getInt("WaterfallSquareIndex", 0);
        // The saved index is advanced without wrapping, so wrapping happens here. Example: 3 apps,
        // index 2 downloads and saves 3; the next call finds 3 >= 3 and starts again at 0.
        if ( waterfallIndex >= squareWaterfall.getApps().size()) {
            waterfallIndex = 0;
            Log("waterfall reset to first ad");
        }

        isSquareLoading = true;
        // The ad is picked here, right after the bounds check, so a waterfall refreshed before the
        // task runs cannot leave the index past its end.
        Waterfall.AdData data = squareWaterfall.getApps().get(waterfallIndex);
        // The download task runs on the video executor. The downloader's result callback carries
        // on the rest of the flow, and it reads the shared index and waterfall fields when it
        // runs.
        executorServiceDownloadVideo.execute(() -> {

        VideoDownloader downloader = new VideoDownloader(activity, resultHandler, data.getVideoUrl(), data.getAppBundle(), "/square/video/");
        downloader.makeDownloadRequest(result -> {
            if (result instanceof Result.Success)
            {
                Log("square waterfall downloaded or already in cache");
                File videoFile = ((Result.Success<File>)result).data;
                Log("path" + videoFile.getPath());

                // remember the index of the ad being displayed
                squareDisplayedWaterfallIndex = waterfallIndex;
                // waterfall Index move to next ad
                ++waterfallIndex;
                // commit writes synchronously, so the next call reads the advanced index even if
                // the process stops soon after.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("WaterfallSquareIndex", this.waterfallIndex);
                editor.commit();

                isSquareLoading = false;
                nextSquareVideo.file = videoFile;

                // adData is found by matching the file name "<bundle>.mp4" against the waterfall,
                // not taken from the ad that was requested. Example: file "game.mp4" matches the
                // entry whose bundle is "game". If nothing matches, adData keeps its earlier
                // value.
                for (int i=0; i < squareWaterfall.getApps().size(); i++)
                {
                    Log("CP bundle id" + squareWaterfall.getApps().get(i).getAppBundle());
                    Log("CP bundle name" + videoFile.getName());
                    if (videoFile.getName().equals(squareWaterfall.getApps().get(i).getAppBundle() + ".mp4"))
                    {
                        Log("CP bundle id"+ squareWaterfall.getApps().get(i).getAppBundle());
                        nextSquareVideo.adData = (squareWaterfall.getApps().get(i));
                        break;
                    }
                }
                resultHandler.post(() -> callback.onComplete(new Result.Success<CustomSquare>(nextSquareVideo)));
            }

            // The index still advances on failure, so the next call moves on to the next ad
            // instead of retrying this one.
            if (result instanceof Result.Error)
            {

                Log("square waterfall: Download Failed");

                // waterfall Index move to next ad
                ++waterfallIndex;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("WaterfallSquareIndex", this.waterfallIndex);
                editor.commit();

                // A file found by the cache lookup is handled like a download success, except that
                // squareDisplayedWaterfallIndex is not updated.
                downloader.TryToRetrieveFileInCache(directFileRetrievedResult -> {
                    if (directFileRetrievedResult instanceof Result.Success)
                    {
                        File videoFile = ((Result.Success<File>)directFileRetrievedResult).data;
                        for (int i=0; i < squareWaterfall.getApps().size(); i++)
                        {
                            Log("CP bundle id" + squareWaterfall.getApps().get(i).getAppBundle());
                            Log("CP name" + videoFile.getName());
                            if (videoFile.getName().equals(squareWaterfall.getApps().get(i).getAppBundle() + ".mp4"))
                            {
                                Log("CP bundle id"+ squareWaterfall.getApps().get(i).getAppBundle());
                                nextSquareVideo.adData = (squareWaterfall.getApps().get(i));
                                break;
                            }
                        }

                        nextSquareVideo.file = videoFile;
                        // The flag is cleared before the post in each terminal branch, so the
                        // callback may start a new download.
                        isSquareLoading = false;
                        Log("path " + videoFile.getPath());
                        resultHandler.post(()-> callback.onComplete(new Result.Success<CustomSquare>(nextSquareVideo)));
                    }
                    if (directFileRetrievedResult instanceof Result.Error)
                    {
                        isSquareLoading = false;
                        resultHandler.post(() -> callback.onComplete(new Result.Error<CustomSquare>(new Exception())));
                    }
                });
            }

            // A timeout is handled the same way as an error: advance, save, then try the cache.
            if (result instanceof Result.TimeOut)
            {
                Log("square waterfall Download timed out");

                // waterfall Index move to next ad
                ++waterfallIndex;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("WaterfallSquareIndex", this.waterfallIndex);
                editor.commit();

                downloader.TryToRetrieveFileInCache(directFileRetrievedResult -> {
                    if (directFileRetrievedResult instanceof Result.Success)
                    {
                        File videoFile = ((Result.Success<File>)directFileRetrievedResult).data;
                        for (int i=0; i < squareWaterfall.getApps().size(); i++)
                        {
                            Log("CP bundle id" + squareWaterfall.getApps().get(i).getAppBundle());
                            Log("CP name" + videoFile.getName());
                            if (videoFile.getName().equals(squareWaterfall.getApps().get(i).getAppBundle() + ".mp4"))
                            {
                                Log("CP bundle id"+ squareWaterfall.getApps().get(i).getAppBundle());
                                nextSquareVideo.adData = (squareWaterfall.getApps().get(i));
                                break;
                            }
                        }
                        nextSquareVideo.file = videoFile;
                        isSquareLoading = false;
                        Log("path " + videoFile.getPath());
                        resultHandler.post(()-> callback.onComplete(new Result.Success<CustomSquare>(nextSquareVideo)));
                    }
                    if (directFileRetrievedResult instanceof Result.Error)
                    {
                        isSquareLoading = false;
                        resultHandler.post(() -> callback.onComplete(new Result.Error<CustomSquare>(new Exception())));
                    }
                });

            }
        });
    });
}

    /**
     * The waterfall is fetched on its own executor. On success it replaces squareWaterfall, which
     * DownloadIfNecessary then reads, and the callback receives the downloader's result object
     * unchanged.
     */
    public void FetchSquareAds(final DownloadCallback<Waterfall> callback) {

        if (isWaterfallForSquareLoading)
        {
            return;
        }

        isWaterfallForSquareLoading = true;



        executorServiceDownloadWaterfallForSquare.execute(() -> {

        // The request URL is built from the fixed kind "square" and this app's package name.
        String waterfallURL = URLHelper.getWaterfallURL("square", activity.getPackageName());

        // The current squareWaterfall, which is null on the first fetch, is handed to the
        // downloader along with the fixed names and folder.
        WaterfallDownloader squareWaterfallDownloader =
                new WaterfallDownloader(
                        this.activity,
                        resultHandler,
                        waterfallURL,
                        "squareWaterfall",
                        squareWaterfall,
                        "/square/waterfall/",
                        false);

        squareWaterfallDownloader.makeWaterfallRequest(result -> {
            if (result instanceof Result.Success)
            {
                Log("downloaded waterfall square downloaded or already in cache");
                squareWaterfall = ((Result.Success<Waterfall>)result).data;

                isWaterfallForSquareLoading = false;

                resultHandler.post(() -> callback.onComplete(result));
            }

            if (result instanceof Result.Error)
            {

                Log("Fail waterfall square Download Failed");
                isWaterfallForSquareLoading = false;

                resultHandler.post(() -> callback.onComplete(result));
            }

            if (result instanceof Result.TimeOut)
            {
                Log("TimeOut waterfall square Download failed");
                isWaterfallForSquareLoading = false;
                resultHandler.post(() -> callback.onComplete(result));

            }
        });

        // This logs once makeWaterfallRequest returns, which can come before its result callback
        // has run.
        Log("finished executorServiceDownloadWaterfallForSquare finished");

        });
}

    /**
     * Shows the square with the stored box: 100, 100, 100 by 100 rotated 10 degrees, or the last
     * box passed to the full overload.
     */
    public void ShowSquare(final EventResultCallback eventCallback)
    {
        ShowSquare(x, y, width, height, rotation, eventCallback);
    }

    /**
     * Returns silently unless a downloaded video file exists and no square is flagged as showing.
     * The eventCallback receives a ClickSquare event on each tap and an ImpressionSquare event
     * once the video is displayed.
     */
    public void ShowSquare(float _x, float _y, float _width, float _height, float _rotation, final EventResultCallback eventCallback)
    {
        if (isShowingSquare)
        {
            Log("CP Square already showing square");
            return;
        }

        if (nextSquareVideo.file == null)
        {
            Log("CP Square square video is null");
            return;
        }

        if (!nextSquareVideo.file.exists())
        {
            Log("CP Square Video does not exist");
            return;
        }

        // Degrees to radians for Math.cos and Math.sin; for example, 10 degrees is about 0.1745
        // rad.
        double rotRadians = _rotation * (Math.PI / 180);

        // bounding box of the rotated square
        float newWidth = ((float) Math.abs((Math.cos(rotRadians))) * _width) + ((float) Math.abs(Math.sin(rotRadians)) * _height);
        // Worked example: 100 by 100 at 10 degrees, with cos 0.9848 and sin 0.1736, gives a new
        // width of 98.48 + 17.36 = 115.85, and the same height.
        float newHeight = ((float)Math.abs(Math.cos(rotRadians)) * _height) + ((float) Math.abs(Math.sin(rotRadians)) * _width);

        float widthDif = newWidth - _width;
        float heightDif = newHeight - _height;

        // Half the growth is moved to each side, so the box stays centred on the caller's
        // rectangle: from the example above, x becomes 100 - 15.85 / 2, about 92.08.
        float newX = _x - (widthDif/2.0f);
        float newY = _y - (heightDif/2.0f);

        // The view receives both the expanded box and the unrotated size, together with the
        // rotation.
        squareView = new SquareView(this.activity, newX, newY, newWidth, newHeight, _rotation, _width, _height);

        // The caller's rectangle is stored, not the expanded box, so the no-argument ShowSquare
        // shows the same box again. childWidth and childHeight keep the unrotated size.
        x = _x;
        y = _y;
        width = _width;
        height = _height;
        childWidth = _width;
        childHeight = _height;

        // Runs before any listener is attached to the view returned by GetVideoView.
        squareView.VideoSurfaceAndImageViewSetup();

        squareView.GetVideoView().setOnClickListener(view -> {
            sendEvent(eventCallback, EventType.ClickSquare);
        });

        // Playback starts only when the texture becomes available; the other callbacks do no work.
        squareView.GetVideoView().setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                // A new displayer bound to the downloaded file replaces the field each time a
                // surface appears.
                videoDisplayer = new VideoDisplayer(nextSquareVideo.file.getAbsolutePath(), activity);
                try
                {
                    // If setup throws, the view is left in place but no video plays and
                    // isShowingSquare stays false.
                    videoDisplayer.SetupMediaPlayer(true);
                } catch (IOException e)
                {
                    Log("CP Square Video failed to setup");
                    e.printStackTrace();
                    return;
                }

                videoDisplayer.SquareSetup(new Surface(surface));

                Log("CP square Preparing video");

                // After the player is prepared, the start step is posted on the view with a 40 ms
                // delay.
                videoDisplayer.PrepareAndStartMediaPlayer(mediaPlayer ->
                        squareView.postDelayed(() -> {
                            // The displayed square becomes current here, so events report this
                            // ad's data. It is a copy, so a later download into nextSquareVideo
                            // leaves what "current" reports unchanged.
                            currentSquareVideo = new CustomSquare();
                            currentSquareVideo.file = nextSquareVideo.file;
                            currentSquareVideo.adData = nextSquareVideo.adData;
                            // HideSquare clears squareView, so a square hidden during those 40 ms
                            // never starts.
                            if (squareView == null) {
                                return;
                            }

                            mediaPlayer.start();
                            try {
                                // Blocks the thread running the posted task for 40 ms between
                                // starting playback and positioning the view.
                                Thread.sleep(40);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Checked again after the sleep, because the square may have been
                            // hidden in the meantime.
                            if (squareView != null) {
                                squareView.SetSquarePosition(0.0f, 0.0f, 0.0f);
                                isShowingSquare = true;
                                Log("CP square Displaying video");
                                sendEvent(eventCallback, EventType.ImpressionSquare);
                            }

                        }, 40));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * Builds an event from the current square and passes it, serialized to JSON, to the callback.
     * The timestamp is in UTC, formatted as yyyy-MM-dd'T'HH:mm:ss. Without ad data, the bundle,
     * URL and waterfall fields are empty strings, and nothing is sent when the callback is null.
     */
    private  void sendEvent(EventResultCallback eventCallback, EventType eventType) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeUTC = formatter.format(new Date());
        String appId = activity.getPackageName();


        String bundle = "";
        String videoURL = "";
        String actionURL = "";
        String waterfall = "";
        Log("CP android sendEvent: Square");
        Log( "CP android onEventResultCallback is null : "+  Boolean.toString( eventCallback == null)  );

        if (eventCallback != null) {
            // The device's ANDROID_ID is sent as the gameId field.
            String gameId = Settings.Secure.getString(
                    activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // currentSquareVideo is only filled once playback starts, so an event before that
            // carries empty ad fields.
            if (currentSquareVideo.adData != null) {
                bundle = currentSquareVideo.adData.getAppBundle();
                videoURL = currentSquareVideo.adData.getVideoUrl();
                // The action URL field carries the app bundle, the same value as the bundle field.
                actionURL = currentSquareVideo.adData.getAppBundle();
                waterfall = currentSquareVideo.adData.getWaterfallName();
            }
            EventResultCallback.NativeData nativeData = new EventResultCallback.NativeData(
                    eventType.toString(),
                    gameId,
                    appId,
                    bundle,
                    videoURL,
                    timeUTC,
                    actionURL,
                    "Square",
                    waterfall
            );
            eventCallback.OnResult(jsonLoader.getJsonFromEvent(nativeData));
            Log("CP android sendEvent: Square");
        }
    }

    /**
     * Releases the player, removes the view and clears the showing flag; it does nothing if there
     * is no view.
     */
    public void HideSquare()
    {

        // A square that is still preparing has a view but is not yet flagged as showing; it is
        // torn down as well, so the delayed start finds no view and does not show it.
        if (squareView != null)
        {
            Log("CP square : mediaPlayer is released");
            if (videoDisplayer != null) {
                videoDisplayer.ReleaseMediaPlayer();
                // Setting the field to null makes pause, start and ReleaseVideoDisplayer skip the
                // released player.
                videoDisplayer = null;
            }
            squareView.HideSquare();
            squareView = null;
            isShowingSquare = false;
        }

    }

    /**
     * onLoadCallback runs only after a successful download, and even then only if SetSquareVideo
     * throws nothing. Failures are just logged, and a call dropped because a download is in
     * progress produces no callback.
     */
    public void RequestSquare(final SimpleCallback onLoadCallback) {
        DownloadIfNecessary(result -> {
            if (result instanceof Result.Success)
            {
                Log("waterfall square downloaded or already in cache");
                try {
                    // The file here is nextSquareVideo.file itself, so SetSquareVideo mainly
                    // checks that it exists. onLoadCallback runs even when the file is missing.
                    SetSquareVideo(((Result.Success<CustomSquare>)result).data.file);
                    onLoadCallback.OnCallback();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (result instanceof Result.Error)
            {

                Log("waterfall square Download Failed");
            }

            if (result instanceof Result.TimeOut)
            {

                Log("waterfall square Download failed");
            }
        });
    }

    /**
     * If the file is missing it only logs, and nextSquareVideo.file keeps its value.
     */
    private void SetSquareVideo(File _squareVideo) throws IOException {
        if (_squareVideo.exists()) {
            nextSquareVideo.file = _squareVideo;
        } else {
            Log.e("CP Square", "Square does not exist");
        }
    }

    /**
     * The player is released but the field is kept; in onStop, the HideSquare that follows clears
     * it when a view exists.
     */
    private void ReleaseVideoDisplayer() {
        if (videoDisplayer != null) {
            videoDisplayer.ReleaseMediaPlayer();
        }
    }

    public void onStop() {
        ReleaseVideoDisplayer();
        // The state is read before HideSquare clears it. onStart then re-shows the square, shown
        // or still preparing, after the activity returns.
        shouldShowSquareWhenActivityRestarted = squareView != null;
        HideSquare();
    }

    public void onStart() {
        // The flag is not reset here; the next onStop overwrites it.
        if (shouldShowSquareWhenActivityRestarted) {
            // The re-show uses the stored box, and the events it sends only log.
            ShowSquare(eventResult -> Log("CP Square : square is shown"));
        }
    }

    /**
     * Both pause and start forward to the current displayer and do nothing when there is none.
     */
    public void pause() {
        if (videoDisplayer != null) {
            videoDisplayer.pause();
        }
    }
    public void start() {
        if (videoDisplayer != null) {
            videoDisplayer.start();
        }
    }


    /**
     * Every message goes out at debug level under one tag, prefixed with the class name.
     */
    private void Log(String logStr) {
        android.util.Log.d("[Veldanix][NativeSDK]", "[SquareManager] " + logStr);
    }
}
