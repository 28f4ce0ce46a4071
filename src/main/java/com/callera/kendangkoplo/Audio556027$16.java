/*
 * Relays an HttpMetadataTask's results for one item back to Audio556027: loaded listener stats go
 * to showTrackInfo, and an error code of -3 or -1 stores the reported URL in lastBadUrl.
 */
package com.callera.kendangkoplo;

final class Audio556027$16 implements HttpMetadataTask.TrackLoaderListener {
    final Audio556027   audio;
    final AudioItem item;
    
    Audio556027$16(final Audio556027 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    
    @Override
    public final void onStatsLoaded(final ListenerStats stats) {
        this.audio.showTrackInfo(this.item, stats);
    }
    
    @Override
    public final void onResult(final String lastBadUrl, final int errorCode) {
        // Any other code leaves lastBadUrl unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadUrl = lastBadUrl;
        }
    }
}
