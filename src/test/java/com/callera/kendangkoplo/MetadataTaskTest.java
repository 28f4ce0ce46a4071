/*
 * Checks that FileMetadataTask, given a path, and AssetMetadataTask, given an AssetFileDescriptor,
 * read tags through MediaMetadataRetriever and pass them to a five-argument callback.
 * Robolectric's retriever shadow answers only for data sources registered beforehand, so each test
 * registers tags for exactly the source the task will open. The callback stores its arguments in
 * got in their order, and finish() waits for the background work and drains the main looper where
 * the callback is delivered.
 */
package com.callera.kendangkoplo;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * Title, description, artist, album, year as the callback received them; null until it first
     * runs.
     */
    private String[] got;
    /**
     * Set by the overridden close(), proving that the asset task releases the descriptor it was
     * given.
     */
    private boolean closed;
    private final FileMetadataTask.Callback callback =
        (title, description, artist, album, year) -> got = new String[]{title, description, artist, album, year};

    /**
     * No description key is registered, and the tasks pass an empty string in that place, hence
     * the "" in the expected arrays.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Kendang");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Koplo");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
    }

    private void finish(android.os.AsyncTask<?, ?, ?> task) throws Exception {
        // A 10 s bound on the background work, then the looper delivers the callback.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileTagsReachTheCallback() throws Exception {
        // The shadow matches sources by equality, so the path given to execute must be this very
        // string.
        tag(DataSource.toDataSource("/sdcard/Music/a.mp3"));
        finish(new FileMetadataTask(callback).execute("/sdcard/Music/a.mp3"));
        assertArrayEquals(new String[]{"Kendang", "", "Koplo", "Live", "2020"}, got);
    }

    @Test
    public void assetTagsReachTheCallbackAndUnreadableFileGivesNulls() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // close() is recorded, not done: closing a ParcelFileDescriptor under Robolectric needs java.io opened.
        AssetFileDescriptor afd = new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()) {
            @Override
            public void close() {
                closed = true;
            }
        };
        // Built from the same descriptor, offset and length the asset task reads from; any other
        // source would find no metadata.
        tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        finish(new AssetMetadataTask(callback).execute(afd));
        assertArrayEquals(new String[]{"Kendang", "", "Koplo", "Live", "2020"}, got);
        assertTrue(closed);

        // The retriever throws for this path, and the task then reports all five values as null,
        // which is what new String[5] holds.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.mp3"),
                                                  new IllegalArgumentException("not audio"));
        finish(new FileMetadataTask(callback).execute("/bad.mp3"));
        assertArrayEquals(new String[5], got);
    }
}
