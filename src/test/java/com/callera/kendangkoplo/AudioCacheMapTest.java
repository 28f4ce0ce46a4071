/*
 * Exercises AudioCacheMap directly with no service around it: how file names are chosen from URLs,
 * how merge combines rows and reports a discarded file, which setters reach the status listener,
 * and how write and read round-trip a map. The heard list collects what the listeners report, so
 * each test can compare everything at once in order.
 */
package com.callera.kendangkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callera.kendangkoplo.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
   /**
    * Filled by the delete and status listeners; its toString gives the expected "[a, b]" form.
    */
   final List<String> heard = new ArrayList<>();

   @Test
   public void newFileNamesComeFromTheUrlAndNeverClash() throws IOException {
      // A null listener is allowed whenever nothing needs to be reported.
      AudioCacheMap map = new AudioCacheMap(null);
      // The query is dropped and the encoded space comes out as an underscore.
      assertEquals("a_b.mp3", map.newFileName("http://h/x/a%20b.mp3?x=1"));
      // A URL with no file name falls back to "audio".
      assertEquals("audio", map.newFileName("http://h/"));
      map.setFileName("http://h/1/a.mp3", "a.mp3");
      // A URL that already has a name gets that same name back.
      assertEquals("a.mp3", map.newFileName("http://h/1/a.mp3"));
      // Another URL wanting a taken name gets a "-1" suffix before the extension.
      assertEquals("a-1.mp3", map.newFileName("http://h/2/a.mp3"));
      new File(map.getDirectory()).mkdirs();
      assertTrue(new File(map.getDirectory(), "a-1.mp3").createNewFile());
      // A file already on disk counts as taken too, so the suffix moves on to 2.
      assertEquals("a-2.mp3", map.newFileName("http://h/2/a.mp3"));
   }

   @Test
   public void mergeKeepsCachedRowsAndDeletesTheLosingFile() throws Exception {
      // The listener records the key, the bare file name and the deleted flag it is given.
      AudioCacheMap loaded = new AudioCacheMap((key, path, deleted) -> heard.add(key + " " + new File(path).getName() + " " + deleted));
      AudioCacheMap current = new AudioCacheMap(null);
      new File(loaded.getDirectory()).mkdirs();
      // Only old2.mp3 exists on disk; old1.mp3 was never created.
      File old = new File(loaded.getDirectory(), "old2.mp3");
      assertTrue(old.createNewFile());
      loaded.setCached("u1", true);
      loaded.setFileName("u1", "old1.mp3");
      loaded.setCached("u2", true);
      loaded.setFileName("u2", "old2.mp3");
      loaded.setStatus("u3", CacheState.READY);
      current.setStatus("u1", CacheState.QUEUED);
      current.setCached("u2", true);
      current.setFileName("u2", "new2.mp3");
      current.setStatus("u4", CacheState.PAUSED);

      // u1 is cached only in loaded and keeps its row; u2 is cached in both, so current's file
      // name wins and old2.mp3 loses; u3 and u4 each exist on one side only and are kept.
      loaded.merge(current);
      assertEquals("old1.mp3", loaded.get("u1").fileName);
      assertTrue(loaded.isCached("u1"));
      assertEquals("new2.mp3", loaded.get("u2").fileName);
      assertEquals(CacheState.READY, loaded.getStatus("u3"));
      assertEquals(CacheState.PAUSED, loaded.getStatus("u4"));
      // The deletion is reported asynchronously, so the main looper is idled every 10 ms for up to
      // 10 seconds until something is heard.
      for (long end = System.currentTimeMillis() + 10000; heard.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
         shadowOf(Looper.getMainLooper()).idle();
      }
      // Only u2's losing file is reported, with true because it was actually deleted; old1.mp3 is
      // not reported.
      assertEquals("[u2 old2.mp3 true]", heard.toString());
      assertFalse(old.exists());
   }

   @Test
   public void statusChangesAreReported() {
      AudioCacheMap map = new AudioCacheMap(null);
      // The listener is a field set after construction, unlike the delete listener passed to the
      // constructor.
      map.statusListener = (key, state) -> heard.add(key + " " + state);
      map.setStatus("u", CacheState.QUEUED);
      // Setting the state a key already has reports nothing.
      map.setStatus("u", CacheState.QUEUED);
      // Marking a row cached does not count as a status change.
      map.setCached("u", true);
      map.setStatus("u", CacheState.DOWNLOADING);
      assertEquals("[u QUEUED, u DOWNLOADING]", heard.toString());
   }

   @Test
   public void savedMapReadsBackAndBadFilesFail() throws IOException {
      File file = RuntimeEnvironment.getApplication().getFileStreamPath("c.dat");
      AudioCacheMap map = new AudioCacheMap(null);
      map.setCached("u", true);
      map.setFileName("u", "u.mp3");
      map.setStatus("u", CacheState.DOWNLOADED);
      map.setProgress("u", 42);
      map.write(file);
      CacheItem item = AudioCacheMap.read(file).get("u");
      // All four fields come back as they were written.
      assertEquals("true u.mp3 DOWNLOADED 42", item.cached + " " + item.fileName + " " + item.state + " " + item.progress);

      try (FileWriter writer = new FileWriter(file)) {
         // A state name that is no CacheState constant makes the file unreadable as a saved map.
         writer.write("{\"u\": {\"state\": \"GONE\"}}");
      }
      try {
         AudioCacheMap.read(file);
         fail();
      } catch (FileNotFoundException e) {
         fail();
      } catch (IOException e) {
         // not a saved map
      }
      try {
         // A file that does not exist fails as FileNotFoundException.
         AudioCacheMap.read(new File(file.getParent(), "none.dat"));
         fail();
      } catch (FileNotFoundException e) {
         // missing
      }
   }
}
