/*
 * Drives SetRingtoneService the way the screens start it and checks what it leaves behind: a
 * MediaStore row, the copied bytes, the default-sound setting and the local broadcast it sends.
 * The receiver registered in listen() records every broadcast action in order, so each test can
 * assert that exactly one outcome was announced. set() runs onHandleIntent on the test thread and
 * then idles the main looper, so queued broadcasts arrive before any assertion reads actions.
 */
package com.callera.kendangkoplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Filled by the receiver in arrival order; JUnit makes a new test instance per test, so the
     * list starts empty each time.
     */
    private final List<String> actions = new ArrayList<>();
    private SetRingtoneService service;

    @Before
    public void listen() {
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // Both action strings must match the service's own, or a broadcast is silently missed and
        // the list assertions fail.
        IntentFilter filter = new IntentFilter("com.callera.kendangkoplo.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.callera.kendangkoplo.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    /** As the screens start it: the item, the playlist's folder and the RingtoneManager type. */
    private void set(String assetName, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra("com.callera.kendangkoplo.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem(AudioItem.TrackType.ASSET, assetName, "Kendang 1", "First"));
        // Empty because the test's assets sit at the top of the asset tree, where the assertions
        // open them by bare name.
        intent.putExtra("com.callera.kendangkoplo.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.callera.kendangkoplo.SetRingtoneService.RINGTONE_TYPE", type);
        // Called directly, so the whole copy and insert finish synchronously before set() returns.
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-looper handler; without idling, actions
        // would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        // The first row's file is taken here: Robolectric can't close the media provider's own
        // ParcelFileDescriptor on JDK 17 without java.io opened to it.
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes the service writes to the row with id 1 land in written; the single-row check
        // below shows the service's insert is that row.
        shadowOf(service.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(media, 1), written);
        set("kendang1.wav", RingtoneManager.TYPE_RINGTONE);

        Uri copy;
        try (Cursor row = service.getContentResolver().query(media,
                 new String[]{"_id", "is_ringtone", "is_alarm", "relative_path", "_display_name"}, null, null, null)) {
            // Exactly one row: the copy is inserted once and nothing else is added.
            assertEquals(1, row.getCount());
            assertTrue(row.moveToFirst());
            // Index 3 is relative_path; the copy must sit under the ringtones directory.
            assertTrue(row.getString(3).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals("kendang1.wav", row.getString(4));
            // For TYPE_RINGTONE the row is flagged as a ringtone only, not as an alarm.
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
            copy = ContentUris.withAppendedId(media, row.getLong(0));
        }
        try (InputStream asset = service.getAssets().open("kendang1.wav")) {
            // Byte-for-byte equality shows the whole asset was copied, not just a prefix.
            assertArrayEquals(asset.readAllBytes(), written.toByteArray());
        }
        // The default ringtone must point at the inserted row's content URI.
        assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
        assertEquals(List.of("com.callera.kendangkoplo.SetRingtoneService.RINGTONE_SET"), actions);
    }

    @Test
    public void missingTrackSetsNothingAndBroadcastsError() {
        set("missing.wav", RingtoneManager.TYPE_ALARM);

        // A failed copy must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = service.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                              null, null, null, null)) {
            // No partial row is left behind for a track that could not be read.
            assertEquals(0, rows.getCount());
        }
        assertEquals(List.of("com.callera.kendangkoplo.SetRingtoneService.ERROR"), actions);
    }
}
