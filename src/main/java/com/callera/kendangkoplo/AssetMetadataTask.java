/*
 * On TrackInfoTask's worker, doInBackground points a MediaMetadataRetriever at the part of the app
 * package that descriptors[0] covers and reads the tags through FileMetadataTask.readTags. It then
 * releases the retriever and closes the descriptor whatever happened. onPostExecute passes the tag
 * array, null on failure, to FileMetadataTask.report.
 */
package com.callera.kendangkoplo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets through MediaMetadataRetriever. The task
 * runs with the asset's descriptor, which it closes when done, and reports to a
 * FileMetadataTask.Callback as FileMetadataTask does.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final FileMetadataTask.Callback callback;

    public AssetMetadataTask(FileMetadataTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's file descriptor belongs to the whole package file, so the start offset
            // and length are what select this one entry.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read raises a RuntimeException. The null result
            // reaches report as "no tags".
            return null;
        } finally {
            // The finally block runs after the return value is computed, so the retriever and
            // descriptor are freed on both the success and failure paths.
            FileMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        FileMetadataTask.report(callback, tags);
    }
}
