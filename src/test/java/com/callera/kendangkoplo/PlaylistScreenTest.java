/*
 * Opens the real screens through Robolectric, with AudioService bindable through AndroidSystem,
 * and lets the managers and the player do their work. Each test then reads the titles the
 * RecyclerView shows or the state of the refresh item. system.settle() follows every step that
 * hands work to services, before anything is asserted. Every controller opened is kept so it can
 * be destroyed after the test.
 */
package com.callera.kendangkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The playlist jobs of the two screens, through the real screens, managers and player. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * The file the Audio556027 screen is expected to save its expanded playlist to and to load on
     * later openings.
     */
    private static final String FILE = "Audio556027_playlist.json";
    /**
     * Titles the Audio556027 screen shows after expanding its bundled playlist.
     */
    private static final List<String> M3U_TITLES = Arrays.asList("Kendang Koplo 1", "Kendang Koplo 2");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private AndroidSystem system;

    @Before
    public void setUp() {
        // The manager's static playlist is cleared so a screen must load or expand rather than
        // reuse the previous test's playlist.
        Audio556027_PlaylistManager.setCurrentPlaylist(null);
        system = new AndroidSystem().bindable(AudioService.class);
    }

    /** A screen left open runs on into the next test of this sandbox (it moved AudioServiceTest's clock). */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Skips screens a test already destroyed itself, such as the first screen of the
            // opening test.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void openingLoadsTheSavedPlaylistOrExpandsAndSavesTheM3u() throws Exception {
        ActivityController<Audio556027> first = open(Audio556027.class);
        // With no saved file the screen expands and saves, so the file then holds both tracks.
        assertEquals(M3U_TITLES, titles(first.get()));
        assertEquals(M3U_TITLES.size(), saved().size());
        first.pause().stop().destroy();
        // The first screen is closed and its work settled before the file is replaced.
        system.settle();

        save("Saved track");
        // The second opening shows only the single saved track, so a saved file takes precedence
        // over expanding.
        assertEquals(Arrays.asList("Saved track"), titles(open(Audio556027.class).get()));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnTheRefreshItemUntilDoneOrFailed() throws Exception {
        save("Saved track");
        Activity screen = open(Audio556027.class).get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner is the refresh item's expanded action view, shown for as long as the
        // expansion runs.
        assertTrue(refresh.isActionViewExpanded());
        system.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(M3U_TITLES, titles(screen));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Clearing the playlist before the queued expansion runs makes it fail. The test expects
        // ERROR_EXPANDING and the spinner to collapse anyway.
        Audio556027_PlaylistManager.setCurrentPlaylist(null);
        system.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio556027_PlaylistManager.readStatus(app));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void audio556294ShowsItsArraysAndHasNoRefreshItem() {
        Activity screen = open(Audio556294.class).get();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio556294_track_titles)), titles(screen));
        // Audio556294 has no refresh item in its toolbar menu.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(app, screen).putExtra("fromNotification", true)).setup();
        opened.add(controller);
        system.settle();
        return controller;
    }

    private void save(String title) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio556027/playlist_998979_591227_556027", "saved");
        builder.addTracks(app, new String[] {"kendang3.wav"}, new String[] {title}, new String[] {""}, new String[] {"asset"});
        new Playlist.PlaylistLoader(builder.build()).write(app, FILE);
    }

    private Playlist saved() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, FILE);
        return loader.readPlaylist(app);
    }

    private static List<String> titles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Counts only laid-out children, which covers every row of these short lists.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }
}
