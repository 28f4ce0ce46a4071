/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * The resulting Playlist is kept in a static field, and each outcome is reported through local
 * broadcasts. Every stage change goes through setStatus, which also commits the status name to
 * shared preferences so the static readStatus helpers can answer from other components. A CANCEL
 * intent is acted on in onStartCommand, where it flags the service and the active loader or
 * builder. EXPAND and SAVE work on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist
 * must come first.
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

public class Audio556027_PlaylistManager extends IntentService {

	    /**
	     * Static, so it outlives each service instance. LOAD, EXPAND and setCurrentPlaylist set
	     * it, and EXPAND and SAVE read it.
	     */
	    private static Playlist currentPlaylist;
	    
	    private LocalBroadcastManager broadcaster;
	    /**
	     * volatile because onStartCommand and onDestroy touch these on the main thread while
	     * onHandleIntent runs on the worker thread.
	     */
	    private volatile PlaylistStatus status;
	    private volatile Playlist.PlaylistLoader loadTask;
	    private volatile Playlist.PlaylistBuilder expandTask;
	    /**
	     * Set only by a CANCEL intent and never reset in this instance. A later LOAD then reports
	     * CANCELLED_LOADING, and a later EXPAND reports CANCELLED_EXPANDING if a current playlist
	     * exists; SAVE does not check it.
	     */
	    private volatile boolean cancelled;
	    
	    /**
	     * The name labels the worker thread; UNKNOWN lives only in memory until the first
	     * setStatus persists a status.
	     */
	    public Audio556027_PlaylistManager() {
	        super("Audio556027_PlaylistManager");
	        this.status = PlaylistStatus.UNKNOWN;
	    }
	    
	    /**
	     * Builds an explicit LOAD intent whose max age of 0 turns off the staleness check in
	     * loadPlaylist; a LOAD without that extra gets one day instead.
	     */
	    static Intent createLoadIntent(final Context context, final String fileName) {
	        final Intent intent = new Intent("com.callera.kendangkoplo.Audio556027.PlaylistManager.action.LOAD", null, context, Audio556027_PlaylistManager.class);
	        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME", fileName);
	        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	        return intent;
	    }
	    
	    /**
	     * Opens the file and reads it only if it is fresh enough. It returns null when the open
	     * was cancelled or failed, setting no status then, and also when the file is stale,
	     * missing or unreadable, with STALE, NOT_FOUND or ERROR_LOADING set. On success the status
	     * becomes FRESH and AudioService receives the playlist.
	     */
	    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
	        Playlist playlist = null;
	        this.loadTask = new Playlist.PlaylistLoader();
	        if (this.loadTask != null) {
	            try {
	                final long currentTimeMillis = System.currentTimeMillis();
	                this.loadTask.open(this, fileName);
	                if (this.loadTask.isCancelled() || this.loadTask.hasFailed()) {
	                    return null;
	                }
	                // Age runs from the saved timestamp to the time taken before opening, and a
	                // negative age, a save time in the future, also counts as stale. Example: a
	                // limit of 86400000 and a file saved 90000000 ms earlier gives STALE.
	                final long age = currentTimeMillis - this.loadTask.savedTimeMillis;
	                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
	                    this.setStatus(PlaylistStatus.STALE);
	                }
	                else {
	                    playlist = this.loadTask.readPlaylist(this);
	                    this.setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                }
	                return playlist;
	            }
	            catch (FileNotFoundException ex) {
	                this.setStatus(PlaylistStatus.NOT_FOUND);
	                return playlist;
	            }
	            catch (IOException ex) {
	                ex.printStackTrace();
	                this.setStatus(PlaylistStatus.ERROR_LOADING);
	                return playlist;
	            }
	        }
	        playlist = null;
	        return playlist;
	    }
	    
	    /**
	     * Returns the status last committed by setStatus in any instance, or UNKNOWN if none was
	     * saved. Mode 0 is MODE_PRIVATE, and valueOf throws IllegalArgumentException for a stored
	     * name that matches no constant.
	     */
	    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
	        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.callera.kendangkoplo.Audio556027.PlaylistManager", 0);
	        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
	            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
	        return playlistStatus;
	    }
	    
	    /**
	     * Every action and broadcast name used here starts with this prefix; the extra keys do
	     * not.
	     */
	    public static String getActionPrefix() {
	        return "com.callera.kendangkoplo.Audio556027.PlaylistManager.";
	    }
	    
	    /**
	     * Lets callers supply the playlist that a later EXPAND or SAVE works on.
	     */
	    static void setCurrentPlaylist(final Playlist currentPlaylist) {
	        Audio556027_PlaylistManager.currentPlaylist = currentPlaylist;
	    }
	    
	    /**
	     * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the file
	     * name. A null playlist, a null or empty file name, or an IOException instead ends in
	     * ERROR_SAVING and an ERROR broadcast carrying that file name.
	     */
	    private void savePlaylist(final Playlist playlist, final String fileName) {
	        if (playlist != null && fileName != null && !"".equals(fileName)) {
	            this.setStatus(PlaylistStatus.SAVING);
	            this.loadTask = new Playlist.PlaylistLoader(playlist);
	            if (this.loadTask == null) {
	                return;
	            }
	            try {
	                this.loadTask.write(this, fileName);
	                this.setStatus(PlaylistStatus.SAVED);
	                final Intent intent = new Intent();
	                intent.setAction("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                intent.addCategory("android.intent.category.DEFAULT");
	                intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME", fileName);
	                // SAVED is committed before this broadcast, so a receiver that calls
	                // readStatus already sees it.
	                this.broadcaster.sendBroadcast(intent);
	                return;
	            }
	            catch (IOException ex) {
	                ex.printStackTrace();
	            }
	        }
	        this.setStatus(PlaylistStatus.ERROR_SAVING);
	        this.broadcastError(fileName, null);
	    }
	    
	    /**
	     * Updates the in-memory status used by the broadcasts and persists its name with a
	     * synchronous commit, so the static readers see each stage before the next step runs.
	     */
	    private void setStatus(final PlaylistStatus status) {
	        this.status = status;
	        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.callera.kendangkoplo.Audio556027.PlaylistManager", 0);
	        if (sharedPreferences != null) {
	            final SharedPreferences.Editor edit = sharedPreferences.edit();
	            if (edit != null) {
	                edit.putString("STATUS", status.name());
	                edit.commit();
	            }
	        }
	    }
	    
	    /**
	     * Sends the current status name, so callers set the specific error status before calling;
	     * the file name and playlist id extras are added only when non-null.
	     */
	    private void broadcastError(final String fileName, final String playlistId) {
	        final Intent intent = new Intent();
	        intent.setAction("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.ERROR");
	        intent.addCategory("android.intent.category.DEFAULT");
	        intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.STATUS", this.status.name());
	        if (fileName != null) {
	            intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME", fileName);
	        }
	        if (playlistId != null) {
	            intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	        }
	        this.broadcaster.sendBroadcast(intent);
	    }
	    
	    static Playlist getCurrentPlaylist() {
	        return Audio556027_PlaylistManager.currentPlaylist;
	    }
	    
	    /**
	     * Each helper re-reads the persisted status, so callers need no reference to this service,
	     * but the answer is only the last committed stage.
	     */
	    static boolean isExpanding(final ContextWrapper contextWrapper) {
	        final PlaylistStatus status = readStatus(contextWrapper);
	        return status == PlaylistStatus.EXPANDING;
	    }
	    
	    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
	        final PlaylistStatus status = readStatus(contextWrapper);
	        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	    }
	    
	    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
	        final PlaylistStatus status = readStatus(contextWrapper);
	        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	    }
	    
	    @Override
	    public void onCreate() {
	        super.onCreate();
	        this.broadcaster = LocalBroadcastManager.getInstance(this);
	    }
	    
	    @Override
	    public void onDestroy() {
	        if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isRunning() || this.loadTask.isPending())) {
	            this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	        if (this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isPending())) {
	            this.expandTask.cancel();
	        }
	        super.onDestroy();
	    }
	    
	    @Override
	    protected void onHandleIntent(final Intent intent) {
	        if (intent != null) {
	            final String action = intent.getAction();
	            if ("com.callera.kendangkoplo.Audio556027.PlaylistManager.action.LOAD".equals(action)) {
	                Playlist loadPlaylist = null;
	                // LOADING is committed before the file name is checked, so even a bad request
	                // passes through it.
	                this.setStatus(PlaylistStatus.LOADING);
	                final String fileName = intent.getStringExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME");
	                // Without the extra the age limit is one day, 86400000 ms; createLoadIntent
	                // passes 0 to accept any age.
	                final long maxAgeMillis = intent.getLongExtra("com.callera.kendangkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	                if (fileName == null || "".equals(fileName)) {
	                    this.setStatus(PlaylistStatus.ERROR_LOADING);
	                    this.broadcastError(fileName, null);
	                    return;
	                }
	                loadPlaylist = this.loadPlaylist(fileName, maxAgeMillis);
	                // The cancel check precedes the result check, so a cancel during loading wins
	                // even if a playlist was read, and currentPlaylist is then left unchanged.
	                if (this.cancelled || (this.loadTask != null && this.loadTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
	                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    this.broadcastError(fileName, null);
	                    return;
	                }
	                if (loadPlaylist != null) {
	                    if (loadPlaylist != null) {
	                        final Intent loadedIntent = new Intent();
	                        loadedIntent.setAction("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        loadedIntent.addCategory("android.intent.category.DEFAULT");
	                        // The playlist becomes current before the broadcast, so receivers can
	                        // fetch it with getCurrentPlaylist.
	                        Audio556027_PlaylistManager.currentPlaylist = loadPlaylist;
	                        loadedIntent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME", fileName);
	                        loadedIntent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
	                        this.broadcaster.sendBroadcast(loadedIntent);
	                    }
	                    return;
	                }
	                // Reached for stale, missing, unreadable or failed loads; the status extra,
	                // such as STALE or NOT_FOUND, tells receivers which.
	                final Intent notLoadedIntent = new Intent();
	                notLoadedIntent.setAction("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
	                notLoadedIntent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.STATUS", this.status.name());
	                notLoadedIntent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME", fileName);
	                this.broadcaster.sendBroadcast(notLoadedIntent);
	            }
	            else if ("com.callera.kendangkoplo.Audio556027.PlaylistManager.action.EXPAND".equals(action)) {
	                // Builds a new playlist with the current one's id, name, description,
	                // category, author and language, and with tracks taken from four string-array
	                // resources whose ids come from the extras.
	                this.setStatus(PlaylistStatus.EXPANDING);
	                final Playlist expandPlaylist = Audio556027_PlaylistManager.currentPlaylist;
	                if (expandPlaylist == null) {
	                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    this.broadcastError(null, null);
	                    return;
	                }
	                final String playlistId = expandPlaylist.id;
	                final Resources resources = this.getResources();
	                // A missing id extra defaults to 0, for which getStringArray throws
	                // Resources.NotFoundException.
	                final int filesResId = intent.getIntExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResId = intent.getIntExtra("com.callera.kendangkoplo.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResId = intent.getIntExtra("com.callera.kendangkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResId = intent.getIntExtra("com.callera.kendangkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                final String fileName = intent.getStringExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME");
	                // Saving needs the flag and a file name other than empty; a null name passes
	                // this test, and savePlaylist then ends it in ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.callera.kendangkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                Playlist expandedPlaylist;
	                // A CANCEL received before this point skips the build entirely.
	                if (this.cancelled) {
	                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    this.broadcastError(null, expandPlaylist.id);
	                    return;
	                }
	                else if (expandPlaylist != null && resources != null) {
	                    this.expandTask = new Playlist.PlaylistBuilder(expandPlaylist.id, expandPlaylist.name);
	                    if (this.expandTask != null) {
	                        final String[] files = resources.getStringArray(filesResId);
	                        final String[] titles = resources.getStringArray(titlesResId);
	                        final String[] descriptions = resources.getStringArray(descriptionsResId);
	                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        this.expandTask.description = expandPlaylist.description;
	                        this.expandTask.category = expandPlaylist.category;
	                        this.expandTask.author = expandPlaylist.author;
	                        this.expandTask.language = expandPlaylist.language;
	                        final Playlist.PlaylistBuilder builder = this.expandTask.addTracks(this, files, titles, descriptions, trackTypes);
	                        expandedPlaylist = builder.build();
	                    }
	                    else {
	                        expandedPlaylist = null;
	                    }
	                }
	                else {
	                    expandedPlaylist = null;
	                }
	                // A cancel that arrives during addTracks or build is caught here and takes
	                // precedence over a built result.
	                if (this.expandTask != null && this.expandTask.isCancelled()) {
	                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    this.broadcastError(null, playlistId);
	                    return;
	                }
	                if (expandedPlaylist != null) {
	                    // EXPANDED is committed and AudioService is notified before
	                    // currentPlaylist is replaced and PLAYLIST_EXPANDED is sent.
	                    this.setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
	                    if (expandedPlaylist != null) {
	                        final Intent expandedIntent = new Intent();
	                        expandedIntent.setAction("com.callera.kendangkoplo.Audio556027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        expandedIntent.addCategory("android.intent.category.DEFAULT");
	                        Audio556027_PlaylistManager.currentPlaylist = expandedPlaylist;
	                        expandedIntent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                        this.broadcaster.sendBroadcast(expandedIntent);
	                    }
	                    // The save works on the expanded playlist, and its own SAVING, SAVED or
	                    // ERROR_SAVING status then replaces EXPANDED.
	                    if (saveAfterExpanding) {
	                        this.savePlaylist(expandedPlaylist, fileName);
	                    }
	                }
	                else {
	                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    this.broadcastError(null, playlistId);
	                }
	            }
	            else if ("com.callera.kendangkoplo.Audio556027.PlaylistManager.action.SAVE".equals(action)) {
	                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets
	                // SAVING again and handles a null playlist or file name.
	                this.setStatus(PlaylistStatus.SAVING);
	                final Playlist currentPlaylist = Audio556027_PlaylistManager.currentPlaylist;
	                final String fileName = intent.getStringExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME");
	                this.savePlaylist(currentPlaylist, fileName);
	            }
	            // Cancellation is handled in onStartCommand
	            else if ("com.callera.kendangkoplo.Audio556027.PlaylistManager.action.CANCEL".equals(action));
	        }
	    }
	    
	    @Override
	    public int onStartCommand(final Intent intent, final int flags, final int startId) {
	        if (intent != null && "com.callera.kendangkoplo.Audio556027.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	            this.cancelled = true;
	            if (this.loadTask != null) {
	                this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            if (this.expandTask != null) {
	                this.expandTask.cancel();
	            }
	            this.stopSelf();
	        }
	        return super.onStartCommand(intent, flags, startId);
	    }
}
