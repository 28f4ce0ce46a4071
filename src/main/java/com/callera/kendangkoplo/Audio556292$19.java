/*
 * Calls removeDialog(3) on Audio556292, then shows a long toast saying track info could not be
 * fetched.
 */
package com.callera.kendangkoplo;

import android.widget.Toast;

final class Audio556292$19 implements Runnable {
    final Audio556292 audio;
    
    Audio556292$19(final Audio556292 audio) {
        this.audio = audio;
    }
    
    
    @Override
    public final void run() {
    	this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
