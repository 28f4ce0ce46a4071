package com.callera.kendangkoplo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that plays the tracks of a playlist and offers ringtone, sharing and cache actions for them.
 */

public class Audio556027 extends AndromoActivity
                                          implements View.OnClickListener,
                                                     PlaylistAdapter.ItemClickListener,
                                                     PlaylistAdapter.ContextMenuListener

{

    /**
     * Name of the shared preferences file that holds the repeat and shuffle mode names; list
     * position and playback state go instead to the per-activity file returned by
     * getPreferences(0).
     */
    private static final String AUDIO_PREFS_NAME = "com.callera.kendangkoplo.AudioActivity";
    private static boolean enabled = true;
    /**
     * One checker for every instance; isParentReachable returns whatever it reports for this
     * activity and the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The key string differs from the constant's name, but only the string reaches the
     * preferences. The stored value is a ShuffleMode constant name read back with valueOf, so
     * renaming an enum constant makes an old stored value throw on read.
     */
    static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    // Context menu groups; the first three are also the permission request codes
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private static final int SHARE_REQUEST = 4;
    /**
     * Every group id below is matched in onContextItemSelected, while the menu item id carries the
     * playlist position of the row, so one menu item names both the action and the track.
     */
    private static final int TRACK_INFO_REQUEST = 6;
    private static final int GET_REQUEST = 11;
    private static final int QUEUE_REQUEST = 12;
    private static final int CANCEL_REQUEST = 13;
    private static final int PLAY_REQUEST = 14;
    private static final int PLAY_REQUEST_ASSET = 15;
    private static final int PAUSE_REQUEST = 16;
    private static final int STOP_REQUEST = 17;
    private static final int RESET_REQUEST = 18;
    private static final int DELETE_REQUEST = 19;

    /**
     * Request code for the system write-settings screen; it differs from the permission codes 1 to
     * 3, so onActivityResult can pick it out and resume the pending ringtone action.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog; they share values
     * with menu groups, but dialog ids and menu groups are used in separate calls and never meet.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved with the
     * instance state and compared with the no_track string to decide whether a new title may
     * replace the current one.
     */
    private String statusText;

    // Services and receivers
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. The cache actions in onContextItemSelected then fall
     * back to starting AudioCacheService with an intent, except cancelling a download, which needs
     * the bound service.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast channel for the three receivers registered in onStart and unregistered in
     * onStop; broadcasts on it stay inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // Tasks
    private CacheSyncTask cacheTask;

    // Track info
    private View      trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text, captured on save and reapplied by a posted
     * scrollTo; each fresh lookup result sets it back to 0 so a new track starts at the top.
     */
    int       trackInfoScrollY;
    /**
     * Texts for the info dialog's title, album, artist, year, listener-statistics and description
     * rows; a null or empty value hides its heading, divider line and text in onPrepareDialog.
     */
    String            trackInfoTitle;
    String            trackInfoAlbum;
    String            trackInfoArtist;
    String            trackInfoYear;
    String            trackInfoShoutcast;
    String            trackInfoDescription;
    /**
     * Track whose info is being looked up. It is set before the progress dialog is shown, cleared
     * when the lookup finishes or is cancelled, and saved as a parcelable so a recreated activity
     * runs the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Lookup running in the background, kept so a cancel of the progress dialog or onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * A live-stream url whose statistics lookup gave nothing. isNewUrl compares against it, so
     * that url is answered with empty statistics instead of a new request. volatile makes a write
     * from a task callback visible to the main thread.
     */
    volatile String   lastBadUrl;

    /**
     * True when Playlist.fromResources reports that the resource arrays describe a list for the
     * playlist manager to expand; it switches on the refresh action, the stale-list reload in
     * onRestart and the playlist save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a first launch that did not come from a notification; whichever of
     * refreshAdapter or the service connection first sees both playlist and service consumes it
     * and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Action items
    private MenuItem refreshItem;
    /**
     * startProgress remembers a refresh animation requested before the menu existed, and
     * needRefreshAction decides whether the refresh item stays in the menu; both survive
     * recreation through the instance state.
     */
    private boolean startProgress, needRefreshAction;

    // State
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinder.StatusListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id from ListenerHelper.fallbackTitle, looked up once in onCreate; share text falls
     * back to it when a track yields no description.
     */
    int fallbackTitleId = -1;
    /**
     * Menu group and row position of a ringtone action waiting on a permission dialog, the runtime
     * permission prompt or the write-settings screen; -1 means nothing is waiting.
     * pendingTrackType holds the playlist position, not a ringtone type, and the paths that finish
     * or drop an action reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tints; applyThemeColor recomputes both at the end of onCreate and again when the
     * toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the playback service has been asked for, so onStart does not bind a
     * second time; cleared with serviceBound in onStop.
     */
    private boolean bindRequested = false;
    /**
     * Switches for the ringtone, notification, alarm and share entries of the row menu;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;
    /**
     * Visibility the blink ticker applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it from lookup
     * callbacks touch the dialogs on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play from the AutoPlayTrack intent extra, or -1; cleared after the first attempt, so
     * it is tried at most once per creation.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it fetches the service, refreshes the controls, reconciles the activity's
     * playlist with the service's, and then makes the one-time auto-play attempt.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Reads the service through the binder's serviceReference; the null checks below cover
            // a get() that returns null.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist hand-over, so they reflect whatever
            // the service was playing when the activity bound.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty list matching ours, the activity adopts the
            // service's instance, so both see the same current index and state. If it holds none
            // or an empty list, it is given ours. A non-empty list that does not match is left in
            // place; binding alone does not replace it.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.matches(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                }
                // A track index from the launching intent wins over the plain auto-play flag,
                // which starts track 0. Both are cleared afterwards, so a later reconnect does not
                // restart playback. Nothing auto-plays while the playlist is still null;
                // refreshAdapter repeats this check once the playlist arrives. As there, auto-play
                // never interrupts playback.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // idle above groups as stopped, or paused on a different playlist, because &&
                // binds tighter than ||. A service paused on this same playlist is not idle, so
                // auto-play leaves the user's paused track alone.
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes once it is connected.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service merges the file audio_cache.dat and then selects this
     * activity's own file Audio556027_cache.dat; on disconnect the status listener is dropped
     * along with the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Audio556027_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick applies blinkVisible and then flips it, so the time alternates between
                // shown and hidden at the ticker's pace; stopBlinking forces it back to visible
                // afterwards.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The update needs both the service and a looked-up seek bar; with either missing it
            // ends without posting again.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the seek bar clamps the -1 to its
                // minimum and the time text resets to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The runnable posts itself again one second later only while the service reports
                // playing, so pausing or stopping ends the loop without an explicit cancel.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Builds the "listening to" text for a track
    private String describeTrack(AudioItem item) {
        // Builds the title with artist, album and year in parentheses, leaving out empty parts,
        // then appends the url when the item has one. For title Intro, artist Band, album Live, no
        // year and url track.mp3 the text is Intro (Band, Live) track.mp3; with only the album it
        // would be Intro (Live) track.mp3.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present; a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The inner length test always passes here, because this branch needs a non-empty
                // title, so the url is joined after a space.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // Without a title the url alone describes the track.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Without a title or url the text is empty, and the callers fall back to the app's title.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone, notification or alarm action once storage write permission is held. The
     * code and row position are stored first because the rationale dialog and the permission
     * prompt answer later: their listeners and onRequestPermissionsResult read them back.
     */
    private void setRingtoneWithPermission(int code, int trackType) {
        pendingRequestCode = code;
        pendingTrackType = trackType;

        // Permission missing: it either explains first, when the platform says a rationale should
        // be shown, or asks right away; in both cases a granted action resumes from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative button shares this listener, so any button other than OK
                        // drops the pending action.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio556027.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            return;
                        }
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
                return;
            }
            // Asked without explanation; the pending fields stay set for
            // onRequestPermissionsResult, which clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            return;
        }

        // Permission is held: the code picks the RingtoneManager type. Any other code does nothing
        // but still clears the pending fields below.
        switch (code) {
            case RINGTONE_REQUEST:
                setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST:
                setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST:
                setRingtone(trackType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is older than
     * maxAgeMillisecs. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second starts an expansion. onCreate passes 0 while a
     * track-info dialog is shown or pending and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {

        Intent intent = new Intent("com.callera.kendangkoplo.Audio556027.PlaylistManager.action.LOAD", null,
                                   this, Audio556027_PlaylistManager.class);

        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME", "Audio556027_playlist.json");
        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Track-info steps shared with the lookup callbacks: reset clears the finished lookup, prepare
     * starts the dialog's text at the top, and startTrackInfoRefresh drops the old info dialog so
     * that showDialog builds it again for the new track.
     */
    static void resetTrackInfo(Audio556027 audio) {
        audio.metadataTask = null;
        audio.pendingItem = null;
    }

    static void prepareTrackInfo(Audio556027 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void startTrackInfoRefresh(Audio556027 audio) {
        audio.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Shows the info dialog for a live-stream lookup result. The task fields are cleared at once,
     * and the dialog work is posted to the main-thread handler so a lookup callback can call this.
     * With no statistics only the title is shown; otherwise the description is appended after a
     * blank line and the statistics lines are filled in.
     */
    void showTrackInfo(final AudioItem track, final ListenerStats stats)
        {

            metadataTask = null;
            pendingItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // stats is compared by identity with ListenerStats.empty(), the value
                        // passed when the url is already known to give nothing.
                        if (stats == null || stats == ListenerStats.empty()) {
                            trackInfoTitle = track.title;
                            trackInfoShoutcast = "";
                        } else {
                            String delimiter = System.getProperty("line.separator");
                            trackInfoTitle = track.title;
                            if (stats.description().length() > 0)
                                trackInfoTitle = trackInfoTitle + delimiter + delimiter + stats.description();
                            // Five lines: online or offline status, current and unique listeners,
                            // peak, maximum and bitrate, each formatted by its string resource and
                            // joined by the line separator.
                            trackInfoShoutcast =
                                getString(stats.online != 0 ? R.string.metadata_status_online :
                                                                          R.string.metadata_status_offline) + delimiter +
                                getString(R.string.metadata_current_listeners,
                                                     stats.currentListeners,
                                                     stats.uniqueListeners) + delimiter +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                    delimiter +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                    delimiter +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                        }
                        // A stream lookup gives no artist, album or year, so they are emptied and
                        // onPrepareDialog hides those rows instead of showing the previous track's
                        // values.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // The track's own description feeds the description row, and the scroll
                        // offset is reset so it starts at the top.
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        isNewUrl(track.url);
                    }
                });
            }
        }

    /**
     * Tints the shuffle button with the accent color in SHUFFLE mode and with the inactive color
     * otherwise; a missing button makes it a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) return;

        int color;

        switch (mode) {

            case SEQUENTIAL:
                button.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                button.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores the mode name and shows the toast text if one is given; the options menu
     * passes null and so shows none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playerPlaylist = null;
        if (audioService != null)
            playerPlaylist = audioService.getPlaylist();

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;

            // The service's list is not shuffled again when isSameAs reports it the same as the
            // activity's list, which was shuffled just above; with no activity list it is shuffled
            // whenever the mode is SHUFFLE.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !playerPlaylist.isSameAs(playlist) : true)) {

                playerPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Update saved playlist mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. The filter set
     * after the switch decides the final tint: accent for ONE_TRACK and ALL_TRACKS, inactive for
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) return;

        int color;

        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources()
                                                      .getDrawable(
                                                          R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources()
                                                      .getDrawable(
                                                          R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources()
                                                      .getDrawable(
                                                          R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this,
                                                                        R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                indicator.setImageDrawable(getResources()
                                                      .getDrawable(
                                                          R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, either of which may be
     * absent, then redraws the indicator, stores the mode name in the shared preferences and shows
     * the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {

        // Set the playlist state
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the indicator
        updateRepeatIndicator(mode);

        // Update saved playlist mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by its which
     * argument; back or a touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when playing is true and the
     * service is on this activity's playlist. The buttons are looked up lazily.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null url is never new, so no lookup starts for it; after a failed lookup the same url also
     * counts as not new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Opens the system screen where the user grants this package write-settings access. The code
     * and position are stored because the answer returns in onActivityResult under
     * WRITE_SETTINGS_REQUEST, which re-checks access and resumes through
     * setRingtoneWithPermission; declining or cancelling the explanation clears them.
     */
    private void requestWriteSettingsPermission(int code, int trackType) {
        pendingRequestCode = code;
        pendingTrackType = trackType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.callera.kendangkoplo"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    return;
                }
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        });
    }

    // Hands the loaded playlist to the player, keeping the player's current track
    private void mergeWithPlayerPlaylist(Playlist loaded) {
        // When called from PlaylistManagerReceiver, loaded is the same object already stored in
        // playlist, so the isIdentical test below compares the player's list with the new one.
        if (audioService == null || loaded == null) return;

        Playlist playerList = audioService.getPlaylist();
        if (playerList != null) {
            Playlist.ensureLoaded();
            if (!playerList.isIdentical(playlist)) {
                // A player list that differs from the loaded one returns before setPlaylist, so
                // the player keeps playing its own list.
                if (!playerList.matches(loaded)) return;

                // The player's index is kept when its item is the service's current item.
                // Otherwise the service's current item is searched in the loaded list, first as an
                // item and then by url. For example, an item found at 5 sets index 5, and one
                // found nowhere leaves -1, which is set only if isValidIndex accepts it.
                int currentIndex = playerList.currentIndex();
                if (currentIndex == -1 ||
                    !AudioItem.isSameTrack(playerList.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentIndex = loaded.indexOf(item);
                        if (currentIndex == -1)
                            currentIndex = loaded.indexOf(item.url);
                    }
                    else
                        currentIndex = -1;
                }
                if (loaded.isValidIndex(currentIndex)) {
                    loaded.setCurrentIndex(currentIndex);
                }
            }
            // The loaded list copies the service's playback state, which savePlaybackState later
            // stores by name.
            loaded.playbackState = audioService.getPlaybackState();
        }
        // Reached with no player list, or when the player's list is identical to or matches the
        // loaded one; startIndex is reset with this hand-over.
        audioService.setPlaylist(loaded);
        audioService.startIndex = 0;
    }

    /**
     * Creates the toast once with empty text and afterwards only changes its text; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Computes the accent tint and the inactive tint derived from it, then applies them to the
     * transport buttons, title, times and mode indicators. A color of -1 asks for the foreground
     * color of the toolbar theme; with no such theme the accent keeps its previous value.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // The inactive tint starts equal to the accent and is replaced by the theme's inactive
        // variant of it when a toolbar theme exists.
        inactiveColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live stream and,
     * for the ringtone type alone, a phone; the first failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports through
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.stream.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A device without telephony gets notification and alarm sounds but not a ringtone.
        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.callera.kendangkoplo.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.callera.kendangkoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.callera.kendangkoplo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row: it marks it current, hands the whole playlist to the service and starts the
     * play action with the row index. Nothing reaches the service if the adapter has no item at
     * that row or the service is not connected yet; only the current index changes then.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setRestart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callera.kendangkoplo.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // If the service is not bound, it is bound with the same play intent, and the controls
            // refresh in onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and setRingtone passes only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even while
     * the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion of the resource arrays. A list built with the fixed id, the stored
     * modes and this class name is published as the manager's current playlist, then the manager
     * gets the array ids and file name and is told to save after expanding. The outcome arrives as
     * PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callera.kendangkoplo.Audio556027.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio556027_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio556027/playlist_998979_591227_556027";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio556027_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio556027_track_files);
        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio556027_track_titles);
        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio556027_track_descriptions);
        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio556027_track_types);
        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME", "Audio556027_playlist.json");
        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, restores the first visible row saved by
     * savePlaybackState and then makes the one-time auto-play attempt. Nothing happens before the
     * RecyclerView exists.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio556027));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the per-activity preferences and defaults to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Both a playlist and a service are needed, so the attempt waits for whichever of this
        // method and onServiceConnected runs second. As there, an explicit row wins over row 0,
        // and stopped, or paused on another playlist, counts as idle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode 0 is the private mode, so only this app reads the file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(AUDIO_PREFS_NAME, 0);
    }

    /**
     * Returns the stored repeat mode, or OFF if none is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallbacks
     * to the playlist, then the service, then OFF run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the per-activity preferences; called from onPause and before a refresh. Nothing is stored
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and the service's list matches this
     * one; broadcasts and controls use it to ignore playback of other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 the user must grant write-settings access; earlier versions need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * An unavailable telephony service counts as a phone; a device reporting PHONE_TYPE_NONE does
     * not.
     */
    private boolean isPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it sets startProgress, so
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            // Start once the refresh action exists
            startProgress = true;
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * startProgress is cleared too, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Refreshes seek bar, times, title and buttons from the service. It looks the seek bar up on
     * every call because onStop clears it, and it returns early if the layout has none. When the
     * service is absent or plays another list, the controls reset to their idle state and the rows
     * are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            // hasTrack decides whether there is a position to show; without one the bar stays at 0
            // but remains enabled.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when no title view is cached
                // yet, no text was set, or the no_track placeholder is showing, so a now-playing
                // text set by broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }
                int position = audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // A playing service restarts the one-second updater loop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on each call and ignores programmatic progress changes, so
            // the updater's setProgress never seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // A drag while another list plays moves only the time text, not the playback.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            setPlayPauseVisible(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one and asks it to save to the
     * JSON file; the resulting PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callera.kendangkoplo.Audio556027.PlaylistManager.action.SAVE", null, this,
                Audio556027_PlaylistManager.class);
        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME", "Audio556027_playlist.json");
        Audio556027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Needs a looked-up time view; the view is made visible, so stopping during the hidden phase
     * does not leave the time blank.
     */
    private void stopBlinking() {
        if (progressTicker != null && currentTimeView != null) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as a row with no position, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {

        if (position >= 0) {

            // Play the selected track
            playTrack(position);

            // Notify Analytics
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio556027_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen result is handled. With access now granted and an action
     * pending, it resumes through setRingtoneWithPermission, which may ask for storage permission
     * next; without access the pending action is dropped. Every result also goes to the base
     * class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        if (requestCode == WRITE_SETTINGS_REQUEST) {

            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingTrackType != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackType);
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport controls and mode indicators by view id; an unknown id does
     * nothing.
     */
    @Override
    public void onClick(View view)
    {

        if (view == null) return;

        int id = view.getId();

        // Play gives the service this playlist and starts its current row, or row 0 without a
        // playlist, with player type 0; unlike playTrack it does nothing while the service is
        // unbound.
        if (id == R.id.play) {

            // Start playing
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                                                  this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.currentIndex();
                intent.putExtra("com.callera.kendangkoplo.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.callera.kendangkoplo.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Notify Analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        else if (id == R.id.pause) {

            // Pause playing
            if (audioService != null) {
                // Pause and stop go to the service whatever list it plays.
                Intent intent = new Intent(audioService.getPauseAction(), null,
                                                  this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        else if (id == R.id.stop) {

            // Stop playing
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                                                  this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        // Previous track?
        if (id == R.id.prev) {

            // When the service plays this list, prev goes to the service; otherwise only the local
            // selection moves back and the rows are redrawn, and without a playlist a toast says
            // so. Next below follows the same pattern.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                                                  this, audioService.getClass());
                startService(intent);
                return;
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            // Next track?
        } else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                                                  this, audioService.getClass());
                startService(intent);
                return;
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            // Click on shuffle indicator?
        } else if (id == R.id.indicator_shuffle) {

            // Toggle the shuffle mode
            Playlist.ShuffleMode currentMode = getShuffleMode();
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                    R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                    R.string.audio_shuffle_is_off));
            }

            return;

            // Click on repeat indicator?
        } else if (id == R.id.indicator_repeat) {

            // Toggle the repeat mode
            Playlist.RepeatMode currentMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (currentMode) {

                case OFF:
                    // Change to "repeat one track"
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Change to "repeat all tracks"
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Builds the row menu: the group id names the action and the item id carries the row position.
     * Invalid rows get no menu, and a row without an item gets the generic title and no track-info
     * entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {

        if (playlist == null || !playlist.isValidIndex(position)) return;
        // Get the item at this position
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_REQUEST, position, Menu.NONE,
                     R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry appears only on devices with telephony.
        if (ringtoneAllowed && isPhone())
            menu.add(RINGTONE_REQUEST, position, Menu.NONE,
                                R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(NOTIFICATION_REQUEST, position, Menu.NONE,
                                R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(ALARM_REQUEST, position, Menu.NONE,
                                R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(SHARE_REQUEST, position, Menu.NONE,
                               R.string.audio_context_menu_share);
    }


    /**
     * Handles the row menu, taking the position from the item id and the action from the group. An
     * action that cannot run breaks out of the switch and still reaches the final return true, so
     * the selection is consumed either way.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        final int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {

            case TRACK_INFO_REQUEST:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.stream.isLive();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;

            case RINGTONE_REQUEST:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first, then storage permission inside
                    // setRingtoneWithPermission; either may defer the action through a dialog.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_REQUEST, position);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST,
                                                       position);
                        return true;
                    }
                }
                break;

            case NOTIFICATION_REQUEST:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_REQUEST, position);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST,
                                                       position);
                        return true;
                    }
                }
                break;

            case ALARM_REQUEST:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_REQUEST, position);
                        return true;

                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST, position);
                        return true;
                    }
                }
                break;

            case SHARE_REQUEST:
                if (shareAllowed) {

                    // Share the audio track and title
                    String shareText = "";

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            // A track with neither title nor url yields empty text, which is
                            // replaced by the fallback app title.
                            shareText = describeTrack(audioItem);

                            if (shareText.length() == 0) {

                                shareText = getString(R.string.listening_to,
                                        ListenerHelper.fallbackTitleText(this, fallbackTitleId));
                            }

                            // Show a send chooser
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                  Toast.LENGTH_LONG)
                                           .show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Get from server
            case GET_REQUEST:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()) {
                        boolean liveStream = audioItem.stream.isLive();
                        if (!liveStream) {

                            // Create a pending intent that will start playing
                            // when download completes
                            final int requestCode = IdGenerator.next();

                            // Builds the intent that plays this row once the download finishes; it
                            // carries the playlist id, the manager's action prefix and, when
                            // present, the title, plus a pending intent that reloads the saved
                            // playlist.
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            Intent actionIntent = new Intent("com.callera.kendangkoplo.audio.action.PLAY", null,
                                                             this, AudioService.class);
                            actionIntent.putExtra("com.callera.kendangkoplo.extra.TRACK_INDEX", position);
                            actionIntent.putExtra("com.callera.kendangkoplo.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                actionIntent.putExtra("com.callera.kendangkoplo.extra.PLAYLIST_ID",
                                                      currentPlaylist.id);
                            actionIntent.putExtra("com.callera.kendangkoplo.extra.PLAYLIST_MANAGER_PREFIX",
                                                  Audio556027_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                actionIntent.putExtra("com.callera.kendangkoplo.extra.TITLE", title);
                            Intent loadIntent = Audio556027_PlaylistManager.createLoadIntent(this,
                                                                                          "Audio556027_playlist.json");
                            actionIntent.putExtra("com.callera.kendangkoplo.extra.PLAYLIST_LOAD_INTENT",
                                                  PendingIntent.getService(this, IdGenerator.next(),
                                                                           loadIntent, 0));

                            // Each pending intent uses a fresh request code from IdGenerator,
                            // because pending intents that differ only in extras compare equal,
                            // and an equal earlier one would be returned with its old extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                                                                   actionIntent, 0);
                            if (pendingIntent != null) {

                                // A bound cache service downloads directly; otherwise the download
                                // request is sent as an intent with autoplay set.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                }
                                else {

                                    Intent cacheIntent =
                                        new Intent("com.callera.kendangkoplo.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                                    cacheIntent.putExtra("com.callera.kendangkoplo.extra.FROM_URI",
                                                         audioItem.url);
                                    cacheIntent.putExtra("com.callera.kendangkoplo.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.callera.kendangkoplo.extra.AUTOPLAY_INTENT",
                                                         pendingIntent);
                                    startService(cacheIntent);
                                }

                                // Notify Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG)
                                               .show();

                            return true;
                        }
                    }
                }
                break;

            case QUEUE_REQUEST:

                // Queue a request to server for this file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()) {
                        boolean isLiveStream = audioItem.stream.isLive();
                        if (!isLiveStream) {
                            // The download starts only if the file is missing; without a bound
                            // cache service the same request is sent as an intent with autoplay
                            // off.
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfMissing(audioItem.url);
                                return true;
                            }
                            else {

                                Intent intent = new Intent("com.callera.kendangkoplo.AudioCache.action.DOWNLOAD", null,
                                                                  getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callera.kendangkoplo.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.callera.kendangkoplo.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;

            case DELETE_REQUEST:

                // Delete file from device
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                            return true;
                        }
                        else {
                            Intent intent = new Intent("com.callera.kendangkoplo.AudioCache.action.DELETE", null,
                                                              getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callera.kendangkoplo.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            // Cancel download
            case CANCEL_REQUEST:

                // Cancelling a download needs the bound cache service; without it the action does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            case PAUSE_REQUEST:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is the current track of the list the
                    // service is playing.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                                             playlist.isCurrent(position);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                          null,
                                                          this,
                                                          audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case STOP_REQUEST:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                                             playlist.isCurrent(position);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                          null,
                                                          this,
                                                          audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case RESET_REQUEST:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                                             playlist.isCurrent(position);
                    // For the current track, playback seeks to 0 as well as resetting the cache
                    // progress. Other tracks only get their progress reset, and only while the
                    // cache service is bound.
                    boolean modified = false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        modified = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case PLAY_REQUEST:
            case PLAY_REQUEST_ASSET:
                playTrack(position);

                // Notify Analytics
                getEventName();
                getActivityTitleForAnalytics();

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, reads the auto-play extras,
     * then either builds the playlist straight from resources or asks the playlist manager for it.
     * The service connection and the receivers come later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556027_activity_title);

        // Inflate the music controls
        ViewStub buttonStub = (ViewStub) findViewById(R.id.music_controls);
        if (buttonStub != null) {
            buttonStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            buttonStub.setInflatedId(View.NO_ID);
            View host = buttonStub.inflate();
            if (host == null)
                buttonStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Later code calls recyclerView without a null check, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout layoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the fallback title
        if (fallbackTitleId == -1)
            fallbackTitleId = ListenerHelper.fallbackTitle(this);

        // De-serialize previous state
        boolean getTrackInfoPending = false;
        // Restores what onSaveInstanceState stored under the same keys; a restored pending item
        // marks that the info lookup will run again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                getTrackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a track to play automatically
        boolean fromNotification = false;
        Intent localIntent = getIntent();
        if (localIntent != null) {
            autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = localIntent.getBooleanExtra("fromNotification", false);
        }
        // Only row 0 auto-play depends on this: a recreation with saved state or a launch from a
        // notification does not start it, while an AutoPlayTrack extra is read again from the
        // intent on every creation.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // See if the playlist is expanding
        if (!Audio556027_PlaylistManager.isLoadingOrExpanding(this)) {

            // Will need auto expand?
            playlistExpandable =
                Playlist.fromResources(this, R.array.Audio556027_track_types,
                                              R.array.Audio556027_track_files);
            // An expandable list is loaded from its saved copy, and the refresh item is kept in
            // the menu.
            if (playlistExpandable) {

                needRefreshAction = true;

                // Set up refresh if the list is more than one day old
                boolean getStatus = (!showingTrackInfo && !getTrackInfoPending);
                long maxAgeMillisecs = (getStatus ? 86400000L : 0L);
                loadPlaylistIfStale(maxAgeMillisecs);
            }

            // Create static playlist immediately
            else {
                // A plain list is built from the resource arrays at once, with the stored modes,
                // and bound to the rows.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.id =
                    "Audio556027/playlist_998979_591227_556027";
                Playlist.PlaylistBuilder resourceBuilder =
                    builder.withResources(this,
                                          R.array.Audio556027_track_files,
                                          R.array.Audio556027_track_titles,
                                          R.array.Audio556027_track_descriptions,
                                          R.array.Audio556027_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }

        } else {
            // While the manager is busy, the list arrives later by broadcast. On a first creation
            // the expandable flags are computed here; on a recreation they came from saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.fromResources(this,
                                           R.array.Audio556027_track_types,
                                           R.array.Audio556027_track_files);

            }
            // Already expanding; start the progress indicator
            if (Audio556027_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Theme default color
        applyThemeColor(-1);

    }

    /**
     * Creates the two managed dialogs. The progress dialog's cancel stops a running lookup and
     * removes the dialog, so the next showDialog builds and prepares it anew, which starts a new
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view for each creation; removeDialog drops the old dialog so a new track's
                // info gets a fresh view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                                 .setTitle(R.string.track_info_dialog_title)
                                 .setView(trackInfoView)
                                 .setPositiveButton(android.R.string.ok,
                                                   new DialogInterface.OnClickListener() {

                                                       @Override
                                                       public void onClick(
                                                           DialogInterface dialog, int which)
                                                       {
                                                           showingTrackInfo = false;
                                                       }
                                                   })
                                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void onCancel(DialogInterface dialogInterface)
                                     {
                                         showingTrackInfo = false;
                                     }
                                 })
                                 .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // With no task running, the cancel only dismisses the dialog.
                        if (metadataTask != null) {

                            // Cancel the task
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            // Dismiss the progress dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu: the share item is always shown in the toolbar with its icon, and
     * the refresh item is kept only when needRefreshAction is set, starting its animation if one
     * was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Refresh action
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Load ads
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and clears the service reference, so code that checks audioService
     * sees none.
     */
    @Override
    protected void onDestroy()
    {
        // Cancel the track info task
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items leave handled false and so also go to the base
     * class, and the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();
        boolean handled = false;

        switch (id) {

            case R.id.goto_current_track:
                // Scrolls to the service's current index, but only when the service plays this
                // list and has a track.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:

                // Save state
                savePlaybackState();

                // Start the expansion
                expandPlaylist();

                // Notify Analytics
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:

                // Stop playing
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                                      this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:

                // Share the audio track and title
                String shareText = "";

                // Share text prefers what the service plays: its title unless it is the no_track
                // placeholder, then its url after a space. Without a service track it describes
                // the selected row, and with nothing it falls back to the app title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem servicePlaying = audioService.getCurrentItem();
                    if (servicePlaying != null && servicePlaying.hasUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += servicePlaying.url;
                    }
                }

                // If we weren't already listening, try to use what was selected
                else if (playlist != null &&
                    playlist.currentIndex() != -1) {

                    shareText = describeTrack(playlist.currentItem());
                }

                if (shareText.length() == 0) {

                    shareText = getString(R.string.listening_to,
                            ListenerHelper.fallbackTitleText(this, fallbackTitleId));

                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        // Did we handle this?
        if (handled) return true;

        // No, punt to base class
        if (super.onOptionsItemSelected(item)) return true;

        return false;
    }

    /**
     * Saves list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    // Updates the contents of a dialog immediately before it is shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields, but only while showingTrackInfo is set
        // and the view exists; a missing title shows the track_has_no_title text.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text.setText(trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }
                // Artist, album, year, statistics and description each follow one rule: a
                // non-empty value shows its heading, divider and text, otherwise all three are
                // hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would be limited by the old content height.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Look up the track info
            final AudioItem track = pendingItem;
            // Preparing the progress dialog starts the lookup for pendingItem. With no pending
            // item the dialog is only removed, posted so that happens after it is shown.
            if (track != null) {

                // Figure out what to do
                if (track.stream.isLive()) {   // Shoutcast

                    // Live streams get a statistics request unless the url already failed, in
                    // which case the dialog is shown with empty statistics at once.
                    boolean newUrl = isNewUrl(track.url);
                    if (newUrl) {

                        // Try reading as a shoutcast stream
                        pendingItem = track;

                        // A result with no statistics records the url as bad, so a later info
                        // request for it shows empty statistics without a new network request.
                        HttpMetadataTask.Callback listener =
                            new HttpMetadataTask.Callback() {
                                public void onFinished(String description, ListenerStats stats)
                                {
                                    // A page that gave no statistics marks the url as bad.
                                    if (stats == null || stats == ListenerStats.empty())
                                        lastBadUrl = track.url;
                                    showTrackInfo(track, stats);
                                }
                            };

                        // Start the task
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        // Stored so the dialog's cancel and onDestroy can cancel it.
                        metadataTask = task;
                        task.execute(new String[]{track.url});
                    } else

                        showTrackInfo(track, ListenerStats.empty());

                } else {

                    // Launch the track info task
                    pendingItem = track;

                    // File and asset lookups share this callback, which stores the tags and posts
                    // the dialog change to the main thread.
                    FileMetadataTask.Callback listener =
                        new FileMetadataTask.Callback() {
                            public void onFinished(final String title,
                                                   final String description,
                                                   String artist,
                                                   String album,
                                                   String year)
                            {
                                // The task fields are cleared first, so a cancel of the progress
                                // dialog after the result leaves the finished task alone.
                                metadataTask = null;
                                pendingItem = null;

                                trackInfoTitle = title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                // Tags seldom carry a description; the track's own fills in.
                                trackInfoDescription = description != null && description.length() > 0
                                        ? description : track.description;
                                trackInfoScrollY = 0;

                                // Dismiss the progress dialog on the UI thread
                                if (handler != null) {

                                    handler.post(new Runnable() {
                                        public void run()
                                        {
                                            // Dismiss the progress dialog
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // Show the track info dialog if there is metadata
                                            if (title == null && description == null)
                                                return;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                    // Assets are opened through the asset manager, other tracks by path.
                    if (track.isAsset()) {

                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;
                        try {

                            // Get the filename
                            String fileName = track.url;
                            // The playlist folder is prefixed when set: folder audio and url
                            // intro.mp3 open audio/intro.mp3, while an empty folder opens
                            // intro.mp3.
                            String rootFolder = playlist.folder;
                            if (rootFolder != null && !"".equals(rootFolder))
                                fileName = rootFolder + "/" + fileName;

                            // openFd throws an IOException for a missing asset or one stored
                            // compressed, handled below.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            // If the asset cannot be opened, the task never runs. The fields are
                            // cleared here and the progress dialog is replaced by a toast, so it
                            // does not spin forever.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            // Dismiss the progress dialog on the UI thread
                            if (handler != null) {

                                handler.post(new Runnable() {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio556027.this, R.string.unable_to_get_track_info,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {

                        // Read from the file system
                        FileMetadataTask task =
                            new FileMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{track.url});
                    }
                }
            } else {

                // Dismiss the progress dialog on the UI thread
                if (handler != null) {

                    handler.post(new Runnable() {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                subMenuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                                   R.id.shuffle_mode_off :
                                                   R.id.shuffle_mode_on);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(repeatModeId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started by setRingtoneWithPermission, with the row
     * position from pendingTrackType. A denied or cancelled request does nothing, and the pending
     * fields are cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                                                   PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] ==
                                                   PackageManager.PERMISSION_GRANTED)

                    setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case ALARM_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                                                   PackageManager.PERMISSION_GRANTED)

                    setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * On return from the background an expandable list is refreshed: an EXPANDED status expands
     * again, and a SAVED status reloads the saved copy when it is older than one day; other
     * statuses start nothing.
     */
    @Override
    protected void onRestart()
    {

        super.onRestart();

        // Expand playlist?
        if (!playlistExpandable) return;

        AdManager.refresh();

        PlaylistStatus expandStatus =
            Audio556027_PlaylistManager.readStatus(this);

        // Set up or start the load
        if (expandStatus == PlaylistStatus.EXPANDED)
            expandPlaylist();
        else if (expandStatus == PlaylistStatus.SAVED)
            loadPlaylistIfStale(86400000L);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks the instance as retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate restores. The scroll offset is read from the
     * view only while the dialog shows; otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {

        super.onSaveInstanceState(savedInstanceState);

        // Serialize state
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback service unless it is bound or already asked for,
     * registers the three receivers once each, and refreshes the controls, which show the idle
     * state until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Retrieve playback type
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the playback service
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.callera.kendangkoplo.audio.action.START", null,
                                              this, AudioService.class);
            intent.putExtra("com.callera.kendangkoplo.extra.PLAYER_TYPE", 0);

            // Bind to playback service
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the playback receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.callera.kendangkoplo.broadcast.STATE_CHANGED");
            filter.addAction("com.callera.kendangkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callera.kendangkoplo.broadcast.POSITION_CHANGED");
            filter.addAction("com.callera.kendangkoplo.broadcast.TRACK_CHANGED");
            filter.addAction("com.callera.kendangkoplo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // And the ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.callera.kendangkoplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callera.kendangkoplo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // And the playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache task, unbinds, unregisters the receivers and nulls them so onStart
     * registers fresh ones.
     */
    @Override
    protected void onStop()
    {

        super.onStop();

        // Save the playlist?
        if (playlistExpandable &&
            !Audio556027_PlaylistManager.isSavingOrExpanding(this))

            savePlaylist();

        // Cancel the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release the service
        if (serviceBound) {
            // Both bind flags are cleared so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the playback receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after restart. Blinking starts again once the service
        // reconnects.
        stopBlinking();
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // Called when the toolbar colors are ready
    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        // -1 means no primary color, and the controls then keep their background. The accent is
        // passed on even when it is -1, which applyThemeColor treats as a request for the toolbar
        // theme color.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null)
                buttons.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(accent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio556027 activity;

        /**
         * Reconciles cache entries with storage and playback for each row. Active entries are
         * deactivated when storage is unavailable or the file is gone; downloaded inactive entries
         * are reactivated when the file exists, else set to NONE. With the playback service
         * present, queued entries start downloading while the network is up, PLAYING or STREAMING
         * entries of other rows become STOPPED, and the played row gets STREAMING, PLAYING or
         * PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {

            // Get the current playlist
            boolean modified = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null &&
                activity.audioCacheService != null) {
                boolean storageAvailable = NetworkChecks.isStorageAvailable();
                boolean networkAvailable = NetworkChecks.isNetworkAvailable();
                String url;
                AudioItem listItem;

                if (activity.audioService != null) {
                    boolean playedPlaylistMatches =
                        activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of its current item; the played-row branches also test
                    // playedPlaylistMatches, so no row is marked as played then.
                    AudioItem currentItem = playedPlaylistMatches ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int listItemCount = activity.playlist.size();
                    for (int i = 0; i < listItemCount && !isCancelled(); ++i) {
                        listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            url = listItem.url;
                            boolean playedItem = listItem.isSameAs(currentItem);
                            boolean foundUrl =
                                activity.audioCacheService.contains(url);
                            if (foundUrl) {

                                // Get the entry
                                String filePath;
                                CacheItem cachedFile =
                                    activity.audioCacheService.getItem(url);

                                // Cached file active?
                                if (cachedFile.cached) {

                                    // Yes; is still valid?
                                    boolean invalid = !storageAvailable;
                                    // An active cached file stays active only while storage is
                                    // available and its file still exists under the cache service's path.
                                    // Otherwise it is deactivated.
                                    if (!invalid) {
                                        filePath = cachedFile.fileName;
                                        if (activity.audioCacheService == null ||
                                            filePath == null || filePath.length() == 0 ||
                                            !new File(activity.audioCacheService.getPath(url))
                                                     .exists()) {
                                            invalid = true;
                                        }
                                    }

                                    // If invalid, set to inactive and update the view
                                    if (invalid) {

                                        activity.audioCacheService.setCached(
                                            listItem.url,
                                            false);
                                        modified = true;
                                    }

                                    // Inactive; still valid?
                                } else {

                                    // A downloaded but inactive entry is reactivated under the
                                    // same storage and file-exists rule. If that fails, its state
                                    // drops to NONE, so the row no longer shows a cached copy.
                                    if (cachedFile.state == CacheItem.CacheState.DOWNLOADED) {

                                        // Set to active if file still exists
                                        boolean valid = storageAvailable;
                                        if (valid) {
                                            filePath = cachedFile.fileName;
                                            if (activity.audioCacheService == null ||
                                                filePath == null || filePath.length() == 0 ||
                                                !(new File(activity.audioCacheService.getPath(url))).exists()) {
                                                valid = false;
                                            }
                                        }
                                        if (valid) {

                                            // Reactivate the file
                                            activity.audioCacheService.setCached(
                                                url,
                                                true);

                                            // Set to no cache
                                        } else
                                            activity.audioCacheService.setStatus(url,
                                                                                    CacheItem.CacheState.NONE);

                                        // Update the view
                                        modified = true;
                                    }
                                }

                                // QUEUED with the network down falls to the else branch below,
                                // where only PLAYING and STREAMING states are changed.
                                CacheItem.CacheState cacheState = cachedFile.state;

                                // Allowed data transfers?
                                if (networkAvailable &&
                                    cacheState == CacheItem.CacheState.QUEUED) {

                                    // Queued entries start downloading only while the network is
                                    // available, and only for cacheable items that are not live
                                    // streams.
                                    if (listItem.isCacheable()) {
                                        if (!listItem.stream.isLive()) {
                                            activity.audioCacheService.downloadIfMissing(
                                                listItem.url);
                                        }
                                    }
                                }

                                // Slot not playing or playing something else?
                                else {

                                    // See if we need to correct the cache state
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {

                                        // Item is in playing state. Reset to a stopped state
                                        if (!playedPlaylistMatches || !playedItem) {

                                            activity.audioCacheService.setStatus(url,
                                                                                    CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }

                            }

                            // Set the slot state to playing?
                            if (playedPlaylistMatches && playedItem) {
                                // This runs whether or not the row has a cache entry; a stopped
                                // service sets nothing here.
                                CacheItem.CacheState desiredCacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        desiredCacheState = CacheItem.CacheState.STREAMING;

                                    else
                                        desiredCacheState = CacheItem.CacheState.PLAYING;

                                    activity.audioCacheService.setStatus(url,
                                                                            desiredCacheState);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                                                            CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }

                // Not playing service
                else {

                    // Without a playback service only the storage checks run; queued downloads and
                    // play states are left as they are.
                    int listItemCount = activity.playlist.size();
                    for (int i = 0; i < listItemCount && !isCancelled(); ++i) {
                        listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            url = listItem.url;
                            if (activity.audioCacheService.contains(
                                url)) {

                                // Get the entry
                                String filePath;
                                CacheItem cachedFile =
                                    activity.audioCacheService.getItem(
                                        url);

                                // Cached file active?
                                if (cachedFile.cached) {

                                    // Yes; is still valid?
                                    boolean invalid = !storageAvailable;
                                    if (!invalid) {
                                        filePath = cachedFile.fileName;
                                        if (activity.audioCacheService == null ||
                                            filePath == null || filePath.length() == 0 ||
                                            !new File(activity.audioCacheService.getPath(url))
                                                     .exists()) {
                                            invalid = true;
                                        }
                                    }

                                    // If invalid, set to inactive and update the view
                                    if (invalid) {

                                        activity.audioCacheService.setCached(
                                            listItem.url,
                                            false);
                                        modified = true;
                                    }

                                    // Inactive; still valid?
                                } else {

                                    if (cachedFile.state ==
                                            CacheItem.CacheState.DOWNLOADED) {

                                        // Set to active if file still exists
                                        boolean valid = storageAvailable;
                                        if (valid) {
                                            filePath = cachedFile.fileName;
                                            if (activity.audioCacheService == null ||
                                                filePath == null || filePath.length() == 0 ||
                                                !(new File(activity.audioCacheService.getPath(url))).exists()) {
                                                valid = false;
                                            }
                                        }
                                        if (valid) {

                                            // Reactivate the file
                                            activity.audioCacheService.setCached(
                                                url,
                                                true);

                                            // Set to no cache
                                        } else
                                            activity.audioCacheService.setStatus(url,
                                                                                    CacheItem.CacheState.NONE);

                                        // Update the view
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can return it; onPostExecute unboxes it.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {

            // A cancelled task redraws nothing; a modified result redraws every row.
            boolean modified = ((Boolean) result).booleanValue();
            if (isCancelled()) return;

            if (modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.callera.kendangkoplo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set; nothing to update
            } else if ("com.callera.kendangkoplo.SetRingtoneService.ERROR".equals(action)) {
                // Error setting ringtone; nothing to update
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the activity's list,
     * keeps the stored modes, is merged with the player's list and rebound to the rows; the player
     * is given the new list when it was playing the old one or had none. A NOT_LOADED result
     * starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the swap below, so it compares the player's list with the list
                // shown until now.
                final boolean playedPlaylistMatches =
                    (audioService != null &&
                     (audioService.getPlaylist() == null ||
                      audioService.getPlaylist().matches(playlist)));

                // Read before playlist is replaced, so a fallback to the playlist's modes uses the
                // previous list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update the playlist
                Playlist current = Audio556027_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge the list with the player list
                    mergeWithPlayerPlaylist(playlist);

                    // Update the UI
                    refreshAdapter();
                    updateModeIndicators();

                    // Save it
                    savePlaylist();

                    // Update the player list
                    if (playedPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // And the UI
                    updatePlaybackUi();
                    // After a load the time blinks again if the service is paused on this list.
                    if (audioService != null && isPlayingCurrentPlaylist()) {

                        // If the player is paused, blink the time view
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Now expand the playlist
                expandPlaylist();

            } else if ("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // An expanded list is not saved here; the expand request already asked the manager
                // to save it.
                final boolean playedPlaylistMatches =
                    (audioService != null &&
                     (audioService.getPlaylist() == null ||
                      audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update the playlist
                Playlist current = Audio556027_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge the list with the player list
                    mergeWithPlayerPlaylist(playlist);

                    // Update the UI
                    refreshAdapter();
                    updateModeIndicators();

                    // Update the player list
                    if (playedPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // And stop the progress indicator
                stopRefreshAnimation();

            } else if ("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant; a missing extra skips the switch.
                String expandStatusName =
                    intent.getStringExtra("com.callera.kendangkoplo.PlaylistManager.extra.STATUS");
                if (expandStatusName != null) {
                    PlaylistStatus expandStatus =
                        PlaylistStatus.valueOf(expandStatusName);
                    switch (expandStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows playback broadcasts, ignoring all of them while the service is absent or plays
     * another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            // Ignore if the playing playlist is not ours
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.callera.kendangkoplo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.callera.kendangkoplo.extra.STATE");
                intent.getIntExtra("com.callera.kendangkoplo.extra.PLAYER_TYPE", 0);

                // The state name maps to a PlaybackState constant; each state sets buttons,
                // blinking, progress and title, and afterwards every row is redrawn.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {

                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());

                        // Preparing already shows the pause button, stops blinking and zeroes the
                        // time.
                        setPlayPauseVisible(true);
                        stopBlinking();

                        // Clear the time view
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;

                    case Stopped:

                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlinking();

                        // A stop blanks the title unless the no_track placeholder is showing.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:

                        // Playing refreshes everything from the service, which also restarts the
                        // one-second updater.
                        updatePlaybackUi();

                        // Stop blinking the time view
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the time until another state
                        // stops it.
                        setPlayPauseVisible(false);

                        // Start blinking the time view
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.callera.kendangkoplo.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the seek bar
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    int position =
                        intent.getIntExtra("com.callera.kendangkoplo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.callera.kendangkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String description =
                    intent.getStringExtra("com.callera.kendangkoplo.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped, other
                // text becomes blank unless the placeholder already shows: a stopped service
                // sending a title while Song is displayed leaves an empty title.
                if (description == null || description.length() == 0)
                    description = getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))

                        description = "";
                }

                setTrackTitle(description);

            } else if ("com.callera.kendangkoplo.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update on a track change
            }

            else if ("com.callera.kendangkoplo.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorText =
                    intent.getStringExtra("com.callera.kendangkoplo.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

}
