/*
 * Opens each playlist screen, Audio556027 and Audio556294, with AudioService bindable through
 * AndroidSystem, and drives it by clicks, row taps and menu items, checking both the views and the
 * service's state. Each parameter row names the screen, the other screen, its track count and its
 * first row title; tests that need another playlist playing open the other screen. Every media
 * source reports 65 s, and finishTrack advances just past that so the service moves on. Each
 * interaction is followed by system.settle(), activity always points at the screen last opened,
 * and every controller goes into opened so closeScreens tears it down.
 */
package com.callera.kendangkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The playback jobs of both playlist screens, through the real screen and the real AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackScreenTest {

    /**
     * Each run is named after its screen class; the second row swaps the two screens' roles.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio556027.class, Audio556294.class, 2, "Kendang Koplo 1"},
                {Audio556294.class, Audio556027.class, 4, "Kendang 1"}});
    }

    private final Class<? extends Activity> screen;
    private final Class<? extends Activity> otherScreen;
    private final int tracks;
    private final String firstTrack;
    /**
     * Made fresh in every setUp; tests reach the running service only through it.
     */
    private AndroidSystem system;
    private Activity activity;
    /**
     * Also holds controllers that tests build without open(), so those get torn down as well.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public PlaybackScreenTest(Class<? extends Activity> screen, Class<? extends Activity> otherScreen, int tracks,
                              String firstTrack) {
        this.screen = screen;
        this.otherScreen = otherScreen;
        this.tracks = tracks;
        this.firstTrack = firstTrack;
    }

    @Before
    public void setUp() {
        // The provider answers for any source, so no per-file registration is needed, unlike the
        // service test.
        system = new AndroidSystem().bindable(AudioService.class);
        // Every track plays for 65 s, so that its length shows as 1:05
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    /** Launched from the notification, so that nothing plays by itself. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> which) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), which).putExtra("fromNotification", true);
        // setup() takes the screen through create, start and resume before activity is switched to
        // it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(which, intent).setup();
        opened.add(controller);
        activity = controller.get();
        system.settle();
        return controller;
    }

    /** Screens left open would go on hearing the service's broadcasts in later tests. */
    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> controller : opened) {
            // Pause, stop and destroy in lifecycle order, so each screen stops listening before
            // the next test.
            controller.pause().stop().destroy();
        }
    }

    private AudioService service() {
        return system.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        // The click listener runs at once; settling then lets the service command and its
        // broadcasts finish.
        activity.findViewById(id).performClick();
        system.settle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // Only rows laid out have a view holder; for any other row this throws, which is why the
        // small-screen test scrolls first.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private void tap(int row) {
        row(row).performClick();
        system.settle();
    }

    private String trackTitle(int index) {
        // Read from the adapter's data, so comparisons do not depend on what a row view shows.
        return ((PlaylistAdapter) list().getAdapter()).getItem(index).title;
    }

    private Menu optionsMenu() {
        // The menu is rebuilt and the looper drained so the checked states read below are current.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        system.settle();
    }

    private void finishTrack() {
        // 66000 ms is 1 s past the 65 s track length, so exactly one completion happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(66000));
        system.settle();
    }

    /** The titles played until playback stops, each at most once. */
    private List<String> playUntilStopped() {
        List<String> played = new ArrayList<>();
        while (service().isPlaying()) {
            assertFalse(played.contains(service().getTitle()));
            played.add(service().getTitle());
            finishTrack();
        }
        // The loop also ends on a pause, so this rules that out.
        assertTrue(service().isStopped());
        return played;
    }

    private String shared(int id) {
        // No settle is needed: the share only starts an activity, taken back with
        // getNextStartedActivity.
        shadowOf(activity).clickMenuItem(id);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithToolbarTitleListAndIdleControls() {
        open(screen);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getTitle(), toolbar.getTitle());
        assertEquals(tracks, list().getAdapter().getItemCount());
        assertEquals(firstTrack, ((TextView) row(0).findViewById(R.id.track_title)).getText().toString());
        assertTrue(shown(R.id.music_controls));
        // Nothing loaded yet: the placeholder title and 0:00 for both times.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(service().hasTrack());
    }

    @Test
    public void rowOrPlayPlaysPausePausesPlayResumesStopStops() {
        ActivityController<? extends Activity> controller = open(screen);
        // With nothing chosen, play starts the first row.
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(trackTitle(0), text(R.id.track_title));
        tap(1);
        assertEquals(trackTitle(1), service().getTitle());
        assertEquals(trackTitle(1), text(R.id.track_title));
        // 65000 ms shows as 1:05.
        assertEquals("1:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Progress counts milliseconds: 2000 / 1000 gives 2 after two seconds.
        assertEquals(2, seekBar.getProgress() / 1000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused the time blinks, toggling its visibility every 500 ms, so half a second
        // later it must differ.
        boolean visible = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visible, shown(R.id.time_current));
        // Left while paused, the time stops blinking; back again, it blinks again
        controller.pause().stop();
        // Two half-second steps: a blink still running would hide the time in one of them.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(shown(R.id.time_current));
        }
        controller.restart().resume();
        system.settle();
        visible = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visible, shown(R.id.time_current));

        // Play on the paused track resumes that track, not the first row, and the time stops
        // blinking.
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(trackTitle(1), service().getTitle());
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));

        shadowOf(activity).clickMenuItem(R.id.stop);
        system.settle();
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aFreshLaunchLeavesWhatPlaysPlaying() {
        // Run once with this screen's playlist playing and once with the other's; the extra launch
        // carries no fromNotification extra, unlike open(), and still must not change what plays.
        for (Class<? extends Activity> playing : Arrays.asList(screen, otherScreen)) {
            open(playing);
            tap(1);
            String title = service().getTitle();
            opened.add(Robolectric.buildActivity(screen).setup());
            system.settle();
            assertEquals(title, service().getTitle());
            assertTrue(service().isPlaying());
        }
    }

    @Test
    public void prevAndNextChangeTrackOnlyWhileThisPlaylistPlays() {
        // Another screen's playlist plays: this screen's controls stay idle and prev / next only
        // move the selection
        open(otherScreen);
        // The other screen's play starts its first track, which this screen must then ignore.
        click(R.id.play);
        String otherTitle = service().getTitle();
        open(screen);
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The activated row is the selection; next and prev move it without touching the service.
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        assertEquals(otherTitle, service().getTitle());
        // Nor does the other playlist's next track show here
        finishTrack();
        // The other playlist went on to its next track, yet this screen still shows nothing
        // playing.
        assertNotEquals(otherTitle, service().getTitle());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // Tapping a row makes this playlist the playing one, after which prev and next change the
        // service's track.
        tap(0);
        assertEquals(trackTitle(0), text(R.id.track_title));
        click(R.id.next);
        assertEquals(trackTitle(1), service().getTitle());
        assertEquals(trackTitle(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(trackTitle(0), service().getTitle());
        assertTrue(service().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(screen);
        click(R.id.play);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 30000 ms becomes a
        // 30 s position and "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        system.settle();
        assertEquals(30, service().getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreStoredShownAndObeyed() {
        open(screen);
        // The preference file and keys the screen stores its modes under.
        SharedPreferences prefs = activity.getSharedPreferences("com.callera.kendangkoplo.AudioActivity", 0);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // Each indicator click advances one step from the starting OFF: ONE_TRACK, ALL_TRACKS,
        // then back to OFF; ALL_TRACKS and OFF share an icon, so the checked menu item tells them
        // apart.
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertTrue(optionsMenu().findItem(items[i]).isChecked());
        }
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The filter with shuffle off, kept to tell on from off later.
        ColorFilter off = shuffle.getColorFilter();
        int last = list().getAdapter().getItemCount() - 1;
        // Tapped before shuffle is switched on, so the shuffled order starts while the last track
        // plays.
        tap(last);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // Shuffled while the last track plays, without repeat: every track plays once, then
        // playback ends
        assertEquals(list().getAdapter().getItemCount(), playUntilStopped().size());
        // A row chosen while shuffled leads a new play order: again every track once
        tap(0);
        // The tapped row plays first, then every other track once.
        List<String> played = playUntilStopped();
        assertEquals(trackTitle(0), played.get(0));
        assertEquals(list().getAdapter().getItemCount(), played.size());

        // Menu items set the same modes the indicators do and store them the same way.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(off, shuffle.getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        // ONE_TRACK: when row 1 ends, row 1 plays again.
        tap(1);
        finishTrack();
        assertEquals(trackTitle(1), service().getTitle());
        assertTrue(service().isPlaying());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // ALL_TRACKS: from the last row, completion wraps round to row 0.
        tap(last);
        finishTrack();
        assertEquals(trackTitle(0), service().getTitle());
        assertTrue(service().isPlaying());
    }

    @Test
    public void shareNamesWhatPlaysElseTheSelectedTrackElseTheApp() {
        // Built by hand instead of open() so that sharing can be tried before settling, while the
        // screen is still loading.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("fromNotification", true);
        opened.add(Robolectric.buildActivity(screen, intent).setup());
        activity = opened.get(0).get();
        if (screen == Audio556027.class) {
            // Its playlist is still loading
            assertEquals("Listening to Kendang Koplo", shared(R.id.share));
        }
        system.settle();
        // After settling, the first row is selected though nothing plays, so the share names it.
        assertEquals("Listening to " + trackTitle(0), shared(R.id.share));
        tap(1);
        assertEquals("Listening to " + trackTitle(1), shared(R.id.share));
        // A context-menu item built by hand with these id and group numbers; it must be handled
        // and start a share naming row 0, even though row 1 plays.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(4);
        assertTrue(activity.onContextItemSelected(item));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to " + trackTitle(0), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** On a screen too small for every row. */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void gotoCurrentTrackScrollsToThePlayingRowElseToasts() {
        open(screen);
        int last = list().getAdapter().getItemCount() - 1;
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // Scrolled to the end first so the last row has a view holder to tap.
        list().scrollToPosition(last);
        system.settle();
        tap(last);
        list().scrollToPosition(0);
        system.settle();
        // Back at the top, the playing last row is not fully visible, so the menu item has
        // something to do.
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < last);
        menu(R.id.goto_current_track);
        // The list scrolls until the playing row is the last fully visible one, with no toast.
        assertEquals(last, rows.findLastCompletelyVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());

        // After stop nothing plays, so the same item can only toast.
        menu(R.id.stop);
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTitleAndTrackInfo() {
        ActivityController<? extends Activity> controller = open(screen);
        tap(1);
        // A context-menu item with these id and group numbers opens a dialog showing the row's
        // title text.
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        system.settle();
        TextView infoTitle = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        String shownInfo = infoTitle.getText().toString();
        assertFalse(shownInfo.isEmpty());

        // recreate() builds a new activity as a rotation would, so activity must be read from the
        // controller again.
        controller.recreate();
        activity = controller.get();
        system.settle();
        assertEquals(trackTitle(1), text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // The latest dialog is the one shown again after recreation, with the same text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        infoTitle = dialog.findViewById(R.id.title_text);
        assertEquals(shownInfo, infoTitle.getText().toString());
    }
}
