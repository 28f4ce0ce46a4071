/*
 * Fills the owner's track info fields from the track and the returned TrackInfo, then swaps dialog
 * 3 for dialog 2. A null TrackInfo leaves artist, album and year as empty strings.
 */
package com.callera.kendangkoplo;

final class Audio556294$17 implements TrackInfoCallback {
	private final Audio556294 owner;
	private final AudioItem track;

	Audio556294$17(final Audio556294 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// The dialog is removed and the fields are reset before new values are written, so nothing
		// from a previous track remains.
		owner.removeDialog(3);
		Audio556294.resetTrackInfo(owner);
		owner.trackInfoTitle = track.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		Audio556294.prepareTrackInfo(owner);
		owner.showingTrackInfo = true;
		// The refresh starts only after showingTrackInfo is true and the fields are prepared.
		Audio556294.startTrackInfoRefresh(owner);
		owner.showDialog(2);
	}

}
