/*
 * Runs once for each screen that has a track context menu, checking how choosing ringtone,
 * notification or alarm sound is granted or refused. Each test starts with AudioService bindable,
 * write-settings allowed, storage granted and mounted, and then takes away one of these. Success
 * is judged by the started SetRingtoneService intent, which carries the type and AudioItem. A
 * refusal is judged by the latest toast with no service started. Further tests cover the
 * write-settings screen round trip, the runtime storage request answered through its result
 * intent, and the MediaStore row and default ringtone the service writes.
 */
package com.callera.kendangkoplo;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.ByteArrayOutputStream;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from each screen's context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneScreenTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Prefix of the extras the SetRingtoneService intent carries.
     */
    private static final String EXTRA = "com.callera.kendangkoplo.SetRingtoneService.";
    /**
     * The permission request intent lists the permission names under this key, and answer() copies
     * them back in the result.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /**
     * The name pattern puts the screen class in each run's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return List.of(new Object[]{Audio556027.class}, new Object[]{Audio556294.class});
    }

    private final Class<? extends AndromoActivity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidSystem system;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;

    public RingtoneScreenTest(Class<? extends AndromoActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void launch() {
        system = new AndroidSystem().bindable(AudioService.class);
        // Everything is allowed up front, and each test removes only the grant it checks.
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(app, screenClass).putExtra("fromNotification", true);
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        // The tests choose from groups up to 3 of the second track's menu, so they wait until that
        // menu offers more than three entries.
        system.await(() -> menu(1).size() > 3);
        system.settle();
    }

    /** Its receivers would otherwise hear the next tests' broadcasts (LocalBroadcastManager lives on). */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void writeSettingsScreenGrantsOrDropsTheRequest() {
        writeSettings(false);
        choose(TYPE_NOTIFICATION, 0);
        confirm();
        // Without write-settings, confirming opens the system's MANAGE_WRITE_SETTINGS screen for a
        // result with request code 50.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.intent.getAction());
        assertEquals(50, asked.requestCode);
        // Returning while still refused drops the pending request.
        shadowOf(screen).callOnActivityResult(50, 0, null);
        writeSettings(true);
        shadowOf(screen).callOnActivityResult(50, 0, null); // the refused request is gone
        assertNull(shadowOf(app).getNextStartedService());

        writeSettings(false);
        // This time the grant is given before the result comes back, so the alarm for track 1
        // starts.
        choose(TYPE_ALARM, 1);
        confirm();
        writeSettings(true);
        shadowOf(screen).callOnActivityResult(50, 0, null);
        assertStarted(TYPE_ALARM, 1);
    }

    @Test
    public void storagePermissionIsAskedThenGrantedOrRefused() {
        shadowOf(app).denyPermissions(STORAGE);
        // With a rationale to show, choosing first opens a dialog, and the permission request
        // starts only after confirming.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(TYPE_ALARM, 1);
        assertNull(shadowOf(screen).getNextStartedActivity());
        confirm();
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(List.of(STORAGE), List.of(asked.getStringArrayExtra(NAMES)));
        answer(asked, PackageManager.PERMISSION_GRANTED);
        assertStarted(TYPE_ALARM, 1);

        // Without a rationale the request starts straight away with no dialog, and a denial starts
        // no service.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        choose(TYPE_NOTIFICATION, 0);
        answer(shadowOf(screen).getNextStartedActivity(), PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The user's answer, handed back as the system does: as the result of the request's intent. */
    private void answer(Intent request, int result) {
        Intent data = new Intent().putExtra(NAMES, request.getStringArrayExtra(NAMES))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, data);
    }

    @Test
    public void refusalsTellWhy() {
        // With storage removed, the refusal toast names the sound type being set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(TYPE_NOTIFICATION, 0);
        assertRefused(screen.getString(R.string.unable_to_set_no_external_storage,
                                       screen.getString(R.string.notification_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only Audio556294 is expected to have a live stream at track index 3.
        if (screen instanceof Audio556294) {
            choose(TYPE_ALARM, 3);
            assertRefused(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)));
        }

        // With no phone the ringtone group 1 is left out of the menu, so a fake item in group 1 is
        // fed in directly to reach the refusal. A notification sound still works.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(group(menu(0), 1));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertRefused(screen.getString(R.string.unable_to_set_ringtone_on_wifi));
        choose(TYPE_NOTIFICATION, 0);
        assertStarted(TYPE_NOTIFICATION, 0);
    }

    @Test
    public void serviceMakesTheTrackTheDefaultRingtone() {
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Gives media row 1 a stream to write into, so the service's copy succeeds without real
        // storage.
        shadowOf(app.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(media, 1),
                                                                new ByteArrayOutputStream());
        choose(TYPE_RINGTONE, 1);
        system.settle();
        try (Cursor row = app.getContentResolver().query(media, new String[]{"_id", "is_ringtone", "_display_name"},
                                                         null, null, null)) {
            // The service's row is the last one. It is flagged is_ringtone, named after track 1,
            // and made the default ringtone.
            assertTrue(row.moveToLast());
            assertEquals(1, row.getInt(1));
            assertEquals("kendang2.wav", row.getString(2));
            assertEquals(ContentUris.withAppendedId(media, row.getLong(0)),
                         RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        }
    }

    /** The grant the user gives on the system's write-settings screen. */
    private void writeSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Menu menu(int track) {
        // Built fresh on each call from the screen's own listener, for the given track index.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, track);
        return menu;
    }

    private static MenuItem group(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    /** Picks the entry of that RingtoneManager type in the track's context menu. */
    private void choose(int type, int track) {
        // Ringtone and notification entries sit in groups equal to their types, 1 and 2, but the
        // alarm type is 4 and lives in group 3.
        screen.onContextItemSelected(group(menu(track), type == TYPE_ALARM ? 3 : type));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the test checks what started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStarted(int type, int track) {
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
        assertEquals(type, sent.getIntExtra(EXTRA + "RINGTONE_TYPE", 0));
        // Track indices start at 0, so track 1 is kendang2.wav.
        assertEquals("kendang" + (track + 1) + ".wav", ((AudioItem) sent.getParcelableExtra(EXTRA + "AUDIO_ITEM")).url);
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refusal must start no service as well as show its toast.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
