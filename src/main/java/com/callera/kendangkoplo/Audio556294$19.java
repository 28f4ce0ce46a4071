/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.callera.kendangkoplo;

import android.widget.Toast;

final class Audio556294$19 implements Runnable {
	private final Audio556294 owner;

	Audio556294$19(final Audio556294 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
