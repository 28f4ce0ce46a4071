/*
 * Holds the mutable cache record for one URI: the file name, whether the file can be played, the
 * displayed state and a saved playback position. All of these are plain public fields that callers
 * set directly.
 */
package com.callera.kendangkoplo;

/**
 * One row of the audio cache: the file a URI downloads to, whether that file is usable, and the
 * state the row shows.
 */
public class CacheItem {
   // True while the downloaded file is there to be played instead of the URI.
   public boolean cached;
   // Name of the downloaded file inside the cache directory; "" before a download is queued.
   public String fileName = "";
   /**
    * A fresh item starts in NONE, with no file and progress 0.
    */
   public CacheState state = CacheState.NONE;
   // Playback position kept for the URI.
   public int progress;

   /**
    * A new item each time, so a caller changing it never changes another caller's fallback.
    */
   public static CacheItem empty() {
      return new CacheItem();
   }

   public enum CacheState {
      NONE,
      READY,
      QUEUED,
      DOWNLOADING,
      DOWNLOADED,
      CANCELLED,
      ERROR,
      PLAYING,
      STREAMING,
      PAUSED,
      STOPPED
   }
}
