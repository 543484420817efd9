package com.veldanix.promotion;

import android.app.Activity;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The square over the activity's content: a box at (x, y) of width by height, holding the video
 * view of the child size, centred and turned by the rotation in degrees. It is added off screen and
 * moved into place by SetSquarePosition.
 */
public class SquareView extends FrameLayout {
    private final Activity activity;
    private final float x;
    private final float y;
    private final float width;
    private final TextureView videoView;

    public SquareView(Activity _activity, float _x, float _y, float _width, float _height, float _rotation, float _childWidth, float _childHeight) {
        super(_activity);
        activity = _activity;
        x = _x;
        y = _y;
        width = _width;
        // The float sizes are cut to whole pixels, so 100.7 becomes 100.
        setLayoutParams(new LayoutParams((int) _width, (int) _height));

        videoView = new TextureView(_activity);
        videoView.setLayoutParams(new LayoutParams((int) _childWidth, (int) _childHeight, Gravity.CENTER));
        // The rotation turns the view about its centre, inside a box that does not turn.
        videoView.setRotation(_rotation);
    }

    public void VideoSurfaceAndImageViewSetup() {
        // Posted to the UI thread, so callers may be on any thread.
        activity.runOnUiThread(() -> {
            addView(videoView);
            // Off screen, left of the content, until the video plays.
            setX(-width);
            setY(y);
            activity.addContentView(this, getLayoutParams());
        });
    }

    public TextureView GetVideoView() {
        return videoView;
    }

    /**
     * Puts the box at its place moved by the given offsets, raised by elevation.
     */
    public void SetSquarePosition(float offsetX, float offsetY, float elevation) {
        setX(x + offsetX);
        setY(y + offsetY);
        setTranslationZ(elevation);
    }

    public void HideSquare() {
        activity.runOnUiThread(() -> {
            // The parent check makes a second HideSquare, or one before setup, do nothing.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
        });
    }
}
