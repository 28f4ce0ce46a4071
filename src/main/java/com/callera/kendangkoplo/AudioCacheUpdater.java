/*
 * Requests are handled in order on one worker thread. Each one prefers the map registered under
 * the name, so the change reaches that map's listeners and later saves; failing that it reads the
 * file, or starts empty when there is no file. It then sets the file name, the cached flag and
 * DOWNLOADED before writing the whole map back to the file.
 */
package com.callera.kendangkoplo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.callera.kendangkoplo.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one: in the map registered under that name, or
 * else in the map read from the file, and writes that file. The outcome goes out as a local
 * broadcast SAVED, CANCELLED or ERROR that carries the intent's extras (AUTOPLAY and
 * AUTOPLAY_INTENT among them). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
   private LocalBroadcastManager broadcastManager;
   // Set when the service is stopped before its queue is done.
   private volatile boolean cancelled;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Each start came from startForegroundService, so each one enters the foreground at once, on
    * the cache service's notification channel.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      this.startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setContentTitle(this.getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_sys_download).build());
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      this.cancelled = true;
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Any other action, or a null intent, is dropped with no broadcast.
      if (intent == null || !"com.callera.kendangkoplo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
         return;
      }
      String fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.callera.kendangkoplo.extra.KEY");
      String path = intent.getStringExtra("com.callera.kendangkoplo.extra.PATH");
      File file = this.getFileStreamPath(fileName);
      String result;
      try {
         AudioCacheMap map = AudioCacheService.getCache(fileName);
         if (map == null) {
            // A missing file starts an empty map rather than an error; an unreadable file raises
            // IOException and ends in ERROR.
            map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
         }
         // Only the file's name is stored. getPath later rebuilds the path from the cache folder,
         // so PATH must lie in that folder to be found again.
         map.setFileName(key, new File(path).getName());
         map.setCached(key, true);
         // When the map is the registered one and has a status listener, that listener is called
         // here on this worker thread, and only if the state changes.
         map.setStatus(key, CacheState.DOWNLOADED);
         // Checked after the changes, so a registered map keeps them in memory even when the write
         // is skipped.
         if (this.cancelled) {
            result = "CANCELLED";
         } else {
            map.write(file);
            result = "SAVED";
         }
      } catch (IOException e) {
         result = "ERROR";
      }
      Intent broadcast = new Intent("com.callera.kendangkoplo.AudioCacheUpdater.broadcast." + result);
      broadcast.addCategory("android.intent.category.DEFAULT");
      // All of the request's extras go back, so receivers can act on AUTOPLAY and AUTOPLAY_INTENT.
      broadcast.putExtras(intent);
      this.broadcastManager.sendBroadcast(broadcast);
   }
}
