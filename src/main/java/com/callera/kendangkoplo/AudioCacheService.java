/*
 * Keeps an in-memory map from audio URIs to locally cached files, one map per named cache file,
 * and hands the slow work to other services: AudioCacheLoader reads a cache file, AudioCacheSaver
 * writes one, FileDownloader fetches audio and AudioCacheUpdater records a download in a cache
 * file that is not the current one. Each of those services reports back by local broadcast. The
 * nested receivers turn those reports into status changes and into this service's own AudioCache
 * broadcasts. The static caches map is how the service and its helpers pass a map by file name. A
 * download enters the foreground and raises activeDownloads, and each finish, cancel or error
 * lowers it again. At zero the cache is saved if it changed and the service leaves the foreground.
 */
package com.callera.kendangkoplo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.callera.kendangkoplo.AudioCacheMap.DeleteListener;
import com.callera.kendangkoplo.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as both a started service, driven by the actions in onStartCommand, and a bound one,
 * where onBind hands clients a LocalBinder around this instance so they can call the CacheBinder
 * methods directly.
 */
public class AudioCacheService extends Service implements CacheBinder {
   /**
    * Name of the cache file that the field cache belongs to. It is empty until selectCache picks
    * one. Downloads are tagged with it so the receivers can tell reports for the current cache
    * from reports for another one.
    */
   private String currentFile = "";
   /**
    * File name whose load has been handed to AudioCacheLoader. loadFile skips a second request for
    * the same name, and the loader receiver acts only on reports that match it and then resets it
    * to "".
    */
   private String loadingFile;
   /**
    * File name whose save is in flight. startSaver refuses to start a second save of the same
    * name, and the saver receiver handles only the matching report, then resets it to "".
    */
   private String savingFile;
   /**
    * When non-empty, a file to load once the running save ends. Every saver outcome, whether
    * saved, cancelled or error, starts the load and clears it.
    */
   private String pendingFile = "";
   /**
    * Optional extra target for status changes. statusRelay calls it after sending the
    * STATUS_CHANGE broadcast and skips it when it is null.
    */
   private CacheBinder.StatusListener listener;
   /**
    * Compared with lastSavedAt in hasChanges. Both are wall-clock milliseconds: a change at 2000
    * after a save at 1500 means unsaved changes.
    */
   private long lastChangedAt;
   private long lastSavedAt;
   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;
   /**
    * URIs whose download has been handed to FileDownloader and has not finished. It is created
    * lazily, and every removal sets it back to null once it is empty, so null means none are
    * pending.
    */
   private Set<String> pendingDownloads;
   /**
    * Number of download requests that hold the service in the foreground. Every decrement clamps
    * it at zero, and reaching zero saves changes and removes the notification.
    */
   private int activeDownloads;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   /**
    * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
    * none of them may run before onCreate.
    */
   LocalBroadcastManager broadcastManager;
   // Caches keyed by file name.
   private static Map<String, AudioCacheMap> caches;
   /**
    * Attached to each map that becomes current. The map reports the outcome of deleting a file:
    * success becomes a DELETED broadcast, failure becomes an ERROR broadcast carrying the
    * unable_to_delete_file text with the path.
    */
   private DeleteListener deleteListener = new DeleteListener() {
      @Override
      public final void onDeleted(String key, String path, boolean deleted) {
         if (deleted) {
            AudioCacheService.this.broadcastDeleted(key, path);
            return;
         }
         AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
      }
   };
   /**
    * Built when the service object is constructed, with no status listener yet. onCreate attaches
    * statusRelay.
    */
   AudioCacheMap cache = new AudioCacheMap(this.deleteListener);
   // Records the change and forwards status updates as a broadcast and to the listener.
   private CacheBinder.StatusListener statusRelay = new CacheBinder.StatusListener() {
      @Override
      public final void onStatusChanged(String key, CacheState state) {
         // Stamping the time makes hasChanges true, so the next saveIfChanged writes the cache.
         // For example, a status change at 5000 after a save at 4000 triggers a save.
         AudioCacheService.this.lastChangedAt = System.currentTimeMillis();
         Intent intent = new Intent();
         intent.setAction("com.callera.kendangkoplo.AudioCache.broadcast.STATUS_CHANGE");
         intent.addCategory("android.intent.category.DEFAULT");
         intent.putExtra("com.callera.kendangkoplo.extra.STATUS", state.name());
         intent.putExtra("com.callera.kendangkoplo.extra.FILE", key);
         AudioCacheService.this.broadcastManager.sendBroadcast(intent);
         if (AudioCacheService.this.listener != null) {
            AudioCacheService.this.listener.onStatusChanged(key, state);
         }
      }
   };

   /**
    * Records "notfound_<name>" = true in this service's private preferences, which mergeCache
    * reads to skip that file from then on. A null or empty name is ignored, and apply writes to
    * disk asynchronously.
    */
   private static void markNotFound(Context context, String fileName) {
      if (fileName != null && fileName.length() > 0) {
         SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putBoolean("notfound_" + fileName, true);
               editor.apply();
            }
         }
      }
   }

   /**
    * Publishes a map under a file name, or removes the entry when the map is null. A null or empty
    * name does nothing.
    */
   public static void putCache(String fileName, AudioCacheMap map) {
      if (fileName != null && fileName.length() > 0) {
         if (caches == null) {
            caches = new ConcurrentHashMap<>();
         }

         if (caches != null) {
            if (map != null) {
               caches.put(fileName, map);
            } else {
               caches.remove(fileName);
            }

         }
      }
   }

   /**
    * Returns null for a null or empty name, before any map was ever published, or when the name
    * has no entry.
    */
   public static AudioCacheMap getCache(String fileName) {
      return (fileName == null || fileName.length() <= 0) ? null : (caches == null ? null : caches.get(fileName));
   }

   /**
    * Saves the current cache to currentFile only when a change is newer than the last confirmed
    * save. startSaver ignores an empty currentFile.
    */
   private void saveIfChanged() {
      if (this.hasChanges()) {
         System.currentTimeMillis();
         this.startSaver(this.currentFile, this.cache);
      }

   }

   /**
    * The saver intent carries only the file name, so the map is first published in the static
    * caches under that name. If that file is already being saved, the request is dropped rather
    * than queued. On API 26 and later startForegroundService obliges the started service to call
    * startForeground promptly.
    */
   private void startSaver(String fileName, AudioCacheMap map) {
      if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFile)) {
         Intent intent = new Intent(this, AudioCacheSaver.class);
         putCache(fileName, map);
         intent.putExtra("com.callera.kendangkoplo.extra.FILENAME", fileName);
         this.savingFile = fileName;
         ContextCompat.startForegroundService(this, intent);
      }

   }

   /**
    * True only while the last change is strictly newer than the last SAVED report. Both start at
    * 0, so a fresh service has no changes.
    */
   private boolean hasChanges() {
      return this.lastChangedAt > this.lastSavedAt;
   }

   /**
    * Makes fileName current. If a map for it is already published, that map gets this service's
    * listeners and becomes cache; with merge set, its merge is called with the previous in-memory
    * cache first. Otherwise an empty map is created, published under the name and a load is
    * started. The LOADED report later calls setCurrent again, which then finds the published map.
    */
   private void setCurrent(String fileName, boolean merge) {
      AudioCacheMap map = getCache(fileName);
      if (map == null) {
         this.cache = new AudioCacheMap(this.deleteListener);
         this.cache.statusListener = this.statusRelay;
         putCache(fileName, this.cache);
         this.loadFile(fileName);
      } else {
         map.deleteListener = this.deleteListener;
         map.statusListener = this.statusRelay;
         if (merge && this.cache != null && map != this.cache) {
            map.merge(this.cache);
         }

         this.cache = map;
      }

      this.currentFile = fileName;
   }

   /**
    * Builds the download notification once and reuses it, so each progress update only changes
    * text and progress. setOnlyAlertOnce keeps those repeated notify calls from alerting again.
    */
   private NotificationCompat.Builder buildNotification() {
      if (this.notificationBuilder == null) {
         this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
      }

      return this.notificationBuilder;
   }

   /**
    * Saves the current in-memory map under the given name, which may differ from currentFile when
    * it comes from a SAVE_CACHE intent.
    */
   private void saveCache(String fileName) {
      this.startSaver(fileName, this.cache);
   }

   /**
    * ArraySet ignores duplicates, so a URI added both here and on its DOWNLOADING report is
    * counted once.
    */
   private void addPending(String uri) {
      if (this.pendingDownloads == null) {
         this.pendingDownloads = new ArraySet<>();
      }

      this.pendingDownloads.add(uri);
   }

   // Ends one foreground download and leaves the foreground state once none are left.
   private void finishForegroundDownload() {
      // Called on every path of download that raised the counter but queued nothing, so that each
      // increment is matched by one decrement.
      --this.activeDownloads;
      if (this.activeDownloads <= 0) {
         this.activeDownloads = 0;
         this.saveIfChanged();
         this.stopForeground(true);
      }
   }

   /**
    * Generic error broadcast with an empty FILE and no ERROR_MESSAGE, used when no message is
    * available.
    */
   final void onError() {
      Intent intent = new Intent();
      intent.setAction("com.callera.kendangkoplo.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.callera.kendangkoplo.extra.FILE", "");
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * A repeated request for the file already loading is ignored. If the file was waiting in
    * pendingFile, that wait is cleared because the load is now started.
    */
   final void loadFile(String fileName) {
      if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.callera.kendangkoplo.extra.FILENAME", fileName);
         this.loadingFile = fileName;
         this.startService(intent);
         if (fileName.equals(this.pendingFile)) {
            this.pendingFile = "";
         }
      }
   }

   /**
    * Like the other setters below, it does nothing when cache is null, which is the case after
    * onDestroy.
    */
   public final void setProgress(String uri, int progress) {
      if (this.cache != null) {
         this.cache.setProgress(uri, progress);
      }
   }

   public final void setStatus(String uri, CacheState state) {
      if (this.cache != null) {
         this.cache.setStatus(uri, state);
      }
   }

   /**
    * Tells listeners that uri now has a local copy at path.
    */
   final void broadcastDownloaded(String uri, String path) {
      Intent intent = new Intent();
      intent.setAction("com.callera.kendangkoplo.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.callera.kendangkoplo.extra.FROM_URI", uri);
      intent.putExtra("com.callera.kendangkoplo.extra.TO_PATH", path);
      this.broadcastManager.sendBroadcast(intent);
   }

   public final void setCached(String uri, boolean cached) {
      if (this.cache != null) {
         this.cache.setCached(uri, cached);
      }
   }

   /**
    * Returns true when the URI is already pending, already cached with its file present, or newly
    * queued. It returns false when there is no cache, the URI is empty or external storage is not
    * writable. The service enters the foreground before any of these checks, so every path that
    * queues nothing calls finishForegroundDownload. A URI that is already pending returns before
    * the counter is raised.
    */
   public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      if (this.isPending(uri)) {
         return true;
      }
      Notification notification = this.buildNotification().setContentText("").build();
      ++this.activeDownloads;
      this.startForeground(R.id.audio_download_notification, notification);
      if (this.cache != null && uri != null && uri.length() > 0) {
         // A cached entry counts only if its file still exists. If the file is gone, the code
         // falls through and downloads it again.
         if (!overwrite && this.cache.isCached(uri)) {
            String path = this.cache.getPath(uri);
            if (new File(path).exists()) {
               this.cache.setStatus(uri, CacheState.READY);
               Intent intent = new Intent();
               intent.setAction("com.callera.kendangkoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
               intent.addCategory("android.intent.category.DEFAULT");
               intent.putExtra("com.callera.kendangkoplo.extra.FROM_URI", uri);
               intent.putExtra("com.callera.kendangkoplo.extra.TO_PATH", path);
               this.broadcastManager.sendBroadcast(intent);
               this.finishForegroundDownload();
               return true;
            }
         }
         // Marks the entry QUEUED, makes sure the cache directory exists and assigns a new file
         // name, so getPath below yields the target path the downloader writes to.
         if (ExternalStorage.isWritable()) {
            this.cache.setStatus(uri, CacheState.QUEUED);
            new File(this.cache.getDirectory()).mkdirs();
            String fileName = this.cache.newFileName(uri);
            this.cache.setFileName(uri, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.callera.kendangkoplo.extra.FROM_URI", uri);
            intent.putExtra("com.callera.kendangkoplo.extra.TO_PATH", this.cache.getPath(uri));
            intent.putExtra("com.callera.kendangkoplo.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.callera.kendangkoplo.extra.AUTOPLAY", autoplay);
            // Tags the request with the current cache file so the downloader receiver can tell
            // later reports for this cache from reports for one selected since.
            intent.putExtra("com.callera.kendangkoplo.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            intent.putExtra("com.callera.kendangkoplo.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
               intent.putExtra("com.callera.kendangkoplo.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.callera.kendangkoplo.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.callera.kendangkoplo.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            this.startService(intent);
            // The foreground count stays raised until a DOWNLOADED, CANCELLED or ERROR report for
            // this URI lowers it.
            this.addPending(uri);
            return true;
         }
      }
      // No cache, an empty URI or unwritable storage: undo the foreground increment.
      this.finishForegroundDownload();
      return false;
   }

   /**
    * Tells listeners that the local copy at path for uri was removed.
    */
   final void broadcastDeleted(String uri, String path) {
      Intent intent = new Intent();
      intent.setAction("com.callera.kendangkoplo.AudioCache.broadcast.DELETED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.callera.kendangkoplo.extra.FROM_URI", uri);
      intent.putExtra("com.callera.kendangkoplo.extra.TO_PATH", path);
      this.broadcastManager.sendBroadcast(intent);
   }

   // Loads another cache file to merge it into the current one, unless it was already found missing.
   public final void mergeCache(String fileName) {
      // fileName must be non-null, because its length is read first. A file recorded as not found,
      // or the current file itself, is not loaded.
      if (fileName.length() > 0) {
         int length = fileName.length();
         boolean notFound = false;
         if (length > 0) {
            SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
               notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
         }
         if (!notFound && !fileName.equals(this.currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.callera.kendangkoplo.extra.FILENAME", fileName);
            // Asks the loader to report with MERGE_AND_DELETE, so the loader receiver merges the
            // result into the current cache instead of switching to it.
            intent.putExtra("com.callera.kendangkoplo.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
         }
      }
   }

   /**
    * Error broadcast carrying the key or file it concerns and a readable message.
    */
   final void broadcastError(String file, String message) {
      Intent intent = new Intent();
      intent.setAction("com.callera.kendangkoplo.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.callera.kendangkoplo.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.callera.kendangkoplo.extra.FILE", file);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * fileName must be non-null. If it is already current, nothing happens. If no file was current
    * yet, the new one is selected with merge, so entries gathered before any selection are carried
    * over. Otherwise the old map is published under its name and saved before switching without
    * merge. Example: current "a", select "b" saves "a", then makes "b" current.
    */
   public final void selectCache(String fileName) {
      if (fileName.length() > 0) {
         if (this.cache != null) {
            if (fileName.equals(this.currentFile)) {
               return;
            }
            if (this.currentFile == null || this.currentFile.length() <= 0) {
               this.setCurrent(fileName, true);
               return;
            }
            putCache(this.currentFile, this.cache);
            this.saveCache(this.currentFile);
         }
         this.setCurrent(fileName, false);
      }
   }

   /**
    * False for a null URI or when nothing is pending.
    */
   final boolean isPending(String uri) {
      return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
   }

   /**
    * Plain download: no overwrite, no autoplay.
    */
   public final boolean downloadIfMissing(String uri) {
      return this.download(uri, false, false, null);
   }

   /**
    * Only a QUEUED or DOWNLOADING entry is cancelled. The outcome arrives later as a CANCELLED
    * report, and that report lowers the foreground count.
    */
   public final void cancelDownload(String uri) {
      if (this.cache != null && uri != null && uri.length() > 0) {
         CacheState state = this.cache.getStatus(uri);
         if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.callera.kendangkoplo.FileDownloader.action.CANCEL", null,
                  this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.callera.kendangkoplo.extra.FROM_URI", uri);
            intent.putExtra("com.callera.kendangkoplo.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.callera.kendangkoplo.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            this.startService(intent);
         }
      }
   }

   /**
    * Returns false unless there is a cache, a non-empty URI, writable storage and a cached entry.
    */
   public final boolean delete(final String uri) {
      if (this.cache != null && uri != null && uri.length() > 0 && ExternalStorage.isWritable() && this.cache.isCached(uri)) {
         final String path = this.cache.getPath(uri);
         if (path != null && path.length() > 0) {
            // An existing file is deleted on a FileDeleteTask, and the entry is updated only in
            // its callback, after the result is known.
            if (new File(path).exists()) {
               new FileDeleteTask(new FileDeleteTask.Callback() {
                  @Override
                  public final void onResult(boolean deleted) {
                     if (deleted) {
                        AudioCacheService.this.cache.setCached(uri, false);
                        AudioCacheService.this.cache.setStatus(uri, CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(uri, path);
                        return;
                     }
                     AudioCacheService.this.broadcastError(uri,
                           AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                  }
               }).execute(new String[]{path});
               return true;
            }
            // The file is already gone, so the entry is marked uncached and READY at once, with no
            // broadcast.
            this.cache.setCached(uri, false);
            this.cache.setStatus(uri, CacheState.READY);
         }
         return true;
      }
      return false;
   }

   /**
    * CacheItem.empty() stands in when no cache exists, so callers never receive null from this
    * branch.
    */
   public final CacheItem getItem(String uri) {
      if (this.cache != null) {
         return this.cache.get(uri);
      }
      return CacheItem.empty();
   }

   public final boolean contains(String uri) {
      if (this.cache != null) {
         return this.cache.contains(uri);
      }
      return false;
   }

   public final boolean isCached(String uri) {
      if (this.cache != null) {
         return this.cache.isCached(uri);
      }
      return false;
   }

   /**
    * An empty string, not null, when there is no cache.
    */
   public final String getPath(String uri) {
      if (this.cache != null) {
         return this.cache.getPath(uri);
      }
      return "";
   }

   /**
    * Tells listeners that fileName has been loaded or merged.
    */
   final void broadcastLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.callera.kendangkoplo.AudioCache.broadcast.LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.callera.kendangkoplo.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Used for both cancelled loads and cancelled saves.
    */
   final void broadcastCancelled(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.callera.kendangkoplo.AudioCache.broadcast.CANCELLED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.callera.kendangkoplo.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new LocalBinder<>(this);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must come first: every receiver registration below goes through it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.notificationManager = (NotificationManager) this.getSystemService("notification");
      // The channel must exist before startForeground posts to it on API 26 and later. With low
      // importance and secret visibility the download notification makes no sound and is hidden
      // on the lock screen.
      if (Build.VERSION.SDK_INT >= 26) {
         NotificationChannel channel = new NotificationChannel("audio_cache",
               this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         this.notificationManager.createNotificationChannel(channel);
      }
      // The EMPTY shared instance is replaced too, so status changes are never attached to it.
      if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
         this.cache = new AudioCacheMap(this.deleteListener);
      }
      // From here on, every status change on the current map is stamped and broadcast.
      this.cache.statusListener = this.statusRelay;
      // Each receiver is registered only if it is not registered yet. onDestroy unregisters each
      // one and sets it to null, so a later onCreate registers it again.
      if (this.downloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.callera.kendangkoplo.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.callera.kendangkoplo.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.callera.kendangkoplo.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.callera.kendangkoplo.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.callera.kendangkoplo.FileDownloader.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.downloaderReceiver = new FileDownloaderReceiver();
         if (this.downloaderReceiver != null) {
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
         }
      }
      if (this.saverReceiver == null) {
         IntentFilter filter = new IntentFilter("com.callera.kendangkoplo.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.callera.kendangkoplo.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.callera.kendangkoplo.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.saverReceiver = new AudioCacheSaverReceiver();
         if (this.saverReceiver != null) {
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // A fresh saver receiver starts with no save in flight.
            this.savingFile = "";
         }
      }
      if (this.loaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.callera.kendangkoplo.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.callera.kendangkoplo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.callera.kendangkoplo.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.callera.kendangkoplo.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.loaderReceiver = new AudioCacheLoaderReceiver();
         if (this.loaderReceiver != null) {
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            // A fresh loader receiver starts with no load in flight.
            this.loadingFile = "";
         }
      }
      if (this.updaterReceiver == null) {
         IntentFilter filter = new IntentFilter("com.callera.kendangkoplo.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.callera.kendangkoplo.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.callera.kendangkoplo.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.updaterReceiver = new AudioCacheUpdaterReceiver();
         if (this.updaterReceiver != null) {
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
         }
      }
   }

   @Override
   public void onDestroy() {
      // Receivers are unregistered first. The saveIfChanged below still starts a save, but its
      // SAVED report is no longer seen by this instance.
      if (this.downloaderReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }
      if (this.saverReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.savingFile = "";
      }
      if (this.loaderReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loadingFile = "";
      }
      if (this.updaterReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.updaterReceiver);
         this.updaterReceiver = null;
      }
      this.saveIfChanged();
      // Detaches the listeners so the map, which may stay in the static caches, stops calling into
      // this destroyed service.
      if (this.cache != null) {
         this.cache.statusListener = null;
         this.cache.deleteListener = null;
      }
      // With cache null, the query methods fall back to empty results and the setters do nothing.
      this.cache = null;
      super.onDestroy();
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * Every start intent must carry an action. START and SET_ITEM do nothing beyond starting the
    * service. A missing FILENAME falls back to currentFile. START_NOT_STICKY: the system does not
    * restart the service after killing it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      if (!action.equals("com.callera.kendangkoplo.AudioCache.action.START")) {
         if (action.equals("com.callera.kendangkoplo.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.FILENAME");
            // Example: SAVE_CACHE with no FILENAME while "a" is current saves under "a".
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
               fileName = this.currentFile;
            }
            // ONLY_IF_CHANGED skips the save when hasChanges is false. Without it the cache is
            // saved unconditionally.
            if (!intent.getBooleanExtra("com.callera.kendangkoplo.extra.ONLY_IF_CHANGED", false) || this.hasChanges()) {
               this.saveCache(fileName);
            }
         } else if (action.equals("com.callera.kendangkoplo.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.FILENAME");
            // Same fallback to currentFile as SAVE_CACHE.
            this.loadFile((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0 ? this.currentFile
                  : fileName);
         } else if (!action.equals("com.callera.kendangkoplo.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.callera.kendangkoplo.AudioCache.action.DOWNLOAD")) {
               // The AUTOPLAY_INTENT extra is read as a PendingIntent and may be absent.
               this.download(intent.getStringExtra("com.callera.kendangkoplo.extra.FROM_URI"),
                     intent.getBooleanExtra("com.callera.kendangkoplo.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.callera.kendangkoplo.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("com.callera.kendangkoplo.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.callera.kendangkoplo.AudioCache.action.DELETE")) {
               this.delete(intent.getStringExtra("com.callera.kendangkoplo.extra.FROM_URI"));
            }
         }
      }
      return START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent intent) {
      super.onTaskRemoved(intent);
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true makes the system call onRebind when clients bind again later.
      return true;
   }

   /**
    * Handles FileDownloader reports. Each one is acted on only for a non-empty URI that is either
    * tagged with the current cache file or present in the current cache.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String cacheFile = intent.getStringExtra("com.callera.kendangkoplo.extra.AUDIO_CACHE_FILENAME");
         boolean isCurrent;
         // A report with no AUDIO_CACHE_FILENAME counts as not current.
         if (cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFile)) {
            isCurrent = true;
         } else {
            isCurrent = false;
         }

         if ("com.callera.kendangkoplo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.callera.kendangkoplo.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(uri))) {
               String toPath = intent.getStringExtra("com.callera.kendangkoplo.extra.TO_PATH");
               // Re-adding the URI to pending means a later terminal report for it lowers the
               // foreground count, even if the request was made through another cache.
               AudioCacheService.this.cache.setStatus(uri, CacheState.DOWNLOADING);
               AudioCacheService.this.addPending(uri);
               Intent broadcast = new Intent();
               broadcast.setAction("com.callera.kendangkoplo.AudioCache.broadcast.DOWNLOADING");
               broadcast.addCategory("android.intent.category.DEFAULT");
               broadcast.putExtra("com.callera.kendangkoplo.extra.FROM_URI", uri);
               broadcast.putExtra("com.callera.kendangkoplo.extra.TO_PATH", toPath);
               AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
            }
         }

         boolean wasPending;
         // Marks the entry cached and DOWNLOADED, fires the autoplay intent if requested, drops
         // the URI from pending, broadcasts DOWNLOADED and lowers the count when the download
         // belonged here.
         if ("com.callera.kendangkoplo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("com.callera.kendangkoplo.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
               String toPath;
               if (isCurrent || AudioCacheService.this.cache.contains(uri)) {
                  toPath = intent.getStringExtra("com.callera.kendangkoplo.extra.TO_PATH");
                  AudioCacheService.this.cache.setCached(uri, true);
                  AudioCacheService.this.cache.setStatus(uri, CacheState.DOWNLOADED);
                  PendingIntent autoplayIntent;
                  if (intent.getBooleanExtra("com.callera.kendangkoplo.extra.AUTOPLAY", false)) {
                     autoplayIntent = intent.getParcelableExtra("com.callera.kendangkoplo.extra.AUTOPLAY_INTENT");
                     if (autoplayIntent != null) {
                        try {
                           // A cancelled PendingIntent is ignored, and the download is still
                           // recorded.
                           autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                     }
                  }

                  boolean countsDown;
                  // Only downloads for the current file or still pending here hold a foreground
                  // count, so only those are counted down.
                  if (!isCurrent && !AudioCacheService.this.isPending(uri)) {
                     countsDown = false;
                  } else {
                     countsDown = true;
                  }

                  if (AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(uri);
                     if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  AudioCacheService.this.broadcastDownloaded(uri, toPath);
                  if (countsDown) {
                     --AudioCacheService.this.activeDownloads;
                     if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }

               // A download for another cache file is recorded in that file.
               if (!isCurrent) {
                  toPath = intent.getStringExtra("com.callera.kendangkoplo.extra.TO_PATH");
                  if (cacheFile != null && cacheFile.length() > 0 && uri != null && uri.length() > 0 && toPath != null && toPath.length() > 0) {
                     // All downloader extras are copied, including AUTOPLAY and AUTOPLAY_INTENT,
                     // so the updater's SAVED report can still trigger autoplay. The updater is
                     // started as a foreground service.
                     Intent update = new Intent("com.callera.kendangkoplo.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                     if (intent != null) {
                        update.putExtras(intent.getExtras());
                     }
                     update.putExtra("com.callera.kendangkoplo.extra.AUDIO_CACHE_FILENAME", cacheFile);
                     update.putExtra("com.callera.kendangkoplo.extra.KEY", uri);
                     update.putExtra("com.callera.kendangkoplo.extra.PATH", toPath);
                     ContextCompat.startForegroundService(AudioCacheService.this, update);
                  }
               }
            }
         } else if ("com.callera.kendangkoplo.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("com.callera.kendangkoplo.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(uri))) {
               long progressBytes = intent.getLongExtra("com.callera.kendangkoplo.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.callera.kendangkoplo.extra.TOTAL_BYTES", 0L);
               String toPath = intent.getStringExtra("com.callera.kendangkoplo.extra.TO_PATH");
               String fileName = "";
               if (toPath != null) {
                  fileName = toPath;
                  int separator = toPath.lastIndexOf('/');
                  if (separator < 0) {
                     separator = toPath.lastIndexOf('\\');
                  }

                  if (separator >= 0) {
                     fileName = toPath.substring(separator + 1);
                  }
               }

               Notification notification = AudioCacheService.this.buildNotification().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
               AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }
         } else if ("com.callera.kendangkoplo.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.callera.kendangkoplo.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(uri))) {
               AudioCacheService.this.cache.setStatus(uri, CacheState.CANCELLED);
               wasPending = isCurrent;
               if (!isCurrent) {
                  wasPending = isCurrent;
                  if (AudioCacheService.this.isPending(uri)) {
                     wasPending = true;
                  }
               }

               if (wasPending) {
                  if (AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(uri);
                     if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  --AudioCacheService.this.activeDownloads;
                  if (AudioCacheService.this.activeDownloads <= 0) {
                     AudioCacheService.this.activeDownloads = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }
         } else if ("com.callera.kendangkoplo.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.callera.kendangkoplo.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(uri))) {
               AudioCacheService.this.cache.setStatus(uri, CacheState.ERROR);
               // A message from the downloader is rebroadcast with the URI. Without one, the
               // generic onError broadcast is sent instead.
               String errorMessage = intent.getStringExtra("com.callera.kendangkoplo.extra.ERROR_MESSAGE");
               if (errorMessage != null && errorMessage.length() > 0) {
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.callera.kendangkoplo.AudioCache.broadcast.ERROR");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  broadcast.putExtra("com.callera.kendangkoplo.extra.ERROR_MESSAGE", errorMessage);
                  broadcast.putExtra("com.callera.kendangkoplo.extra.FROM_URI", uri);
                  AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
               } else {
                  AudioCacheService.this.onError();
               }

               // Same release rule as for a cancel: current file or pending URI.
               wasPending = isCurrent;
               if (!isCurrent) {
                  wasPending = isCurrent;
                  if (AudioCacheService.this.isPending(uri)) {
                     wasPending = true;
                  }
               }

               if (wasPending) {
                  if (AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(uri);
                     if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  --AudioCacheService.this.activeDownloads;
                  if (AudioCacheService.this.activeDownloads <= 0) {
                     AudioCacheService.this.activeDownloads = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }
         }

      }
   }

   /**
    * Handles AudioCacheLoader reports. Plain loads are matched against loadingFile or currentFile,
    * while MERGE_AND_DELETE loads are folded into the current cache.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.callera.kendangkoplo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.FILENAME");
            if (fileName != null && fileName.length() > 0) {
               // Acts only when the loaded file is not current and its map was published under its
               // name.
               if (intent.getBooleanExtra("com.callera.kendangkoplo.extra.MERGE_AND_DELETE", false)) {
                  // Merge the loaded cache into the current one and delete its file.
                  boolean merged = false;
                  if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFile)) {
                     AudioCacheMap loaded = AudioCacheService.getCache(fileName);
                     if (loaded != null) {
                        if (loaded != null) {
                           loaded.deleteListener = AudioCacheService.this.deleteListener;
                           loaded.statusListener = AudioCacheService.this.statusRelay;
                           // merge is called on the loaded map with the previous current map. The
                           // loaded map then becomes current and is republished under currentFile.
                           if (loaded != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                              loaded.merge(AudioCacheService.this.cache);
                           }

                           AudioCacheService.this.cache = loaded;
                           AudioCacheService.putCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                        }

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory. The delete result is not checked.
                        File file = AudioCacheService.this.getFileStreamPath(fileName);
                        String absolutePath = file.getAbsolutePath();
                        if (file.exists()) {
                           (new FileDeleteTask(new FileDeleteTask.Callback() {
                              @Override
                              public final void onResult(boolean deleted) {
                              }
                           })).execute(new String[]{absolutePath});
                        }

                        // Marking the file as not found makes later mergeCache calls skip it.
                        // Removing it from caches drops its map from the static lookup.
                        AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                        if (fileName != null && fileName.length() > 0 && AudioCacheService.caches != null) {
                           AudioCacheService.caches.remove(fileName);
                        }

                        merged = true;
                     }
                  }

                  if (merged) {
                     // Stamping a change makes the merged cache count as unsaved.
                     AudioCacheService.this.lastChangedAt = System.currentTimeMillis();
                     AudioCacheService.this.broadcastLoaded(fileName);
                  }
               } else if (fileName.equals(AudioCacheService.this.currentFile)) {
                  AudioCacheService.this.setCurrent(fileName, true);
                  if (fileName.equals(AudioCacheService.this.pendingFile)) {
                     AudioCacheService.this.pendingFile = "";
                  }

                  AudioCacheService.this.lastChangedAt = System.currentTimeMillis();
                  AudioCacheService.this.broadcastLoaded(fileName);
                  AudioCacheService.this.loadingFile = "";
               }
            }
         } else if ("com.callera.kendangkoplo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.FILENAME");
            // Only the load this service started is reported as cancelled.
            if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.loadingFile = "";
            }
         } else if ("com.callera.kendangkoplo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.FILENAME");
            // A missing file for a merge is recorded so later merges skip it. A missing file for a
            // plain load is reported as an error.
            if (intent.getBooleanExtra("com.callera.kendangkoplo.extra.MERGE_AND_DELETE", false)) {
               AudioCacheService.markNotFound(AudioCacheService.this, fileName);
            } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
               AudioCacheService.this.onError();
               AudioCacheService.this.loadingFile = "";
            }
         } else if ("com.callera.kendangkoplo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.FILENAME");
            // Errors while loading a file for a merge are dropped without a broadcast.
            if (!intent.getBooleanExtra("com.callera.kendangkoplo.extra.MERGE_AND_DELETE", false)) {
               if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                  AudioCacheService.this.onError();
                  AudioCacheService.this.loadingFile = "";
               }
            }
         }

      }
   }

   /**
    * Handles AudioCacheSaver reports for the file in savingFile. Reports for other names are
    * ignored. Each outcome frees savingFile and then starts any load waiting in pendingFile.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fileName;
         if ("com.callera.kendangkoplo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.FILENAME");
            if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
               // Only a confirmed save moves lastSavedAt. A cancelled or failed save leaves
               // hasChanges true, so a later saveIfChanged tries again.
               AudioCacheService.this.lastSavedAt = System.currentTimeMillis();
               Intent broadcast = new Intent();
               broadcast.setAction("com.callera.kendangkoplo.AudioCache.broadcast.SAVED");
               broadcast.addCategory("android.intent.category.DEFAULT");
               broadcast.putExtra("com.callera.kendangkoplo.extra.FILENAME", fileName);
               AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
               AudioCacheService.this.savingFile = "";
               if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                  AudioCacheService.this.pendingFile = "";
               }
            }
         } else if ("com.callera.kendangkoplo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.FILENAME");
            if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.savingFile = "";
               if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                  AudioCacheService.this.pendingFile = "";
               }
            }
         } else if ("com.callera.kendangkoplo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.FILENAME");
            if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
               AudioCacheService.this.onError();
               AudioCacheService.this.savingFile = "";
               if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                  AudioCacheService.this.pendingFile = "";
               }
            }
         }

      }
   }

   /**
    * Handles AudioCacheUpdater reports about downloads recorded in a non-current cache file. Only
    * keys pending here lower the foreground count.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String key;
         if ("com.callera.kendangkoplo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            key = intent.getStringExtra("com.callera.kendangkoplo.extra.KEY");
            if (key != null && key.length() > 0) {
               String path = intent.getStringExtra("com.callera.kendangkoplo.extra.PATH");
               PendingIntent autoplayIntent;
               // The autoplay intent travels through the extras copied into the updater request.
               if (intent.getBooleanExtra("com.callera.kendangkoplo.extra.AUTOPLAY", false)) {
                  autoplayIntent = intent.getParcelableExtra("com.callera.kendangkoplo.extra.AUTOPLAY_INTENT");
                  if (autoplayIntent != null) {
                     try {
                        autoplayIntent.send();
                     } catch (PendingIntent.CanceledException e) {
                     }
                  }
               }

               // A pending key releases its foreground count after the broadcast. A key that is
               // not pending is only broadcast.
               if (AudioCacheService.this.isPending(key)) {
                  if (AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(key);
                     if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  AudioCacheService.this.broadcastDownloaded(key, path);
                  --AudioCacheService.this.activeDownloads;
                  if (AudioCacheService.this.activeDownloads <= 0) {
                     AudioCacheService.this.activeDownloads = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               } else {
                  AudioCacheService.this.broadcastDownloaded(key, path);
               }
            }
         } else if ("com.callera.kendangkoplo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            key = intent.getStringExtra("com.callera.kendangkoplo.extra.KEY");
            // A cancelled update releases the key only if it is pending here, and no broadcast is
            // sent.
            if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
               if (AudioCacheService.this.pendingDownloads != null) {
                  AudioCacheService.this.pendingDownloads.remove(key);
                  if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                     AudioCacheService.this.pendingDownloads = null;
                  }
               }

               --AudioCacheService.this.activeDownloads;
               if (AudioCacheService.this.activeDownloads <= 0) {
                  AudioCacheService.this.activeDownloads = 0;
                  AudioCacheService.this.saveIfChanged();
                  AudioCacheService.this.stopForeground(true);
               }
            }
         } else if ("com.callera.kendangkoplo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            key = intent.getStringExtra("com.callera.kendangkoplo.extra.KEY");
            // A failed update is handled like a cancel: the key is released if pending, and no
            // broadcast is sent.
            if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
               if (AudioCacheService.this.pendingDownloads != null) {
                  AudioCacheService.this.pendingDownloads.remove(key);
                  if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                     AudioCacheService.this.pendingDownloads = null;
                  }
               }

               --AudioCacheService.this.activeDownloads;
               if (AudioCacheService.this.activeDownloads <= 0) {
                  AudioCacheService.this.activeDownloads = 0;
                  AudioCacheService.this.saveIfChanged();
                  AudioCacheService.this.stopForeground(true);
               }
            }
         }

      }
   }
}
