/*
 * Drives the three playlist manager services through LOAD, EXPAND, SAVE and CANCEL by calling each
 * one's onHandleIntent directly, then checks the single local broadcast that comes back and the
 * status the manager stores. A receiver registered before every test collects all five broadcast
 * kinds of all three screens into received. expect() idles the main looper so
 * LocalBroadcastManager delivers, then takes exactly one entry. The managers keep their playlist
 * in static state, so it is cleared before each test. The private helpers map an index 0 to 2 onto
 * each manager's own static accessors. Files go to the app's private files directory, which all
 * loops share.
 */
package com.callera.kendangkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each job of the three playlist managers, with the intents and broadcasts the screens use. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras carry one prefix for all three managers. Actions and broadcasts differ per screen
     * through prefix(), so load(0, ...) and load(2, ...) use the same extra keys.
     */
    private static final String EXTRA = "com.callera.kendangkoplo.PlaylistManager.extra.";
    /**
     * The index m in every loop selects SCREENS[m], and service, handle, readStatus, current and
     * setCurrent select the matching manager by the same index, so this order must stay in step
     * with those helpers.
     */
    private static final String[] SCREENS = {"Audio556027", "Audio556292", "Audio556294"};
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000. It is used as the MAX_AGE extra
     * and to date a file one day and one hour in the past.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver. expect() demands exactly one entry per check, so
     * an unexpected extra broadcast fails the next check.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        // One filter for 3 screens times 5 broadcast names, which is 15 actions, so a wrong
        // screen's broadcast is also caught and fails the action check.
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
                filter.addAction(prefix(screen) + "broadcast." + name);
            }
        }
        // IntentFilter requires every category an intent carries to be in the filter, so this lets
        // broadcasts sent with CATEGORY_DEFAULT still match. Intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The managers' playlists are static and outlive a test. Tests that expect ERROR_EXPANDING
        // or ERROR_SAVING on their first call rely on starting with none.
        for (int m = 0; m < 3; m++) {
            setCurrent(m, null);
        }
    }

    @After
    public void stopListening() {
        // LocalBroadcastManager is a per-application singleton, so without this the receiver would
        // stay registered and gather broadcasts meant for later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadGivesThePlaylistOrWhyNot() throws Exception {
        // Written through the loader so the file has exactly the format the managers read back.
        new Playlist.PlaylistLoader(playlist("p")).write(app, "ok.json");
        // Malformed JSON, so the test can tell ERROR_LOADING apart from NOT_FOUND.
        writeFile("bad.json", "{not json");
        for (int m = 0; m < 3; m++) {
            // A fresh service per manager, while the files written above and the stored status are
            // shared across loops.
            Service service = service(m);
            handle(service, load(m, "ok.json", null));
            assertEquals("p", expect(m, "PLAYLIST_LOADED", PlaylistStatus.FRESH).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(2, current(m).size());
            handle(service, load(m, "missing.json", null));
            expect(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
            handle(service, load(m, "bad.json", null));
            expect(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
            // An empty filename is expected to give the ERROR broadcast, not PLAYLIST_NOT_LOADED
            // like the missing and malformed files.
            handle(service, load(m, "", null));
            expect(m, "ERROR", PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void aFileOlderThanMaxAgeOrFromTheFutureIsStale() throws Exception {
        long now = System.currentTimeMillis();
        // Raw JSON lets savedTimeMillis be set to any instant. This one is now minus 86,400,000
        // minus 3,600,000, so 25 hours old, past a one-day limit.
        writeFile("old.json", "{\"savedTimeMillis\":" + (now - DAY - 3600000L) + ",\"playlist\":{\"id\":\"p\",\"items\":[]}}");
        // One hour ahead of now, which a one-day limit must also reject.
        writeFile("future.json", "{\"savedTimeMillis\":" + (now + 3600000L) + ",\"playlist\":{\"id\":\"p\",\"items\":[]}}");
        // One hour old, inside the default one-day limit.
        writeFile("recent.json", "{\"savedTimeMillis\":" + (now - 3600000L) + ",\"playlist\":{\"id\":\"p\",\"items\":[]}}");
        for (int m = 0; m < 3; m++) {
            Service service = service(m);
            handle(service, load(m, "old.json", DAY));
            expect(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
            handle(service, load(m, "future.json", DAY));
            expect(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
            // Without the extra the limit is one day; 0 accepts any age.
            handle(service, load(m, "recent.json", null));
            expect(m, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
            handle(service, load(m, "old.json", 0L));
            expect(m, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        }
    }

    @Test
    public void expandReplacesTheAssetPlaylistByItsTracksAndSaves() throws Exception {
        // Every MediaPlayer source reports a 500 ms duration and no preparation delay, so
        // AudioService can prepare tracks without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // One audio service serves all three loops and is destroyed after them.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (int m = 0; m < 3; m++) {
            Service service = service(m);
            handle(service, expand(m));
            expect(m, "ERROR", PlaylistStatus.ERROR_EXPANDING);

            // A playlist with no tracks but a description. The expansion must keep the description
            // while filling in tracks; ids are p0, p1 and p2.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p" + m, "Kendang");
            builder.description = "described";
            setCurrent(m, builder.build());
            // A PLAY of that playlist waits in the audio service
            audio.withIntent(new Intent("com.callera.kendangkoplo.audio.action.PLAY")
                    .putExtra("com.callera.kendangkoplo.extra.PLAYLIST_ID", "p" + m)
                    .putExtra("com.callera.kendangkoplo.extra.TRACK_INDEX", 1)).startCommand(0, m + 1);
            // The first expand in this loop found no playlist, because listen() cleared it. This
            // one finds the playlist just set.
            handle(service, expand(m));
            // Expanding with SAVE_AFTER_EXPANDING sends two broadcasts, PLAYLIST_EXPANDED then
            // PLAYLIST_SAVED. The first is checked and removed by hand so expect() sees only the
            // second.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(prefix(SCREENS[m]) + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
            assertEquals("p" + m, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            received.remove(0);
            expect(m, "PLAYLIST_SAVED", PlaylistStatus.SAVED);

            Playlist expanded = current(m);
            assertEquals("described", expanded.description);
            // Every manager gets its tracks from the Audio556027 arrays that expand() passes, so
            // index 1 is kendang2.wav for all three.
            assertEquals(2, expanded.size());
            AudioItem second = expanded.getItem(1);
            assertEquals("kendang2.wav", second.url);
            assertEquals("Kendang Koplo 2", second.title);
            assertTrue(second.isAsset());
            // x.json is rewritten in each loop by the save that follows the expansion.
            assertEquals(2, read("x.json").size());
            // The waiting PLAY plays its track of the expanded playlist
            assertTrue(audio.get().getPlaylist() == expanded);
            assertEquals("Kendang Koplo 2", audio.get().getTitle());
        }
        audio.destroy();
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (int m = 0; m < 3; m++) {
            Service service = service(m);
            // No playlist is current yet, so saving fails with ERROR_SAVING.
            handle(service, save(m, "s" + m + ".json"));
            expect(m, "ERROR", PlaylistStatus.ERROR_SAVING);
            setCurrent(m, playlist("p"));
            // With a playlist present, an empty filename still fails with ERROR_SAVING.
            handle(service, save(m, ""));
            expect(m, "ERROR", PlaylistStatus.ERROR_SAVING);
            handle(service, save(m, "s" + m + ".json"));
            expect(m, "PLAYLIST_SAVED", PlaylistStatus.SAVED);
            assertEquals("kendang1.wav", read("s" + m + ".json").getItem(0).url);
        }
    }

    @Test
    public void cancelWinsOverALoadOrExpansionButNotOverASave() throws Exception {
        new Playlist.PlaylistLoader(playlist("p")).write(app, "ok.json");
        for (int m = 0; m < 3; m++) {
            Service service = service(m);
            // Sent through onStartCommand rather than handle(). The test then expects both the
            // following load and the following expansion to report cancellation, while the save
            // after them still succeeds.
            service.onStartCommand(new Intent(prefix(SCREENS[m]) + "action.CANCEL"), 0, 1);
            handle(service, load(m, "ok.json", null));
            expect(m, "ERROR", PlaylistStatus.CANCELLED_LOADING);
            setCurrent(m, playlist("p"));
            handle(service, expand(m));
            expect(m, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
            handle(service, save(m, "c.json"));
            expect(m, "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        }
    }

    private static String prefix(String screen) {
        // Actions are this prefix plus "action.X" and broadcasts this prefix plus "broadcast.X",
        // for the given screen.
        return "com.callera.kendangkoplo." + screen + ".PlaylistManager.";
    }

    /** Idles the main looper, takes the one broadcast sent, and checks it and the stored status. */
    private Intent expect(int m, String broadcast, PlaylistStatus status) {
        // LocalBroadcastManager delivers on the main looper, so pending broadcasts reach the
        // receiver only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        Intent intent = received.remove(0);
        assertEquals(prefix(SCREENS[m]) + "broadcast." + broadcast, intent.getAction());
        // The STATUS extra is checked only when a broadcast carries it, but the stored status is
        // always compared.
        if (intent.hasExtra(EXTRA + "STATUS")) {
            assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(status, readStatus(m));
        return intent;
    }

    private Intent load(int m, String filename, Long maxAge) {
        Intent intent = new Intent(prefix(SCREENS[m]) + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
        // A null maxAge leaves the extra out, so the manager applies its own default limit.
        return maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent save(int m, String filename) {
        return new Intent(prefix(SCREENS[m]) + "action.SAVE").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(int m) {
        // Always the Audio556027 arrays, whichever manager handles it. SAVE_AFTER_EXPANDING makes
        // the job also write x.json and send PLAYLIST_SAVED.
        return new Intent(prefix(SCREENS[m]) + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio556027_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio556027_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio556027_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio556027_track_types)
                .putExtra(EXTRA + "FILENAME", "x.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist playlist(String id) {
        // Two asset tracks titled "1" and "2" with empty descriptions, giving the size of 2 that
        // loads check.
        return new Playlist.PlaylistBuilder(id, "Kendang").addTracks(app, new String[] {"kendang1.wav", "kendang2.wav"},
                new String[] {"1", "2"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    private Playlist read(String name) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open() must come before readPlaylist() on the same loader.
        loader.open(app, name);
        return loader.readPlaylist(app);
    }

    private void writeFile(String name, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name.
        try (OutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Service service(int m) {
        // create() only, so the service is built but receives no start command.
        return m == 0 ? Robolectric.buildService(Audio556027_PlaylistManager.class).create().get()
                : m == 1 ? Robolectric.buildService(Audio556292_PlaylistManager.class).create().get()
                : Robolectric.buildService(Audio556294_PlaylistManager.class).create().get();
    }

    private static void handle(Service service, Intent intent) {
        // Runs the job synchronously on the test thread, with no worker thread. The runtime type
        // picks which manager class handles it.
        if (service instanceof Audio556027_PlaylistManager) {
            ((Audio556027_PlaylistManager) service).onHandleIntent(intent);
        } else if (service instanceof Audio556292_PlaylistManager) {
            ((Audio556292_PlaylistManager) service).onHandleIntent(intent);
        } else {
            ((Audio556294_PlaylistManager) service).onHandleIntent(intent);
        }
    }

    private PlaylistStatus readStatus(int m) {
        return m == 0 ? Audio556027_PlaylistManager.readStatus(app)
                : m == 1 ? Audio556292_PlaylistManager.readStatus(app) : Audio556294_PlaylistManager.readStatus(app);
    }

    private static Playlist current(int m) {
        // Audio556292 names its accessors getLoadedPlaylist and setLoadedPlaylist, while the other
        // two use Current.
        return m == 0 ? Audio556027_PlaylistManager.getCurrentPlaylist()
                : m == 1 ? Audio556292_PlaylistManager.getLoadedPlaylist() : Audio556294_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(int m, Playlist playlist) {
        if (m == 0) {
            Audio556027_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (m == 1) {
            Audio556292_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            Audio556294_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }
}
