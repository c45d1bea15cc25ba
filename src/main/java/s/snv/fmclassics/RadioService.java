/*
 * Runs internet radio playback in an Android service that activities bind to through RadioBinder,
 * wrapping a media3 ExoPlayer whose listener turns player state changes into status text, flag
 * updates and package-local broadcasts whose actions are the MODE_ constants. Callers drive it
 * with play, pause, stop and the next/previous station methods; play prepares the current
 * station's stream the first time and afterwards only resumes. Station names, URLs and types come
 * from three parallel resource arrays indexed by current_station_id, which is persisted in the
 * default shared preferences. A main-thread handler ticks once a second to build the elapsed
 * playing time, and metadata changes start a background cover-art lookup whose result is applied
 * back through that handler. Most listener callbacks also refresh the foreground notification.
 */
package s.snv.fmclassics;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Locale;

public class RadioService extends Service {

    // Intent modes
    public static final String MODE_CREATED = "CREATED";
    public static final String MODE_STARTED = "STARTED";
    public static final String MODE_DESTROYED = "DESTROYED";

    public static final String MODE_START_PREPARING = "START_PREPARING";
    public static final String MODE_PREPARED = "PREPARED";
    public static final String MODE_CONNECTING = "CONNECTING";
    public static final String MODE_BUFFERING_START = "BUFFERING_START";
    public static final String MODE_BUFFERING_END = "BUFFERING_END";
    public static final String MODE_COMPLETED = "COMPLETED";
    public static final String MODE_STOPPED = "STOPPED";
    public static final String MODE_ERROR = "ERROR";

    /**
     * PLAYING and PAUSED come from onIsPlayingChanged, and PAUSED also from pause(), so a receiver
     * can get PAUSED twice for one pause.
     */
    public static final String MODE_PLAYING = "PLAYING";
    public static final String MODE_PAUSED = "PAUSED";

    public static final String MODE_METADATA_UPDATED = "METADATA_UPDATED";
    public static final String MODE_ALBUM_UPDATED = "ALBUM_UPDATED";

    /**
     * Used both when creating the channel on Android O and later and when building each
     * notification.
     */
    public static final String CHANNEL_ID = "fmclassics_radio";
    /**
     * One fixed id, so every showNotification call replaces the same foreground notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 12345;

    private ExoPlayer player;
    private SharedPreferences preferences;
    /**
     * Parallel arrays: index i in each one describes the same station, and current_station_id
     * indexes all three.
     */
    private String[] station_names;
    private String[] station_urls;
    private String[] station_types;

    private final IBinder binder = new RadioBinder();
    /**
     * Restored from preferences in onCreate and written back by setCurrentStationID.
     */
    private int current_station_id = 0;

    /**
     * isPrepared means the player reached READY since the last prepare, stop, end or error;
     * isPreparingStarted marks a prepare or rebuffer in progress; isRadioPlaying mirrors the
     * player's playing state and gates the timer.
     */
    private boolean isPrepared = false;
    private boolean isPreparingStarted = false;
    private boolean isRadioPlaying = false;

    /**
     * Localized text for the UI, read through getStatus; listener callbacks and the control
     * methods overwrite it.
     */
    private String status = "";

    private Bitmap albumCover = null;
    private String album = "";
    private String artist = "";
    private String track = "";

    /**
     * Seconds played in the current session; -1 means no session, which the timer turns into 0 on
     * its first playing tick.
     */
    private int timeCounter = -1;
    /**
     * Formatted form of timeCounter, refreshed only by the timer tick and reset by stop.
     */
    private String playingTime = "00:00:00";
    private Handler handler = new Handler();

    /**
     * Counts only ticks where isRadioPlaying is true, so paused or buffering time is not added.
     * Example: after a first READY sets timeCounter to 0, three playing ticks give 3 and
     * "00:00:03".
     */
    private final Runnable timerRunnable = new Runnable() {
        public void run() {
            if (isRadioPlaying) {
                if (timeCounter == -1) {
                    timeCounter = 0;
                }

                timeCounter++;
                playingTime = formatSeconds(timeCounter);
            }

            // Rescheduled unconditionally so the loop keeps running while stopped; onDestroy
            // removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Example: 3725 seconds gives 1 hour, 125 % ... remainder 125 into 2 minutes, and 5 seconds,
     * so "01:02:05"; hours are not wrapped at 24, and Locale.US keeps ASCII digits.
     */
    private String formatSeconds(int seconds) {
        int hrs = seconds / 3600;
        int mins = (seconds % 3600) / 60;
        int secs = seconds % 60;

        return String.format(Locale.US, "%02d:%02d:%02d", hrs, mins, secs);
    }

    /**
     * The MODE_ value becomes the intent action, and setPackage limits delivery to receivers in
     * this app.
     */
    private void broadcast(String mode) {
        Intent intent = new Intent(mode);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        station_names = getResources().getStringArray(R.array.station_names);
        station_urls = getResources().getStringArray(R.array.station_urls);
        station_types = getResources().getStringArray(R.array.station_types);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the station chosen last time, defaulting to the first.
        current_station_id = preferences.getInt("current_station_id", 0);

        // Starts the once-a-second timer loop for the service's lifetime.
        handler.post(timerRunnable);

        // The channel has to exist before showNotification calls startForeground on Android O and
        // later.
        createNotificationChannel();

        // Passing true to setAudioAttributes below lets the player request and give up audio focus
        // itself.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();

        // Buffer sizes in milliseconds: keep at least 30 s and at most 60 s buffered, start
        // playback once 5 s are buffered, and resume after a rebuffer once 10 s are buffered.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(30000, 60000, 5000, 10000)
                .build();

        // setHandleAudioBecomingNoisy makes the player pause when audio output becomes noisy, such
        // as headphones being unplugged.
        player = new ExoPlayer.Builder(this)
                .setAudioAttributes(audioAttributes, true)
                .setHandleAudioBecomingNoisy(true)
                .setLoadControl(loadControl)
                .build();

        // Callbacks arrive on the thread the player was built on, the one running onCreate, which
        // is the same thread the timer and the cover-art result run on.
        player.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int playbackState) {

                // Covers both the first load after prepare and any later rebuffer; both show the
                // buffering status and send BUFFERING_START.
                if (playbackState == Player.STATE_BUFFERING) {
                    isPreparingStarted = true;
                    setStatus(getString(R.string.status_buffering));
                    broadcast(MODE_BUFFERING_START);
                    showNotification();
                }

                if (playbackState == Player.STATE_READY) {
                    // started is true only on the first READY since prepare, stop, end or an error
                    // cleared isPrepared; a READY after a rebuffer leaves it false.
                    boolean started = !isPrepared;
                    isPrepared = true;
                    isPreparingStarted = false;

                    // READY with playWhenReady after prepare means playback is starting, so the
                    // session timer restarts from zero; a rebuffer keeps counting.
                    if (player.getPlayWhenReady()) {
                        if (started) {
                            timeCounter = 0;
                        }
                        setStatus(getString(R.string.status_playing));
                    } else {
                        setStatus(getString(R.string.status_ready));
                    }

                    // Sent on every READY, rebuffers included, so receivers can pair it with
                    // BUFFERING_START.
                    broadcast(MODE_BUFFERING_END);
                    showNotification();
                }

                // Only the playing flag is cleared here; stop() and onPlayerError reset the other
                // flags themselves.
                if (playbackState == Player.STATE_IDLE) {
                    isRadioPlaying = false;
                }

                // Reaching the end of the stream ends the session: the timer is reset and, with
                // isPrepared false, the next play() goes through prepare() again.
                if (playbackState == Player.STATE_ENDED) {
                    isRadioPlaying = false;
                    isPrepared = false;
                    timeCounter = -1;

                    setStatus(getString(R.string.status_stopped));
                    broadcast(MODE_COMPLETED);
                }
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

                // Empty strings stand for a missing artist or title.
                String newArtist = "";
                String newTrack = "";

                if (mediaMetadata.artist != null) {
                    newArtist = mediaMetadata.artist.toString().trim();
                }

                if (mediaMetadata.title != null) {
                    newTrack = mediaMetadata.title.toString().trim();
                }

                // When only a title is given, the first of these separators that occurs after
                // position 0 splits it into artist and track; separators are tried in list order,
                // not by position. Example: "Bach - Air" gives artist "Bach" and track "Air".
                if (newArtist.isEmpty() && !newTrack.isEmpty()) {
                    String[] separators = new String[]{" - ", " – ", " — "};

                    for (String separator : separators) {
                        int position = newTrack.indexOf(separator);
                        if (position > 0) {
                            newArtist = newTrack.substring(0, position).trim();
                            newTrack = newTrack.substring(position + separator.length()).trim();
                            break;
                        }
                    }
                }

                // Metadata with neither field leaves the previous artist, track and cover in
                // place.
                if (newArtist.isEmpty() && newTrack.isEmpty()) {
                    return;
                }

                artist = newArtist;
                track = newTrack;

                // The old album and cover belong to the previous track, so they are cleared before
                // the new lookup starts.
                album = "";
                albumCover = null;

                broadcast(MODE_METADATA_UPDATED);
                fetchAlbumCover(artist, track);
                showNotification();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The isPrepared check keeps stop() from being reported as a pause, because stop()
                // clears isPrepared before the player reports that it is not playing.
                isRadioPlaying = isPlaying;
                if (isPlaying) {
                    setStatus(getString(R.string.status_playing));
                    broadcast(MODE_PLAYING);
                } else if (isPrepared) {
                    setStatus(getString(R.string.status_paused));
                    broadcast(MODE_PAUSED);
                }

                showNotification();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // All flags are cleared so the next play() calls prepare() instead of
                // player.play().
                isRadioPlaying = false;
                isPrepared = false;
                isPreparingStarted = false;

                setStatus(getString(R.string.status_error));
                broadcast(MODE_ERROR);
                showNotification();
            }
        });

        broadcast(MODE_CREATED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        showNotification();
        broadcast(MODE_STARTED);

        return START_STICKY;
    }


    /**
     * Loads the current station's URL into the player with playWhenReady set, so the player starts
     * by itself once READY; the listener takes over from BUFFERING on. Without a connection it
     * only reports an error and leaves the player untouched.
     */
    public void prepare() {

        if (!hasConnectivity()) {
            setStatus(getString(R.string.status_noconnection));
            broadcast(MODE_ERROR);
            return;
        }

        try {
            isPreparingStarted = true;
            isPrepared = false;

            setStatus(getString(R.string.status_connecting));
            broadcast(MODE_CONNECTING);

            String streamUrl = getCurrentStationURL();
            MediaItem mediaItem = MediaItem.fromUri(streamUrl);

            player.setMediaItem(mediaItem);
            player.setPlayWhenReady(true);
            player.prepare();

            showNotification();

        } catch (Exception e) {
            e.printStackTrace();
            isPreparingStarted = false;

            setStatus(getString(R.string.status_error));
            broadcast(MODE_ERROR);
        }
    }

    /**
     * Asks the player rather than isRadioPlaying, and is false once onDestroy has released the
     * player.
     */
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public boolean isPreparingStarted() {
        return isPreparingStarted;
    }

    /**
     * Resumes an already prepared stream, otherwise starts a fresh prepare; the connectivity check
     * runs first in both cases.
     */
    public void play() {
        if (!hasConnectivity()) {
            setStatus(getString(R.string.status_noconnection));
            broadcast(MODE_ERROR);
            return;
        }

        if (player == null) {
            return;
        }

        if (isPrepared) {
            player.play();
        } else {
            prepare();
        }
    }

    /**
     * Flags, status and broadcast are set at once instead of waiting for onIsPlayingChanged, which
     * sends another PAUSED if the player was playing.
     */
    public void pause() {

        if (player != null) {
            player.pause();
        }

        isRadioPlaying = false;
        setStatus(getString(R.string.status_paused));

        broadcast(MODE_PAUSED);
    }

    /**
     * Flags are reset before player.stop so callbacks it triggers see isPrepared false; clearing
     * media items means the next prepare must set the URL again, and stopForeground(true) removes
     * the notification.
     */
    public void stop() {
        timeCounter = -1;
        playingTime = "00:00:00";

        isPrepared = false;
        isPreparingStarted = false;
        isRadioPlaying = false;

        if (player != null) {
            try {
                player.stop();
                player.clearMediaItems();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        resetMetadata();

        setStatus(getString(R.string.status_stopped));
        broadcast(MODE_STOPPED);

        stopForeground(true);
    }

    public int getCurrentStationID() {

        return current_station_id;
    }

    /**
     * Any negative id maps to the last station and any id at or past the end maps to the first;
     * with 5 stations, -1 gives 4 and 7 gives 0. An empty station list leaves the current id
     * unchanged.
     */
    public void setCurrentStationID(int id) {

        if (station_urls == null || station_urls.length == 0) {
            return;
        }

        if (id < 0) {
            id = station_urls.length - 1;
        }

        if (id >= station_urls.length) {
            id = 0;
        }

        current_station_id = id;
        // apply() writes asynchronously; onCreate reads the value on the next start.
        preferences.edit().putInt("current_station_id", current_station_id).apply();
    }

    public String getCurrentStationName() {
        if (station_names == null || station_names.length == 0) {
            return "";
        }
        return station_names[current_station_id];
    }

    public String getCurrentStationURL() {
        if (station_urls == null || station_urls.length == 0) {
            return "";
        }
        return station_urls[current_station_id];
    }

    public String getCurrentStationType() {
        if (station_types == null || station_types.length == 0) {
            return "";
        }
        return station_types[current_station_id];
    }

    /**
     * Same as setNextStation, including the restart of playback.
     */
    public void setCurrentStationURL2nextSlot() {
        setNextStation();
    }

    public int getTotalStationNumber() {
        if (station_urls == null) {
            return 0;
        }

        return station_urls.length;
    }

    /**
     * Moves to the following station, wrapping to 0 after the last, then restarts playback on it:
     * stop() ends the old session and clears metadata, prepare() loads the new URL. Example: with
     * 4 stations and id 3, next is 0.
     */
    public void setNextStation() {

        if (getTotalStationNumber() == 0) {
            return;
        }

        setStatus("");

        int next = current_station_id + 1;

        if (next >= getTotalStationNumber()) {
            next = 0;
        }

        setCurrentStationID(next);

        stop();
        prepare();
    }

    /**
     * Mirror of setNextStation: with 4 stations and id 0, previous becomes 3.
     */
    public void setPreviousStation() {

        if (getTotalStationNumber() == 0) {
            return;
        }

        setStatus("");

        int previous = current_station_id - 1;

        if (previous < 0) {
            previous = getTotalStationNumber() - 1;
        }

        setCurrentStationID(previous);

        stop();
        prepare();
    }


    public String getStatus() {

        return status;
    }

    /**
     * Only stores the text; nothing is broadcast, so callers send their own MODE_ intent.
     */
    public void setStatus(String newStatus) {

        status = newStatus;
    }

    public Bitmap getAlbumCover() {
        return albumCover;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getTrack() {
        return track;
    }

    public String getPlayingTime() {
        return playingTime;
    }

    /**
     * -1 stands for no player, after onDestroy has released it.
     */
    public int getAudioSessionId() {
        if (player != null) {
            return player.getAudioSessionId();
        }
        return -1;
    }

    /**
     * null is stored as an empty string, so these setters never store null.
     */
    public void setAlbum(String value) {
        album = value == null ? "" : value;
    }

    public void setArtist(String value) {
        artist = value == null ? "" : value;
    }

    public void setTrack(String value) {
        track = value == null ? "" : value;
    }

    /**
     * Clears the text fields and cover and announces it with METADATA_UPDATED; stop() calls this.
     */
    public void resetMetadata() {

        album = "";
        artist = "";
        track = "";
        albumCover = null;

        broadcast(MODE_METADATA_UPDATED);
    }

    /**
     * The cover lookup runs off the main thread; the result is set on the main thread, and only
     * if the track it was looked up for is still the current one.
     */
    private void fetchAlbumCover(final String artist, final String track) {

        new Thread(new Runnable() {

            public void run() {
                try {
                    // Blocking lookup, kept off the main thread; a null result leaves the cleared
                    // cover and album as they are.
                    final Bitmap cover = iTunesCoverArt.getCoverImage(artist, track);

                    if (cover != null) {
                        final String coverAlbum = iTunesCoverArt.album;

                        handler.post(new Runnable() {
                            public void run() {
                                // RadioService.this is needed because the parameters artist and
                                // track shadow the fields of the same name.
                                if (artist.equals(RadioService.this.artist) && track.equals(RadioService.this.track)) {
                                    albumCover = cover;
                                    album = coverAlbum;
                                    broadcast(MODE_ALBUM_UPDATED);
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the same binder every time; clients call getService on it to reach this instance
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {

        // Removing the timer first stops it from rescheduling itself after the service is gone.
        handler.removeCallbacks(timerRunnable);

        try {
            if (player != null) {
                // Set to null after release so isPlaying, play, pause, stop and getAudioSessionId
                // see no player.
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        broadcast(MODE_DESTROYED);

        super.onDestroy();
    }

    /**
     * Drops foreground state and cancels the notification by its id; the player itself is not
     * touched.
     */
    public void exitNotification() {

        try {
            stopForeground(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure, including a missing connectivity service, counts as offline; only the active
     * network's connected state is checked.
     */
    private boolean hasConnectivity() {

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return false;
            }

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            return activeNetwork != null && activeNetwork.isConnected();

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Channels exist only from Android O on, so earlier versions return early; low importance
     * posts without sound.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW
        );

        channel.setDescription("Reproducción de FM Classics");

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the notification and enters or refreshes foreground state with it. The text is the
     * station name, replaced by the artist when known, with " - track" appended when a title
     * exists. Example: artist "Bach" and track "Air" give "Bach - Air"; no artist and track "Air"
     * give the station name plus " - Air".
     */
    public void showNotification() {

        try {
            Intent notificationIntent = new Intent(this, MainActivity.class);

            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a
            // new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
            // UPDATE_CURRENT refreshes the existing one in place.
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    pendingFlags
            );

            String notificationText = getCurrentStationName();

            if (artist != null && artist.length() > 0) {
                notificationText = artist;
            }

            if (track != null && track.length() > 0) {
                notificationText = notificationText + " - " + track;
            }

            // Ongoing only while playing; setOnlyAlertOnce keeps the frequent updates from
            // alerting again.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setContentIntent(pendingIntent)
                    .setOngoing(isRadioPlaying)
                    .setOnlyAlertOnce(true);

            startForeground(NOTIFICATION_ID, builder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local binder: it hands same-process clients the service object itself.
     */
    public class RadioBinder extends Binder {

        public RadioService getService() {

            return RadioService.this;
        }
    }
}
