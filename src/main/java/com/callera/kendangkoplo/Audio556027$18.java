/*
 * Shows track info for an item without fetched metadata. After removeDialog(3) and a reset, it
 * fills only title and description from the item and leaves artist, album, year and Shoutcast
 * empty. It then prepares the fields and calls showDialog(2).
 */
package com.callera.kendangkoplo;

final class Audio556027$18 implements Runnable {
    final Audio556027   audio;
    final AudioItem item;
    
    Audio556027$18(final Audio556027 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    
    @Override
    public final void run() {
    	audio.removeDialog(3);
        Audio556027.resetTrackInfo(this.audio);
        // The refresh starts here before the fields are filled, whereas Audio556027$17 starts it
        // after prepareTrackInfo.
        Audio556027.startTrackInfoRefresh(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio556027.prepareTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
