/*
 * Tests RadioService under Robolectric against local servers: StreamServer plays station streams
 * whose titles change on a timer, and Host.itunes answers cover searches. Each test gets a fresh
 * service from Host.radioService after Host.setUp, and tearDown destroys it and stops any stream
 * server the test started. The cases cover splitting titles into artist and track with album and
 * cover lookup, the timer stopping on destroy, cover search results, error and no-connection
 * status, and a chosen station kept for the next service.
 */
package s.snv.fmclassics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    private StreamServer streams;
    private ServiceController<RadioService> controller;
    private RadioService service;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        controller = Host.radioService();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        if (streams != null) {
            streams.stop();
        }
    }

    @Test
    public void streamTitlesAreSplitIntoArtistAndTrack() throws Exception {
        // Four titles, one every 2000 ms: one split by an en dash, an empty one, one split by an
        // em dash, and one that starts with its separator.
        streams = new StreamServer(Host.DATA, Arrays.asList(
                "Antonio Vivaldi – La Primavera", "", "Chopin — Nocturno", "- Intro"), 2000);
        service.play();

        // Every distinct state seen while idling is kept in arrival order, so passing states can
        // be checked as one set.
        Set<List<Object>> seen = new LinkedHashSet<>();
        Host.idleUntil("the last title", () -> {
            seen.add(Arrays.asList(service.getArtist(), service.getTrack(), service.getAlbum(), service.getAlbumCover() != null));
            return service.getTrack().equals("- Intro");
        }, 30000);

        // The empty title keeps the last artist and track; Chopin is not in the catalog. Vivaldi
        // without his album may last too short a time to be seen.
        seen.remove(Arrays.asList("Antonio Vivaldi", "La Primavera", "", false));
        // Before any title all fields are empty. Vivaldi gets album and cover from the catalog,
        // and "- Intro" stays whole as the track with no artist.
        assertEquals(new LinkedHashSet<>(Arrays.asList(
                Arrays.asList("", "", "", false),
                Arrays.asList("Antonio Vivaldi", "La Primavera", "Le Quattro Stagioni", true),
                Arrays.asList("Chopin", "Nocturno", "", false),
                Arrays.asList("", "- Intro", "", false))), seen);
    }

    @Test
    public void destroyedServiceStopsItsTimer() throws Exception {
        streams = new StreamServer(Host.DATA, Arrays.asList("Erik Satie - Gymnopedie No. 1"), 60000);
        service.play();
        Host.idleUntil("playback", service::isPlaying, 20000);

        // After destroy, the playing time must not change across 5 seconds of main-looper time.
        controller.destroy();
        String time = service.getPlayingTime();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(time, service.getPlayingTime());
    }

    @Test
    public void coverArtIsSearchedByArtistAndTrack() {
        // A matching search returns a cover and sets the static album field. A search with no
        // match returns null and leaves album at its last value.
        assertNotNull(iTunesCoverArt.getCoverImage("Erik Satie", "Gymnopedie No. 1"));
        assertEquals("Piano Works", iTunesCoverArt.album);

        assertNull(iTunesCoverArt.getCoverImage("Erik Satie", "Vexations"));
        assertEquals("Piano Works", iTunesCoverArt.album);

        // With the search server stopped the request fails and gives null. The finally block drops
        // Host.itunes and clears the itunes.search.url property even if the assertion fails.
        Host.itunes.stop();
        try {
            assertNull(iTunesCoverArt.getCoverImage("Erik Satie", "Gymnopedie No. 1"));
        } finally {
            Host.itunes = null;
            System.clearProperty("itunes.search.url");
        }
    }

    @Test
    public void unreachableStationEndsInError() {
        // No StreamServer is started here, so play has nothing to connect to and must end in the
        // error status.
        service.play();
        Host.idleUntil("the error", () -> service.getStatus().equals(service.getString(R.string.status_error)), 20000);
    }

    @Test
    public void noNetworkShowsNoConnection() {
        // With no active network, play reports no connection at once, without idling the looper.
        shadowOf(service.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        service.play();
        assertEquals(service.getString(R.string.status_noconnection), service.getStatus());
    }

    @Test
    public void chosenStationIsKeptForTheNextStart() {
        // Station ids wrap as with three stations: -1 becomes 2, and 3 becomes 0.
        service.setCurrentStationID(-1);
        assertEquals(2, service.getCurrentStationID());
        service.setCurrentStationID(3);
        assertEquals(0, service.getCurrentStationID());
        // From station 0, setNextStation moves on one station. A service built afterwards starts
        // on that station, named FM Classics Jazz.
        service.setNextStation();

        RadioService next = Host.radioService().get();
        assertEquals("FM Classics Jazz", next.getCurrentStationName());
    }
}
