/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, then reports each outcome as an app-local broadcast. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can poll it through readStatus
 * and the is… helpers without a handle on the service. A load reads a file through PlaylistLoader
 * and rejects it if older than a maximum age. An expand rebuilds the static current playlist from
 * four string-array resources through PlaylistBuilder and may then save it. A cancel request is
 * handled in onStartCommand, which flags the service and cancels whichever loader or builder is
 * live.
 */
package com.callera.kendangkoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556294_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched in onHandleIntent; ACTION_CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.callera.kendangkoplo.Audio556294.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.callera.kendangkoplo.Audio556294.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.callera.kendangkoplo.Audio556294.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.callera.kendangkoplo.Audio556294.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers registered inside
     * this app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so getActionPrefix matches action and
     * broadcast names but not these keys.
     */
    private static final String EXTRA_FILENAME = "com.callera.kendangkoplo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.callera.kendangkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.callera.kendangkoplo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.callera.kendangkoplo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.callera.kendangkoplo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.callera.kendangkoplo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callera.kendangkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callera.kendangkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callera.kendangkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key in the shared preferences file under which setStatus stores the enum name and readStatus
     * looks it up.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    // Default maximum age of a cached playlist: one day
    private static final long AUDIO_LIBRARY_CACHE_TTL = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
     * while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * In-memory copy of the last status; broadcasts read it for EXTRA_STATUS, while readStatus
     * reads the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this and nothing in this class clears it, so it holds for the rest
     * of this service instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Static so the playlist outlives each service instance and is visible to getCurrentPlaylist
     * callers elsewhere in the package.
     */
    private static Playlist currentPlaylist = null;

    public Audio556294_PlaylistManager() {
        super("Audio556294_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556294_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age; without this extra
        // onHandleIntent would use the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the read playlist, or null when the file is missing, unreadable, stale, or the
     * loader was cancelled or failed. On success it sets FRESH and hands the playlist to
     * AudioService before returning. For example, savedTimeMillis 1,000 at now 90,000,000 with max
     * 86,400,000 gives age 89,999,000, which exceeds the max and yields STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so the time spent opening the file is not counted in the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long lastModified = loader.savedTimeMillis;
                    long age = now - lastModified;

                    // A non-positive maximum age accepts a playlist of any age
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        errorStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();

                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.callera.kendangkoplo.Audio556294.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.callera.kendangkoplo.Audio556294.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename without writing. Both that case and an
     * IOException from write end in ERROR_SAVING plus an error broadcast. Success sets SAVED and
     * broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            // The status is set before broadcastError because that method copies the current
            // status into the intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit blocks until the preference write completes, so the new value is stored before any
     * broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.callera.kendangkoplo.Audio556294.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever the status field holds at call time, so callers set the failure status first;
     * a null filename or id is simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so any context can query progress while the service
     * runs or after it has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone, so an in-progress write is not flagged cancelled; a
        // running or pending builder is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the one-day TTL applies.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUDIO_LIBRARY_CACHE_TTL);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked first, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(loadedIntent);

                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audio556294_PlaylistManager.getCurrentPlaylist();
                Playlist expanded = null;
                boolean save = false;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Missing extras default to 0, which is then passed to getStringArray.
                    int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this check because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }

                    // A cancel that arrived before this point returns before any resources are
                    // read or a builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(fileListResId);
                                String[] titles = resources.getStringArray(titlesListResId);
                                String[] descriptions = resources.getStringArray(descriptionsListResId);
                                String[] trackTypes = resources.getStringArray(trackTypesListResId);

                                // Only the id, name and these four fields carry over from the
                                // current playlist; the tracks come solely from the resource
                                // arrays.
                                expander.description = playlist.description;
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                expander.coverArt = playlist.coverArt;

                                expanded = expander.addTracks(this, files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled during addTracks wins over any result it produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expanded;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so SAVED or a save error
                        // always arrives second.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none is set, savePlaylist records
                // ERROR_SAVING.
                Playlist playlist = Audio556294_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // no-op
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a running load or expand at once instead of waiting behind it. stopSelf then asks the
        // service to stop, which leads to onDestroy and its own cancellation checks.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
