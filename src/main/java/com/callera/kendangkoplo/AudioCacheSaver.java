/*
 * A foreground IntentService whose save requests are queued and handled one at a time on its
 * worker thread. Each request looks its map up by name when it is handled, so the file gets the
 * map's rows as they are then, not as they were when the save was asked for. AudioCacheMap.write
 * holds the map's lock while building the JSON, so main-thread changes wait for it.
 */
package com.callera.kendangkoplo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in app
 * storage. The outcome goes out as a local broadcast SAVED, CANCELLED or ERROR with FILENAME.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
   private LocalBroadcastManager broadcastManager;
   // Set when the service is stopped before its queue is done.
   private volatile boolean cancelled;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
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
      // Every start uses the same notification id, so repeated starts update one notification
      // instead of adding more.
      this.startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setContentTitle(this.getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_sys_download).build());
      // super queues the intent for onHandleIntent; the IntentService stops itself once the queue
      // is empty.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // Makes any request still in the queue finish as CANCELLED.
      this.cancelled = true;
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }
      String fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.FILENAME");
      AudioCacheMap map = AudioCacheService.getCache(fileName);
      String result;
      // A stop, or a map dropped from the table since the save was asked for, calls the save off.
      if (this.cancelled || map == null) {
         result = "CANCELLED";
      } else {
         try {
            // The same private file that AudioCacheLoader reads back.
            map.write(this.getFileStreamPath(fileName));
            result = "SAVED";
         } catch (IOException e) {
            result = "ERROR";
         }
      }
      Intent broadcast = new Intent("com.callera.kendangkoplo.AudioCacheSaver.broadcast." + result);
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.callera.kendangkoplo.extra.FILENAME", fileName);
      // Unlike the loader's synchronous send, this one is delivered later on the main thread and
      // carries only FILENAME, not the request's other extras.
      this.broadcastManager.sendBroadcast(broadcast);
   }
}
