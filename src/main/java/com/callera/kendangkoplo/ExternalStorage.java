/*
 * Reports whether external storage is writable, which is true only in the mounted state; read-only
 * media and every other state give false.
 */
package com.callera.kendangkoplo;

import android.os.Environment;

/**
 * State of the shared external storage that holds the downloaded audio.
 */
public final class ExternalStorage {

   private ExternalStorage() {
   }

   public static boolean isWritable() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
}
