/*
 * Declares only the callback that reports cache-row state changes keyed by the row's URI; the
 * binder adds no methods of its own.
 */
package com.callera.kendangkoplo;

import com.callera.kendangkoplo.CacheItem.CacheState;

/**
 * Implemented by AudioCacheService; its listener is the type the screens' cache listener has.
 */
public interface CacheBinder {

   /**
    * Told of every change of a row's state, with the row's URI as key.
    */
   interface StatusListener {
      void onStatusChanged(String key, CacheState state);
   }
}
