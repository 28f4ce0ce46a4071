/*
 * Extracts the title, artist, album and year tags from a local audio file and passes them to a
 * callback, with an empty description in second place. doInBackground reads the tags into a
 * five-slot array in the callback's order, onPostExecute unpacks it through report, and release
 * frees the retriever on every path.
 */
package com.callera.kendangkoplo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a local audio file through MediaMetadataRetriever. The task runs with the
 * file's path. The callback gets the title, artist, album and year tags (null where the file has
 * none) and an empty description, as files carry none; when the file can't be read, every value
 * is null.
 */
public class FileMetadataTask extends TrackInfoTask<String, String[]> {

    public interface Callback {
        void onFinished(String title, String description, String artist, String album, String year);
    }

    private final Callback callback;

    public FileMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Also reached when no path is given, since paths[0] is inside the try. The null
            // result makes report pass five nulls.
            return null;
        } finally {
            // Runs after both the normal return and the failure, once the array has been filled.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(callback, tags);
    }

    /**
     * The tags in the callback's order: title, description, artist, album, year.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            "",
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void report(Callback callback, String[] tags) {
        if (callback == null)
            return;
        // Null tags stand for an unreadable file and give five nulls. A readable file missing a
        // tag gives null only in that slot, and always "" as the description.
        if (tags == null)
            callback.onFinished(null, null, null, null, null);
        else
            callback.onFinished(tags[0], tags[1], tags[2], tags[3], tags[4]);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free
        }
    }
}
