/*
 * Runs each request on the service's worker thread. It reads the extras, then setSound picks the
 * shared folder from the sound type and opens the source with open. It then fills the MediaStore
 * columns and writes the track either into a MediaStore-created entry or into a file that is then
 * registered. Finally it makes the resulting content URI the default for that type. Any
 * IOException or RuntimeException along the way, or a failed MediaStore insert, turns into the
 * ERROR broadcast. copy always closes both streams it is given.
 */
package com.callera.kendangkoplo;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it to the
 * shared Ringtones, Notifications or Alarms folder, registers the copy in MediaStore as that kind
 * of sound and makes it the default of that type. The result goes out as the local broadcast
 * RINGTONE_SET, or ERROR when any step fails.
 * Extras: AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder, may be empty)
 * and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.callera.kendangkoplo.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.callera.kendangkoplo.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.callera.kendangkoplo.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.callera.kendangkoplo.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.callera.kendangkoplo.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time, so the blocking
     * file and network reads below stay off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set;
        try {
            set = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            set = false;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_RINGTONE and any other value not matched here fall through to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                           type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                           Environment.DIRECTORY_RINGTONES;
        // The last path segment becomes the file name, e.g. "music/a.mp3" gives "a.mp3"; a URL
        // with no slash is used whole, since lastIndexOf gives -1 and substring starts at 0.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        // The source is opened before anything is inserted, so an unreadable track throws without
        // leaving an empty MediaStore row behind.
        InputStream in = open(item, folder);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the extension, e.g. "a.mp3" gives "mp3" and then "audio/mpeg";
        // an unknown extension yields null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                   MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore makes the file in the shared folder; the track is written into it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // copy is never reached on this path, so the input stream has to be closed here.
            if (uri == null) {
                in.close();
                return false;
            }
            // The row has to exist before its content can be written, which is why insert comes
            // first on this branch.
            copy(in, resolver.openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; a folder that already exists is fine, and a folder
            // that cannot be made surfaces as an IOException from the FileOutputStream.
            dir.mkdirs();
            File file = new File(dir, name);
            // A file of the same name already in the folder is truncated and overwritten.
            copy(in, new FileOutputStream(file));
            // Before scoped storage MediaStore locates the file through this absolute path, so the
            // file must be complete before the insert.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
                return false;
        }
        // The content URI, not the file path, is what becomes the default sound for the chosen
        // type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Assets are opened relative to the playlist folder, as the screens open them; a remote track
     * is read from its URL, any other from its file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // An asset's url is a path inside the assets, e.g. folder "songs" and url "a.mp3" open
        // "songs/a.mp3"; a null or empty folder opens the url as it is.
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        if (item.stream == AudioItem.TrackType.REMOTE)
            return new URL(item.url).openStream();
        return new FileInputStream(item.url);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads go in 8 KiB chunks until read returns -1 at end of stream; only the n bytes
            // actually read are written.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            // The finally block closes both streams whether the copy finished or threw, so callers
            // must not close them again.
            in.close();
            out.close();
        }
    }
}
