/*
 * Each test binds straight to a started AudioCacheService and calls it, or sends it action intents
 * through start. await then idles the main looper and forwards every intent the services start to
 * a real instance of that service, until a condition over the collected broadcasts or the cache
 * state holds. A local HttpServer on a free port serves 20000-byte bodies, holds "/slow" paths
 * halfway until the release latch opens, labels ".html" paths as pages and answers "/missing"
 * paths with 404. All cache broadcasts are recorded in order in broadcasts, and last and got
 * search them by action suffix.
 */
package com.callera.kendangkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.callera.kendangkoplo.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The cache service's jobs through the real helper services. The test plays the system: each
 * started intent goes to its real service, and the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
   /**
    * The package prefix shared by the service's action, broadcast and extra names.
    */
   static final String P = "com.callera.kendangkoplo.";
   final Application app = RuntimeEnvironment.getApplication();
   /**
    * Held at 1 until a test or tearDown counts it down, which lets a slow response send its second
    * half.
    */
   final CountDownLatch release = new CountDownLatch(1);
   /**
    * Every cache broadcast received, in arrival order, so the last match is the most recent.
    */
   final List<Intent> broadcasts = new ArrayList<>();
   /**
    * One controller per service class name, reused so repeated starts reach the same instance as
    * on a device.
    */
   final Map<String, ServiceController<?>> services = new HashMap<>();
   HttpServer server;
   /**
    * The bound service instance the tests call directly.
    */
   AudioCacheService service;
   /**
    * Shared across all services so start ids only grow.
    */
   int startId;

   @Before
   public void setUp() throws Exception {
      // The service is told external storage is mounted, so downloads have somewhere to go.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // "/slow..." sends half, then waits for release; "...html" is a page; "/missing..." is 404.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         // The body is 20000 zero bytes, which is why downloaded files are checked for that
         // length.
         byte[] body = new byte[20000];
         exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
         if (path.startsWith("/missing")) {
            // A length of -1 means no response body is sent.
            exchange.sendResponseHeaders(404, -1);
         } else {
            // Content-Length is announced as 20000 even when the client never gets the second
            // half.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
               out.write(body, 0, 10000);
               // Flushing the first half lets the client see progress and reach DOWNLOADING while
               // the rest waits.
               out.flush();
               if (path.startsWith("/slow")) {
                  // A slow path waits at most 5 seconds, so a forgotten release cannot hang the
                  // server.
                  release.await(5, TimeUnit.SECONDS);
               }
               out.write(body, 10000, 10000);
            } catch (Exception e) {
               // the client went away (a cancelled download)
            }
         }
         exchange.close();
      });
      server.start();
      IntentFilter filter = new IntentFilter();
      for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
         filter.addAction(P + "AudioCache.broadcast." + action);
      }
      // A filter without the default category rejects any intent that carries it, so it is added
      // to match broadcasts sent with CATEGORY_DEFAULT.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
         }
      }, filter);
      // START goes through start like any other command, so the instance that gets bound is the
      // same one later intents reach.
      Intent start = cacheIntent("START");
      AudioCacheService started = start(start);
      // The binder is a LocalBinder whose reference gives back the service object itself.
      service = (AudioCacheService) ((LocalBinder<?>) started.onBind(start)).serviceReference.get();
   }

   @After
   public void tearDown() {
      // Releasing first lets any handler stuck on a slow path finish before the server stops.
      release.countDown();
      server.stop(0);
      // Destroying every controller runs onDestroy on all services this test started.
      services.values().forEach(ServiceController::destroy);
   }

   Intent cacheIntent(String action) {
      return new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
   }

   String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   @SuppressWarnings("unchecked")
   <T extends Service> T start(Intent intent) throws Exception {
      // The component's class name keys the controller map, so each service class is created once.
      String name = intent.getComponent().getClassName();
      ServiceController<?> controller = services.get(name);
      if (controller == null) {
         controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
         services.put(name, controller);
      }
      // Every start gets the next shared id, as the system would give it.
      return (T) controller.withIntent(intent).startCommand(0, ++startId).get();
   }

   // Idles the main looper and forwards started services until done, for at most 10 seconds.
   void await(BooleanSupplier done) throws Exception {
      // Polls every 10 ms and fails through the assertion after 10 seconds.
      for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
         shadowOf(Looper.getMainLooper()).idle();
         // Every pending started intent is delivered in each round, not just one.
         for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            start(next);
         }
         // The condition is checked after the looper and the services have had their turn.
         if (done.getAsBoolean()) {
            return;
         }
         assertTrue("timed out", System.currentTimeMillis() < end);
      }
   }

   /**
    * The whole list is scanned so the most recent broadcast with that action wins.
    */
   Intent last(String action) {
      Intent found = null;
      for (Intent intent : broadcasts) {
         if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
            found = intent;
         }
      }
      return found;
   }

   boolean got(String action) {
      return last(action) != null;
   }

   /**
    * The wait is for any DOWNLOADED broadcast, so this helper is only reliable for the first
    * download of a test.
    */
   String download(String uri) throws Exception {
      service.downloadIfMissing(uri);
      await(() -> got("DOWNLOADED"));
      return service.getPath(uri);
   }

   @Test
   public void downloadFetchesIntoCacheReportsProgressAndAutoplays() throws Exception {
      // A one-element array lets the anonymous receiver hand the notification back.
      final Notification[] progress = new Notification[1];
      NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // The notification is captured on each progress broadcast, so the last one read is
            // kept.
            progress[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
         }
      }, filter);
      String uri = url("/music/song.mp3");
      // FLAG_IMMUTABLE is passed as the platform requires an explicit mutability flag.
      PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
      start(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
            .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
      await(() -> got("DOWNLOADED"));

      List<String> states = new ArrayList<>();
      for (Intent intent : broadcasts) {
         if (intent.getAction().endsWith("STATUS_CHANGE")) {
            states.add(intent.getStringExtra(P + "extra.STATUS"));
         }
      }
      // Exactly these three status changes, in this order, are expected for one download.
      assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
      String path = service.getPath(uri);
      // The cached file is named from the URL's last segment and sits in the cache map's
      // directory.
      assertEquals(new File(service.cache.getDirectory(), "song.mp3").getPath(), path);
      assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
      // The whole 20000-byte body must have been written.
      assertEquals(20000, new File(path).length());
      assertTrue(service.isCached(uri));
      // The progress maximum matches the Content-Length of 20000.
      assertEquals(20000, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
      // The autoplay PendingIntent must have been fired as a broadcast once the download ended.
      assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

      // A second request for a cached URI is answered from the cache instead of downloading again.
      service.downloadIfMissing(uri);
      await(() -> got("ALREADY_IN_CACHE"));
      assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
   }

   @Test
   public void downloadOfPageOrFailedFetchGivesError() throws Exception {
      String page = url("/page.html");
      String missing = url("/missing.mp3");
      service.downloadIfMissing(page);
      service.downloadIfMissing(missing);
      // The page is served with status 200 but a text/html type, and the other URL gets 404; both
      // have to end in ERROR.
      await(() -> service.getItem(page).state == CacheState.ERROR && service.getItem(missing).state == CacheState.ERROR);
      assertTrue(got("ERROR"));
      assertFalse(service.isCached(page) || service.isCached(missing));
      // The path the service would use must not be left behind as a partial file.
      assertFalse(new File(service.getPath(page)).exists());
   }

   @Test
   public void cancelDownloadStopsRunningAndQueuedJobs() throws Exception {
      String running = url("/slow.mp3");
      String queued = url("/other.mp3");
      service.downloadIfMissing(running);
      service.downloadIfMissing(queued);
      // The slow download stalls after its first half, so the second one is still queued behind
      // it.
      await(() -> service.getItem(running).state == CacheState.DOWNLOADING);
      service.cancelDownload(queued);
      service.cancelDownload(running);
      // A condition that is true at once still idles the looper and forwards started intents one
      // round, so both cancellations reach the services before the server lets the response go on.
      await(() -> true);
      // Releasing lets the server finish its side once the client has cancelled.
      release.countDown();
      await(() -> service.getItem(running).state == CacheState.CANCELLED && service.getItem(queued).state == CacheState.CANCELLED);
      // A cancelled download leaves no file behind and never reports DOWNLOADED.
      assertFalse(new File(service.getPath(running)).exists());
      assertFalse(got("DOWNLOADED"));
   }

   @Test
   public void deleteRemovesTheCachedFile() throws Exception {
      String uri = url("/song.mp3");
      String path = download(uri);
      start(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", uri));
      // The deletion goes through the helper services, so it is awaited through its broadcast.
      await(() -> got("DELETED"));
      assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
      assertFalse(new File(path).exists());
      assertFalse(service.isCached(uri));
   }

   @Test
   public void saveAndLoadGoThroughTheSaverAndLoader() throws Exception {
      File file = app.getFileStreamPath("s.dat");
      // s.dat does not exist yet, so selecting it first fails to load with an ERROR.
      service.selectCache("s.dat");
      await(() -> got("ERROR"));
      // Clearing the list means the next got("ERROR") only sees the new load attempt.
      broadcasts.clear();
      start(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "missing.dat"));
      await(() -> got("ERROR"));

      service.setStatus("u1", CacheState.PAUSED);
      // With no file name, SAVE_CACHE writes the currently selected s.dat.
      start(cacheIntent("SAVE_CACHE"));
      await(() -> got("SAVED"));
      assertEquals(CacheState.PAUSED, AudioCacheMap.read(file).getStatus("u1"));

      AudioCacheMap written = new AudioCacheMap(null);
      written.setCached("u2", true);
      // The file is overwritten with a map holding only u2.
      written.write(file);
      start(cacheIntent("LOAD_CACHE"));
      await(() -> got("LOADED"));
      assertTrue(service.isCached("u2"));
      // u1 stays PAUSED although the file did not contain it, so loading merges the file's rows
      // into memory and does not replace them.
      assertEquals(CacheState.PAUSED, service.getItem("u1").state);
   }

   @Test
   public void mergeCacheTakesInAnotherFileAndDeletesIt() throws Exception {
      File shared = app.getFileStreamPath("shared.dat");
      AudioCacheMap written = new AudioCacheMap(null);
      written.setCached("u3", true);
      written.write(shared);
      service.selectCache("m.dat");
      service.setStatus("u1", CacheState.QUEUED);
      service.mergeCache("shared.dat");
      // The merged file is deleted afterwards, so the wait covers both the broadcast and the
      // deletion.
      await(() -> got("LOADED") && !shared.exists());
      assertEquals("shared.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
      assertTrue(service.isCached("u3"));
      assertEquals(CacheState.QUEUED, service.getItem("u1").state);
      // getCache returns the very map the service uses for m.dat, not a copy read from disk.
      assertTrue(AudioCacheService.getCache("m.dat") == service.cache);
   }

   @Test
   public void mergeThenSelectKeepsBothFilesRowsWhileTheMainThreadIsBusy() throws Exception {
      File shared = app.getFileStreamPath("shared2.dat");
      AudioCacheMap written = new AudioCacheMap(null);
      written.setStatus("u4", CacheState.PAUSED);
      written.write(shared);
      written = new AudioCacheMap(null);
      written.setCached("u5", true);
      written.setStatus("u5", CacheState.DOWNLOADED);
      written.write(app.getFileStreamPath("selected2.dat"));
      // The loader is built by hand, so the test decides when its start commands run.
      ServiceController<AudioCacheLoader> controller = Robolectric.buildService(AudioCacheLoader.class).create();
      services.put(AudioCacheLoader.class.getName(), controller);
      // The screens' order; the loader reads both files before the main looper runs again
      service.mergeCache("shared2.dat");
      service.selectCache("selected2.dat");
      // Both queued intents are handed to the loader back to back, before the main looper has run
      // any result.
      for (int id = 1; id <= 2; id++) {
         controller.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, id);
      }
      // The loader calling stopSelf with id 2 shows it has finished both files on its own thread.
      for (long end = System.currentTimeMillis() + 10000; shadowOf(controller.get()).getStopSelfId() != 2; Thread.sleep(10)) {
         assertTrue("timed out", System.currentTimeMillis() < end);
      }
      // Two LOADED broadcasts, one per file, and the shared file removed mark the end.
      await(() -> broadcasts.stream().filter(i -> i.getAction().endsWith("LOADED")).count() == 2 && !shared.exists());
      assertTrue(service.isCached("u5"));
      assertEquals(CacheState.DOWNLOADED, service.getItem("u5").state);
      // Rows from both files survive: u5 from the selected file and u4 from the merged one.
      assertEquals(CacheState.PAUSED, service.getItem("u4").state);
      assertTrue(AudioCacheService.getCache("selected2.dat") == service.cache);
   }

   @Test
   public void selectCacheSavesTheOldFileAndSwitches() throws Exception {
      service.selectCache("a.dat");
      service.setStatus("u1", CacheState.QUEUED);
      service.selectCache("b.dat");
      // Switching saves the old file first, announced by SAVED carrying its name.
      await(() -> got("SAVED"));
      assertEquals("a.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
      assertEquals(CacheState.QUEUED, AudioCacheMap.read(app.getFileStreamPath("a.dat")).getStatus("u1"));
      // The new selection starts without the old file's rows in memory.
      assertFalse(service.contains("u1"));
   }

   @Test
   public void downloadForAnOldCacheFileIsRecordedThereByTheUpdater() throws Exception {
      String uri = url("/slow.mp3");
      service.selectCache("old.dat");
      service.downloadIfMissing(uri);
      // The download is left stalled halfway while the selection changes underneath it.
      await(() -> service.getItem(uri).state == CacheState.DOWNLOADING);
      service.selectCache("new.dat");
      release.countDown();
      await(() -> got("DOWNLOADED"));
      AudioCacheMap old = AudioCacheMap.read(app.getFileStreamPath("old.dat"));
      // The result is written into old.dat, the file that was selected when the download began.
      assertTrue(old.isCached(uri));
      assertEquals(CacheState.DOWNLOADED, old.getStatus(uri));
      // The newly selected map never gets the row.
      assertFalse(service.contains(uri));
   }
}
