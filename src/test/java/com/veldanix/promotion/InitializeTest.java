/*
 * Tests Initialize against the local promotion server, running on its own copy of the data. It
 * checks that both waterfalls are cached, that a repeat request is revalidated, that a second call
 * made while one is pending is dropped, that cached files serve once the server stops, and that
 * the app-open flag follows the server's header. server.statuses records each response code in
 * order.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
    @Rule
    public Host host = new Host();

    private final CrossPromoManager promo = CrossPromoManager.getInstance();

    @Test
    public void initializeCachesBothWaterfallsAndRevalidatesThemByEtag() {
        host.initialize();
        File cache = host.activity.getCacheDir();
        assertTrue(new File(cache, "interstitial/waterfall/interstitialWaterfall.json").exists());
        assertTrue(new File(cache, "square/waterfall/squareWaterfall.json").exists());
        // There is one 200 for each of the two waterfalls, interstitial and square.
        assertEquals(List.of(200, 200), host.server.statuses);

        host.initialize();
        // The second round gets 304 for both, so the cached copies stay in use and RequestSquare
        // still loads exactly once.
        assertEquals(List.of(200, 200, 304, 304), host.server.statuses);
        assertEquals(1, host.requestSquare());
    }

    @Test
    public void aSecondInitializeWhileOneIsPendingIsDropped() {
        AtomicInteger initialized = new AtomicInteger();
        promo.Initialize(host.activity, initialized::incrementAndGet);
        // The second call comes before the first finishes, so only one callback fires and only two
        // requests reach the server.
        promo.Initialize(host.activity, initialized::incrementAndGet);
        Host.idleUntil(() -> initialized.get() > 0 && !CrossPromoManager.sm.isWaterfallForSquareLoading);
        assertEquals(1, initialized.get());
        assertEquals(2, host.server.statuses.size());
    }

    @Test
    public void withTheServerGoneTheCachedWaterfallAndVideoAreUsed() {
        host.initialize();
        host.requestSquare();
        // With the server stopped, the next Initialize and RequestSquare must fall back to the
        // files the first round cached.
        host.server.stop();

        host.initialize();
        assertEquals(1, host.requestSquare());
    }

    @Test
    public void withNothingCachedAndNoServerInitializeStillReports() {
        // With no server and an empty cache, Initialize must still call back, and the flag stays
        // false.
        host.server.stop();
        host.initialize();
        assertFalse(promo.HasAppOpenAdvertisement());
    }

    @Test
    public void hasAppOpenAdvertisementFollowsTheServersHeader() {
        assertFalse(promo.HasAppOpenAdvertisement());
        // Each Initialize reads the header again: true, then false, then a missing header after a
        // true value, which clears the flag back to false.
        host.server.appOpen = "true";
        host.initialize();
        assertTrue(promo.HasAppOpenAdvertisement());
        host.server.appOpen = "false";
        host.initialize();
        assertFalse(promo.HasAppOpenAdvertisement());
        host.server.appOpen = "true";
        host.initialize();
        host.server.appOpen = null;
        host.initialize();
        assertFalse(promo.HasAppOpenAdvertisement());
    }
}
