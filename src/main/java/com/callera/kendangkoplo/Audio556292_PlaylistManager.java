/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static query helpers can see progress from any
 * component that has a context. The static loadedPlaylist links the actions: a load stores what it
 * read, an expand reads that and replaces it with the expanded result, and a save writes whatever
 * is stored then, so a load must succeed before expand or save can do anything useful. Cancel
 * requests are caught in onStartCommand on the main thread and set flags that the worker checks
 * after each long step.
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

/** 
 * Helper service that loads, expands and saves playlists on its own worker thread.
 */

public class Audio556292_PlaylistManager extends IntentService {
	
	/**
	 * All action, broadcast and preference names derive from this prefix, so changing it renames
	 * the preferences file too.
	 */
	static final String ACTION_BASE = "com.callera.kendangkoplo.Audio556292.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	// Add these actions to this app's IntentFilter to receive these broadcasts
	static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

	// Extras for starting the service and for its broadcasts
	static final String EXTRA_BASE = "com.callera.kendangkoplo.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The preferences file name is ACTION_BASE without its trailing dot:
	 * "com.callera.kendangkoplo.Audio556292.PlaylistManager".
	 */
	private static final String PREFS = ACTION_BASE.substring(0, ACTION_BASE.length() - 1); 
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * 86,400,000 ms, used as the maximum file age when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand handled by the
	 * same service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio556292_PlaylistManager() {
		super("Audio556292_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which needs a positive limit,
	 * so the file is read however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		Intent intent = new Intent(
				Audio556292_PlaylistManager.ACTION_LOAD, null, context, Audio556292_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionBase() {
		return ACTION_BASE;
	}
	
	// Playlist most recently loaded or expanded by this service.
	private static Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values always come from setStatus
	 * as enum names, so valueOf gets back the same constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Returns null whenever nothing was read: stale, missing, unreadable, cancelled or failed
	 * files. The first three also set a status; cancelled or failed leave it at LOADING. Example:
	 * with a limit of 86,400,000 and a file saved 25 hours ago, age is 90,000,000, so the status
	 * is STALE and null is returned; a saved time in the future gives a negative age and is also
	 * treated as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore == null) {
			return playlist;
		}
		try {
			// The time is taken before opening, so time spent opening the file does not count
			// toward its age.
			long now = System.currentTimeMillis();
			playlistStore.open(this, filename);
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				// do nothing
			} else {
				// Found file
				long age = now - playlistStore.savedTimeMillis;
				// If file is too old
				if (maxAgeInMillisecs > 0L && (age < 0 || age > maxAgeInMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else{
					playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
	 * without writing anything.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistStore with a writer matters for onDestroy, which leaves the store
		// alone while the status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus called elsewhere sees the new value at once. The
	 * field feeds EXTRA_STATUS in broadcastError, so the status must be set before each error
	 * broadcast.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status is always attached; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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
		
	// IntentService overrides --------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, which the framework's call to onCreate sets
		// before any onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is allowed to finish; a load still in progress is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// Stop any expansion still in progress
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(final Intent intent) {
		Intent broadcastIntent;

		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than one day are rejected as stale.
			long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeInMillisecs);
			// Checked after loading, because a cancel from onStartCommand can arrive while the
			// file is being read.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before broadcasting, so a receiver that calls
					// getLoadedPlaylist gets this playlist.
					setLoadedPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);				
				}
			} else {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING when the loader failed without throwing.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);				
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works only on a playlist that an earlier load or expand stored.
			Playlist playlist = loadedPlaylist;
			String playlistId;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Track data comes from string array resources named by the caller.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test, so saving can still be requested; savePlaylist
			// then rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources defaultLocaleResources = getResources();
				if (defaultLocaleResources != null) {
					// Id and name go to the builder's constructor; the other metadata is copied
					// over just below.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = defaultLocaleResources.getStringArray(filesResId);
						String[] titles = defaultLocaleResources.getStringArray(titlesResId);
						String[] descriptions = defaultLocaleResources.getStringArray(descriptionsResId);
						String[] trackTypes = defaultLocaleResources.getStringArray(trackTypesResId);
						
						expander.title = playlist.title;
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.copyright = playlist.copyright;
						// The four arrays are passed in one fixed order and are read from the
						// app's resources.
						expandedPlaylist = expander.addTracks(this, files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancelled build is reported as CANCELLED_EXPANDING even if it returned a playlist,
			// so the result is not published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the stored playlist means a later ACTION_SAVE writes the expanded
					// version.
					setLoadedPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever was most recently loaded or expanded, not a playlist named in the
			// intent.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do at this point;
			// cancelling is handled in onStartCommand.
			return;
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier intent instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cripple the rest of the process
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any expander still pending or
				// running.
				stopSelf();
			}
		}
		// The intent is still queued, so a cancel also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
