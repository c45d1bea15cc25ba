package s.snv.fmclassics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Looks a song up in the iTunes Search API and downloads its cover. The search address is the
 * "itunes.search.url" system property, the iTunes one by default.
 */
public class iTunesCoverArt {

    /** The album of the last song whose cover was found. */
    public static String album = "";

    /**
     * Returns the first match's artwork, or null when nothing matches or the search or the
     * download fails.
     */
    public static Bitmap getCoverImage(String artist, String track) {
        try {
            String searchUrl = System.getProperty("itunes.search.url", "https://itunes.apple.com/search");
            // Artist and track form one URL-encoded term, e.g. "Ludwig van Beethoven" and "Fur
            // Elise" give "Ludwig+van+Beethoven+Fur+Elise".
            String term = URLEncoder.encode(artist + " " + track, "UTF-8");

            String reply;
            // limit=1 keeps only the first match.
            try (InputStream in = new URL(searchUrl + "?term=" + term + "&entity=song&limit=1").openStream()) {
                // "\\A" makes the whole reply one token. An empty reply throws, so the method
                // returns null.
                reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }

            JSONArray results = new JSONObject(reply).getJSONArray("results");
            if (results.length() == 0) {
                return null;
            }

            JSONObject match = results.getJSONObject(0);
            Bitmap cover;
            // A result without artworkUrl100 throws, so the method returns null.
            try (InputStream in = new URL(match.getString("artworkUrl100")).openStream()) {
                cover = BitmapFactory.decodeStream(in);
            }

            // album changes only when a cover was decoded, so a failed lookup leaves the previous
            // song's album in place.
            if (cover != null) {
                album = match.optString("collectionName", "");
            }
            return cover;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
