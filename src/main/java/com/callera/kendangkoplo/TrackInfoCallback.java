/*
 * Lets a track-info lookup hand its tags back to the screen.
 */
package com.callera.kendangkoplo;

/**
 * Receives the tags of a track; a null TrackInfo means none were found.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
