/*
 * Receives the results of a metadata request for one track. Loaded stats go to the owner's
 * showTrackInfo for that track, and for two error codes the returned url is stored in the owner's
 * lastBadUrl.
 */
package com.callera.kendangkoplo;

final class Audio556294$16 implements HttpMetadataTask.TrackLoaderListener {
	private final Audio556294 owner;
	private final AudioItem track;

	Audio556294$16(final Audio556294 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onStatsLoaded(final ListenerStats stats) {
		owner.showTrackInfo(track, stats);
	}

	@Override
	public final void onResult(final String url, final int errorCode) {
		// Only the codes -3 and -1 keep the returned url
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		owner.lastBadUrl = url;
	}

}
