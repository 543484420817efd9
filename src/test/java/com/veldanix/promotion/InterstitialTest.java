/*
 * Robolectric tests of the full-screen interstitial flow of CrossPromoManager, driven through the
 * Host rule. Each show passes three callbacks that collect result codes, count close calls and
 * gather event JSON strings. The tests then follow the started PromotionActivity intent to check
 * which video plays, build that screen to check impression and click events, the store link and
 * the close button, and check that an empty waterfall, or one whose only entry is never played,
 * fails and closes at once.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.TextureView;
import android.view.ViewGroup;

import com.veldanix.promotion.Unity3d.PromotionResultEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Rule
    public Host host = new Host();

    private final CrossPromoManager promo = CrossPromoManager.getInstance();
    private final List<Integer> results = new ArrayList<>();
    private final AtomicInteger closed = new AtomicInteger();
    private final List<String> events = new ArrayList<>();

    /**
     * Records the result count before showing so the wait ends on this show's result, not on one
     * left from an earlier show; the third test shows twice in a row.
     */
    private void showInterstitial() {
        int before = results.size();
        promo.ShowInterstitial(results::add, closed::incrementAndGet, events::add);
        Host.idleUntil(() -> results.size() > before);
    }

    @Test
    public void eachShowPlaysTheNextAdOfTheWaterfall() {
        host.initialize();
        showInterstitial();
        assertEquals(PromotionResultEnum.PROMOTION_LOADED.GetValue(), (int) results.get(0));
        Intent shown = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), shown.getComponent().getClassName());
        // The first show plays the first waterfall entry (racer); the later display below must
        // move on to the next entry (puzzle), so the waterfall advances once per show.
        assertTrue(shown.getStringExtra(PromotionActivity.EXTRA_VIDEO_PATH).endsWith("interstitial/video/com.example.racer.mp4"));

        List<Result<?>> displayed = new ArrayList<>();
        promo.DownloadIfNecessaryAndDisplayVideo(closed::incrementAndGet, events::add, displayed::add);
        Host.idleUntil(() -> !displayed.isEmpty());
        assertTrue(displayed.get(0) instanceof Result.Success);
        shown = shadowOf(host.activity).getNextStartedActivity();
        assertTrue(shown.getStringExtra(PromotionActivity.EXTRA_VIDEO_PATH).endsWith("com.example.puzzle.mp4"));
    }

    @Test
    public void theScreenCountsImpressionAndClickOpensTheStoreAndCloses() {
        host.initialize();
        showInterstitial();
        Intent shown = shadowOf(host.activity).getNextStartedActivity();
        // Robolectric only records the intent passed to startActivity, so the screen is built here
        // from that intent to test its views.
        PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, shown).setup().get();
        // The screen's root sits as child 0 of the content frame; in it, child 0 is the video's
        // TextureView and child 1 is the close control clicked below.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        TextureView video = (TextureView) root.getChildAt(0);

        // Handing the TextureView a surface for the video lets playback start, and only then is
        // the impression event sent.
        Host.giveSurface(video, shown.getStringExtra(PromotionActivity.EXTRA_VIDEO_PATH));
        Host.idleUntil(() -> events.size() == 1);
        assertTrue(events.get(0).contains("\"eventType\":\"ImpressionInterstitial\""));

        video.performClick();
        // The click event and the store intent are checked without idling, so both happen inside
        // performClick.
        assertTrue(events.get(1).contains("\"eventType\":\"ClickInterstitial\""));
        assertTrue(events.get(1).contains("\"bundle\":\"com.example.racer\""));
        assertEquals("market://details?id=com.example.racer", shadowOf(screen).getNextStartedActivity().getDataString());

        // Zero here proves that clicking the video opened the store without calling the close
        // callback.
        assertEquals(0, closed.get());
        root.getChildAt(1).performClick();
        assertEquals(1, closed.get());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoAdOrNoVideoTheShowFailsAndClosesAtOnce() throws Exception {
        // An empty apps list leaves nothing to show.
        Files.writeString(host.waterfall("interstitial"), "{\"apps\": []}");
        host.initialize();
        showInterstitial();

        Files.writeString(host.waterfall("interstitial"),
                "{\"apps\": [{\"appBundle\": \"com.example.gone\", \"videoUrl\": \"{server}/videos/gone.mp4\"}]}");
        // Initializing again reloads the rewritten waterfall file.
        host.initialize();
        showInterstitial();

        int failed = PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue();
        // Each failing show reports the undefined-error code and also calls the close callback, so
        // two shows give two failures and two closes.
        assertEquals(List.of(failed, failed), results);
        assertEquals(2, closed.get());
    }
}
