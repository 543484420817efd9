/*
 * Robolectric tests of the square video box that CrossPromoManager places over the host activity's
 * content view. requestSquare caches the next video in rotation and stores the position in shared
 * preferences. ShowSquare adds a SquareView, and giving its video view a surface starts playback
 * and the impression event. The tests then drive pause, resume, stop, start and HideSquare through
 * CrossPromoManager and its sm field, capture each MediaPlayer to check its state, and parse a
 * sent event back into user parameters.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.veldanix.promotion.Unity3d.EventResultCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SquareTest {
    @Rule
    public Host host = new Host();

    private final CrossPromoManager promo = CrossPromoManager.getInstance();
    private final List<String> events = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();

    private ViewGroup content() {
        return host.activity.findViewById(android.R.id.content);
    }

    /**
     * Returns null when the last content child is not a SquareView, which lets the tests assert
     * that the square was taken down.
     */
    private SquareView lastSquareView() {
        View last = content().getChildAt(content().getChildCount() - 1);
        return last instanceof SquareView ? (SquareView) last : null;
    }

    /** Initialize, request and show the square, and play it until the impression came. */
    private SquareView showSquare() {
        host.initialize();
        host.requestSquare();
        // Every MediaPlayer created from here on is kept, so a test can look at the newest one
        // after the square is shown again.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        promo.ShowSquare(100, 100, 100, 100, 10, events::add);
        SquareView square = lastSquareView();
        // The first square in rotation is farm, so its cached file is the path given to the
        // surface.
        Host.giveSurface(square.GetVideoView(), new File(host.activity.getCacheDir(), "square/video/com.example.farm.mp4").getPath());
        Host.idleUntil(() -> events.size() == 1);
        return square;
    }

    @Test
    public void requestSquareCachesTheNextVideoInRotation() {
        host.initialize();
        host.requestSquare();
        // Two requests cache farm and then chess, and move the stored index from 0 to 2.
        host.requestSquare();
        File videos = new File(host.activity.getCacheDir(), "square/video");
        assertTrue(new File(videos, "com.example.farm.mp4").exists());
        assertTrue(new File(videos, "com.example.chess.mp4").exists());
        assertEquals(2, host.activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).getInt("WaterfallSquareIndex", 0));
    }

    @Test
    public void showSquarePlacesTheRotatedBoxAndSendsImpressionAndClick() {
        SquareView square = showSquare();
        // The numbers fit a 100-wide box turned 10°: it needs 100·(cos 10° + sin 10°) ≈ 115.8 of
        // width, truncated to 115, and the box moves left by (115.8 − 100)/2 ≈ 7.9, so x ≈ 92.1.
        assertEquals(92.1f, square.getX(), 0.1f);
        assertEquals(115, square.getLayoutParams().width);
        assertEquals(10f, square.GetVideoView().getRotation(), 0.001f);
        assertEquals(100, square.GetVideoView().getLayoutParams().width);
        assertTrue(events.get(0).contains("\"eventType\":\"ImpressionSquare\""));

        // The next square loads while this one shows: the click still reports the shown ad.
        host.requestSquare();
        square.GetVideoView().performClick();
        assertTrue(events.get(1).contains("\"eventType\":\"ClickSquare\""));
        assertTrue(events.get(1).contains("\"bundle\":\"com.example.farm\""));

        int children = content().getChildCount();
        // A second ShowSquare while one is already shown adds no view.
        promo.ShowSquare(0, 0, 50, 50, 0, events::add);
        assertEquals(children, content().getChildCount());
    }

    @Test
    public void lifecyclePausesResumesHidesAndShowsTheSquareAgain() {
        showSquare();
        MediaPlayer player = players.get(players.size() - 1);
        // Pausing must stop the captured player, and resuming must start it playing again.
        promo.onPause(null);
        assertFalse(player.isPlaying());
        promo.onResume(null);
        assertTrue(player.isPlaying());

        // onStop removes the square from the content view, and onStart puts it back.
        CrossPromoManager.sm.onStop();
        assertNull(lastSquareView());
        CrossPromoManager.sm.onStart();
        // Stopped again while it prepares: taken down, and shown again, in the same box, on return.
        CrossPromoManager.sm.onStop();
        assertNull(lastSquareView());
        CrossPromoManager.sm.onStart();
        // After the second stop and start the box keeps its rotated width of 115.
        assertEquals(115, lastSquareView().getLayoutParams().width);

        // Hidden while it prepares: it stays hidden once the player is ready.
        String video = new File(host.activity.getCacheDir(), "square/video/com.example.farm.mp4").getPath();
        Host.giveSurface(lastSquareView().GetVideoView(), video);
        promo.HideSquare();
        // Idling a second lets preparation finish, yet the square stays removed and not marked as
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(lastSquareView());
        assertFalse(CrossPromoManager.sm.getIsShowingSquare());

        promo.ShowSquare(100, 100, 100, 100, 10, events::add);
        Host.giveSurface(lastSquareView().GetVideoView(), video);
        Host.idleUntil(() -> CrossPromoManager.sm.getIsShowingSquare());
        player = players.get(players.size() - 1);
        promo.HideSquare();
        assertNull(lastSquareView());
        // Hiding a square that is playing releases its player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * The Persian locale formats numbers with non-ASCII digits by default, which the Date check
     * below guards against.
     */
    @Test
    @Config(qualifiers = "fa")
    public void anEventSentToTheGameReadsBackIntoItsUserParams() {
        showSquare();
        // ParseAFResult reads the event JSON sent to the game, and GetAFUserParams maps it to
        // named parameters.
        Map<String, String> params = promo.GetAFUserParams(promo.ParseAFResult(events.get(0)));
        assertEquals("ImpressionSquare", params.get("EventType"));
        assertEquals("com.example.farm", params.get("DestinationValue"));
        assertEquals("square-main", params.get("af_ad"));
        assertEquals(host.activity.getPackageName(), params.get("SourceValue"));
        // ISO 8601 in ASCII digits, whatever the device's language.
        assertTrue(params.get("Date").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"));

        // A null event yields an object with null fields rather than null itself.
        EventResultCallback.EventResultData empty = promo.ParseAFResult(null);
        assertNull(empty.GetEventType());
    }
}
