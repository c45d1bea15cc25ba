/*
 * Keeps the message inbox as one JSON array string in private SharedPreferences, ordered newest
 * first and capped at fifty entries. Every operation other than deleteAllMessages reads the whole
 * list through getMessages, changes it in memory and writes all of it back through
 * saveAllMessages. Writes use apply, so the in-memory preferences update at once while the disk
 * write happens in the background.
 */
package s.snv.fmclassics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageStorage {

        private static final String PREFS_NAME = "fmclassics_messages";
        private static final String KEY_MESSAGES = "messages";
        /**
         * Cap on stored messages. For example, with 50 stored, adding one makes 51, and the last
         * entry, which is the oldest, is removed.
         */
        private static final int MAX_MESSAGES = 50;

        /**
         * A message whose id is already stored is dropped silently, and nothing is rewritten.
         */
        public static void saveMessage(Context context, FMClassicsMessage newMessage) {
        List<FMClassicsMessage> messages = getMessages(context);

        // Skip messages that are already stored
        for (FMClassicsMessage message : messages) {
        if (message.getId() != null && message.getId().equals(newMessage.getId())) {
        return;
        }
        }

        // Inserting at index 0 keeps the list newest first, which is also the order
        // MessagesActivity shows it in.
        messages.add(0, newMessage);

        // Keep only the newest messages
        while (messages.size() > MAX_MESSAGES) {
        messages.remove(messages.size() - 1);
        }

        saveAllMessages(context, messages);
        }

        /**
         * A missing key reads as "[]" and gives an empty list. If parsing fails partway, the
         * entries read before the error are still returned.
         */
        public static List<FMClassicsMessage> getMessages(Context context) {
        List<FMClassicsMessage> messages = new ArrayList<FMClassicsMessage>();

        try {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String jsonMessages = prefs.getString(KEY_MESSAGES, "[]");

        JSONArray jsonArray = new JSONArray(jsonMessages);

        for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);

        FMClassicsMessage message = new FMClassicsMessage();
        message.setId(jsonObject.optString("id", ""));
        message.setTitle(jsonObject.optString("title", ""));
        message.setMessage(jsonObject.optString("message", ""));
        message.setImageUrl(jsonObject.optString("imageUrl", ""));
        message.setLink(jsonObject.optString("link", ""));
        // A stored entry without a timestamp gets the current time each time it is read.
        message.setTimestamp(jsonObject.optLong("timestamp", System.currentTimeMillis()));
        message.setRead(jsonObject.optBoolean("read", false));

        messages.add(message);
        }

        } catch (Exception e) {
        e.printStackTrace();
        }

        return messages;
        }

        /**
         * Only the first entry with a matching id is marked. An unknown or null id still rewrites
         * the list unchanged.
         */
        public static void markAsRead(Context context, String messageId) {
        List<FMClassicsMessage> messages = getMessages(context);

        for (FMClassicsMessage message : messages) {
        if (message.getId() != null && message.getId().equals(messageId)) {
        message.setRead(true);
        break;
        }
        }

        saveAllMessages(context, messages);
        }

        public static void markAllAsRead(Context context) {
        List<FMClassicsMessage> messages = getMessages(context);

        for (FMClassicsMessage message : messages) {
        message.setRead(true);
        }

        saveAllMessages(context, messages);
        }

        public static int getUnreadCount(Context context) {
        List<FMClassicsMessage> messages = getMessages(context);
        int count = 0;

        for (FMClassicsMessage message : messages) {
        if (!message.isRead()) {
        count++;
        }
        }

        return count;
        }

        /**
         * Removes the key, so the next getMessages falls back to "[]" and returns an empty list.
         */
        public static void deleteAllMessages(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_MESSAGES).apply();
        }

        /**
         * org.json's put drops a key whose value is null, and such a field reads back as an empty
         * string. If building the JSON throws, nothing is written and the old value stays.
         */
        private static void saveAllMessages(Context context, List<FMClassicsMessage> messages) {
        try {
        JSONArray jsonArray = new JSONArray();

        for (FMClassicsMessage message : messages) {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", message.getId());
        jsonObject.put("title", message.getTitle());
        jsonObject.put("message", message.getMessage());
        jsonObject.put("imageUrl", message.getImageUrl());
        jsonObject.put("link", message.getLink());
        jsonObject.put("timestamp", message.getTimestamp());
        jsonObject.put("read", message.isRead());

        jsonArray.put(jsonObject);
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_MESSAGES, jsonArray.toString()).apply();

        } catch (Exception e) {
        e.printStackTrace();
        }
        }
}
