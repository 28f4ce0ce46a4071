/*
 * Holds one cache file's rows per URI: the cached flag, file name, CacheState and progress. read
 * and write turn the map into JSON and back, and the class also builds file paths under one
 * external folder and picks file names that do not clash. Setters create a missing row through
 * row(); getters fall back to CacheItem.empty() and add nothing. setStatus calls statusListener
 * after leaving the lock. merge copies the other map's rows under that map's lock before taking
 * its own, so the two locks are never held at once.
 */
package com.callera.kendangkoplo;

import android.net.Uri;
import android.os.Environment;

import com.callera.kendangkoplo.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The rows of one cache file, keyed by URI. The service changes it on the main thread while the
 * saver, loader and updater read or write it on theirs, so every method holds the map's lock.
 * Saved as one JSON object with a member per URI.
 */
public class AudioCacheMap {
   // Shared placeholder that is never handed listeners.
   static final AudioCacheMap EMPTY = new AudioCacheMap(null);
   // Every cache file downloads into this one folder of the app on external storage.
   private static final String DIRECTORY = "Android/data/com.callera.kendangkoplo/cache/audio";

   /**
    * A plain HashMap that every access reaches under this map's lock: row and isTaken are called
    * only from synchronized code, and takeRows only from merge's synchronized block.
    */
   private final Map<String, CacheItem> items = new HashMap<>();
   /**
    * Read when a background delete reports back, not when merge runs.
    */
   DeleteListener deleteListener;
   CacheBinder.StatusListener statusListener;

   public AudioCacheMap(DeleteListener deleteListener) {
      this.deleteListener = deleteListener;
   }

   /**
    * Throws FileNotFoundException for a missing file and IOException for one that is not a saved
    * map.
    */
   static AudioCacheMap read(File file) throws IOException {
      // A map built by read has no listeners, whatever the map that was saved had.
      AudioCacheMap map = new AudioCacheMap(null);
      try (InputStream in = new FileInputStream(file)) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         // read returns -1 at end of file, which ends the loop.
         for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
         }
         // The whole file is decoded as UTF-8 and parsed as one object; anything else raises
         // JSONException, which becomes IOException.
         JSONObject json = new JSONObject(bytes.toString("UTF-8"));
         for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject row = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.cached = row.getBoolean("cached");
            item.fileName = row.getString("fileName");
            // valueOf throws IllegalArgumentException for a state name CacheState lacks, and
            // getString or getInt throw JSONException for a missing member; both become
            // IOException below.
            item.state = CacheState.valueOf(row.getString("state"));
            item.progress = row.getInt("progress");
            map.items.put(key, item);
         }
      } catch (JSONException | IllegalArgumentException e) {
         // FileNotFoundException from FileInputStream is not caught here and passes out as it is,
         // so the loader can tell it apart.
         throw new IOException(e);
      }
      return map;
   }

   /**
    * Synchronized, so rows cannot change while the JSON is being built.
    */
   synchronized void write(File file) throws IOException {
      JSONObject json = new JSONObject();
      try {
         for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each member has the form "uri": {"cached":…, "fileName":…, "state": name of the
            // CacheState, "progress":…}, the same shape read expects.
            json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
                  .put("state", item.state.name()).put("progress", item.progress));
         }
      } catch (JSONException e) {
         throw new IOException(e);
      }
      // The JSON is built in full before the file is opened, so a JSON failure leaves the old file
      // as it was; opening FileOutputStream truncates the file.
      try (OutputStream out = new FileOutputStream(file)) {
         out.write(json.toString().getBytes(StandardCharsets.UTF_8));
      }
   }

   // The row of uri, made on first use.
   private CacheItem row(String uri) {
      // Must be called with the lock held. Every setter goes through it, so setting any field adds
      // the URI to contains().
      CacheItem item = this.items.get(uri);
      if (item == null) {
         item = new CacheItem();
         this.items.put(uri, item);
      }
      return item;
   }

   synchronized boolean contains(String uri) {
      return this.items.containsKey(uri);
   }

   // An unknown URI gives CacheItem.empty().
   synchronized CacheItem get(String uri) {
      CacheItem item = this.items.get(uri);
      // The fallback item is not stored, so get() on an unknown URI leaves contains() false.
      return item != null ? item : CacheItem.empty();
   }

   synchronized CacheState getStatus(String uri) {
      return this.get(uri).state;
   }

   synchronized boolean isCached(String uri) {
      return this.get(uri).cached;
   }

   /**
    * The listener hears of a change only, not of a state set again.
    */
   void setStatus(String uri, CacheState state) {
      CacheBinder.StatusListener listener;
      synchronized (this) {
         CacheItem item = this.row(uri);
         if (item.state == state) {
            return;
         }
         item.state = state;
         // The listener is read under the lock but called after the lock is released, so a
         // listener that calls back into this map or takes other locks cannot deadlock with it.
         listener = this.statusListener;
      }
      if (listener != null) {
         listener.onStatusChanged(uri, state);
      }
   }

   synchronized void setCached(String uri, boolean cached) {
      this.row(uri).cached = cached;
   }

   synchronized void setProgress(String uri, int progress) {
      this.row(uri).progress = progress;
   }

   synchronized void setFileName(String uri, String fileName) {
      this.row(uri).fileName = fileName;
   }

   /**
    * Not synchronized, since it reads no rows; the path follows the external storage directory at
    * call time.
    */
   String getDirectory() {
      return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
   }

   // Full path of the row's file, or "" while it has none.
   synchronized String getPath(String uri) {
      String fileName = this.get(uri).fileName;
      return fileName.length() > 0 ? new File(this.getDirectory(), fileName).getAbsolutePath() : "";
   }

   /**
    * The last segment of the URI's path, with characters other than letters, digits, '.', '-'
    * and '_' made '_' ("audio" when nothing is left). While another row or a file in the
    * directory has that name, -1, -2, ... goes before the extension: "a.mp3", "a-1.mp3".
    */
   synchronized String newFileName(String uri) {
      String name = Uri.parse(uri).getLastPathSegment();
      name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
      if (name.length() == 0) {
         name = "audio";
      }
      int dot = name.lastIndexOf('.');
      // dot > 0 keeps a leading dot as part of the base, so ".mp3" has no extension and becomes
      // ".mp3-1" on a clash.
      String base = dot > 0 ? name.substring(0, dot) : name;
      String extension = dot > 0 ? name.substring(dot) : "";
      // The name is rebuilt from base each time, so the suffixes do not pile up: with "a.mp3" and
      // "a-1.mp3" taken, the result is "a-2.mp3".
      for (int i = 1; this.isTaken(uri, name); ++i) {
         name = base + "-" + i + extension;
      }
      return name;
   }

   private boolean isTaken(String uri, String fileName) {
      for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
         // The URI's own row is skipped, but a file on disk with the name still counts, even when
         // it is that row's own file.
         if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName)) {
            return true;
         }
      }
      return new File(this.getDirectory(), fileName).exists();
   }

   /**
    * Takes in the rows of other. Where both have a URI, other's row wins unless only this map's
    * row is cached. When both are cached under different files, this map's file is deleted in the
    * background and the outcome goes to the delete listener.
    */
   void merge(AudioCacheMap other) {
      Map<String, CacheItem> rows;
      synchronized (other) {
         // The copy is taken under other's lock, which is released before this map's lock is
         // taken, so two maps merging into each other at the same time cannot deadlock. The copy
         // is shallow, so both maps then share the same CacheItem objects.
         rows = new HashMap<>(other.items);
      }
      synchronized (this) {
         this.takeRows(rows);
      }
   }

   private void takeRows(Map<String, CacheItem> rows) {
      for (Map.Entry<String, CacheItem> entry : rows.entrySet()) {
         final String key = entry.getKey();
         CacheItem item = entry.getValue();
         CacheItem old = this.items.get(key);
         // A cached row is never replaced by one that is not cached.
         if (old != null && old.cached && !item.cached) {
            continue;
         }
         // Past the check above, the incoming row is cached whenever the old one is, so this fires
         // only when both are cached under different names. For example, old "a.mp3" and new
         // "a-1.mp3" means a.mp3 is deleted.
         if (old != null && old.cached && old.fileName.length() > 0 && !old.fileName.equals(item.fileName)) {
            final String path = new File(this.getDirectory(), old.fileName).getAbsolutePath();
            // The delete runs in the background and reports later. key and path are final so the
            // callback can name them.
            new FileDeleteTask(new FileDeleteTask.Callback() {
               @Override
               public void onResult(boolean deleted) {
                  if (AudioCacheMap.this.deleteListener != null) {
                     AudioCacheMap.this.deleteListener.onDeleted(key, path, deleted);
                  }
               }
            }).execute(path);
         }
         // In every case that reaches here, other's row replaces this map's row or is added as
         // new.
         this.items.put(key, item);
      }
   }

   public interface DeleteListener {
      void onDeleted(String key, String path, boolean deleted);
   }
}
