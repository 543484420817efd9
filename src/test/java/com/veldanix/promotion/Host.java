package com.veldanix.promotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.veldanix.promotion.stub.PromotionServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Does the parts of the game, the server and the renderer that Robolectric lacks: the promotion
 * server stand-in on a copy of stubs/data, an activity, a main looper run until a callback came, and
 * the surface a TextureView gets.
 */
public class Host extends ExternalResource {
    public Path data;
    public PromotionServer server;
    public Activity activity;

    @Override
    protected void before() throws Exception {
        // A copy, so server-side changes during a test never touch stubs/data.
        data = Files.createTempDirectory("promotion-data");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(Paths.get("stubs/data").relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        server = new PromotionServer(data);
        // Set before anything builds a waterfall URL.
        URLHelper.baseURL = server.url();
        // A fresh process: nothing initialised yet.
        CrossPromoManager.pm = null;
        CrossPromoManager.sm = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public Path waterfall(String placement) {
        return data.resolve("waterfall/" + activity.getPackageName() + "/" + placement + ".json");
    }

    /** Initialize, then wait for onInitialized and for the square waterfall as well. */
    public void initialize() {
        AtomicBoolean initialized = new AtomicBoolean();
        CrossPromoManager.getInstance().Initialize(activity, () -> initialized.set(true));
        idleUntil(() -> initialized.get() && !CrossPromoManager.sm.isWaterfallForSquareLoading);
    }

    /** RequestSquare, then wait for onLoad; returns how often it fired. */
    public int requestSquare() {
        AtomicInteger loads = new AtomicInteger();
        CrossPromoManager.getInstance().RequestSquare(loads::incrementAndGet);
        idleUntil(() -> loads.get() > 0);
        return loads.get();
    }

    public static void idleUntil(BooleanSupplier done) {
        // 500 rounds of 50 ms looper time plus a 20 ms real sleep come to about 25 s of looper
        // time and 10 s of real time. The real sleep gives background downloads time to finish.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 500) {
                throw new AssertionError("no callback came");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The renderer's part: the video file becomes playable and the view gets its surface. */
    public static void giveSurface(TextureView view, String videoPath) {
        // Registered before the surface arrives, because setDataSource runs inside
        // onSurfaceTextureAvailable. MediaInfo gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The PromotionActivity listener ignores the 100 by 100 size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
    }
}
