/*
 * Fills Audio556027's track-info fields for one item once metadata arrives, then calls
 * showDialog(2). Title and description come from the item. Artist, album and year come from the
 * TrackInfo, or are empty strings when it is null. The Shoutcast field is always cleared.
 * prepareTrackInfo runs only after every field is set, and showingTrackInfo and the refresh follow
 * it.
 */
package com.callera.kendangkoplo;

final class Audio556027$17 implements TrackInfoCallback {
    final Audio556027   audio;
    final AudioItem item;
    
    Audio556027$17(final Audio556027 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	audio.removeDialog(3);
        Audio556027.resetTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio556027.prepareTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        Audio556027.startTrackInfoRefresh(this.audio);
        audio.showDialog(2);
    }
}
