package s.snv.fmclassics;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import standin.ITunesSearchServer;

/**
 * The host's parts for a run: the phone's MP3 decoder (a fake one in Robolectric's codec shadows)
 * and the iTunes Search stand-in, and idling the paused main looper in real time.
 */
final class Host {

    /**
     * Relative to the working directory the tests run in.
     */
    static final Path DATA = Paths.get("stubs/servers/data");
    static ITunesSearchServer itunes;

    private Host() {
    }

    /** Robolectric resets the codecs for each test, so this runs before each one. */
    static void setUp() throws IOException {
        // The decoder list is cached; clearing it lets the player see the MP3 decoder registered
        // below.
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("fake.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .build())
                .build());
        // One MP3 frame in, its 1152 stereo 16-bit samples of silence out.
        ShadowMediaCodec.addDecoder("fake.mp3.decoder", new ShadowMediaCodec.CodecConfig(20000, 20000,
                (in, out) -> {
                    // Marks the whole input as consumed, so the codec moves on to the next frame.
                    in.position(in.limit());
                    // 1152 samples × 2 channels × 2 bytes = 4608 bytes of zeros.
                    out.put(new byte[1152 * 4]);
                }));

        // Started once per JVM and kept across tests. The property points iTunesCoverArt's
        // searches at it.
        if (itunes == null) {
            itunes = new ITunesSearchServer(DATA);
            System.setProperty("itunes.search.url", itunes.searchUrl());
        }
    }

    /**
     * Creates RadioService as the system would for the app's bindService, and hands its binder to
     * the binding activity.
     */
    static ServiceController<RadioService> radioService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RadioService> controller = Robolectric.buildService(RadioService.class).create();
        // Must run before the activity binds. Any bindService for RadioService then receives this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class),
                controller.get().onBind(new Intent(app, RadioService.class)));
        return controller;
    }

    /** Idles the main looper until the condition holds; fails after timeoutMillis of real time. */
    static void idleUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        Instant deadline = Instant.now().plusMillis(timeoutMillis);
        // A condition that already holds returns at once, without idling.
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(deadline)) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    /** Idles the main looper for about that much real time. */
    static void idleFor(long millis) {
        Instant end = Instant.now().plusMillis(millis);
        while (Instant.now().isBefore(end)) {
            step();
        }
    }

    private static void step() {
        // Advances the looper clock 10 ms, then sleeps 15 ms of real time so network and player
        // threads can post their results.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the loops keep going until their real-time limit.
            Thread.currentThread().interrupt();
        }
    }
}
