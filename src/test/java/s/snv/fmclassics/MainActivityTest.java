/*
 * Exercises MainActivity against a real RadioService streaming from a local StreamServer fed from
 * Host.DATA, idling the main looper in real time until the screen shows the expected text. setUp
 * grants RECORD_AUDIO so the VU meter's Visualizer can be created; open builds the service first,
 * then the activity, then delivers the start command the activity asked for. Private fields of
 * MainActivity and VuMeterView are read by reflection where the screen shows nothing. tearDown
 * destroys the activity unless a test already did, then the service, then the stream server.
 */
package s.snv.fmclassics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StreamServer streams;
    private ServiceController<RadioService> service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        streams = StreamServer.fromData(Host.DATA, 60000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Opens the screen as the system launches it, with its service created as the system would. */
    private void open() {
        // Must come before the activity's setup: its binder has to be registered for bindService
        // before onCreate binds.
        service = Host.radioService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Confirms onCreate started the service, not just bound it.
        assertEquals(RadioService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Delivers that start as flags 0, start id 1.
        service.startCommand(0, 1);
        // The title fills only once the connection has been delivered and a refresh has run.
        Host.idleUntil("the station name", () -> !text(R.id.titleTextView).isEmpty(), 5000);
    }

    @After
    public void tearDown() {
        // Skips a second destroy for a test that has already destroyed the activity.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
        service.destroy();
        streams.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The short idle lets any broadcast caused by the click reach the receiver and refresh the
        // views.
        Host.idleFor(50);
    }

    private void awaitStatus(int status) {
        // Compares with the string resource, so the check follows whatever text the app's
        // resources hold.
        Host.idleUntil(activity.getString(status), () -> text(R.id.statusTextView).equals(activity.getString(status)), 20000);
    }

    private int notificationCount() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    @Test
    public void opensOnTheSavedStation() {
        // Saving station 1 under current_station_id makes the screen open on the Jazz station; one
        // notification is already showing before anything is played.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("current_station_id", 1).commit();
        open();
        assertEquals("FM Classics Jazz", text(R.id.titleTextView));
        assertEquals(1, notificationCount());
    }

    @Test
    public void playPauseStopFollowTheStream() {
        open();
        click(R.id.PlayButton);
        // A MODE_CONNECTING broadcast is sent straight after Play, before playback begins.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> RadioService.MODE_CONNECTING.equals(intent.getAction())));
        awaitStatus(R.string.status_playing);

        // The stream's "Artist - Title", then the album and cover that the search finds.
        Host.idleUntil("the album", () -> text(R.id.albumTextView).equals("Piano Favourites"), 20000);
        assertEquals("Ludwig van Beethoven", text(R.id.artistTextView));
        assertEquals("Fur Elise", text(R.id.trackTextView));
        ImageView cover = activity.findViewById(R.id.stationImageView);
        // assertSame expects the very Bitmap object the service holds to be the one the image view
        // draws.
        assertSame(service.get().getAlbumCover(), ((BitmapDrawable) cover.getDrawable()).getBitmap());
        Host.idleUntil("the time", () -> !text(R.id.timeTextView).equals("00:00:00"), 5000);
        assertEquals(1, notificationCount());

        click(R.id.PauseButton);
        assertEquals(activity.getString(R.string.status_paused), text(R.id.statusTextView));
        String paused = text(R.id.timeTextView);
        // After 2.5 seconds of idling while paused the time text must not have moved.
        Host.idleFor(2500);
        assertEquals(paused, text(R.id.timeTextView));

        click(R.id.PlayButton);
        awaitStatus(R.string.status_playing);

        click(R.id.StopButton);
        assertEquals(activity.getString(R.string.status_stopped), text(R.id.statusTextView));
        // Stop clears artist, track and album, resets the time to 00:00:00, drops the cover and
        // removes the notification.
        assertEquals("", text(R.id.artistTextView) + text(R.id.trackTextView) + text(R.id.albumTextView));
        assertEquals("00:00:00", text(R.id.timeTextView));
        assertNull(service.get().getAlbumCover());
        assertEquals(0, notificationCount());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        open();
        // From the first station, Previous wraps to the last one and Next wraps back to the first.
        click(R.id.PreviousButton);
        assertEquals("FM Classics Baroque", text(R.id.titleTextView));
        click(R.id.NextButton);
        assertEquals("FM Classics", text(R.id.titleTextView));
        click(R.id.NextButton);
        assertEquals("FM Classics Jazz", text(R.id.titleTextView));
        // The test expects playback to start from station changes alone, without Play being
        // pressed.
        awaitStatus(R.string.status_playing);
    }

    @Test
    public void stationPickedFromTheListPlays() {
        open();
        shadowOf(activity).clickMenuItem(R.id.stations);
        Host.idleFor(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 becomes the station id passed to the service; it names the same station that
        // Previous reaches from the first one.
        dialog.getListView().performItemClick(null, 2, 2);
        Host.idleFor(50);
        assertEquals("FM Classics Baroque", text(R.id.titleTextView));
        awaitStatus(R.string.status_playing);
    }

    @Test
    public void vuMeterFollowsCapturedAudioAndTapsChangeMode() throws Exception {
        open();
        VuMeterView vuMeter = activity.findViewById(R.id.vuMeter);
        vuMeter.performClick();
        // Each tap toggles the mode: the first gives DOT, the second returns to BAR.
        assertEquals(VuMeterView.Mode.DOT, vuMeter.getCurrentMode());
        vuMeter.performClick();
        assertEquals(VuMeterView.Mode.BAR, vuMeter.getCurrentMode());

        click(R.id.PlayButton);
        awaitStatus(R.string.status_playing);
        // The capture exists here only because the status is playing; it is reached through
        // reflection since the field is private.
        Visualizer visualizer = (Visualizer) field(MainActivity.class, "visualizer").get(activity);
        // A device captures 1024 samples by default; the shadow has no default size.
        visualizer.setEnabled(false);
        visualizer.setCaptureSize(1024);
        visualizer.setEnabled(true);
        // A waveform that swings half way from the centre (128) gives a level of 0.5.
        shadowOf(visualizer).setSource(new org.robolectric.shadows.ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                Arrays.fill(waveform, (byte) 128);
                // One sample at 192 among 128s is 64 from the centre, and 64/128 gives the
                // expected 0.5.
                waveform[3] = (byte) 192;
                return Visualizer.SUCCESS;
            }
        });
        // Runs the activity's listener, which pushes the level to both meter channels.
        shadowOf(visualizer).triggerDataCapture();
        assertEquals(0.5f, field(VuMeterView.class, "leftLevel").getFloat(vuMeter), 0.001f);

        click(R.id.StopButton);
        // Stopping makes updateViews release the capture and set both levels to zero.
        assertNull(field(MainActivity.class, "visualizer").get(activity));
        assertEquals(0f, field(VuMeterView.class, "leftLevel").getFloat(vuMeter), 0.001f);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void receivedMessageRaisesTheBadgeUntilTheMessagesAreOpened() {
        open();
        View badge = activity.findViewById(R.id.unreadMessagesBadge);
        assertEquals(View.GONE, badge.getVisibility());

        Bundle push = new Bundle();
        push.putString("title", "Concierto");
        // A separate service instance; its broadcast reaches the activity's receiver, which only
        // refreshes the badge.
        Robolectric.buildService(FMClassicsMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(push));
        Host.idleFor(50);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", text(R.id.unreadMessagesBadge));

        click(R.id.messagesButton);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(MessagesActivity.class, opened).setup();
        // Pause and resume run onResume, whose badge refresh finds no unread message left after
        // the messages screen has been opened.
        controller.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
    }

    /** The menu item opens the page's screen, titled with its label, loading the site plus its id. */
    private void assertPageOpens(int menuItem, Class<? extends WebviewActivity> page, int label, String site, int pageId) {
        open();
        shadowOf(activity).clickMenuItem(menuItem);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(page.getName(), opened.getComponent().getClassName());
        WebviewActivity screen = Robolectric.buildActivity(page, opened).setup().get();
        assertEquals(screen.getString(label), screen.getTitle().toString());
        // The loaded address is the site followed by the page id string, for example the Facebook
        // site with facebook_id appended.
        assertEquals(site + screen.getString(pageId),
                shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void facebookPageOpens() {
        assertPageOpens(R.id.facebook, FacebookActivity.class, R.string.menu_facebook, "https://www.facebook.com/", R.string.facebook_id);
    }

    @Test
    public void twitterPageOpens() {
        assertPageOpens(R.id.twitter, TwitterActivity.class, R.string.menu_twitter, "https://x.com/", R.string.twitter_id);
    }

    @Test
    public void exitStopsEverythingAndCloses() {
        open();
        click(R.id.PlayButton);
        awaitStatus(R.string.status_playing);
        shadowOf(activity).clickMenuItem(R.id.exit);
        Host.idleFor(50);
        assertTrue(activity.isFinishing());
        // Exit leaves the service stopped, its notification removed and a stopService recorded for
        // RadioService.
        assertEquals(activity.getString(R.string.status_stopped), service.get().getStatus());
        assertEquals(0, notificationCount());
        assertEquals(RadioService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
