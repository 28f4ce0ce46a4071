/*
 * Supplies the app label as a fallback share title, either as a resource id or as resolved text.
 */
package com.callera.kendangkoplo;

import android.content.Context;

/**
 * The title a share falls back to when no track gives one: the app's label.
 */
public final class ListenerHelper {

    private ListenerHelper() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int fallbackTitle(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the given title resource. Without one (0 or -1) it is the app's label as the
     * system shows it.
     */
    public static String fallbackTitleText(Context context, int titleId) {
        // The 0 that fallbackTitle returns for a label that is not a resource lands in the branch
        // below, so the label is then loaded through the package manager instead.
        if (titleId > 0) {
            return context.getString(titleId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
