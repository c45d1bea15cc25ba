/*
 * Checks MessageStorage against the Robolectric application context. Saving keeps a newest-first
 * list capped at fifty, with one entry per id, and read marks, unread counts and deletion all act
 * on that stored list.
 */
package s.snv.fmclassics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static FMClassicsMessage message(String id) {
        return new FMClassicsMessage(id, "t" + id, "m", "", "", 1000, false);
    }

    @Test
    public void keepsTheNewestFiftyOnceEach() {
        for (int i = 1; i <= 51; i++) {
            MessageStorage.saveMessage(context, message(String.valueOf(i)));
        }
        // Ids 1 to 51 overflow the cap by one, so id 1 drops out. Saving id 30 again must neither
        // add a row nor move it ahead of 51, so the list still runs from 51 down to 2.
        MessageStorage.saveMessage(context, message("30"));

        List<FMClassicsMessage> messages = MessageStorage.getMessages(context);
        assertEquals(50, messages.size());
        assertEquals("51", messages.get(0).getId());
        assertEquals("2", messages.get(49).getId());
        assertEquals("t51", messages.get(0).getTitle());
    }

    @Test
    public void readMarksAndDeletion() {
        MessageStorage.saveMessage(context, message("a"));
        MessageStorage.saveMessage(context, message("b"));
        assertEquals(2, MessageStorage.getUnreadCount(context));

        MessageStorage.markAsRead(context, "a");
        assertEquals(1, MessageStorage.getUnreadCount(context));
        // Index 1 is "a", because "b" was saved last and comes first.
        assertTrue(MessageStorage.getMessages(context).get(1).isRead());

        MessageStorage.markAllAsRead(context);
        assertEquals(0, MessageStorage.getUnreadCount(context));

        MessageStorage.deleteAllMessages(context);
        assertTrue(MessageStorage.getMessages(context).isEmpty());
    }
}
