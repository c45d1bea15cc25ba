package s.snv.fmclassics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Instant;

import standin.StreamServer;

/**
 * Starts the app in its host (the README's start command, not part of the tests): the stand-in
 * servers run, MainActivity is launched as the system launches it, Play is pressed, and what the
 * screen shows is printed each time it changes, for about 20 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        Host.setUp();
        // Serves the station streams for the whole run; stopped at the end.
        StreamServer streams = StreamServer.fromData(Host.DATA, 6000);
        // Granted before launch, so no prompt is raised and the VU meter's visualizer can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // Created before the activity, so its bindService receives this service's binder.
        ServiceController<RadioService> service = Host.radioService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Delivers the start that the activity requested with startService.
        service.startCommand(0, 1);
        Host.idleFor(200);
        activity.findViewById(R.id.PlayButton).performClick();

        String shown = "";
        Instant end = Instant.now().plusSeconds(20);
        // Playback and the cover search run on other threads, so the main looper is idled in short
        // real-time slices rather than all at once.
        while (Instant.now().isBefore(end)) {
            Host.idleFor(100);
            String screen = String.format("station: %s | status: %s | artist: %s | track: %s | album: %s | time: %s | unread: %s",
                    text(activity, R.id.titleTextView), text(activity, R.id.statusTextView),
                    text(activity, R.id.artistTextView), text(activity, R.id.trackTextView),
                    text(activity, R.id.albumTextView), text(activity, R.id.timeTextView),
                    MessageStorage.getUnreadCount(activity));
            // Prints only when something on screen has changed.
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
        }
        streams.stop();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
