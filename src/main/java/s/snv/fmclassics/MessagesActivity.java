/*
 * Shows the stored inbox as one inflated item_message row per message inside a LinearLayout. The
 * list is rebuilt from MessageStorage in onCreate, on each onResume and after clearing. Opening
 * the screen marks every message read. Each row starts its own background thread to fetch its
 * image, and posts the result back on the UI thread. Rows can open their link in an external
 * viewer, and tapping a row marks it read in storage.
 */
package s.snv.fmclassics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessagesActivity extends AppCompatActivity {

        private LinearLayout messagesContainer;
        private TextView emptyTextView;
        private Button clearMessagesButton;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        messagesContainer = findViewById(R.id.messagesContainer);
        emptyTextView = findViewById(R.id.emptyTextView);
        clearMessagesButton = findViewById(R.id.clearMessagesButton);

        clearMessagesButton.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
        confirmDeleteMessages();
        }
        });

        // onResume runs right after onCreate, so on first launch the list is built twice.
        loadMessages();
        // Runs after the first build. Because no row shows read state, the rows need no refresh,
        // but the unread count drops to zero once this screen opens.
        MessageStorage.markAllAsRead(getApplicationContext());
        }

        @Override
        protected void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up messages that arrived while another screen was in
        // front.
        loadMessages();
        }

        private void loadMessages() {
        // Clears the old rows first; without this, every rebuild would append duplicates.
        messagesContainer.removeAllViews();

        List<FMClassicsMessage> messages = MessageStorage.getMessages(getApplicationContext());

        // An empty inbox shows the empty text and hides the clear button, since there is nothing
        // to delete.
        if (messages == null || messages.isEmpty()) {
        emptyTextView.setVisibility(View.VISIBLE);
        clearMessagesButton.setVisibility(View.GONE);
        return;
        }

        emptyTextView.setVisibility(View.GONE);
        clearMessagesButton.setVisibility(View.VISIBLE);

        for (final FMClassicsMessage message : messages) {
        addMessageView(message);
        }
        }

        private void addMessageView(final FMClassicsMessage message) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with attachToRoot false applies the container's layout params without adding
        // the row; it is added at the end of the method.
        View messageView = inflater.inflate(R.layout.item_message, messagesContainer, false);

        TextView titleTextView = messageView.findViewById(R.id.messageTitleTextView);
        TextView textTextView = messageView.findViewById(R.id.messageTextTextView);
        TextView dateTextView = messageView.findViewById(R.id.messageDateTextView);
        Button linkButton = messageView.findViewById(R.id.messageLinkButton);

        titleTextView.setText(message.getTitle());
        textTextView.setText(message.getMessage());
        ImageView messageImageView = messageView.findViewById(R.id.messageImageView);
        dateTextView.setText(formatDate(message.getTimestamp()));


        // A blank URL hides the image view. Otherwise the view stays visible while the download
        // runs, and the loader hides it on failure.
        if (message.getImageUrl() != null && !message.getImageUrl().trim().isEmpty()) {
        messageImageView.setVisibility(View.VISIBLE);
        loadImageFromUrl(message.getImageUrl(), messageImageView);
        } else {
        messageImageView.setVisibility(View.GONE);
        }

        if (message.getLink() != null && !message.getLink().trim().isEmpty()) {
        linkButton.setVisibility(View.VISIBLE);

        linkButton.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
        // Opening the link is wrapped in a catch, so a malformed link or a device with no app for
        // it only logs a stack trace.
        try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getLink()));
        startActivity(intent);
        } catch (Exception e) {
        e.printStackTrace();
        }
        }
        });

        } else {
        linkButton.setVisibility(View.GONE);
        }

        messageView.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
        // Updates only storage; the row itself shows no change.
        MessageStorage.markAsRead(getApplicationContext(), message.getId());
        }
        });

        messagesContainer.addView(messageView);
        }

        /**
         * Formats with the pattern day/month/year and a 24-hour time in the default locale,
         * returning an empty string if formatting throws.
         */
        private String formatDate(long timestamp) {
        try {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        return dateFormat.format(new Date(timestamp));
        } catch (Exception e) {
        return "";
        }
        }

        /**
         * Only the positive button deletes; it then rebuilds the list, which now shows the empty
         * state. The cancel button has no listener and just closes the dialog.
         */
        private void confirmDeleteMessages() {
                new AlertDialog.Builder(this)
                        .setTitle("Borrar mensajes")
                        .setMessage("¿Deseás eliminar todos los mensajes recibidos?")
                        .setNegativeButton("CANCELAR", null)
                        .setPositiveButton("BORRAR", (dialog, which) -> {
                                MessageStorage.deleteAllMessages(getApplicationContext());
                                loadMessages();
                        })
                        .show();
        }

        /**
         * Each call downloads on a new thread, with no caching and timeouts of 10000 ms for
         * connect and for read. View changes go through runOnUiThread because views may only be
         * touched on the UI thread. A failed decode or any exception hides the image view.
         */
        private void loadImageFromUrl(final String imageUrl, final ImageView imageView) {
        new Thread(new Runnable() {
@Override
public void run() {
        java.net.HttpURLConnection connection = null;
        java.io.InputStream inputStream = null;

        try {
        java.net.URL url = new java.net.URL(imageUrl);
        connection = (java.net.HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.connect();

        inputStream = connection.getInputStream();

        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

        runOnUiThread(() -> {
                if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                } else {
                        imageView.setVisibility(View.GONE);
                }
        });

        } catch (Exception e) {
        e.printStackTrace();

        runOnUiThread(() -> imageView.setVisibility(View.GONE));

        } finally {
        try {
        if (inputStream != null) {
        inputStream.close();
        }
        } catch (Exception ignored) {}

        if (connection != null) {
        connection.disconnect();
        }
        }
        }
        }).start();
        }
}
