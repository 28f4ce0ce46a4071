/*
 * Shows dialog 2 with only the track's title and description, leaving artist, album, year and
 * shoutcast blank. Unlike the TrackInfo callback, it starts the refresh before the fields are set.
 */
package com.callera.kendangkoplo;

final class Audio556294$18 implements Runnable {
	private final Audio556294 owner;
	private final AudioItem track;

	Audio556294$18(final Audio556294 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio556294.resetTrackInfo(owner);
		Audio556294.startTrackInfoRefresh(owner);
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		Audio556294.prepareTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
