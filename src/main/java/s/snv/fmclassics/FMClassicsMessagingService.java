/*
 * Turns each push message from Firebase Cloud Messaging into a stored FMClassicsMessage and a
 * system notification. onMessageReceived merges the data payload with the notification payload,
 * fills in defaults, saves the result through MessageStorage, then sends an in-package
 * ACTION_NEW_MESSAGE broadcast so open screens can refresh. showNotification then posts a
 * notification that opens MainActivity. When the message has an image URL, a worker thread
 * downloads it and posts a picture-style notification, falling back to the text one. onNewToken
 * keeps the device subscribed to the "fmclassics" topic whenever a new token is issued.
 */
package s.snv.fmclassics;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class FMClassicsMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FM_CLASSICS_FCM";
    /**
     * Action of the broadcast sent after a message is stored; the broadcast carries the new
     * message id in the "message_id" extra.
     */
    public static final String ACTION_NEW_MESSAGE = "s.snv.fmclassics.NEW_MESSAGE";
    /**
     * Used both to create the channel and by every builder, so all of them must use the same id or
     * notifications on API 26+ have no channel to post to.
     */
    private static final String CHANNEL_ID = "fmclassics_messages";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "Nuevo FCM TOKEN generado");

        // Resubscribes on each new token; the outcome is only logged, and nothing retries if it
        // fails.
        FirebaseMessaging.getInstance()
                .subscribeToTopic("fmclassics")
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Suscripción automática exitosa al Topic fmclassics");
                    } else {
                        Log.e(TAG, "Error en suscripción automática al Topic", task.getException());
                    }
                });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "Mensaje Firebase recibido");

        // Starting defaults; "FM Classics" also acts as a marker that lets a notification-payload
        // title replace it further down.
        String title = "FM Classics";
        String messageText = "";
        String imageUrl = "";
        String link = "";

        // Data-payload keys are read first and take priority over the notification payload; a key
        // that is present with a null value leaves null, which the checks below repair.
        Map<String, String> data = remoteMessage.getData();
        if (data != null && !data.isEmpty()) {
            if (data.containsKey("title")) {
                title = data.get("title");
            }

            if (data.containsKey("message")) {
                messageText = data.get("message");
            }

            if (data.containsKey("image")) {
                imageUrl = data.get("image");
            }

            if (data.containsKey("link")) {
                link = data.get("link");
            }
        }

        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            // The data title loses only when it is empty or still the default. For example, no
            // data title and a notification title "Hoy" gives "Hoy", while a data title "Noticias"
            // stays "Noticias".
            if ((title == null || title.trim().isEmpty() || title.equals("FM Classics"))
                    && notification.getTitle() != null) {
                title = notification.getTitle();
            }

            if ((messageText == null || messageText.trim().isEmpty())
                    && notification.getBody() != null) {
                messageText = notification.getBody();
            }

            if ((imageUrl == null || imageUrl.trim().isEmpty())
                    && notification.getImageUrl() != null) {
                imageUrl = notification.getImageUrl().toString();
            }
        }

        // After these checks no field is null, and the title is never blank, so storage and the
        // notification always receive real strings.
        if (title == null || title.trim().isEmpty()) {
            title = "FM Classics";
        }

        if (messageText == null) {
            messageText = "";
        }

        if (imageUrl == null) {
            imageUrl = "";
        }

        if (link == null) {
            link = "";
        }

        // A fresh random UUID is used on every delivery, so MessageStorage's duplicate-id check
        // never rejects a new push. The message starts unread and is stamped with the arrival
        // time.
        FMClassicsMessage message = new FMClassicsMessage(
                UUID.randomUUID().toString(),
                title,
                messageText,
                imageUrl,
                link,
                System.currentTimeMillis(),
                false
        );

        // The message is saved before the broadcast goes out, so any receiver that reloads storage
        // already finds it.
        MessageStorage.saveMessage(getApplicationContext(), message);

        Intent updateIntent = new Intent(ACTION_NEW_MESSAGE);
        // setPackage limits delivery of the broadcast to this app's own receivers.
        updateIntent.setPackage(getPackageName());
        updateIntent.putExtra("message_id", message.getId());
        sendBroadcast(updateIntent);

        showNotification(message);
    }

    private void showNotification(FMClassicsMessage message) {
        // Runs on every notification so the channel exists before notify is called on API 26 and
        // later.
        createNotificationChannel();

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
        // existing MainActivity to the front instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // The fixed request code 100, together with FLAG_UPDATE_CURRENT, makes every notification
        // share one PendingIntent, whose extras are refreshed each time it is built.
        pendingIntent = PendingIntent.getActivity(this, 100, intent, flags);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle(message.getTitle())
                        .setContentText(message.getMessage())
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message.getMessage()))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        // Priority matters only below API 26; on newer devices the channel's IMPORTANCE_HIGH sets
        // the level instead.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (message.getImageUrl() != null && !message.getImageUrl().trim().isEmpty()) {
            // Download the image off the main thread; fall back to the text notification if it fails
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = getBitmapFromUrl(message.getImageUrl());

                    if (bitmap != null) {
                        // Passing null to bigLargeIcon hides the large icon in the expanded view.
                        // The cast selects the Bitmap overload of that method.
                        NotificationCompat.Builder imageBuilder =
                                new NotificationCompat.Builder(FMClassicsMessagingService.this, CHANNEL_ID)
                                        .setSmallIcon(android.R.drawable.ic_media_play)
                                        .setContentTitle(message.getTitle())
                                        .setContentText(message.getMessage())
                                        .setStyle(new NotificationCompat.BigPictureStyle()
                                                .bigPicture(bitmap)
                                                .bigLargeIcon((Bitmap) null))
                                        .setAutoCancel(true)
                                        .setContentIntent(pendingIntent);

                        imageBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                        NotificationManager manager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        if (manager != null) {
                            // Uses the same id that the text version would use, which is the hash
                            // of the UUID string, so each message gets its own notification slot.
                            manager.notify(message.getId().hashCode(), imageBuilder.build());
                        }
                    } else {
                        // If the download or the decoding fails, the text builder made on the
                        // calling thread is posted from this worker thread instead.
                        showSimpleNotification(builder, message);
                    }
                }
            }).start();
        } else {
            showSimpleNotification(builder, message);
        }
    }

    private void showSimpleNotification(NotificationCompat.Builder builder, FMClassicsMessage message) {
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            manager.notify(message.getId().hashCode(), builder.build());
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            CHANNEL_ID,
                            "Mensajes FM Classics",
                            NotificationManager.IMPORTANCE_HIGH
                    );

            channel.setDescription("Noticias y mensajes de FM Classics");

            NotificationManager manager =
                    getSystemService(NotificationManager.class);

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Returns null on any exception, and also when BitmapFactory cannot decode the bytes. Each
     * connect and read waits up to 10000 ms, so a slow host can hold the worker thread for about
     * 20 seconds.
     */
    private Bitmap getBitmapFromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            inputStream = connection.getInputStream();

            return BitmapFactory.decodeStream(inputStream);

        } catch (Exception e) {
            Log.e(TAG, "Error descargando imagen", e);
            return null;

        } finally {
            // Closes the stream before disconnecting. An error on close is swallowed, so cleanup
            // never replaces the method's result.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
