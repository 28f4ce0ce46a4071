package com.callera.kendangkoplo;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups (stream statistics, file tags, asset tags), so a screen
 * can keep whichever one runs in one field and cancel it. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
