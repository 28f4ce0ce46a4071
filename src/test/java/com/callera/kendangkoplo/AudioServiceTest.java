/*
 * Drives AudioService as a started service under Robolectric. Each test sends action intents
 * through the service controller, then runs the main looper so the shadow media player prepares,
 * plays and completes tracks on simulated time. setUp registers three 10 s tracks with
 * ShadowMediaPlayer, builds one playlist over them and records every local broadcast in
 * broadcasts, which states() and last() then filter. Assertions check both the service's getters
 * and the shared Playlist object, whose current index and playback state the service keeps up to
 * date. The setUp playlist stays in place until a test replaces it.
 */
package com.callera.kendangkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Titles given to the three tracks in order; the shuffle test compares the set of played
     * titles against these.
     */
    private static final String[] TITLES = {"One", "Two", "Three"};

    /**
     * Every broadcast received, in arrival order; it is never cleared, so each test sees the whole
     * history since setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * The files need not exist: the player shadow answers from the media info registered under
     * each path.
     */
    private String[] paths = new String[3];

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 3; i++) {
            paths[i] = new File(app.getFilesDir(), "track" + i + ".mp3").getPath();
            // The device's player knows each track: 10 s long, ready at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[i]), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        playlist = newPlaylist("list");
        IntentFilter filter = new IntentFilter();
        // Only these action suffixes reach broadcasts; for an action left out here, last() would
        // always return null.
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.callera.kendangkoplo.broadcast." + action);
        }
        // An IntentFilter matches only if it holds every category the intent carries, so this
        // admits broadcasts tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created, so broadcasts sent from its onCreate are
        // captured too.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs onCreate only; the service gets no start command until send() or a test
        // calls startCommand.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    /**
     * The id serves as both id and name; every track gets an empty description and the source type
     * "file".
     */
    private Playlist newPlaylist(String id) {
        return new Playlist.PlaylistBuilder(id, id).addTracks(app, paths, TITLES,
                new String[]{"", "", ""}, new String[]{"file", "file", "file"}).build();
    }

    /**
     * A negative track leaves the TRACK_INDEX extra out, as PAUSE, STOP, NEXT and PREV need. Every
     * command uses flags 0 and start id 1, and idle() afterwards runs the player callbacks and
     * broadcasts the command posted.
     */
    private void send(String action, int track) {
        Intent intent = new Intent("com.callera.kendangkoplo.audio.action." + action, null, app, AudioService.class);
        if (track >= 0) {
            intent.putExtra("com.callera.kendangkoplo.extra.TRACK_INDEX", track);
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void idle() {
        // Runs only tasks already due; the clock does not move, so playback position stays put
        // until idleFor is used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matching by suffix, this collects the STATE extra of every state broadcast in the order
     * sent.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.callera.kendangkoplo.extra.STATE"));
            }
        }
        return states;
    }

    /**
     * The loop keeps going past matches, so the latest broadcast with this exact action wins; null
     * if none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.callera.kendangkoplo.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    /** Plays the current track to its end. */
    private void finishTrack() {
        // 10000 ms equals the track length set in setUp, so the clock reaches the end even from
        // position 0 and the player's completion moves the service on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
    }

    @Test
    public void playPlaysTheTrackAndBroadcastsIt() {
        send("PLAY", 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.hasTrack());
        assertEquals("Two", service.getTitle());
        assertEquals(10000, service.getDuration());
        assertEquals(1, playlist.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // With no preparation delay, 1000 ms of looper time moves the shadow player's position by
        // exactly 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, service.getCurrentPosition());
        // Exactly two states so far: nothing else was broadcast before Preparing or between.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(last("STATE_CHANGED").hasExtra("com.callera.kendangkoplo.extra.PLAYER_TYPE"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.callera.kendangkoplo.extra.NOW_PLAYING_TEXT"));

        // Called directly rather than by intent; idle() is still needed because
        // LocalBroadcastManager delivers through a main-looper handler.
        service.seekTo(4000);
        idle();
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra("com.callera.kendangkoplo.extra.SEEK_POSITION", -1));
    }

    @Test
    public void pauseResumeAndStop() {
        send("PLAY", 0);
        // No time passes between play and seek, so the position is exactly 3000 before the pause.
        service.seekTo(3000);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // The device's player stands still while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3000, service.getCurrentPosition());

        // PLAY of the paused track resumes it where it was
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(3000, service.getCurrentPosition());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

        // STOP releases the track: position -1, no current item, and the service stops itself.
        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPrevChangeTrack() {
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals(1, playlist.currentIndex());
        assertEquals("Two", service.getTitle());
        assertTrue(service.isPlaying());
        // From index 1 the first PREV reaches 0; the second would go before the start.
        send("PREV", -1);
        send("PREV", -1);
        // Before the first track without repeat: stays on the first
        assertEquals(0, playlist.currentIndex());
        assertEquals("One", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // Starting on the middle track: the first finish moves to Three, the second runs off the
        // end.
        send("PLAY", 1);
        finishTrack();
        assertEquals("Three", service.getTitle());
        finishTrack();
        // Repeat off: the last track ends playback
        assertTrue(service.isStopped());

        // Set before PLAY restarts the stopped service on index 2, so completion replays that same
        // track.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        finishTrack();
        assertEquals(2, playlist.currentIndex());
        assertTrue(service.isPlaying());

        // Switched while the last track plays: on completion ALL_TRACKS wraps index 2 round to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.currentIndex());
        assertEquals("One", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleEndsAfterEveryTrackPlayedOnce() {
        send("PLAY", 1);
        // Shuffle switched on while a track plays, as the screens do it
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<String> played = new HashSet<>();
        // add() returns false on a repeated title and fails at once, so at most three tracks
        // finish before the loop stops or fails.
        while (service.isPlaying()) {
            assertTrue(played.add(service.getTitle()));
            finishTrack();
        }
        // All three titles, so the track already playing when shuffle was switched on counts as
        // played.
        assertEquals(Set.of(TITLES), played);
        assertTrue(service.isStopped());
    }

    @Test
    public void playerErrorBroadcastsErrorAndStops() {
        String path = new File(app.getFilesDir(), "broken.mp3").getPath();
        // The player shadow throws this IOException when the service sets this path as its data
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        // Replaces the setUp playlist with one holding only the unreadable file, titled Broken,
        // which the error text quotes.
        service.setPlaylist(new Playlist.PlaylistBuilder("bad", "bad").addTracks(app, new String[]{path},
                new String[]{"Broken"}, new String[]{""}, new String[]{"file"}).build());
        send("PLAY", 0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Broken",
                last("ERROR").getStringExtra("com.callera.kendangkoplo.extra.ERROR_MESSAGE"));
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsManagerToLoadIt() {
        // The load request is wrapped below in an immutable PendingIntent that the service fires
        // on its own.
        Intent load = Audio556027_PlaylistManager.createLoadIntent(app, "other.json");
        Intent play = new Intent("com.callera.kendangkoplo.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.callera.kendangkoplo.extra.TRACK_INDEX", 2);
        // "other" differs from the current playlist's id "list", so index 2 cannot be played yet.
        play.putExtra("com.callera.kendangkoplo.extra.PLAYLIST_ID", "other");
        play.putExtra("com.callera.kendangkoplo.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // Sent directly rather than through send(), which can add no extras but TRACK_INDEX.
        controller.withIntent(play).startCommand(0, 1);
        idle();

        // Nothing plays; instead the fired PendingIntent shows up as the next service the app
        // started.
        assertFalse(service.hasTrack());
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // Its id matches the PLAYLIST_ID extra; onPlaylistLoaded is static, and handing it this
        // playlist completes the waiting PLAY: the service takes this very object, checked by
        // identity, and plays the remembered index 2.
        Playlist other = newPlaylist("other");
        AudioService.onPlaylistLoaded(other);
        idle();
        assertTrue(service.getPlaylist() == other);
        assertEquals("Three", service.getTitle());
        assertTrue(service.isPlaying());
    }
}
