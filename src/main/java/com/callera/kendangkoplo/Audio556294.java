/*
 * Runs one audio playlist screen: the track list comes straight from resource arrays or through a
 * playlist manager service that loads, expands and saves it as JSON, and playback goes through a
 * bound AudioService. onCreate picks the playlist source, onStart binds the service and registers
 * local receivers, and onStop saves, unbinds and unregisters. The playlist and the service can
 * arrive in either order, so refreshPlaylistAdapter and playbackConnection share autoPlayTrack and
 * autoPlayPending, and whichever comes second starts auto-play once. Player changes arrive as
 * broadcasts plus a once-a-second progress runnable, and track info runs through progress dialog 3
 * and then result dialog 2.
 */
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

public class Audio556294 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable consults it.
	 */
	private static AndromoActivity.ParentChecker linkChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set by playbackConnection when the bind completes and cleared in onDestroy; most player
	 * actions test it for null first because clicks and broadcasts can arrive before the bind
	 * finishes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Filled by cacheConnection; while audioCacheService is null the cache actions fall back to
	 * sending intents to AudioCacheService instead of calling it directly.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciler of cache records; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog (id 2). They are written before showDialog(2), read by
	 * onPrepareDialog, and saved and restored through the instance bundle so an open dialog shows
	 * the same text after the activity is recreated; trackInfoScrollY keeps the dialog's scroll
	 * offset the same way.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running. It is set when dialog 3 is requested, cleared when a
	 * lookup finishes or is cancelled, and saved as "GettingTrackInfo" so a lookup in progress
	 * during recreation starts again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it before its callback opens a dialog.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose listener stats came back null or empty; volatile so a write
	 * from the lookup callback is seen by the next read whatever thread that callback runs on.
	 */
	volatile String lastBadUrl;
	/**
	 * Result of Playlist.fromResources for this screen's arrays. When true the playlist goes
	 * through the playlist manager service and its JSON file (load on create and restart, save on
	 * stop); when false it is built straight from the arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from the notification, and cleared once
	 * auto-play has been tried.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the toolbar refresh entry, or null when the menu has none; progressPending
	 * records that refresh progress should show as soon as that entry exists; needRefreshAction
	 * decides whether the menu keeps the entry at all. The two flags survive recreation through
	 * the bundle.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; closing or cancelling it clears the
	 * flag, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinder.StatusListener cacheStateListener;
	/**
	 * Views looked up lazily by the setters below; onStop nulls seekBar and titleView so they are
	 * looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not set yet; onCreate fills it from ListenerHelper.fallbackTitle.
	 */
	int fallbackTitleId = -1;
	/**
	 * Which sound action (1 ringtone, 2 notification, 3 alarm) and which item are waiting on a
	 * permission dialog or the write-settings screen; -1 in either means nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every start.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One reused Toast, so a new message replaces the one showing instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyThemeColors during onCreate, and again when the toolbar
	 * swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set when a bind is requested and serviceBound when it completes; together
	 * they keep onStart and playTrack from issuing a second bind while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context menu entries; onCreateContextMenu adds and onContextItemSelected
	 * acts on only the enabled ones.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Next visibility the blink timer will apply to the current time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here run where dialogs and
	 * views must be touched, even when a lookup callback posts them.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no specific track,
	 * in which case autoPlayPending may still start track 0.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the playback service. It may connect before or after the playlist is ready, so it
	 * repeats the playlist hand-over and auto-play that refreshPlaylistAdapter performs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a LocalBinder; any other binder type throws ClassCastException
			// here.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			isSeekLoggingEnabled();
			// A paused playback of this playlist is signalled by blinking the current time.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches keeps its own instance, which the
				// screen and adapter then adopt so both see the same current index and state; a
				// missing or empty service playlist receives this screen's playlist instead. A
				// non-empty service playlist that does not match is left alone, so other playback
				// continues.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setRestart(isCacheSyncEnabled());
						isCacheSyncEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setRestart(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();
				// This and refreshPlaylistAdapter both need the playlist and the service, so
				// whichever arrives second starts the pending auto-play. A track index from the
				// launching intent wins over the default of track 0. Both are cleared so auto-play
				// fires only once.
				// As in refreshPlaylistAdapter, auto-play never interrupts playback.
				boolean idle = audioService.isStopped()
						|| audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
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
			// Runs last because getShuffleMode and getRepeatMode can fall back to the service's
			// modes, which are reachable only now.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.selectCache("Audio556294_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// With the service gone there is nothing to listen to, so the status listener is
			// dropped.
			cacheStateListener = null;
			isCacheSyncEnabled();
		}
	};

	/**
	 * Toggles the current time text between visible and invisible on each tick to signal a paused
	 * track; stopBlink stops the timer and forces the text back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once a second. It reposts itself only while the service is
	 * playing, so pausing ends the loop and updatePlaybackUi restarts it; once onStop has released
	 * the seek bar the loop ends as well.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio556294.this.progressRunnable, 1000L);
					}
					return;
				}
				isSeekLoggingEnabled();
			}
		}
	};

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", year "1999" gives
	 * "Song (A, 1999)". Album "B" alone gives "Song (B)". A remote item adds a space and its URI.
	 * With no title, the text is the URI alone. The result is wrapped in the listening_to string,
	 * and is empty when there is neither title nor URI.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				if (album != null && album.length() > 0)
					hasAlbum = true;
				if (year != null && year.length() > 0)
					hasYear = true;
				// Example: only year "1999" gives "Song (1999)"; artist and year give "Song (A,
				// 1999)"; album and year give "Song (B, 1999)"; no artist, album or year leaves
				// "Song" without brackets.
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum)
							title = title + ", " + album;
						if (hasYear)
							title = title + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear)
							title = title + year;
					} else {
						title = title + album;
						if (hasYear)
							title = title + ", " + year;
					}
					title = title + ")";
				}
				// Example: "Song (A)" for an item whose hasUrl is true becomes "Song (A)", a
				// space, then its URL.
				if (audioItem.hasUrl()) {
					if (title.length() > 0)
						title = title + " ";
					title = title + audioItem.url;
				}
				text = title;
			} else {
				// Without a title the text is the URL when present, so an item with neither yields
				// the empty string and skips the listening_to wrapping.
				title = audioItem.url;
				if (title != null && title.length() > 0)
					text = audioItem.url;
			}
		}
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Assigns a ringtone, notification or alarm sound once storage write permission is held.
	 * requestCode doubles as the permission request code, so cases 1 to 3 in
	 * onRequestPermissionsResult map a grant back to the same sound type, and itemIndex waits in
	 * pendingItemIndex for that later call. Without permission it either explains first, when the
	 * system says a rationale should be shown, or asks directly; with permission it assigns at
	 * once and clears the pending pair.
	 */
	private void setAsSound(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// OK asks for the permission using the parked request code; Cancel, any other
				// button and dismissing the dialog all forget the pending action.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio556294.this, new String[]{
												"android.permission.WRITE_EXTERNAL_STORAGE"
										}, pendingRequestCode);
										return;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{
					"android.permission.WRITE_EXTERNAL_STORAGE"
			}, requestCode);
			return;
		}
		// Request codes 1, 2 and 3 map to the RingtoneManager types for ringtone, notification and
		// alarm; any other code does nothing.
		switch (requestCode) {
			case 1:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared after a direct assignment; when permission had to be requested,
		// onRequestPermissionsResult clears them instead.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load this screen's saved JSON playlist, passing
	 * maxAgeMillisecs along. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver, and the second one triggers a full expansion from the
	 * resource arrays.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.callera.kendangkoplo.Audio556294.PlaylistManager.action.LOAD",
				null, this, Audio556294_PlaylistManager.class);
		intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME",
				"Audio556294_playlist.json");
		intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Track-info steps shared with the lookup callbacks: reset clears the finished lookup, prepare
	 * starts the dialog's text at the top, and startTrackInfoRefresh drops the old info dialog so
	 * that showDialog builds it again for the new track.
	 */
	static void resetTrackInfo(Audio556294 owner) {
		owner.trackInfoTask = null;
		owner.pendingItem = null;
	}

	static void prepareTrackInfo(Audio556294 owner) {
		owner.trackInfoScrollY = 0;
	}

	static void startTrackInfoRefresh(Audio556294 owner) {
		// Dialog id 2 is the track info dialog; removing it makes onCreateDialog build a fresh one
		// on the next showDialog(2).
		owner.removeDialog(2);
	}

	/**
	 * Result path for live streams: clears the finished lookup, then on the main thread removes
	 * the progress dialog, fills the track info fields from the item and its listener statistics,
	 * and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String statsText;
					// ListenerStats.empty() is compared by reference, so null or that exact object
					// means no statistics and the stats section stays empty.
					if (listenerStats != null && listenerStats != ListenerStats.empty()) {
						String delimiter = System.getProperty("line.separator");
						// Example: title "Radio" with description "Hits" becomes "Radio", two line
						// separators, then "Hits"; an empty description leaves just "Radio".
						if (listenerStats.description().length() > 0)
							trackInfoTitle = item.title + delimiter + delimiter
									+ listenerStats.description();
						else
							trackInfoTitle = item.title;
						// Five lines joined by the line separator: online or offline, chosen by
						// online != 0, then current and unique listeners, peak, maximum and
						// bitrate, each from a formatted string resource.
						statsText = getString(listenerStats.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + delimiter
								+ getString(R.string.metadata_current_listeners,
										listenerStats.currentListeners,
										listenerStats.uniqueListeners)
								+ delimiter + getString(R.string.metadata_peak_listeners,
										listenerStats.peakListeners) + delimiter
								+ getString(R.string.metadata_max_listeners,
										listenerStats.maxListeners) + delimiter
								+ getString(R.string.metadata_bitrate,
										listenerStats.bitrate);
					} else {
						trackInfoTitle = item.title;
						statsText = "";
					}
					trackInfoShoutcast = statsText;
					// Streams supply no artist, album or year here, so those fields are cleared
					// and onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon tinted inactive, SHUFFLE keeps the current drawable and
	 * tints it active, and any other value falls back to the inactive look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * icon, stores the mode name under PLAYLIST_MODE where getShuffleMode reads it, and shows the
	 * message as a toast when one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is reshuffled only when isSameAs does not report it as the
			// local playlist, which was shuffled just above, so a shared list is not shuffled
			// twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.isSameAs(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences sharedpreferences = getAppPreferences();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference before returning, so the next getShuffleMode sees
				// the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
	 * ALL_TRACKS the repeat icon tinted active; the last tint applied is the color chosen in the
	 * case.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Mirrors setPlaylistMode for repeat: the service and the local playlist both take the mode,
	 * and its name is stored under REPEAT_MODE where getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedpreferences = getAppPreferences();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One click listener serves both buttons, so callers tell OK from Cancel by the which
	 * argument; back or a touch outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener,
								   DialogInterface.OnCancelListener oncancellistener) {
		(new AlertDialog.Builder(this)).setMessage(message)
				.setPositiveButton(android.R.string.ok, onclicklistener)
				.setNegativeButton(android.R.string.cancel, onclicklistener)
				.setOnCancelListener(oncancellistener)
				.create().show();
	}

	/**
	 * The pause button shows only when playing is set and the service is playing this playlist;
	 * play shows otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if (playing) {
			playing = isPlayingThisPlaylist();
			if (playing)
				showPause = true;
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean canRefreshPlaybackUi() {
		return true;
	}

	/**
	 * False when the cache service isn't bound or the uri is null or empty.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// True when the URL differs from the last one whose status page could not be read.
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Parks the sound action and item, then asks before opening the system write-settings screen
	 * for this package with request code 50. onActivityResult picks the result up under that code
	 * and reruns setAsSound, which then performs the storage permission check.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.callera.kendangkoplo"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its place. The
	 * callers assign the new list to the playlist field first, so the isIdentical test asks
	 * whether the service already holds that very list. If not, a service on an unrelated playlist
	 * is left untouched; otherwise the service's current track is located in the new list and made
	 * current there.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Example: the service list's index is 3 but its item is not the service's
					// current track; the current item is then looked up in the new list, by item
					// and then by URL, and found at 5, so 5 becomes current. A lookup result of -1
					// fails isValidIndex and the new list keeps its own index.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the playback state lets the new list report playing or paused like the
				// list it replaces.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private static boolean isSeekLoggingEnabled() {
		return false;
	}

	/**
	 * The value -1 asks for theme colors: the active color becomes the toolbar theme's foreground
	 * color, and with no toolbar theme the previous active color stays; any other value is used as
	 * is. The inactive color is derived from the active one through the toolbar theme, or equals
	 * it when no theme resolves. Play, pause, skip buttons and the time and title texts take the
	 * active color; the shuffle and repeat indicators start inactive until the mode icon updates
	 * retint them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeId));
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeColor);

		ImageView imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null)
			imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.pause);
		if (imageview != null)
			imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null)
			textview.setTextColor(activeColor);
		textview = (TextView) findViewById(R.id.time_current);
		if (textview != null)
			textview.setTextColor(activeColor);
		imageview = (ImageView) findViewById(R.id.prev);
		if (imageview != null)
			imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.next);
		if (imageview != null)
			imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageview != null)
			imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null)
			imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textview = (TextView) findViewById(R.id.time_total);
		if (textview != null)
			textview.setTextColor(activeColor);
	}

	/**
	 * The second argument is a RingtoneManager type. Setting fails with a toast when
	 * external storage isn't mounted, the index is invalid, the item is a live stream, or a
	 * ringtone is requested on a device with no phone radio.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex))
				audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				if (audioItem.stream.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The assignment itself happens in SetRingtoneService; the item, the playlist's
				// folder and the RingtoneManager type travel as extras.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.callera.kendangkoplo.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.callera.kendangkoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.callera.kendangkoplo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
				return;
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private static boolean canUpdateNowPlayingText() {
		return true;
	}

	/**
	 * The item is read through the adapter, so before the adapter exists nothing plays, though the
	 * playlist index has already moved. The service gets this playlist and a play intent carrying
	 * the index; titleView is dropped so the next title write looks the view up again. When the
	 * service is not bound yet, binding starts here and onServiceConnected refreshes the UI;
	 * otherwise the UI refreshes right away.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setRestart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.callera.kendangkoplo.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three ringtone types; any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText is kept even when the view is missing, since it is saved in the bundle and
	 * compared with the no_track text to decide whether a title may be replaced.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager: an empty
	 * playlist with this screen's id, current modes and class name becomes the manager's current
	 * playlist, then EXPAND carries the four array ids, the JSON file name and a flag to save
	 * afterwards. The result arrives as PLAYLIST_EXPANDED while refresh progress shows.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.callera.kendangkoplo.Audio556294.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio556294_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
		// Same id as the playlist onCreate builds directly from the arrays.
		playlistbuilder.id = "Audio556294/playlist_998979_591227_556294";
		playlistbuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		playlistbuilder.shuffleMode = getShuffleMode();
		playlistbuilder.repeatMode = getRepeatMode();
		playlistbuilder.activityClassName = getClass().getName();
		Audio556294_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
		intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio556294_track_files);
		intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio556294_track_titles);
		intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio556294_track_descriptions);
		intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio556294_track_types);
		intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME",
				"Audio556294_playlist.json");
		intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Shows the current playlist, restores the scroll position that savePlaylistState stored, and
	 * then tries the pending auto-play if the service is already bound; otherwise
	 * onServiceConnected tries it later.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio556294));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences sharedpreferences = getPreferences(0);
		if (sharedpreferences != null) {
			int listIndex = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist. Example: autoPlayTrack 4 with the service stopped plays track 4; with the
			// service playing, nothing starts, yet both requests are still cleared.
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending)
					return;
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences shared by name, so the stored shuffle and repeat modes outlive this activity
	 * class, unlike getPreferences(0), which is private to this activity class and holds the list
	 * position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.callera.kendangkoplo.AudioActivity", 0);
	}

	/**
	 * Reads the stored mode name, defaulting to OFF; valueOf throws IllegalArgumentException for a
	 * stored name that is no RepeatMode constant. The fallbacks to the playlist and then the
	 * service apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sharedpreferences = getAppPreferences();
		Playlist.RepeatMode repeatMode;
		if (sharedpreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sharedpreferences = getAppPreferences();
		Playlist.ShuffleMode shuffleMode;
		if (sharedpreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, 0 when the layout manager reports -1 because no row is
	 * fully visible, and, with a playlist, its playback state name and current index, in this
	 * activity's private preferences; refreshPlaylistAdapter reads "listIndex" back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences sharedpreferences = getPreferences(0);
			if (sharedpreferences != null) {
				SharedPreferences.Editor editor = sharedpreferences.edit();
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
	 * The gate used by most player UI: true only with a bound service whose playlist matches this
	 * screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * From API 23 changing system settings needs the user's grant, checked with
	 * Settings.System.canWrite; earlier versions treat it as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view. If the menu has not been
	 * created yet, progressPending makes onCreateOptionsMenu do it once the item exists.
	 */
	private void updateRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Rebuilds the player area from the service. When this playlist is on the service the seek bar
	 * is enabled, scaled to the duration, positioned, wired for user seeks and, while playing,
	 * kept moving by progressRunnable; otherwise the bar, times and buttons reset, the title shows
	 * no_track, blinking stops and the list redraws.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		String currentTime;
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is taken only when no title is shown yet or the title is
					// the no_track text, so a now-playing text set by broadcast is not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					// A duration of -1 shows "0:00".
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Makes this playlist the manager's current one and asks it to write the JSON file; the
	 * manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.callera.kendangkoplo.Audio556294.PlaylistManager.action.SAVE",
				null, this, Audio556294_PlaylistManager.class);
		intent.putExtra("com.callera.kendangkoplo.PlaylistManager.extra.FILENAME",
				"Audio556294_playlist.json");
		Audio556294_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Does nothing until the current time view has been looked up, since that view is what the
	 * timer toggles.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action (6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share) and the item id carries the row position, which onContextItemSelected reads back. The
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioitem = playlist.getItem(position);
			if (audioitem != null) {
				menu.setHeaderTitle(audioitem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio556294_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return linkChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission; the parked
	 * action resumes only if the grant was given and both parked values are set, and is forgotten
	 * otherwise.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					setAsSound(pendingRequestCode, pendingItemIndex);
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the playlist to the service and resumes at its current index, or 0 without a
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.callera.kendangkoplo.extra.TRACK_INDEX", playlist != null ?
						playlist.currentIndex() : 0);
				intent.putExtra("com.callera.kendangkoplo.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// With the service unbound or on another playlist, prev and next only move the local
			// current index and redraw the list; nothing plays.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatmode = getRepeatMode();
			switch (repeatmode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	 * Dispatches on the group id set when the menu was built, with the item id as the track
	 * position. Groups that break out of the switch reach the final return and report the item as
	 * handled even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int i = menuItem.getItemId();
		if (i == -1)
			return super.onContextItemSelected(menuItem);
		int group = menuItem.getGroupId();
		// The info lookup itself starts in onPrepareDialog for dialog 3, which reads pendingItem.
		if (group == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(i);
				if (audioItem != null) {
					audioItem.stream.isLive();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (group) {
			case 1:
				// The write-settings grant is checked first and setAsSound then checks storage
				// permission, so up to two system prompts can precede the assignment.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						setAsSound(1, i);
					else
						requestWriteSettingsPermission(1, i);
					return true;
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						setAsSound(2, i);
					else
						requestWriteSettingsPermission(2, i);
					return true;
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						setAsSound(3, i);
					else
						requestWriteSettingsPermission(3, i);
					return true;
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							// An item with neither title nor URI gives the fallback label.
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, ListenerHelper.fallbackTitleText(this, fallbackTitleId));
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
						// Distinct request codes from IdGenerator keep the two PendingIntents
						// apart, since PendingIntents that differ only in extras are otherwise
						// treated as the same.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;
						// The play intent, wrapped in a PendingIntent and handed over with the
						// download, carries the track index, playlist id, manager action prefix,
						// title when present, and a PendingIntent that reloads this playlist's
						// JSON file.
						Intent actionIntent = new Intent("com.callera.kendangkoplo.audio.action.PLAY", null, this, AudioService.class);
						actionIntent.putExtra("com.callera.kendangkoplo.extra.TRACK_INDEX", i);
						actionIntent.putExtra("com.callera.kendangkoplo.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							actionIntent.putExtra("com.callera.kendangkoplo.extra.PLAYLIST_ID", playlist.id);
						actionIntent.putExtra("com.callera.kendangkoplo.extra.PLAYLIST_MANAGER_PREFIX",
								Audio556294_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							actionIntent.putExtra("com.callera.kendangkoplo.extra.TITLE", title);
						Intent loadIntent = Audio556294_PlaylistManager.createLoadIntent(this, "Audio556294_playlist.json");
						actionIntent.putExtra("com.callera.kendangkoplo.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service gets the call directly; otherwise the same
							// request goes out as a DOWNLOAD intent with AUTOPLAY set.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.callera.kendangkoplo.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.callera.kendangkoplo.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.callera.kendangkoplo.extra.AUTOPLAY", true);
								intent.putExtra("com.callera.kendangkoplo.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			// Group 12 downloads a cacheable, non-live track without playing it.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadIfMissing(audioItem.url);
							return true;
						}
						Intent intent = new Intent("com.callera.kendangkoplo.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.callera.kendangkoplo.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.callera.kendangkoplo.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;

			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				break;

			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(i);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(i)) {
					audioService.startIndex = 0;
					audioService.setRestart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(i)) {
					audioService.startIndex = 0;
					audioService.setRestart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			// Restart from the beginning: for the current track of the playing playlist the
			// service seeks to 0 and the cached progress is reset; for another track only the
			// cached progress is reset, which needs the cache service. The list redraws when
			// something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(i)) {
						audioService.startIndex = 0;
						audioService.setRestart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUrl(i), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(i), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deleting the cached copy uses the bound service or, without it, a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.url);
							return true;
						}
						Intent intent = new Intent("com.callera.kendangkoplo.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.callera.kendangkoplo.extra.FROM_URI", audioItem.url);
						startService(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Sets up the screen and decides where the playlist comes from. The order matters: the
	 * controls are inflated before buttons are wired and colors applied, and the restored state is
	 * read before the playlist load chooses its maximum age.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio556294_activity_title);
		// The inflated id View.NO_ID keeps the id from the inflated layout, so
		// R.id.music_controls still finds it in onToolbarSwatchReady.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
		if (imagebutton != null)
			imagebutton.setOnClickListener(this);
		imagebutton = (ImageButton) findViewById(R.id.next);
		if (imagebutton != null)
			imagebutton.setOnClickListener(this);
		imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton != null)
			imagebutton.setOnClickListener(this);
		imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imagebutton != null)
			imagebutton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTitleId == -1) {
			fallbackTitleId = ListenerHelper.fallbackTitle(this);
		}
		boolean trackInfoPending;
		// Restores everything onSaveInstanceState wrote, under the same keys.
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A lookup that was running counts like an open info dialog when the maximum age is
			// chosen below.
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		boolean fromNotification;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Example: a recreation after rotation has a bundle and a notification launch sets
		// fromNotification, so neither auto-plays; only a plain fresh launch does.
		autoPlayPending = bundle == null && !fromNotification;
		// When the playlist manager is not already loading or expanding, this screen starts the
		// work: an expandable playlist is loaded from its JSON file with a maximum age of one day
		// (86,400,000 ms), or 0 while track info is involved, and a plain playlist is built at
		// once from the resource arrays. When the manager is busy its broadcast will deliver the
		// list; only a fresh start recomputes expandability, and a running expansion shows refresh
		// progress.
		if (!Audio556294_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.fromResources(this,
					R.array.Audio556294_track_types,
					R.array.Audio556294_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs;
				if (showingTrackInfo || trackInfoPending)
					maxAgeMillisecs = 0L;
				else
					maxAgeMillisecs = 86400000L;
				loadPlaylist(maxAgeMillisecs);
			} else {
				Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
				playlistbuilder.id = "Audio556294/playlist_998979_591227_556294";
				Playlist.PlaylistBuilder resourceBuilder = playlistbuilder.withResources(this,
						R.array.Audio556294_track_files, R.array.Audio556294_track_titles,
						R.array.Audio556294_track_descriptions,
						R.array.Audio556294_track_types);

				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (bundle == null) {
				playlistExpandable = Playlist.fromResources(this,
						R.array.Audio556294_track_types,
						R.array.Audio556294_track_files);

				needRefreshAction = playlistExpandable;
			}
			if (Audio556294_PlaylistManager.isExpanding(this))
				updateRefreshAction();
		}
		// The volume keys change music playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// "window" is Context.WINDOW_SERVICE.
		WindowManager windowmanager = (WindowManager) getSystemService("window");
		Display display = windowmanager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 derives colors from the toolbar theme until onToolbarSwatchReady supplies an accent.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}

						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}

						}).create();

			case 3:
				ProgressDialog progressdialog = new ProgressDialog(this);
				progressdialog.setMessage(getString(R.string.getting_track_info));
				progressdialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next request builds a new one and onPrepareDialog starts a new lookup.
				progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}

				});
				return progressdialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				// SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuitem != null) {
					menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry stays only when the playlist can be expanded; a progress request made
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				updateRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancelling the task keeps its callback from opening dialogs on a finished activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			// Scrolls to the service's current index; this needs the service to hold this playlist
			// and to have a track.
			case R.id.goto_current_track:
				if (isPlayingThisPlaylist() && audioService.hasTrack())
					layoutManager.scrollToPosition(audioService.getPlaylist().currentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the list position before the rebuild so refreshPlaylistAdapter can restore it
			// when the expanded list arrives.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share: {
				String shareText = "";
				// Share prefers the service's current title, unless it is the no_track text, plus
				// its URL; without a service track it uses the local current item; with nothing,
				// the fallback title. Example: title "Song" and URL u give the listening_to text
				// for "Song", a space, then u.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + audioItem.url;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.currentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ListenerHelper.fallbackTitleText(this, fallbackTitleId));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle entries report unhandled, so the base class also receives them after the
				// mode is set.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 gets its text on every show; each optional section (artist, album, year,
		// listener stats, description) has a heading, a line and a text view, all hidden when its
		// value is null or empty.
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null)
				return;
			TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textview != null) {
				String title;
				// An empty or null title shows the track_has_no_title text.
				if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
					title = getString(R.string.track_has_no_title);
				else
					title = trackInfoTitle;
				textview.setText(title);
			}
			View view = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView textview1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (view != null)
					view.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textview1 != null)
					textview1.setVisibility(View.GONE);
			} else {
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textview1 != null) {
					textview1.setText(trackInfoArtist);
					textview1.setVisibility(View.VISIBLE);
				}
			}
			view = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textview1 = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (view != null)
					view.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textview1 != null)
					textview1.setVisibility(View.GONE);
			} else {
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textview1 != null) {
					textview1.setText(trackInfoAlbum);
					textview1.setVisibility(View.VISIBLE);
				}
			}
			view = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textview1 = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (view != null)
					view.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textview1 != null)
					textview1.setVisibility(View.GONE);
			} else {
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textview1 != null) {
					textview1.setText(trackInfoYear);
					textview1.setVisibility(View.VISIBLE);
				}
			}
			view = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textview1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (view != null)
					view.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textview1 != null)
					textview1.setVisibility(View.GONE);
			} else {
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textview1 != null) {
					textview1.setText(trackInfoShoutcast);
					textview1.setVisibility(View.VISIBLE);
				}
			}
			view = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textview1 = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (view != null)
					view.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textview1 != null)
					textview1.setVisibility(View.GONE);
			} else {
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textview1 != null) {
					textview1.setText(trackInfoDescription);
					textview1.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after this method returns and the dialog
					// holds the new text; it restores trackInfoScrollY saved in the bundle.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						scrollView.post(new Runnable() {

							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
			return;
		}
		// Preparing dialog 3 starts the lookup for pendingItem: live streams fetch listener stats
		// over HTTP, asset items read metadata from the packaged asset, and other items from their
		// URL. Each path ends by removing dialog 3 and showing dialog 2, or with a toast.
		if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.stream.isLive()) {
					// A stream whose status page last failed (lastBadUrl) is not fetched again; it
					// goes straight to the dialog with empty stats.
					if (isNewUrl(item.url)) {
						pendingItem = item;
						HttpMetadataTask shoutcastTask = new HttpMetadataTask(new HttpMetadataTask.Callback() {

							@Override
							public void onFinished(String description, ListenerStats listenerStats) {
								// A failed or empty result records the URL in lastBadUrl, so later
								// requests for that stream skip the network.
								if (listenerStats == null || listenerStats == ListenerStats.empty())
									lastBadUrl = item.url;
								showTrackInfo(item, listenerStats);
							}

						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{
								item.url
						});
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}
				pendingItem = item;
				// File and asset lookups both finish here, and the listener stats section stays
				// empty for them.
				FileMetadataTask.Callback trackinfolistener = new FileMetadataTask.Callback() {

					@Override
					public void onFinished(String title, String description, String artist, String album, String year) {
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
						// Example: metadata title "" with item title "Track 1" shows "Track 1".
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}

				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(trackinfolistener);
					trackInfoTask = assetTask;
					try {
						String uri = item.url;
						String folder = playlist.folder;
						// Example: folder "sounds" and url "a.mp3" open "sounds/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{
								getAssets().openFd(path)
						});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
							handler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(3);
									showToast(getString(R.string.error_could_not_get_track_info)
											+ "\n" + item.url);
								}

							});
						return;
					}
				}
				FileMetadataTask fileTask = new FileMetadataTask(trackinfolistener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{
						item.url
				});
				return;
			}
			// With no item the dialog is removed from a posted runnable, after the current
			// showDialog call has returned.
			if (handler != null)
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(3);
						showToast(getString(R.string.error_track_info_not_available));
					}

				});
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
		if (menuitem != null) {
			SubMenu submenu = menuitem.getSubMenu();
			if (submenu != null) {
				MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		menuitem = menu.findItem(R.id.repeat_mode);
		if (menuitem != null) {
			SubMenu submenu = menuitem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatmode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;

				switch (repeatmode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checkedItem = submenu.findItem(repeatModeId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the sound codes from setAsSound, so a grant resumes the parked item
	 * with the matching RingtoneManager type; a denial does nothing more.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array, which happens when the request is interrupted, counts as
				// denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The parked action is cleared whatever the outcome, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On returning from the background an expandable playlist is refreshed according to the
	 * manager's last status: EXPANDED expands again and SAVED reloads the file with the one-day
	 * maximum age; other statuses leave it alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playliststatus = Audio556294_PlaylistManager.readStatus(this);
			if (playliststatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playliststatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The info dialog's scroll offset is read from the live
	 * view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless a bind is done or pending, and registers the three
	 * receivers, each created once and dropped in onStop so the next start registers it again.
	 * updatePlaybackUi runs right away and shows the idle state until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.callera.kendangkoplo.audio.action.START", null, this,
					AudioService.class);
			// PLAYER_TYPE 0 is the same value the play paths send.
			intent.putExtra("com.callera.kendangkoplo.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.callera.kendangkoplo.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.callera.kendangkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.callera.kendangkoplo.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.callera.kendangkoplo.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.callera.kendangkoplo.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.callera.kendangkoplo.SetRingtoneService.RINGTONE_SET");
			intentfilter.addAction("com.callera.kendangkoplo.SetRingtoneService.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter.addAction("com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter.addAction("com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter.addAction("com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter.addAction("com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it is file-backed and the manager is not already saving
		// or expanding it.
		if (playlistExpandable && !Audio556294_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so the next start looks the views up again. Blinking starts again once the
		// service reconnects.
		stopBlink();
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A primary color of -1 leaves the controls' background alone; the accent then recolors the
	 * controls, with -1 again meaning theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearlayout != null)
				linearlayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.callera.kendangkoplo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.callera.kendangkoplo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the playlist manager's results: a loaded or expanded playlist replaces the screen's
	 * list, a missing saved list triggers an expansion, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playedPlaylistMatches = true;
			// For both LOADED and EXPANDED: playedPlaylistMatches stays true only when a service is
			// bound and holds no playlist or this same playlist. Only then is the new list pushed
			// to the service at the end. This also keeps audioService from being used while null.
			if ("com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					playedPlaylistMatches = false;
				}
				// The stored modes override whatever modes the delivered list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist current = Audio556294_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// After loading, the list is saved again; the expansion branch below does not
					// save, since its EXPAND request already asked the manager to save after
					// expanding.
					savePlaylist();
					if (playedPlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					canRefreshPlaybackUi();
					updatePlaybackUi();
					isSeekLoggingEnabled();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
					isCacheSyncEnabled();
				}
				return;
			}
			if ("com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					playedPlaylistMatches = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist current = Audio556294_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (playedPlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheSyncEnabled();
				}
				hideRefreshAction();
				return;
			}
			// Only ERROR with a STATUS extra is examined, and valueOf throws for a name that is no
			// PlaylistStatus constant; ERROR_EXPANDING hides the refresh progress and the other
			// statuses change nothing.
			if (!"com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.callera.kendangkoplo.Audio556294.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.callera.kendangkoplo.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playliststatus = PlaylistStatus.valueOf(statusName);
					switch (playliststatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	/**
	 * Mirrors player broadcasts onto the controls; every broadcast is ignored while the service is
	 * unbound or holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.callera.kendangkoplo.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				String stateName = intent.getStringExtra("com.callera.kendangkoplo.extra.STATE");
				intent.getIntExtra("com.callera.kendangkoplo.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button and zeroes the position;
					// Stopped resets the bar and blanks the title unless it already shows
					// no_track; Playing refreshes the whole player area, restarting the progress
					// loop; Paused shows play and starts blinking.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						canRefreshPlaybackUi();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}
				// The list redraws after each state change so its rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			// The bar and time move to the broadcast position, or nothing happens once onStop has
			// released the bar.
			if ("com.callera.kendangkoplo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.callera.kendangkoplo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
					return;
				}
				isSeekLoggingEnabled();
				return;
			}
			if ("com.callera.kendangkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				canUpdateNowPlayingText();
				// Example: an empty or missing text shows no_track; a text arriving while the
				// service is stopped and a real title is shown blanks the title instead.
				String description = intent.getStringExtra("com.callera.kendangkoplo.extra.NOW_PLAYING_TEXT");
				if (description != null && description.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						description = "";
					}
				} else {
					description = getString(R.string.no_track);
				}
				setTrackTitle(description);
				return;
			}
			// TRACK_CHANGED needs nothing here; ERROR shows its message in the title line when one
			// is given.
			if (!"com.callera.kendangkoplo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.callera.kendangkoplo.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.callera.kendangkoplo.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	/**
	 * Background pass that lines up the cache service's records with the files on storage and with
	 * what the player is doing, returning whether any record changed so onPostExecute can redraw
	 * the list. The activity field must be set before execute, since every step reads the playlist
	 * and services through it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio556294 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean modified = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkChecks.isStorageAvailable();
				boolean networkAvailable = NetworkChecks.isNetworkAvailable();
				// With the service bound, per item: a cached record whose file is gone or whose
				// storage is unavailable becomes uncached; a DOWNLOADED record is marked cached
				// when its file exists, otherwise reset to NONE; a QUEUED cacheable non-live item
				// is downloaded if missing while the network is up; a PLAYING or STREAMING record
				// that is not the played item becomes STOPPED; the played item itself becomes
				// STREAMING, PLAYING or PAUSED.
				if (activity.audioService != null) {
					boolean playedPlaylistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is what each item
					// is compared against.
					AudioItem currentItem = playedPlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listItemCount = activity.playlist.size();
					for (int i = 0; i < listItemCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean playedItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheitem = activity.audioCacheService.getItem(url);
								if (cacheitem.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(url))) {
										activity.audioCacheService.setCached(url, false);
										modified = true;
									}
								} else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(url)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState cachestate = cacheitem.state;
								if (networkAvailable && cachestate == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.stream.isLive()) {
										activity.audioCacheService.downloadIfMissing(audioItem.url);
									}
								} else if ((cachestate == CacheItem.CacheState.PLAYING
										|| cachestate == CacheItem.CacheState.STREAMING) && (!playedPlaylistMatches || !playedItem)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							if (playedPlaylistMatches && playedItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A played item that is neither playing nor paused keeps
										// its record unchanged.
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, newState);
								modified = true;
							}
						}
					}
				} else {
					// Without the service only the file checks run: cached records lose the flag
					// when the file is missing, and DOWNLOADED ones gain it or reset to NONE.
					int listItemCount = activity.playlist.size();
					modified = false;
					for (int i = 0; i < listItemCount && !isCancelled(); i++) {
						AudioItem audioitem = activity.playlist.getItem(i);
						if (audioitem != null) {
							String url = audioitem.url;
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheitem = activity.audioCacheService.getItem(url);
								if (cacheitem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(url)) {
										continue;
									}
									activity.audioCacheService.setCached(url, false);
								} else {
									if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(url)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
