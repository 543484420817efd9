/*
 * Shows the interstitial as a view tree built in code: a TextureView filling the screen and a
 * Close button at the top end. The video path and the ad are read from the intent that
 * PromotionManager fills. Playback begins only when the TextureView's surface becomes available:
 * the player is set up, the surface is attached, and the player starts once prepared, which also
 * reports an impression. Tapping the video reports a click and opens the store page. Close
 * releases the player, finishes the activity and calls the game's close callback. The event and
 * close callbacks come from the CallbackHandler singleton, not from the intent.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;
import com.veldanix.promotion.Unity3d.SimpleCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The full-screen interstitial: plays the video, opens the promoted app's store page on a tap and
 * closes on its Close button.
 */
public class PromotionActivity extends Activity {
    /**
     * These are the intent extra keys shared with PromotionManager, which writes both of them
     * before starting this activity.
     */
    static final String EXTRA_VIDEO_PATH = "videoPath";
    static final String EXTRA_AD_DATA = "adData";

    private VideoDisplayer videoDisplayer;
    private Waterfall.AdData adData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when PromotionManager found no waterfall entry whose bundle matches the
        // file name, so every use below checks for it.
        adData = (Waterfall.AdData) getIntent().getSerializableExtra(EXTRA_AD_DATA);
        // Only the path is kept here; the MediaPlayer is created later, once the surface exists.
        videoDisplayer = new VideoDisplayer(getIntent().getStringExtra(EXTRA_VIDEO_PATH), this);

        FrameLayout root = new FrameLayout(this);
        TextureView videoView = new TextureView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button closeButton = new Button(this);
        closeButton.setText("Close");
        root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        // The click event is sent even with no ad, using empty bundle, URL and waterfall values;
        // only the store intent is skipped then.
        videoView.setOnClickListener(view -> {
            sendEvent(EventType.ClickInterstitial);
            if (adData != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + adData.getAppBundle())));
            }
        });

        closeButton.setOnClickListener(view -> {
            // The player is released before finish so that sound stops at once; the game's
            // callback runs last, after the activity is already finishing.
            videoDisplayer.ReleaseMediaPlayer();
            finish();
            SimpleCallback onPromoClosed = CallbackHandler.getInstance().onPromoClosed;
            if (onPromoClosed != null) {
                onPromoClosed.OnCallback();
            }
        });

        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // If the file can't be set as the data source, nothing plays and no impression is
                // sent, but Close still works.
                try {
                    videoDisplayer.SetupMediaPlayer(false);
                } catch (IOException e) {
                    android.util.Log.d("[Veldanix][NativeSDK]", "[PromotionActivity] video failed to setup", e);
                    return;
                }
                // The surface must be attached before preparing so that decoded frames go to this
                // view.
                videoDisplayer.SquareSetup(new Surface(surface));
                // The impression is reported only once the player is prepared and started, not
                // when the activity opens.
                videoDisplayer.PrepareAndStartMediaPlayer(mediaPlayer -> {
                    mediaPlayer.start();
                    sendEvent(EventType.ImpressionInterstitial);
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Sends the event as SquareManager does for the square: UTC time, this device's id, this app
     * and the promoted ad.
     */
    private void sendEvent(EventType eventType) {
        // No event is built or sent when the game gave no callback.
        EventResultCallback eventCallback = CallbackHandler.getInstance().eventCallback;
        if (eventCallback == null) {
            return;
        }
        // The format has second precision and no zone suffix; fixing the zone to UTC makes
        // timestamps from devices in different zones comparable.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The device's ANDROID_ID is sent in the gameId field.
        String gameId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        boolean hasAd = adData != null;
        // The arguments follow the field order of NativeData: the bundle is passed twice, as
        // bundle and as actionUrl, and adType is always Interstitial.
        EventResultCallback.NativeData nativeData = new EventResultCallback.NativeData(
                eventType.toString(),
                gameId,
                getPackageName(),
                hasAd ? adData.getAppBundle() : "",
                hasAd ? adData.getVideoUrl() : "",
                formatter.format(new Date()),
                hasAd ? adData.getAppBundle() : "",
                "Interstitial",
                hasAd ? adData.getWaterfallName() : "");
        eventCallback.OnResult(new JSONLoader().getJsonFromEvent(nativeData));
    }
}
