/*
 * All playback state is touched on the main thread. onStartCommand dispatches the actions;
 * MediaPlayer callbacks arrive on the looper of the thread that created the player, here the main
 * one; and the static playlist hooks post to it. playTrack resolves an index against the held
 * Playlist and either resumes or calls prepare, which resets the one reused player, broadcasts the
 * new track and starts async preparation. onPrepared starts playback, onCompletion asks the
 * playlist for the next track, and onError and fail stop. setState alone changes state, copies it
 * to the playlist, broadcasts it and moves the service in or out of the foreground.
 */
package com.callera.kendangkoplo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: asset tracks, files and URLs. Screens bind to
 * it (action START), hand it their playlist and send it PLAY (extra TRACK_INDEX), PAUSE, STOP, PREV
 * and NEXT. When a track ends, the playlist's repeat and shuffle modes choose the next one. Every
 * change goes out as a local broadcast: STATE_CHANGED (extras STATE, PLAYER_TYPE),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION) after a seek,
 * TRACK_CHANGED and ERROR (ERROR_MESSAGE). While a track is loaded the service runs in the
 * foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepare until onPrepared, or until an error stops playback.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The getters below hand these same action strings to screens that build the command intents.
     */
    static final String ACTION_PLAY = "com.callera.kendangkoplo.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.callera.kendangkoplo.audio.action.PAUSE";
    static final String ACTION_STOP = "com.callera.kendangkoplo.audio.action.STOP";
    static final String ACTION_PREV = "com.callera.kendangkoplo.audio.action.PREV";
    static final String ACTION_NEXT = "com.callera.kendangkoplo.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.callera.kendangkoplo.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.callera.kendangkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.callera.kendangkoplo.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.callera.kendangkoplo.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.callera.kendangkoplo.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.callera.kendangkoplo.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.callera.kendangkoplo.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.callera.kendangkoplo.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.callera.kendangkoplo.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.callera.kendangkoplo.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.callera.kendangkoplo.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.callera.kendangkoplo.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.callera.kendangkoplo.extra.ERROR_MESSAGE";

    /**
     * The channel used by the playback notification, created in buildNotification.
     */
    private static final String CHANNEL_ID = "playback";
    /**
     * Every startForeground call uses this id, so the one notification is updated in place.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The service while it exists, for the playlist managers' static calls. */
    private static volatile AudioService runningService;

    /**
     * Where the next track that gets ready starts, in milliseconds. It is used once and then goes
     * back to 0.
     */
    public int startIndex;

    private boolean restart;
    /**
     * The same object getPlaylist hands out; the service writes its repeatMode, current index and
     * playbackState.
     */
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next reset or release. It guards getDuration,
     * getCurrentPosition and seekTo, because MediaPlayer refuses those calls in other states.
     */
    private boolean prepared;
    /**
     * Set by prepare and cleared by stop.
     */
    private AudioItem currentItem;
    /** The id of the playlist the loaded track came from. */
    private String currentPlaylistId;
    private String title = "";
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Echoed in every STATE_CHANGED. It keeps its last value when an intent does not carry the
     * extra.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    // A PLAY that names a playlist this service does not hold waits here until that playlist is
    // loaded.
    private String pendingPlaylistId;
    /**
     * -1 means "the playlist's current track", as in playTrack.
     */
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;

    /**
     * Called by a playlist manager, on its worker thread, when it has loaded a playlist. A PLAY
     * waiting for that playlist now plays its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting moves the hand-over to the main thread, where all other playback state is
        // changed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // Only the playlist whose id matches the waiting one is taken. For example, with
                // "p2" waiting, a loaded "p1" changes nothing.
                if (service != null && loaded != null && TextUtils.equals(service.pendingPlaylistId, loaded.id)) {
                    int index = service.pendingTrackIndex;
                    // Cleared before playing, so a second load of the same id does not play the
                    // track again.
                    service.clearPendingPlay();
                    service.setPlaylist(loaded);
                    service.playTrack(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, when it has expanded a playlist. A PLAY
     * waiting for that playlist now plays its track, counted in the expanded list.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        // The same hand-over as a load; the waiting index is counted in whatever list is passed.
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static hooks see no service once it is gone.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built around this instance.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Taken from any intent that carries it, before the action is handled.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                // A PLAY with no playlist id, or with the held playlist's id, plays at once; any
                // other waits. A later PLAY for another playlist replaces the waiting one.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    // May be null; then nothing is sent, and the request waits until
                    // onPlaylistLoaded arrives from elsewhere.
                    pendingLoadIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    requestPendingPlaylist();
                } else {
                    playTrack(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                // When previous() returns false, no track is prepared and playback stays as it is.
                if (playlist != null && playlist.previous()) {
                    prepare(playlist.currentItem());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    prepare(playlist.currentItem());
                }
            }
        }
        // If the process is killed, the system does not restart the service by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        if (player != null) {
            // release frees the player's native resources. The field is nulled so that any later
            // prepare builds a new player.
            player.release();
            player = null;
        }
        prepared = false;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With restart, a PLAY of the track that is already loaded from the same playlist starts it
     * over; without, it resumes a paused track and leaves a playing one alone. The same track in
     * another playlist always starts over, under that playlist's title.
     */
    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the loaded track comes from the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasUrl();
    }

    /** True while a track is ready in the player, playing or paused. */
    public boolean hasTrack() {
        return prepared;
    }

    /** The now-playing text: the loaded track's title, or its url when it has none. */
    public String getTitle() {
        return title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In milliseconds; -1 without a track. */
    public int getDuration() {
        // Also -1 while the track is Preparing, since prepared is still false then.
        return prepared ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 without a track. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // Completion arrives in onSeekComplete, which broadcasts POSITION_CHANGED.
            player.seekTo(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * -1 plays the playlist's current track.
     */
    private void playTrack(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            index = playlist.currentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The index is stored even on the resume path below, so the playlist always points at the
        // chosen track.
        playlist.setCurrentIndex(index);
        // For example, with track 3 of "p1" paused and restart false, PLAY 3 in "p1" resumes it,
        // while a playing track is left alone. During Preparing, prepared is false, so the same
        // track is prepared again from the start.
        if (!restart && prepared && AudioItem.isSameTrack(item, currentItem)
                && TextUtils.equals(playlist.id, currentPlaylistId)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // A chosen track leads a new play order, so that every other track plays after it
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // Runs only on a fresh choice, never on a resume.
            playlist.shuffle();
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            // reset returns the reused player to its idle state, so it can take a new data source.
            player.reset();
        }
        prepared = false;
        currentItem = item;
        // Saved for playTrack's same-track check, so the same url in another playlist is prepared
        // again.
        currentPlaylistId = playlist != null ? playlist.id : null;
        title = TextUtils.isEmpty(item.title) ? item.url : item.title;
        // TRACK_CHANGED and the new text go out before the Preparing state, so receivers and the
        // notification built in setState already show the new title.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
        broadcast(text);
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // For example, folder "tracks" with url "a.mp3" opens the asset "tracks/a.mp3";
                // with no folder, the url is used as it is.
                String path = TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url;
                // openFd throws an IOException for an asset stored compressed in the package,
                // which ends in fail().
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A file path or an http URL
                player.setDataSource(item.url);
            }
            // Returns at once; onPrepared or onError follows later on the main looper.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // A PAUSE during Preparing, Paused or Stopped is ignored.
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // reset rather than release, so the same player can be reused by the next PLAY while
            // the service lives.
            player.reset();
        }
        prepared = false;
        currentItem = null;
        setState(PlaybackState.Stopped);
        // The service goes away only once no client is still bound.
        stopSelf();
    }

    private void fail() {
        // The message names the failing track's title and goes out before stop's STATE_CHANGED.
        broadcastError(getString(R.string.error_playing_track, title));
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Used once: for example, 30000 seeks 30 seconds in, and the reset to 0 below means the
        // next track starts at its beginning.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
        }
        startIndex = 0;
        // Playback starts right away; the seek finishes on its own, and onSeekComplete then
        // broadcasts the position.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes pick the next track; past the end without repeat
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist cannot advance, playback stops and the service ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.currentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied to the playlist, so screens holding the same Playlist object see
            // it.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            // Each state other than Stopped posts the notification again, so its icon and text
            // follow the current state; Preparing shows the play icon.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An intent matches only filters that list all of its categories, so every receiver's
        // filter must include CATEGORY_DEFAULT.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the waiting PLAY's load intent, which starts its playlist manager.
     */
    private void requestPendingPlaylist() {
        if (pendingLoadIntent != null) {
            try {
                // If the PendingIntent was cancelled, the waiting request is dropped.
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPendingPlay();
            }
        }
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingLoadIntent = null;
    }

    /**
     * Shows the now-playing text; a tap opens the playlist's screen, which knows by the extra
     * fromNotification that it must not start playback itself.
     */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is created once, at low
        // importance.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? R.drawable.ic_pause_black_24dp
                        : R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(title)
                .setOngoing(true);
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent();
            open.setClassName(this, playlist.activityClassName);
            open.putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its
            // target is refreshed on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
