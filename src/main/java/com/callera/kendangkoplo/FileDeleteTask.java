/*
 * Deletes the given paths on a background thread and hands one combined result to the callback on
 * the main thread.
 */
package com.callera.kendangkoplo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
   private final Callback callback;

   public FileDeleteTask(Callback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      // Starting at true means that no paths yields true. The non-short-circuit &= still tries
      // every file after one fails: with two paths where the first is missing, the result is false
      // but the second is still deleted.
      boolean deleted = true;
      for (String path : paths) {
         deleted &= new File(path).delete();
      }
      return deleted;
   }

   @Override
   protected void onPostExecute(Boolean deleted) {
      if (this.callback != null) {
         this.callback.onResult(deleted);
      }
   }

   public interface Callback {
      void onResult(boolean deleted);
   }
}
