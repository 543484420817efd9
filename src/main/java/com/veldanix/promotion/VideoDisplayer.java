package com.veldanix.promotion;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays one video file on a surface. Every method is safe before SetupMediaPlayer and after
 * ReleaseMediaPlayer.
 */
public class VideoDisplayer {
    private final String path;
    private MediaPlayer mediaPlayer;
    private boolean isPaused = false;

    /**
     * Playing from a file path needs nothing of the activity.
     */
    public VideoDisplayer(String _path, Activity _activity) {
        path = _path;
    }

    public void SetupMediaPlayer(boolean looping) throws IOException {
        // The player is assigned before setDataSource, so after an IOException ReleaseMediaPlayer
        // still frees it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(path);
        mediaPlayer.setLooping(looping);
    }

    public void SquareSetup(Surface surface) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /**
     * Prepares in the background; the listener starts playback once the player is ready.
     */
    public void PrepareAndStartMediaPlayer(MediaPlayer.OnPreparedListener onPreparedListener) {
        if (mediaPlayer != null) {
            // Does nothing unless SetupMediaPlayer ran first.
            mediaPlayer.setOnPreparedListener(onPreparedListener);
            mediaPlayer.prepareAsync();
        }
    }

    public void ReleaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // A released MediaPlayer cannot be used again. Nulling it makes every later call a
            // no-op.
            mediaPlayer = null;
        }
    }

    public void pause() {
        // isPlaying() is false while preparing, so a pause then is skipped and a later start()
        // does not start playback early.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPaused = true;
        }
    }

    /**
     * Resumes only what pause() paused, so a player that is still preparing is left alone.
     */
    public void start() {
        if (mediaPlayer != null && isPaused) {
            mediaPlayer.start();
            isPaused = false;
        }
    }
}
