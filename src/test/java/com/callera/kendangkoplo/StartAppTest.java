/*
 * Launches every activity that the manifest lists for MAIN/LAUNCHER, as the system would, lets
 * pending work settle, renders each decor view to a PNG under target/ and checks the visible
 * texts. collectTexts walks the view tree depth-first and skips invisible subtrees, so only text a
 * user could see is counted. Each screen is paused, stopped and destroyed before the next one
 * starts, so one launch leaves no running activity behind for the next.
 */
package com.callera.kendangkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches each launcher activity of the manifest as the system would, writes
 * a PNG of each screen into target/ and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startsEveryLauncherScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly two launcher activities are expected; adding or removing one in the manifest
        // breaks this line first.
        assertEquals(2, launchers.size());
        AndroidSystem system = new AndroidSystem().bindable(AudioService.class);
        for (ResolveInfo info : launchers) {
            // FLAG_ACTIVITY_NEW_TASK matches how a home screen starts an app.
            Intent launch = new Intent(main).setClassName(app, info.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup();
            Activity activity = controller.get();
            system.settle();
            View root = activity.getWindow().getDecorView();
            // The size comes from the layout done by setup(); a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist relative to the working directory, or
            // FileOutputStream throws.
            try (OutputStream out = new FileOutputStream("target/" + activity.getClass().getSimpleName() + ".png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println(activity.getClass().getSimpleName() + " shows: " + String.join(" | ", texts));
            assertTrue(texts.toString(), texts.contains(activity.getTitle().toString()));
            // 0:00 is TimeFormat's output for zero milliseconds, the position shown before
            // anything plays.
            assertTrue(texts.toString(), texts.contains("0:00"));
            controller.pause().stop().destroy();
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Returning here also drops every child of a hidden group, so nothing inside a GONE or
        // INVISIBLE container is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels never appear in the printed list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
