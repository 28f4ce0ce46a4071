/*
 * Queued intents are handled one at a time on this IntentService's single worker thread. Each one
 * reads its file there and picks a result name. The map and the broadcast then go to the main
 * thread, so AudioCacheService.putCache and the receivers never run alongside the service's own
 * main-thread changes to the cache table.
 */
package com.callera.kendangkoplo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from app storage and, on the main thread, registers the map under
 * that name with AudioCacheService.putCache. The outcome goes out as a local broadcast LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR carrying the intent's extras, so MERGE_AND_DELETE comes back
 * with it.
 */
public class AudioCacheLoader extends IntentService {
   private LocalBroadcastManager broadcastManager;
   // Set when the service is stopped before its queue is done.
   private volatile boolean cancelled;

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Set before teardown, so an intent whose read is still in progress finishes as CANCELLED
      // and its map is dropped.
      this.cancelled = true;
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }
      // FILENAME names a file in the app's private files directory, which getFileStreamPath
      // resolves.
      String fileName = intent.getStringExtra("com.callera.kendangkoplo.extra.FILENAME");
      AudioCacheMap loaded = null;
      String result;
      try {
         AudioCacheMap map = AudioCacheMap.read(this.getFileStreamPath(fileName));
         // A stop during the read wins over its result, and the map is not registered.
         if (this.cancelled) {
            result = "CANCELLED";
         } else {
            loaded = map;
            result = "LOADED";
         }
      } catch (FileNotFoundException e) {
         result = "FILE_NOT_FOUND";
      } catch (IOException e) {
         result = "ERROR";
      }
      // The action ends in the result word, for example ...AudioCacheLoader.broadcast.LOADED.
      Intent broadcast = new Intent("com.callera.kendangkoplo.AudioCacheLoader.broadcast." + result);
      broadcast.addCategory("android.intent.category.DEFAULT");
      // All of the request's extras are copied, FILENAME and MERGE_AND_DELETE included, so
      // receivers can match the result to the request.
      broadcast.putExtras(intent);
      this.deliver(fileName, loaded, broadcast);
   }

   // Registers the map and delivers the broadcast as one step on the main thread, in the order the
   // files were read, so the service handles each result before the next map is registered.
   private void deliver(final String fileName, final AudioCacheMap map, final Intent broadcast) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            if (map != null) {
               AudioCacheService.putCache(fileName, map);
            }
            // sendBroadcastSync runs the matching receivers on this thread before it returns, so
            // they always see the map already registered.
            AudioCacheLoader.this.broadcastManager.sendBroadcastSync(broadcast);
         }
      });
   }
}
