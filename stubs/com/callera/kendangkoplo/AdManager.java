/*
 * Loads no ad and keeps no state; both calls do nothing.
 */
package com.callera.kendangkoplo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad SDK, which is an outside service and is not part of this build. It loads no
 * ad: the ad container is left empty and nothing is sent anywhere.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Where the SDK would load a content ad into the container. The stand-in leaves it empty.
     */
    public static void loadInto(Activity activity, LinearLayout container) {
    }

    /**
     * Where the SDK would drop its loaded state so the next load fetches a new ad. The stand-in
     * holds no state.
     */
    public static void refresh() {
    }
}
