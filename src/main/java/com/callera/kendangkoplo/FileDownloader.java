/*
 * Runs queued download jobs one at a time on the IntentService worker, streaming each URI over
 * HTTP into its target file and reporting every step by local broadcast. onStartCommand records
 * cancel requests in a concurrent map on the main thread. The worker checks that map before a job
 * starts and before each chunk is written, and clears a request when the cancel intent itself
 * reaches the queue. A cancel matches by URI and TIMESTAMP, so it affects only jobs queued at or
 * before it.
 */
package com.callera.kendangkoplo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI per intent into the file at TO_PATH, one job at a time on the worker thread.
 * Each step goes out as a local broadcast that carries the job's extras: DOWNLOADING, PROGRESS
 * (with PROGRESS_BYTES and TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {
   private static final String ACTION_CANCEL = "com.callera.kendangkoplo.FileDownloader.action.CANCEL";
   // At most two PROGRESS broadcasts a second; each one redraws the download notification.
   private static final long PROGRESS_INTERVAL_MILLIS = 500L;

   // Cancel requests by URI with their TIMESTAMP: a job queued at or before that time is cancelled.
   private final Map<String, Long> cancels = new ConcurrentHashMap<>();
   private LocalBroadcastManager broadcastManager;

   public FileDownloader() {
      super("FileDownloader");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * CANCEL is noted here on the main thread, because a CANCEL queued behind a running download
    * would reach onHandleIntent only after it. It still goes to super, and onHandleIntent drops
    * the note once every job queued before it is done.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         String uri = intent.getStringExtra("com.callera.kendangkoplo.extra.FROM_URI");
         if (uri != null) {
            this.cancels.put(uri, intent.getLongExtra("com.callera.kendangkoplo.extra.TIMESTAMP", 0L));
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   private boolean isCancelled(String uri, long timestamp) {
      Long cancelledAt = this.cancels.get(uri);
      // For example, a job stamped 1000 and a cancel stamped 1500 give true. A job re-queued at
      // 2000 for the same URI gives false, so it downloads despite the older note.
      return cancelledAt != null && cancelledAt >= timestamp;
   }

   private void broadcast(String name, Intent job, Intent extras) {
      Intent intent = new Intent("com.callera.kendangkoplo.FileDownloader.broadcast." + name);
      intent.addCategory("android.intent.category.DEFAULT");
      // All of the job's extras are copied, so receivers can tell jobs apart by FROM_URI and
      // TIMESTAMP. The step's own extras are added afterwards and win on a clashing key.
      intent.putExtras(job);
      if (extras != null) {
         intent.putExtras(extras);
      }
      this.broadcastManager.sendBroadcast(intent);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }
      String uri = intent.getStringExtra("com.callera.kendangkoplo.extra.FROM_URI");
      long timestamp = intent.getLongExtra("com.callera.kendangkoplo.extra.TIMESTAMP", 0L);
      if (ACTION_CANCEL.equals(intent.getAction())) {
         // The two-argument remove drops the note only if it still holds this cancel's timestamp,
         // so a newer cancel for the same URI recorded in the meantime survives.
         this.cancels.remove(uri, timestamp);
         return;
      }
      if (this.isCancelled(uri, timestamp)) {
         this.broadcast("CANCELLED", intent, null);
         return;
      }
      this.broadcast("DOWNLOADING", intent, null);
      File file = new File(intent.getStringExtra("com.callera.kendangkoplo.extra.TO_PATH"));
      // Built before any check so that every error path sends the same message naming the URI.
      Intent error = new Intent().putExtra("com.callera.kendangkoplo.extra.ERROR_MESSAGE",
            this.getString(R.string.unable_to_download_file, uri));
      // Without OVERWRITE an existing file is never replaced.
      if (file.exists() && !intent.getBooleanExtra("com.callera.kendangkoplo.extra.OVERWRITE", false)) {
         this.broadcast("ERROR", intent, error);
         return;
      }
      HttpURLConnection connection = null;
      boolean cancelled = false;
      try {
         connection = (HttpURLConnection) new URL(uri).openConnection();
         String accept = intent.getStringExtra("com.callera.kendangkoplo.extra.ACCEPT_HEADER");
         if (accept != null) {
            connection.setRequestProperty("Accept", accept);
         }
         // Only 200 counts as success; any other status goes to the IOException handling below.
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
         }
         // A type such as "text/html; charset=utf-8" is compared without its parameters.
         String type = connection.getContentType();
         ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.callera.kendangkoplo.extra.UNACCEPTABLE_MIME_TYPES");
         if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
            throw new IOException("Unacceptable type " + type);
         }
         // This is -1 when the server sends no length, and it is passed on unchanged as
         // TOTAL_BYTES.
         long total = connection.getContentLengthLong();
         long done = 0L;
         long progressAt = 0L;
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
               // Checked before each write, so a cancel stops the job within one 8 KiB chunk. A
               // cancel arriving after the last read still ends in DOWNLOADED.
               if (this.isCancelled(uri, timestamp)) {
                  cancelled = true;
                  break;
               }
               out.write(buffer, 0, n);
               done += n;
               long now = System.currentTimeMillis();
               // progressAt starts at 0, so the first chunk always sends PROGRESS, and after that
               // at most one is sent every 500 ms. The final byte count may therefore never be
               // broadcast before DOWNLOADED.
               if (now - progressAt >= PROGRESS_INTERVAL_MILLIS) {
                  progressAt = now;
                  this.broadcast("PROGRESS", intent, new Intent().putExtra("com.callera.kendangkoplo.extra.PROGRESS_BYTES", done)
                        .putExtra("com.callera.kendangkoplo.extra.TOTAL_BYTES", total));
               }
            }
         }
      } catch (IOException e) {
         // Any failure, including a bad URL, a non-200 status or an unacceptable type, deletes
         // whatever file is at TO_PATH. This leaves nothing partial that could be taken as
         // downloaded.
         file.delete();
         this.broadcast("ERROR", intent, error);
         return;
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
      // Reached after the streams are closed and the connection is dropped, so the partial file
      // can be deleted here.
      if (cancelled) {
         file.delete();
         this.broadcast("CANCELLED", intent, null);
         return;
      }
      this.broadcast("DOWNLOADED", intent, null);
   }
}
