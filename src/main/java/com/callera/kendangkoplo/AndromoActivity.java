/*
 * Gives every screen one shared lifecycle. onCreate first calls the screen's setContentView, then
 * finds the toolbar and shows the up arrow; onPostCreate passes the toolbar's colour to
 * onToolbarSwatchReady; onResume and onPause post and cancel the delayed ad hook on one Handler.
 * The up arrow and ParentChecker both rely on findParentClassName. It walks
 * getParentClassNamesArray and keeps the first name the PackageManager knows as an activity of
 * this package. A screen's abstract hooks must answer by the time super.onCreate runs, because the
 * base calls them from there.
 */
package com.callera.kendangkoplo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content view, makes the layout's toolbar (id
 * toolbar) the action bar, offers up navigation to the first parent screen the app has, reports
 * the toolbar's colours to the screen once its views exist, and asks the screen to load its ads a
 * little after it comes to the front.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The wait in milliseconds between onResume and onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 3000L;

    protected Toolbar toolbar;
    /**
     * Activities are constructed on the main thread, so this Handler runs its callbacks on the
     * main looper.
     */
    private final Handler adHandler = new Handler();
    /**
     * One Runnable instance is kept so that removeCallbacks in onPause cancels exactly what
     * onResume posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached. The answer depends on the screen's list of
     * parent class names: a parent is reachable when one of them is a screen of this app.
     */
    public static class ParentChecker {

        /**
         * navigationStyle names the app's navigation. This build has one, "material", where the up
         * arrow of the toolbar leads to the parent screen.
         */
        public boolean check(Activity activity, String navigationStyle) {
            return findParentClassName(activity) != null;
        }
    }

    /** Sets the screen's layout, e.g. with setContentView(R.layout.audio_main). */
    protected abstract void setContentView();

    /**
     * Read once in onCreate. False leaves toolbar null, which also skips the swatch callback in
     * onPostCreate and icon tinting in onCreateOptionsMenu.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Decides only whether the up arrow is shown. A press on it still goes through
     * findParentClassName, which can find no parent.
     */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that may be this one's parent, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /**
     * primary is the toolbar's background colour, -1 when it has none; accent -1 means "use the
     * toolbar theme's own colour".
     */
    protected abstract void onToolbarSwatchReady(int primary, int accent);

    // Hooks the screens answer. This build sends no analytics and leaves the window colours to the
    // theme, so the base does not read them.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup below returns null.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves toolbar null, and the action bar is then
            // whatever the theme gives, possibly none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Can be null when the theme has no action bar and no toolbar was set, in which case no up
        // arrow is shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's onCreate, so the views the screen colours exist by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // Stays -1 when the background is not a plain ColorDrawable, for example a gradient,
            // an image or no background.
            int primary = -1;
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                primary = ((ColorDrawable) background).getColor();
            }
            // Accent is always -1 here, so screens fall back to the toolbar theme's colour.
            onToolbarSwatchReady(primary, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // Cancelled before super.onPause, so the ad hook never runs while the screen is paused.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Called a few seconds after the screen comes to the front, while it still is. Screens load
     * their ads here; the base has nothing of its own to load.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The end of a screen's onCreateOptionsMenu, after it has inflated its menu. With tintIcons the
     * menu's icons take the toolbar's foreground colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbar != null) {
            // Read through ThemeUtils from the toolbar's own context, so the icons match the
            // toolbar's themed text and not the window's.
            int color = ThemeUtils.getForegroundColor(toolbar.getContext());
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own drawable state, so the filter does not tint
                    // other drawables loaded from the same resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow. Other items, and an up press with no parent
        // found, fall through to super.
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName(this);
            if (parent != null) {
                Intent intent = new Intent();
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and closes
                // the screens above it, rather than stacking a new copy; finish() then removes
                // this screen.
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the activity's parent class names that is another screen of this app, or null.
     */
    static String findParentClassName(Activity activity) {
        // Only AndromoActivity screens carry a parent list; any other activity has no parent.
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        PackageManager packageManager = activity.getPackageManager();
        for (String name : names) {
            // Blank names and the screen's own class are skipped, so up never leads back to the
            // same screen.
            if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // ComponentName(activity, name) uses this app's package, so the lookup throws
                // NameNotFoundException for any class not declared as an activity here. For
                // example, with {"", X, Y} the blank is skipped and X is returned when the app
                // declares it.
                packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app; try the next name
            }
        }
        return null;
    }
}
