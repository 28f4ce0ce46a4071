/*
 * Opens each playlist screen with launch(), picks "Track info" through trackInfo(), waits in
 * infoDialog() for the dialog that follows the progress dialog, and reads its sections with text()
 * and hidden(). Tag lookups are fed from Robolectric's ShadowMediaMetadataRetriever, keyed by a
 * DataSource; stream lookups reach a loopback HttpServer made by serve(), whose pageRequests
 * counter shows how often the statistics page was fetched. server, screens and the DataSource
 * setup are per-test state that stop() tears down, so nothing carries into the next test.
 */
package com.callera.kendangkoplo;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The context menu's "Track info" on both screens: the lookups and the dialogs they lead to. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    /**
     * Both playlist screens; most tests repeat their checks on each.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio556027.class, Audio556294.class);
    private final AndroidSystem system = new AndroidSystem().bindable(AudioService.class);
    /**
     * Counts every hit on /7.html; the rotation test reads and zeroes it once per screen.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    /**
     * Every controller launched in the test, so stop() can destroy all of them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private HttpServer server;

    /** Closes the screens and their dialogs, whose running frames would move the next test's clock. */
    @After
    public void stop() {
        // Null for tests that never call serve().
        if (server != null)
            server.stop(0);
        // Clears the file-descriptor transform that assetTrackShowsItsTags installs, which would
        // otherwise key later lookups.
        DataSource.reset();
        // Dialogs are dismissed before their screens are destroyed.
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        screens.forEach(controller -> controller.pause().stop().destroy());
        system.settle();
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        ActivityController<T> controller =
            Robolectric.buildActivity(screen, new Intent().putExtra("fromNotification", true)).setup();
        screens.add(controller);
        // The adapter is filled after setup returns, so this polls until row 0 exists.
        system.await(() -> item(controller.get(), 0) != null);
        return controller;
    }

    private static AudioItem item(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Null while there is no adapter or fewer items than index + 1, which is the condition
        // launch() polls on.
        return adapter == null || adapter.getItemCount() <= index ? null : adapter.getItem(index);
    }

    /** Chooses "Track info" for the track; the progress dialog shows while the lookup runs. */
    private static void trackInfo(Activity screen, int index) {
        RoboMenuItem menuItem = new RoboMenuItem();
        menuItem.setGroupId(6);
        // The item id carries the track's position in the list.
        menuItem.setItemId(index);
        screen.onContextItemSelected(menuItem);
    }

    /** Waits for the track-info dialog and returns it. */
    private Dialog infoDialog() {
        system.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                     && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null when the view is not visible, so callers can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** True when the section's heading, rule and text are all hidden. */
    private static boolean hidden(Dialog dialog, int heading, int line, int text) {
        return dialog.findViewById(heading).getVisibility() == View.GONE
            && dialog.findViewById(line).getVisibility() == View.GONE
            && dialog.findViewById(text).getVisibility() == View.GONE;
    }

    /**
     * Serves the stream server's statistics page on loopback; returns a stream URL there. A null
     * page stands for a server that sends its audio stream instead, for at most fifteen seconds.
     */
    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The returned URL ends in /stream, but only /7.html has a handler, so the statistics come
        // from the screen's own request to /7.html on the same host and port.
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            // Without a page the body is "ID3 audio " repeated 100 times, 1000 bytes of
            // audio-looking data.
            byte[] body = (page != null ? page : "ID3 audio ".repeat(100)).getBytes(StandardCharsets.UTF_8);
            // A length of 0 selects chunked transfer with no fixed end; a page is sent with its
            // exact length.
            exchange.sendResponseHeaders(200, page != null ? body.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                long end = System.currentTimeMillis() + 15000;
                // The do-while writes a page exactly once; for a stream it repeats every 5 ms
                // until 15 seconds pass, the thread is interrupted or the client closes.
                do {
                    out.write(body);
                    out.flush();
                } while (page == null && System.currentTimeMillis() < end && sleep());
            } catch (IOException e) {
                // The reader hung up
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Returns false on interruption so the write loop ends instead of running on.
     */
    private static boolean sleep() {
        try {
            Thread.sleep(5);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The retriever gets the asset's descriptor; its tags are found by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = launch(screenClass).get();
            AudioItem track = item(screen, 0);
            DataSource source;
            try (AssetFileDescriptor afd = screen.getAssets().openFd(track.url)) {
                // Built the same way as the transform, so the metadata added below is what the
                // screen's retriever finds.
                source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            }
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Kendang");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Koplo");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Live");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");

            trackInfo(screen, 0);
            // The managed dialog with id 3 was shown for the lookup and is no longer held once the
            // info dialog appears.
            assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
            Dialog dialog = infoDialog();
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals("Kendang", text(dialog, R.id.title_text));
            assertEquals("Koplo", text(dialog, R.id.artist_text));
            assertEquals("Live", text(dialog, R.id.album_text));
            assertEquals("2020", text(dialog, R.id.year_text));
            assertEquals(track.description, text(dialog, R.id.description_text));
            // A bundled asset has no stream statistics, so the whole section stays hidden.
            assertTrue(hidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        }
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        Activity screen = launch(Audio556294.class).get();
        // Row 3 of Audio556294's playlist is a stream; its URL is pointed at the loopback server.
        AudioItem stream = item(screen, 3);
        stream.url = serve("<html><body>12,1,40,500,30,128,Koplo Live Mix</body></html>");
        trackInfo(screen, 3);
        Dialog dialog = infoDialog();
        String nl = System.getProperty("line.separator");
        // Comma fields are read by position: 12 listeners, 40 peak, 500 maximum, 30 unique, 128
        // kbps, and the last field is appended to the title after a blank line.
        assertEquals(stream.title + nl + nl + "Koplo Live Mix", text(dialog, R.id.title_text));
        assertEquals("The stream is online" + nl + "Listeners: 12 (30 unique)" + nl + "Peak listeners: 40" + nl
                     + "Maximum listeners: 500" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        // Streams show no artist section.
        assertTrue(hidden(dialog, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
        assertEquals(stream.description, text(dialog, R.id.description_text));
    }

    @Test
    public void streamWhosePageFailedIsNotAskedAgainAfterRotation() throws Exception {
        // The server sends its audio stream for the page: the lookup ends all the same.
        String url = serve(null);
        for (Class<? extends Activity> screenClass : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screenClass);
            // Row 3 is the stream on Audio556294; on Audio556027 row 0 is made into one below.
            int index = screenClass == Audio556294.class ? 3 : 0;
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    // recreate() stands in for rotation and builds a new activity, so the list is
                    // awaited again before use.
                    controller.recreate();
                    system.await(() -> item(controller.get(), index) != null);
                }
                // Audio556027's shipped playlist holds no stream: its first track is made one.
                AudioItem track = item(controller.get(), index);
                // Set on the new instance's item each pass, because recreation reloads the
                // playlist.
                track.stream = AudioItem.TrackType.STREAM;
                track.url = url;
                trackInfo(controller.get(), index);
                Dialog dialog = infoDialog();
                assertEquals(track.title, text(dialog, R.id.title_text));
                assertTrue(hidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
                // Cancelled and settled so the next pass waits for a fresh dialog rather than
                // finding this one.
                dialog.cancel();
                system.settle();
            }
            // One request across both passes: after recreation the failed page is not fetched
            // again; the counter is zeroed for the next screen.
            assertEquals(1, pageRequests.getAndSet(0));
        }
    }

    @Test
    public void unreadableAssetToastsAndCancelledLookupShowsNoDialog() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = launch(screenClass).get();
            // An asset that does not exist makes the tag lookup fail.
            item(screen, 0).url = "missing.wav";
            trackInfo(screen, 0);
            system.settle();
            assertNull(shadowOf(screen).getDialogById(3));
            // The failure is reported by a toast mentioning track info instead of a dialog.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("track info"));
            // Cleared so the next screen's check cannot pass on this toast.
            ShadowToast.reset();

            // The lookup waits in the executor until the progress dialog has been cancelled.
            PausedExecutorService executor = new PausedExecutorService();
            // AsyncTasks now wait in this executor until runAll(), which lets the dialog be
            // cancelled first.
            ShadowPausedAsyncTask.overrideExecutor(executor);
            // Track 1's URL is readable, so this lookup would succeed if it were not cancelled.
            item(screen, 0).url = item(screen, 1).url;
            trackInfo(screen, 0);
            ShadowDialog.getLatestDialog().cancel();
            system.settle();
            // The lookup finishes only after cancellation; the following settle delivers its
            // result to the screen.
            executor.runAll();
            system.settle();
            // Restores the default executor so later screens and tests do not queue tasks that
            // never run.
            ShadowPausedAsyncTask.reset();
            assertNull(shadowOf(screen).getDialogById(3));
            // Neither the progress dialog nor the info dialog is left registered after a cancelled
            // lookup.
            assertNull(shadowOf(screen).getDialogById(2));
        }
    }
}
