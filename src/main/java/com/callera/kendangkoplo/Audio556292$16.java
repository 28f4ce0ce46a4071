/*
 * Relays an HttpMetadataTask's results for one item back to Audio556292: loaded listener stats go
 * to showTrackInfo, and an error code of -3 or -1 stores the reported string in lastBadHtml.
 */
package com.callera.kendangkoplo;

final class Audio556292$16 implements HttpMetadataTask.TrackLoaderListener {
    final Audio556292   audio;
    final AudioItem item;
    
    Audio556292$16(final Audio556292 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    
    @Override
    public final void onStatsLoaded(final ListenerStats stats) {
        this.audio.showTrackInfo(this.item, stats);
    }
    
    @Override
    public final void onResult(final String lastBadHtml, final int errorCode) {
        // Any other code leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
