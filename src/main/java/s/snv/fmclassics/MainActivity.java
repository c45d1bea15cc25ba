/*
 * Shows the radio's state and forwards the user's controls to RadioService. onCreate finds the
 * views, registers one receiver for the new-message action plus every radio mode action, asks for
 * RECORD_AUDIO, starts and binds the service and begins a one-second refresh loop. Both the
 * receiver and the loop call updateViews, which copies the bound service's getters onto the screen
 * and starts or releases the Visualizer that feeds the VU meter. The shared radioService field is
 * null until the connection arrives and again after unbind, so every control and refresh checks it
 * first. onDestroy undoes the loop, the receiver, the visualizer and the binding.
 */
package s.snv.fmclassics;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * The radio screen: starts and binds RadioService, shows its state and sends it the controls.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Each of these actions, when broadcast, triggers a full updateViews; a mode left out here
     * would only reach the screen at the next one-second refresh.
     */
    private static final String[] RADIO_MODES = {
            RadioService.MODE_CREATED, RadioService.MODE_STARTED, RadioService.MODE_DESTROYED,
            RadioService.MODE_START_PREPARING, RadioService.MODE_PREPARED, RadioService.MODE_CONNECTING,
            RadioService.MODE_BUFFERING_START, RadioService.MODE_BUFFERING_END, RadioService.MODE_COMPLETED,
            RadioService.MODE_STOPPED, RadioService.MODE_ERROR, RadioService.MODE_PLAYING,
            RadioService.MODE_PAUSED, RadioService.MODE_METADATA_UPDATED, RadioService.MODE_ALBUM_UPDATED
    };

    /**
     * Set only while bound; taps that arrive before onServiceConnected are silently dropped by the
     * null checks.
     */
    private RadioService radioService;
    /**
     * Holds bindService's result so unbind calls unbindService only for a binding that was
     * actually made.
     */
    private boolean bound = false;

    private TextView titleTextView, statusTextView, artistTextView, trackTextView, albumTextView, timeTextView;
    private TextView unreadMessagesBadge;
    private ImageView stationImageView;
    private VuMeterView vuMeter;
    /**
     * Null whenever no capture is running; startVisualizer creates one only from null and
     * releaseVisualizer returns it to null.
     */
    private Visualizer visualizer;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs updateViews and then reposts itself every 1000 ms, so the playing time advances even
     * when no broadcast arrives; onDestroy's removeCallbacks is the only thing that ends the loop.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            updateViews();
            handler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for the binder RadioService returns; refreshing at once fills
            // the screen without waiting for the next tick.
            radioService = ((RadioService.RadioBinder) binder).getService();
            updateViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            radioService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new message only changes the badge; every other registered action is a radio mode
            // and refreshes all the views.
            if (FMClassicsMessagingService.ACTION_NEW_MESSAGE.equals(intent.getAction())) {
                updateBadge();
            } else {
                updateViews();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        titleTextView = findViewById(R.id.titleTextView);
        statusTextView = findViewById(R.id.statusTextView);
        artistTextView = findViewById(R.id.artistTextView);
        trackTextView = findViewById(R.id.trackTextView);
        albumTextView = findViewById(R.id.albumTextView);
        timeTextView = findViewById(R.id.timeTextView);
        unreadMessagesBadge = findViewById(R.id.unreadMessagesBadge);
        stationImageView = findViewById(R.id.stationImageView);
        vuMeter = findViewById(R.id.vuMeter);

        findViewById(R.id.PlayButton).setOnClickListener(v -> {
            if (radioService != null) radioService.play();
        });
        findViewById(R.id.PauseButton).setOnClickListener(v -> {
            if (radioService != null) radioService.pause();
        });
        findViewById(R.id.StopButton).setOnClickListener(v -> {
            if (radioService != null) radioService.stop();
        });
        findViewById(R.id.NextButton).setOnClickListener(v -> {
            if (radioService != null) radioService.setNextStation();
        });
        findViewById(R.id.PreviousButton).setOnClickListener(v -> {
            if (radioService != null) radioService.setPreviousStation();
        });
        vuMeter.setOnClickListener(v -> vuMeter.toggleMode());
        findViewById(R.id.messagesButton).setOnClickListener(
                v -> startActivity(new Intent(this, MessagesActivity.class)));

        IntentFilter filter = new IntentFilter(FMClassicsMessagingService.ACTION_NEW_MESSAGE);
        for (String mode : RADIO_MODES) {
            filter.addAction(mode);
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);

        // The Visualizer that feeds the VU meter needs RECORD_AUDIO.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // If the permission is refused, startVisualizer returns early and the meter receives
            // no captured levels.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }

        Intent serviceIntent = new Intent(this, RadioService.class);
        // Started as well as bound, so under Android's service rules the service outlives this
        // binding until stopService is called, as the exit item does.
        startService(serviceIntent);
        bound = bindService(serviceIntent, connection, BIND_AUTO_CREATE);

        // The first refresh runs on the next main-loop pass rather than inside onCreate.
        handler.post(refreshRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume lowers the count after the user returns from the messages screen.
        updateBadge();
    }

    @Override
    protected void onDestroy() {
        // The loop and the receiver go first so neither can call updateViews, and restart the
        // visualizer, after it has been released.
        handler.removeCallbacks(refreshRunnable);
        unregisterReceiver(receiver);
        releaseVisualizer();
        unbind();
        super.onDestroy();
    }

    private void unbind() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        // Cleared even when no binding succeeded, so later taps do nothing.
        radioService = null;
    }

    private void updateBadge() {
        int unread = MessageStorage.getUnreadCount(getApplicationContext());
        unreadMessagesBadge.setText(String.valueOf(unread));
        // At zero the badge is hidden altogether rather than showing 0.
        unreadMessagesBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    private void updateViews() {
        if (radioService == null) {
            return;
        }

        titleTextView.setText(radioService.getCurrentStationName());
        statusTextView.setText(radioService.getStatus());
        artistTextView.setText(radioService.getArtist());
        trackTextView.setText(radioService.getTrack());
        albumTextView.setText(radioService.getAlbum());
        timeTextView.setText(radioService.getPlayingTime());

        Bitmap cover = radioService.getAlbumCover();
        if (cover != null) {
            stationImageView.setImageBitmap(cover);
        } else {
            stationImageView.setImageResource(R.drawable.station_default);
        }

        // Called on every refresh: while playing, startVisualizer does nothing once a capture
        // exists; otherwise the capture is released and both channels drop to zero.
        if (radioService.isPlaying()) {
            startVisualizer();
        } else {
            releaseVisualizer();
            vuMeter.setLevels(0, 0);
        }
    }

    /**
     * Captures the waveform of the service's audio session; its peak drives both meter channels.
     */
    private void startVisualizer() {
        // Only one capture at a time, and none without RECORD_AUDIO.
        if (visualizer != null
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Captures the audio of the service's own player session.
        visualizer = new Visualizer(radioService.getAudioSessionId());
        // Waveform capture only (FFT off), at half the platform's maximum capture rate.
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                // The peak is the largest distance of any sample from the centre value 128; for
                // example a buffer of 128s with a single 192 gives 64.
                int peak = 0;
                for (byte sample : waveform) {
                    // 8-bit unsigned samples centred on 128
                    peak = Math.max(peak, Math.abs((sample & 0xFF) - 128));
                }
                // Maps the peak to about 0 to 1: 64 gives 0.5, a sample of 0 gives 128/128 = 1.0.
                float level = peak / 128f;
                vuMeter.setLevels(level, level);
            }

            @Override
            public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        // Nothing is delivered to the listener until the capture is enabled.
        visualizer.setEnabled(true);
    }

    private void releaseVisualizer() {
        if (visualizer != null) {
            // Frees the native capture; the null lets a later startVisualizer create a fresh one.
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The dialog position in station_names is passed straight to the service as the station
        // id; stop then play restarts the stream on the chosen station.
        if (id == R.id.stations) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_stations)
                    .setItems(R.array.station_names, (dialog, which) -> {
                        if (radioService != null) {
                            radioService.setCurrentStationID(which);
                            radioService.stop();
                            radioService.play();
                        }
                    })
                    .show();
            return true;
        }

        if (id == R.id.facebook) {
            startActivity(new Intent(this, FacebookActivity.class));
            return true;
        }

        if (id == R.id.twitter) {
            startActivity(new Intent(this, TwitterActivity.class));
            return true;
        }

        // The service is stopped while still bound, then unbound before stopService, since a
        // started service that still has a binding is not destroyed by stopService.
        if (id == R.id.exit) {
            if (radioService != null) {
                radioService.stop();
                radioService.exitNotification();
            }
            unbind();
            stopService(new Intent(this, RadioService.class));
            finish();
            return true;
        }

        // Any other item falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
