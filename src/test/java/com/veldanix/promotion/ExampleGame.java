/*
 * Plays through one session as a game would, under Robolectric. It initialises, shows the
 * interstitial, drives its activity, taps it and closes it, then loads, shows and hides the
 * square, printing each callback it received. Every callback appends to one list, and waitFor runs
 * the main looper until that list grows, then prints the newest entry. Robolectric renders
 * nothing, so Host hands each TextureView its surface and makes the video file playable.
 */
package com.veldanix.promotion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.veldanix.promotion.Unity3d.EventResultCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the game's part under Robolectric against the promotion server stand-in, calling
 * CrossPromoManager as a Unity game would, and prints each call and what came back.
 * Run it with: mvn test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    @Rule
    public Host host = new Host();

    /**
     * Holds callbacks and event JSON in arrival order, so the last entry is always the latest
     * result.
     */
    private final List<String> said = new ArrayList<>();

    private void print(String line) {
        System.out.println("[game] " + line);
    }

    /**
     * The size is taken before waiting, so only a new entry ends the wait, and that newest entry
     * is what gets printed.
     */
    private void waitFor(String what) {
        int before = said.size();
        Host.idleUntil(() -> said.size() > before);
        print(what + ": " + said.get(said.size() - 1));
    }

    @Test
    public void play() {
        CrossPromoManager promo = CrossPromoManager.getInstance();
        EventResultCallback events = json -> said.add(json);
        // The server reports app-open ads, so HasAppOpenAdvertisement becomes true after
        // Initialize.
        host.server.appOpen = "true";
        print("promotion server stand-in at " + host.server.url());

        // Before Initialize this prints false, as InitializeTest also asserts.
        print("HasAppOpenAdvertisement() before Initialize = " + promo.HasAppOpenAdvertisement());
        promo.Initialize(host.activity, () -> said.add("onInitialized"));
        waitFor("Initialize");
        print("HasAppOpenAdvertisement() = " + promo.HasAppOpenAdvertisement());

        promo.ShowInterstitial(result -> said.add("result " + result), () -> said.add("promo closed"), events);
        waitFor("ShowInterstitial");
        // ShowInterstitial only starts PromotionActivity through an intent, which Robolectric
        // records. The activity is built from that same intent so it gets the path and ad extras.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
        // This is the root FrameLayout: child 0 is the video view and child 1 the Close button, in
        // the order PromotionActivity adds them.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // This fires the surface listener, which prepares and starts the player and sends the
        // impression event that waitFor sees.
        Host.giveSurface((android.view.TextureView) root.getChildAt(0), intent.getStringExtra(PromotionActivity.EXTRA_VIDEO_PATH));
        waitFor("video playing");
        // The tap adds the click event JSON, and the store intent is recorded on the activity.
        root.getChildAt(0).performClick();
        print("tap: " + said.get(said.size() - 1));
        print("store page opened: " + shadowOf(screen).getNextStartedActivity().getDataString());
        // Close calls the game's promo closed callback last, so that becomes the newest entry.
        root.getChildAt(1).performClick();
        print("Close: " + said.get(said.size() - 1));

        promo.RequestSquare(() -> said.add("square loaded"));
        waitFor("RequestSquare");
        promo.ShowSquare(100, 100, 100, 100, 10, events);
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // The square is added to the content view last, so it is the content view's last child.
        SquareView square = (SquareView) content.getChildAt(content.getChildCount() - 1);
        // This is where the square video for bundle com.example.farm is cached, taken from the
        // copied stub data.
        Host.giveSurface(square.GetVideoView(), new File(host.activity.getCacheDir(), "square/video/com.example.farm.mp4").getPath());
        waitFor("ShowSquare(100, 100, 100, 100, 10)");
        print(String.format("square box at (%.1f, %.1f), %d x %d, video turned %.0f degrees",
                square.getX(), square.getY(), square.getLayoutParams().width, square.getLayoutParams().height, square.GetVideoView().getRotation()));
        promo.onPause(null);
        promo.onResume(null);
        print("onPause, onResume: done");

        // Parses the latest entry, the square's event JSON, back into its attribution values.
        EventResultCallback.EventResultData data = promo.ParseAFResult(said.get(said.size() - 1));
        print("GetAFUserParams(ParseAFResult(last event)) = " + promo.GetAFUserParams(data));
        promo.HideSquare();
        // indexOfChild gives -1 once HideSquare has removed the box, so this prints false.
        print("HideSquare: square on screen = " + (content.indexOfChild(square) >= 0));
    }
}
