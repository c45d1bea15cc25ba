/*
 * Calls FMClassicsMessagingService.onMessageReceived directly with RemoteMessage bundles and
 * checks the three results of a push: the entry in MessageStorage, the broadcast announcing it and
 * the notification. Image addresses point at Host.itunes's server, so a working and a missing
 * picture can both be exercised. Each test builds a new service after Host.setUp, and receive
 * idles the main looper in real time until a notification is posted, rather than assuming it is
 * posted during onMessageReceived.
 */
package s.snv.fmclassics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FMClassicsMessagingServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private FMClassicsMessagingService service;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        service = Robolectric.buildService(FMClassicsMessagingService.class).create().get();
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private FMClassicsMessage receive(Bundle push) {
        service.onMessageReceived(new RemoteMessage(push));
        // Waits up to 25 seconds of real time for the first notification, since the notification
        // is only checked after the looper has run.
        Host.idleUntil("the notification", () -> !notifications().isEmpty(), 25000);
        // Index 0 is taken to be the push just received; the last test relies on this ordering
        // after a second push as well.
        return MessageStorage.getMessages(context).get(0);
    }

    @Test
    public void messageIsStoredAnnouncedAndNotifiedWithItsImage() {
        Bundle push = new Bundle();
        push.putString("title", "Concierto");
        push.putString("message", "Esta noche en vivo");
        push.putString("image", Host.itunes.baseUrl() + "/covers/cover1.png");
        push.putString("link", "https://example.org/concierto");
        FMClassicsMessage stored = receive(push);

        assertEquals("Concierto", stored.getTitle());
        assertEquals("Esta noche en vivo", stored.getMessage());
        assertEquals(Host.itunes.baseUrl() + "/covers/cover1.png", stored.getImageUrl());
        assertEquals("https://example.org/concierto", stored.getLink());
        assertFalse(stored.isRead());

        Intent announced = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(FMClassicsMessagingService.ACTION_NEW_MESSAGE, announced.getAction());
        // The announcement is addressed to this app's own package, which is why MainActivity's
        // non-exported receiver still gets it.
        assertEquals(context.getPackageName(), announced.getPackage());
        // The broadcast carries the stored message's id under "message_id", tying it to the
        // MessageStorage entry.
        assertEquals(stored.getId(), announced.getStringExtra("message_id"));

        Notification shown = notifications().get(0);
        assertEquals("fmclassics_messages", shown.getChannelId());
        assertEquals("Concierto", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Esta noche en vivo", shown.extras.getString(Notification.EXTRA_TEXT));
        // The big picture is present only because the image at the given address was downloaded.
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void imageThatCannotBeDownloadedStillNotifies() {
        Bundle push = new Bundle();
        push.putString("title", "Sin imagen");
        // No file is served at this address, so the download fails; the notification is still
        // posted with its title, just without a picture.
        push.putString("image", Host.itunes.baseUrl() + "/covers/missing.png");
        receive(push);
        assertEquals("Sin imagen", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notifications().get(0).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void missingFieldsComeFromTheNotificationPart() {
        Bundle push = new Bundle();
        push.putString("link", "https://example.org");
        push.putString("gcm.notification.title", "Aviso");
        push.putString("gcm.notification.body", "Cuerpo");
        FMClassicsMessage stored = receive(push);
        assertEquals("Aviso", stored.getTitle());
        assertEquals("Cuerpo", stored.getMessage());
        assertEquals("", stored.getImageUrl());

        push = new Bundle();
        push.putString("message", "Solo texto");
        // No title in either part falls back to "FM Classics"; no waiting is needed here because
        // only storage is checked, which the assertion shows already happened during
        // onMessageReceived.
        service.onMessageReceived(new RemoteMessage(push));
        assertEquals("FM Classics", MessageStorage.getMessages(context).get(0).getTitle());
    }

    @Test
    public void newTokenSubscribesToTheTopic() {
        service.onNewToken("token");
        Host.idleFor(50);
        // The topic subscription is observable only through this log line under the
        // FM_CLASSICS_FCM tag.
        assertTrue(ShadowLog.getLogsForTag("FM_CLASSICS_FCM").stream()
                .anyMatch(log -> log.msg.equals("Suscripción automática exitosa al Topic fmclassics")));
    }
}
