/*
 * Drives MessagesActivity under Robolectric over messages put straight into MessageStorage. Each
 * test stores messages, opens the screen with open() and then reads the rows of the messages
 * container. The tests cover newest-first order, which of image, link and date each row shows,
 * read marks on opening and on a tap, clearing through the confirmation dialog, and the empty
 * state. Host.setUp runs before each test, and Host.itunes serves the cover image that one row
 * loads.
 */
package s.snv.fmclassics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MessagesActivity> controller;
    private MessagesActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * setup() takes the activity through create, start and resume, so the rows exist by the time
     * it returns.
     */
    private void open() {
        controller = Robolectric.buildActivity(MessagesActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Title and text carry the id so rows can be told apart, and every message is stored unread
     * (false as the last argument).
     */
    private void store(String id, String imageUrl, String link, long timestamp) {
        MessageStorage.saveMessage(context, new FMClassicsMessage(id, "Título " + id, "Texto " + id, imageUrl, link, timestamp, false));
    }

    private View row(int index) {
        return ((LinearLayout) activity.findViewById(R.id.messagesContainer)).getChildAt(index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsMessagesNewestFirstAndMarksThemRead() {
        // Message 1 has neither image nor link, 2 only an image from Host.itunes, and 3 only a
        // link. Timestamps 1000, 2000 and 3000 set the order, so the rows run 3, 2, 1.
        store("1", "", "", 1000);
        store("2", Host.itunes.baseUrl() + "/covers/cover2.png", "", 2000);
        store("3", "", "https://example.org/3", 3000);
        open();

        assertEquals(0, MessageStorage.getUnreadCount(context));
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.messagesContainer)).getChildCount());
        View newest = row(0);
        assertEquals("Título 3", text(newest, R.id.messageTitleTextView));
        assertEquals("Texto 3", text(newest, R.id.messageTextTextView));
        // The expected date uses the same pattern, dd/MM/yyyy HH:mm, and the default locale and
        // time zone, so the check holds on any machine.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(3000)),
                text(newest, R.id.messageDateTextView));
        assertEquals(View.GONE, newest.findViewById(R.id.messageImageView).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.messageLinkButton).getVisibility());
        assertEquals("Título 1", text(row(2), R.id.messageTitleTextView));

        newest.findViewById(R.id.messageLinkButton).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/3", link.getDataString());

        // The cover arrives over HTTP, so the test waits through Host.idleUntil, with a limit of
        // 20000, until the row holds a bitmap 100 pixels wide.
        ImageView image = row(1).findViewById(R.id.messageImageView);
        Host.idleUntil("the image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 100, 20000);
        assertEquals(View.VISIBLE, image.getVisibility());

        // A message that arrives while the screen is open is read when its row is tapped.
        store("4", "", "", 4000);
        // Pause and resume run before the tap, so the screen goes through its resume path with
        // message 4 already stored.
        controller.pause().resume();
        row(0).performClick();
        assertEquals(0, MessageStorage.getUnreadCount(context));
    }

    /**
     * Stores one message, opens the screen and answers the clear dialog with the given button.
     * Idling the main looper lets work posted by that click run before the caller's checks.
     */
    private void clear(int button) {
        store("1", "", "", 1000);
        open();
        activity.findViewById(R.id.clearMessagesButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void clearCancelledKeepsTheMessages() {
        clear(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, MessageStorage.getMessages(context).size());
        // Cancelling keeps the clear button shown, since one message remains.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clearMessagesButton).getVisibility());
    }

    @Test
    public void clearConfirmedDeletesAllAndShowsTheEmptyText() {
        clear(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, MessageStorage.getMessages(context).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyTextView).getVisibility());
        // A confirmed clear switches the open screen to its empty state without reopening it.
        assertEquals(View.GONE, activity.findViewById(R.id.clearMessagesButton).getVisibility());
    }

    @Test
    public void noMessagesShowsTheEmptyText() {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyTextView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.clearMessagesButton).getVisibility());
    }
}
